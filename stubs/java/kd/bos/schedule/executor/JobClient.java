// Stand-in of the host platform: runs a job's task class on a background thread, keeping its state in sch_task
// (RUNNING, then COMPLETED, or FAILED when the task throws).
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job");
        t.setDaemon(true);
        return t;
    });

    /** Returns the sch_task id. */
    public static String dispatch(JobInfo job) {
        String id = ID.genStringId();
        setStatus(id, "RUNNING", new Date());
        RequestContext ctx = new RequestContext(job.getRunByUserId(), RequestContext.get().getUserName());
        POOL.execute(() -> {
            RequestContext.set(ctx);
            String status = "COMPLETED";
            try {
                ((AbstractTask) Class.forName(job.getTaskClassname()).getConstructor().newInstance()).execute(ctx, job.getParams());
            } catch (Throwable e) {
                LOG.error("Job {} ({}) failed", job.getName(), job.getTaskClassname(), e);
                status = "FAILED";
            }
            setStatus(id, status, null);
        });
        return id;
    }

    private static void setStatus(String id, String status, Date runtime) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("id", id);
        task.set("status", status);
        if (runtime != null) {
            task.set("runtime", runtime);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }
}
