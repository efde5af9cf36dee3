package kd.macc.sca.mservice.costcalc;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Orm;
import kd.macc.sca.example.HostExample;

/** Runs a job as the README does and reads rows back as text (numbers without trailing zeros). */
final class Rows {
    static final String BASE = "example/base.sql";
    static final String FINISH = "example/finish.sql";

    static String args() throws Exception {
        return Files.readString(Path.of("example/finish-args.json")).trim();
    }

    static JSONObject run(String... args) throws Exception {
        return JSON.parseObject((String) HostExample.run(args));
    }

    static List<String> of(String sql, Object... params) {
        List<String> out = new ArrayList<>();
        for (Object[] row : Orm.rows(sql, Arrays.asList(params))) {
            out.add(Arrays.stream(row).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : String.valueOf(v)).collect(Collectors.joining(" ")));
        }
        return out;
    }
}
