// Stand-in of the host platform: reads JSON into a bean; untyped whole numbers come back as Long.
package kd.bos.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import java.io.IOException;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return JSON.parseObject(json, cls, JSONReader.Feature.UseLongForInts, JSONReader.Feature.UseBigDecimalForDoubles);
    }
}
