/*
 * Helper that runs HostExample jobs and turns query results into text that can be compared. of
 * renders each row as values joined by blanks, run parses the job output as JSON, and args reads
 * the finish example's arguments from disk. written collects every row the calculations wrote
 * across the result, confirmation and difference tables, masking generated ids and sorting the
 * lines so two runs compare line by line.
 */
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
        // trim drops a trailing newline of the file, so the JSON text is passed on exactly as
        // written.
        return Files.readString(Path.of("example/finish-args.json")).trim();
    }

    static JSONObject run(String... args) throws Exception {
        // The cast expects the job to return a String, and parseObject fails on anything that is
        // not a single JSON object.
        return JSON.parseObject((String) HostExample.run(args));
    }

    static List<String> of(String sql, Object... params) {
        List<String> out = new ArrayList<>();
        for (Object[] row : Orm.rows(sql, Arrays.asList(params))) {
            // Stripping first and then using toPlainString avoids exponent form. 1080.00 strips to
            // 1.08E+3 but prints as 1080, and 43.20 prints as 43.2. Other types go through
            // String.valueOf, so a null column reads as null.
            out.add(Arrays.stream(row).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : String.valueOf(v)).collect(Collectors.joining(" ")));
        }
        return out;
    }

    /**
     * What the calculations wrote: the current results (not expired to org 999999) with their entries, cost
     * confirmations and difference bills, each row with its table; ids (from 1000000000 on), bill numbers and times left out.
     */
    static List<String> written() {
        List<String> out = new ArrayList<>();
        // Limits the per-result tables to results whose org is not 999999; the cost confirmation
        // applies the same filter to fsrcbill through the replace below.
        String current = " where fid in (select fid from t_sca_calcresult where forgid <> 999999)";
        for (String t : List.of("t_sca_calcresult" + current, "t_sca_calcresultentry" + current, "t_sca_unabsorbentry" + current,
                "t_sca_calcrtpcentry" + current, "t_sca_pcmunabsorbentry" + current, "t_sca_costconfirm" + current.replace("fid in", "fsrcbill in"),
                "t_sca_finishdiffbill", "t_sca_finishdiffbillentry", "t_sca_unabsorbdiff", "t_sca_unabsorbdiffentry")) {
            // Each entry is a table name, optionally followed by its where clause, and the first
            // word is the table.
            String table = t.split(" ")[0];
            // information_schema is matched with the table name in upper case, and the columns are
            // joined into one select list.
            String cols = of("select listagg(column_name, ',') from information_schema.columns where table_name = ? and data_type <> 'TIMESTAMP'"
                    + " and column_name not in ('FID', 'FENTRYID', 'FDETAILID', 'FBILLNO')", table.toUpperCase()).get(0);
            // Every number of ten or more digits becomes #, which covers the generated ids from
            // 1000000000 on but also any other value that long.
            of("select " + cols + " from " + t).forEach(row -> out.add(table + " " + row.replaceAll("\\b\\d{10,}\\b", "#")));
        }
        // Sorting removes the order in which tables and queries returned their rows.
        out.sort(null);
        return out;
    }
}
