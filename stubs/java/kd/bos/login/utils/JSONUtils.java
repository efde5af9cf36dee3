// Stand-in of the host platform: JSON text of bean objects (dates as milliseconds), read by kd.bos.util.JSONUtils.cast.
package kd.bos.login.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import java.io.IOException;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj, "millis", JSONWriter.Feature.WriteNonStringKeyAsString);
    }
}
