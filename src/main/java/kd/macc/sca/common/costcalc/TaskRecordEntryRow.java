/*
 * Typed view of one detail row of a task record, read through the dynamic object's fields;
 * getEntryId returns the row's own id.
 */
package kd.macc.sca.common.costcalc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A detail row of a task record (sca_taskrecord.entryentity).
 */
public class TaskRecordEntryRow extends DynamicObject {

    public TaskRecordEntryRow(DynamicObjectType type) {
        super(type);
    }

    public long getEntryId() {
        return getLong("id");
    }
}
