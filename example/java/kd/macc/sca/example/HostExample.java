/*
 * Turns the command line into a job name and its arguments, prepares the database and request
 * context, and then calls the cost calculation engine, an event plugin or the finish-difference
 * generator. Every run loads the task configuration script first and then any --sql scripts in the
 * order given. Only after that is the request context set, so the scripts cannot rely on it. Each
 * job returns an object that main prints: the four calculation jobs return JSON text, and an
 * unknown job or a job with no arguments returns the usage text.
 */
package kd.macc.sca.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;
import kd.macc.sca.mservice.costcalc.action.ProcessCalcDataInputFactory;

/**
 * Does the host platform's part for one run: opens the stand-in's database (system property
 * kd.db.url), loads the program's preset data and the SQL files given with --sql, sets the request
 * context and runs the one job named on the command line, then prints what it returned.
 */
public class HostExample {

    /**
     * Returned as the result whenever the job name is unknown or no argument follows it.
     */
    static final String USAGE = String.join("\n",
            "usage: [--sql <file>]... <job> <args>",
            "  event <plugin class> <entity number> <business key>[,<key>...]",
            "  event <plugin class> --source <json>",
            "  finishCalc|finishCalcCheck|periodEndCalc|periodEndCalcCheck <CostCalcArgs json>",
            "  autoFinishCalc <org id> <cost account id>[,<id>...] <operation type>",
            "  costConfirmGenFinishDiff <sca_costconfirm id>[,<id>...]");

    public static void main(String[] args) throws Exception {
        System.out.println(run(args));
    }

    /**
     * Example: "--sql a.sql --sql b.sql finishCalc {...}" runs a.sql and then b.sql, leaving job
     * as finishCalc and a holding the single JSON argument.
     */
    public static Object run(String... args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        DB.runScript("classpath:data/sca_taskconfig.sql");
        // Consumes leading --sql pairs. A trailing lone --sql with no file stays in rest, becomes
        // the job name with no arguments, and so yields the usage text.
        while (rest.size() > 1 && "--sql".equals(rest.get(0))) {
            DB.runScript(rest.get(1));
            // Each pass takes a sublist view of the previous list, so the copied argument list
            // itself is never changed.
            rest = rest.subList(2, rest.size());
        }
        RequestContext.set(new RequestContext(1L, "example"));
        String job = rest.isEmpty() ? "" : rest.get(0);
        // Math.min keeps the bounds valid when rest is empty, giving an empty argument list.
        List<String> a = rest.subList(Math.min(1, rest.size()), rest.size());
        CostCalcEngine engine = new CostCalcEngine();
        // Switching on "" when no arguments follow sends every job, even a known one, to the usage
        // text. Each job still needs all of its listed arguments, because a.get past the end
        // throws.
        switch (a.isEmpty() ? "" : job) {
            case "event":
                // The named class must be loadable, have an accessible no-arg constructor and
                // implement IEventServicePlugin; otherwise reflection or the cast throws.
                IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(a.get(0)).getDeclaredConstructor().newInstance();
                // With --source, the third argument is passed whole as the event source. Otherwise
                // the second argument is the entity number and the third is split on commas into
                // business keys.
                KDBizEvent event = "--source".equals(a.get(1)) ? new KDBizEvent(System.currentTimeMillis(), a.get(2))
                        : new EntityEvent(System.currentTimeMillis(), null, a.get(1), Arrays.asList(a.get(2).split(",")));
                return plugin.handleEvent(event);
            case "finishCalc":
                return SerializationUtils.toJsonString(engine.finishCalc(costCalcArgs(a)));
            case "finishCalcCheck":
                return SerializationUtils.toJsonString(engine.finishCalcCheck(costCalcArgs(a)));
            case "periodEndCalc":
                return SerializationUtils.toJsonString(engine.periodEndCalc(costCalcArgs(a)));
            case "periodEndCalcCheck":
                return SerializationUtils.toJsonString(engine.periodEndCalcCheck(costCalcArgs(a)));
            case "autoFinishCalc":
                // The org id must parse as a long, the cost account ids are comma separated ("1,2"
                // gives [1, 2]), and the third argument is passed through as the operation type.
                return engine.autoFinishCalc(Long.valueOf(a.get(0)), ids(a.get(1)), a.get(2));
            case "costConfirmGenFinishDiff":
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_costconfirm");
                DynamicObject[] bills = BusinessDataServiceHelper.load(ids(a.get(0)).toArray(), type);
                ProcessCalcDataInputFactory.costConfirmGenFinishDiff(Arrays.asList(bills));
                // Reports bills.length, the number of objects the load returned, rather than the
                // number of ids given.
                return "finish difference bills written for " + bills.length + " cost confirmation bills";
            default:
                return USAGE;
        }
    }

    private static CostCalcArgs costCalcArgs(List<String> a) throws Exception {
        // The first argument must be the whole CostCalcArgs JSON object; any later arguments are
        // ignored.
        return JSONUtils.cast(a.get(0), CostCalcArgs.class);
    }

    private static List<Long> ids(String list) {
        // Splits on commas and parses each part. An empty part or a space around an id, as in "1,
        // 2", makes Long.valueOf throw NumberFormatException.
        return Arrays.stream(list.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }
}
