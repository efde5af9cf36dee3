// Stand-in of the host platform: calls to other modules' services. The cad module's import services
// (cost objects, planned output, completions, resource and material use) are whole data-collection engines
// of another module that are not rebuilt here: each call does nothing and answers success; the data they
// would import must already be in the database.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Map<String, Object> result = new HashMap<>();
        result.put("type", "success");
        result.put("msg", "");
        return result;
    }
}
