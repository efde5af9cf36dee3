// Stand-in of the host platform: an app's operation plug-in, named on the entity's metadata (`plugin` line);
// the stand-in calls it after running one of the entity's operations, with the rows operated on.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;

public interface OperationPlugin {
    void afterOperate(String operationKey, DynamicObject[] rows);
}
