/*
 * Maintains a run's task record: a header with progress, status and times, and one row per step
 * with its status, times and detail text. loadOrCreateTaskRecord must run first; until it does,
 * and whenever an id matches no row, updates return without effect. Each change is made on the
 * in-memory record, and then only the changed columns are written by a direct SQL update keyed by
 * record or row id. Error text is instead read back from the database and extended there. Instance
 * writers lock the recorder, while insertTaskCalcErrorInfo locks the class.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.TaskRecordHeader;

/**
 * Keeps the task record (sca_taskrecord) of a run. The record is held in memory for reading; every
 * change is written at once, column by column, so other threads and jobs see it and nobody's rows
 * are overwritten. Without a record every update does nothing.
 */
public class TaskRecorder {

    /**
     * Step status meaning running; setStatus and the batch update treat every other value as an
     * ended step.
     */
    private static final String SUB_STATUS_RUNNING = "2";

    private final CostCalcResultManager resultManager;
    private TaskRecordHeader taskRecord;
    /**
     * Set only by insertCalcErrorInfo and never cleared for the life of the recorder.
     */
    private boolean failed;

    TaskRecorder(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public TaskRecordHeader getTaskRecord() {
        return taskRecord;
    }

    /** Whether an error was written by insertCalcErrorInfo (the run failed). */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Loads the record of args.taskRecordId; without one, creates a record with one waiting row per
     * step of the run's task configuration (none for a run without one, e.g. the finish check) and
     * puts its id into the args.
     */
    public void loadOrCreateTaskRecord(CostCalcContext context) {
        CostCalcArgs args = context.getInputArgs();
        // A record id that loads nothing falls through to creating a new record, whose id then
        // replaces the one in the args.
        if (!CadEmptyUtils.isEmpty(args.getTaskRecordId())) {
            Object[] found = BusinessDataServiceHelper.load(new Object[] {args.getTaskRecordId()},
                    EntityMetadataCache.getDataEntityType("sca_taskrecord"));
            if (found.length > 0) {
                taskRecord = (TaskRecordHeader) found[0];
                return;
            }
        }
        TaskRecordHeader record = (TaskRecordHeader) BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        record.set("starttime", new Date());
        record.set("status", "2");
        Long configId = context.getTaskConfigId();
        // Rows follow the configuration's step order (entryentity.seq), and each keeps its step id
        // in detailconfig so findRow can match it.
        for (DynamicObject step : QueryServiceHelper.query("sca_taskconfig",
                "entryentity.detailid detailid, entryentity.name name",
                new QFilter("id", "=", configId).toArray(), "entryentity.seq")) {
            DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
            row.set("detailconfig", step.getLong("detailid"));
            row.set("subname", step.getString("name"));
            row.set("substatus", "1");
        }
        // Saved before its id goes into the args, so later actions that reload by
        // args.taskRecordId find this record.
        SaveServiceHelper.save(new DynamicObject[] {record});
        args.setTaskRecordId(record.getId());
        taskRecord = record;
    }

    /** Entry id of the step now running (the last one in status "2"), 0 when none. */
    public synchronized long getCurrentTaskRecordDetail() {
        long id = 0L;
        if (taskRecord != null) {
            // Later rows overwrite id, so when steps A and B are both running, B's id is returned.
            for (DynamicObject row : taskRecord.getDynamicObjectCollection("entryentity")) {
                if (SUB_STATUS_RUNNING.equals(row.getString("substatus"))) {
                    id = row.getLong("id");
                }
            }
        }
        return id;
    }

    /** Appends the error to the step's text and marks the run as failed. */
    public void insertCalcErrorInfo(long detailId, long costCenterId, String msg) {
        // The flag is set before the write, so the run counts as failed even when the write is
        // skipped for a missing entry id or a null message.
        failed = true;
        insertTaskCalcErrorInfo(detailId, costCenterId, msg);
    }

    /**
     * Appends a message to the detail (first 255 characters kept) and subparam_tag of a task record
     * row, by row id, in the database.
     */
    public static synchronized void insertTaskCalcErrorInfo(Long taskEntryId, Long costCenterId, String msg) {
        // Being static synchronized, this locks the class, not the recorder instance used by the
        // other writers.
        if (CadEmptyUtils.isEmpty(taskEntryId) || msg == null) {
            return;
        }
        // The current text is read from the database, not from memory, so messages other recorders
        // or jobs appended are kept; the in-memory row is not updated.
        DynamicObject row = QueryServiceHelper.queryOne("sca_taskrecord",
                "entryentity.detail detail, entryentity.subparam_tag tag",
                new QFilter("entryentity.id", "=", taskEntryId).toArray());
        if (row == null) {
            return;
        }
        String detail = append(row.getString("detail"), msg);
        // Only detail is cut to 255 characters; for example, 250 existing characters plus a
        // newline and a 10-character message make 261, and the first 255 are stored. The tag
        // column keeps the full text.
        DB.execute(DBRoute.of("cal"), "update t_sca_taskrecordentry set fdetail=?, fsubparam_tag=? where fentryid=?",
                detail.length() > 255 ? detail.substring(0, 255) : detail, append(row.getString("tag"), msg),
                taskEntryId);
    }

    private static String append(String text, String msg) {
        // Null or empty text gives the message alone; otherwise the two are joined by a newline.
        return text == null || text.isEmpty() ? msg : text + "\n" + msg;
    }

    /** Adds progress points (at most 100 in all) and sets the status unless null. */
    public void upateTaskRecord(int progress, String status) {
        if (taskRecord == null) {
            return;
        }
        synchronized (this) {
            // Negative progress adds nothing and the total stops at 100; for example, 90 plus 15
            // gives 100.
            taskRecord.set("progress", Math.min(100, taskRecord.getProgress() + Math.max(progress, 0)));
            taskRecord.set("time", TimeUtils.getSecond(taskRecord.getDate("starttime"), new Date()));
            if (status == null) {
                // With a null status only progress and elapsed time are written, so the stored
                // status stays as it is.
                saveHeader("progress", "time");
            } else {
                taskRecord.set("status", status);
                saveHeader("progress", "time", "status");
            }
        }
    }

    /** As upateTaskRecord(progress, status); the batch counts and check result are not kept. */
    public void upateTaskRecord(int progress, String status, int current, int total, Long checkResultId) {
        upateTaskRecord(progress, status);
    }

    /** Closes the record: progress 100, the status, end time and elapsed seconds. */
    public synchronized void closeTaskRecord(String status) {
        if (taskRecord == null) {
            return;
        }
        Date now = new Date();
        // Progress is forced to 100 whatever it was, and elapsed time is measured up to the same
        // end time.
        taskRecord.set("progress", 100);
        taskRecord.set("status", status);
        taskRecord.set("endtime", now);
        taskRecord.set("time", TimeUtils.getSecond(taskRecord.getDate("starttime"), now));
        saveHeader("progress", "status", "endtime", "time");
    }

    /**
     * Sets a step's status: "2" starts it (start time), any other ends it (elapsed seconds). id is a
     * task configuration step id or a row id from createTaskRecordDetail.
     */
    public synchronized void upateTaskRecordDetail(long id, String status) {
        DynamicObject row = findRow(id);
        if (row == null) {
            return;
        }
        setStatus(row, status);
        saveRow(row, "substatus", "substarttime", "subtime");
    }

    /**
     * Step status of a run in batches: a done ("4") step stays running until current reaches total;
     * the detail shows current/total.
     */
    public synchronized void upateTaskRecordDetail(long configId, String status, int current, int total) {
        DynamicObject row = findRow(configId);
        if (row == null) {
            return;
        }
        // Example: status "4" with current 3 and total 5 keeps the step at "2" with detail "3/5";
        // at 5/5 it becomes "4".
        setStatus(row, "4".equals(status) && current < total ? SUB_STATUS_RUNNING : status);
        row.set("detail", current + "/" + total);
        // substarttime is written every time but changes only the first time, because setStatus
        // fills it only when empty.
        saveRow(row, "substatus", "substarttime", "subtime", "detail");
    }

    /** Sets a step's status, its detail (first 255 characters) and the error text (subparam_tag). */
    public synchronized void upateTaskRecordDetail(long id, String status, String detail, String errorInfo) {
        DynamicObject row = findRow(id);
        if (row == null) {
            return;
        }
        setStatus(row, status);
        // Only detail is cut to 255 characters; errorInfo is stored as given.
        row.set("detail", detail != null && detail.length() > 255 ? detail.substring(0, 255) : detail);
        row.set("subparam_tag", errorInfo);
        saveRow(row, "substatus", "substarttime", "subtime", "detail", "subparam_tag");
    }

    /** Sets a step's detail text and the parameter of its next page. */
    public synchronized void upateTaskRecordDetailPara(long id, String detail, String param) {
        DynamicObject row = findRow(id);
        if (row == null) {
            return;
        }
        row.set("detail", detail);
        row.set("subparam", param);
        saveRow(row, "detail", "subparam");
    }

    /** Sets a step's elapsed time from milliseconds (stored as whole seconds, rounded up). */
    public synchronized void upateTaskRecordDetailSubTime(long configId, long costTime) {
        DynamicObject row = findRow(configId);
        if (row == null) {
            return;
        }
        // Milliseconds are rounded up to seconds: 0 gives 0, 1 and 1000 give 1, and 1001 gives 2.
        row.set("subtime", (costTime + 999) / 1000);
        saveRow(row, "subtime");
    }

    /** Writes the calc report's header (status, task record, check report); its rows stay as they are. */
    public void updateAndSaveCalcReport(int checkWay) {
        CalcReportHeader rpt = resultManager.getCalcReport();
        if (rpt == null) {
            return;
        }
        DynamicObject obj = (DynamicObject) rpt;
        // The task record and check report ids are read from the report object; only these three
        // columns are changed in the database.
        DB.execute(DBRoute.of("cal"), "update t_sca_calcreport set fstatus=?, ftaskrecordid=?, fcheckreportid=? where fid=?",
                obj.getString("status"), obj.getLong("taskrecord.id"), obj.getLong("checkreport.id"), obj.getPkValue());
    }

    /** Adds a running step (not from the task configuration) and returns its row id, unique in the database. */
    public synchronized long createTaskRecordDetail(String name, Long parentId) {
        // An id is generated and returned even without a record; later updates with it then find
        // no row and do nothing.
        long id = ID.genLongId();
        if (taskRecord == null) {
            return id;
        }
        DynamicObject row = taskRecord.getDynamicObjectCollection("entryentity").addNew();
        // The row id is set explicitly so findRow can match this row by id, since it has no
        // detailconfig from a configuration step.
        row.set("id", id);
        row.set("subname", name);
        setStatus(row, SUB_STATUS_RUNNING);
        // The new row is saved as an object, not through the column update, because it does not
        // yet exist in the database.
        SaveServiceHelper.save(new DynamicObject[] {row});
        return id;
    }

    private DynamicObject findRow(long id) {
        // Id 0, which getCurrentTaskRecordDetail returns when no step runs, matches nothing.
        if (taskRecord == null || id == 0L) {
            return null;
        }
        DynamicObject byId = null;
        for (DynamicObject row : taskRecord.getDynamicObjectCollection("entryentity")) {
            // A detailconfig match returns at once. A row-id match is used only when no row has
            // that detailconfig, so a configuration step wins when the two numbers coincide.
            if (row.getLong("detailconfig") == id) {
                return row;
            }
            if (row.getLong("id") == id) {
                byId = row;
            }
        }
        return byId;
    }

    private static void setStatus(DynamicObject row, String status) {
        row.set("substatus", status);
        // The start time is set only once, so setting a step back to running keeps its first
        // start.
        if (row.getDate("substarttime") == null) {
            row.set("substarttime", new Date());
        }
        if (!SUB_STATUS_RUNNING.equals(status)) {
            // An ended step records at least one second; a step ending within the second it
            // started gets 1.
            row.set("subtime", Math.max(1L, TimeUtils.getSecond(row.getDate("substarttime"), new Date())));
        }
    }

    private void saveHeader(String... fields) {
        save("t_sca_taskrecord", "fid", taskRecord, fields);
    }

    private static void saveRow(DynamicObject row, String... fields) {
        save("t_sca_taskrecordentry", "fentryid", row, fields);
    }

    /** Updates only the given fields (column f + name) of one row. */
    private static void save(String table, String pkCol, DynamicObject obj, String... fields) {
        // For fields progress and time on t_sca_taskrecord this builds "update t_sca_taskrecord
        // set fprogress=?, ftime=? where fid=?".
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        Object[] params = new Object[fields.length + 1];
        for (int i = 0; i < fields.length; i++) {
            sql.append(i > 0 ? ", f" : "f").append(fields[i]).append("=?");
            // Values come from the in-memory object, so callers set fields before saving; the key
            // value goes last to match the final placeholder.
            params[i] = obj.get(fields[i]);
        }
        params[fields.length] = obj.getPkValue();
        DB.execute(DBRoute.of("cal"), sql.append(" where ").append(pkCol).append("=?").toString(), params);
    }
}
