/*
 * Typed access to a task record header: its id, status and progress fields, and its detail rows
 * indexed by the configuration step they belong to.
 */
package kd.macc.sca.common.costcalc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A calculation task record (sca_taskrecord); its detail rows are TaskRecordEntryRow.
 */
public class TaskRecordHeader extends DynamicObject {

    public TaskRecordHeader(DynamicObjectType type) {
        super(type);
    }

    public long getId() {
        return getLong("id");
    }

    public void setStatus(String status) {
        set("status", status);
    }

    public int getProgress() {
        return getInt("progress");
    }

    /** Detail rows by their task configuration detail id (detailconfig). */
    public Map<Long, TaskRecordEntryRow> getEntryRows() {
        Map<Long, TaskRecordEntryRow> rows = new HashMap<>();
        for (DynamicObject row : getDynamicObjectCollection("entryentity")) {
            // Rows sharing a detailconfig overwrite one another, so the last of them wins. The
            // cast fails unless the collection holds TaskRecordEntryRow objects.
            rows.put(row.getLong("detailconfig"), (TaskRecordEntryRow) row);
        }
        return rows;
    }
}
