/*
 * Builds the inputs for the process-level standard cost calculation. Most methods describe or run
 * ORM queries over absorption and adjustment bills, prior-period calculation results, material
 * allocation and fact output bills, and shape the rows into fixed column layouts.
 * getProcessInfoMap and getProcessInfoMapAddQty turn each cost object's process structure into an
 * ordered list of ProcessStructInfo, via cbInfoSort and relaProcessInfoDeal. processInfoPeriodDeal
 * then fills in quantities on such a sorted map: it merges fact output, sets opening quantities
 * and derives current, completed and ending quantities along the list. costConfirmGenFinishDiff
 * combines these steps for cost confirmations, runs an AlgoX job and saves the resulting finish
 * differences.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.ProcessStructInfo;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcDiffGenFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcDiffMapFunction;
import kd.macc.sca.mservice.costcalc.function.ProcessCalcHelper;

public class ProcessCalcDataInputFactory {
    private static final Log logger = LogFactory.getLog(ProcessCalcDataInputFactory.class);

    /**
     * Describes a read of sca_resourceabsorb for the current period, org, cost account and the
     * given cost objects, keeping only rows whose isotherprofitcenter is "0". Its 16 aliases have
     * the same names and order as those of getFeeAdjustDs, so rows from the two inputs share one
     * layout.
     */
    public static OrmInput getFeeAbsourbDs(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("costobject", "in", costobjectIds);
        filter.and("isotherprofitcenter", "=", "0");

        String selectFields = "billno,costcenter,costobject,material,material.baseunit.precision as matprecision,auxpty,processentryid,"
                + "resource,sourcetype,calcbasis,keycolid,entryentity.element as element,entryentity.subelement as subelement,"
                + "entryentity.qty as qty,entryentity.baseunit as baseunit,entryentity.amount as amount";
        // Returns a query description (entity, field list, filters) rather than loaded rows; the
        // rows are produced when the input is read, for example through a job session.
        return new OrmInput("ProcessCalcAction-matalloc", "sca_resourceabsorb", selectFields,
                filter.toArray());
    }

    /**
     * Describes a read of sca_absorbadjust bills with billstatus "C" in the same org, cost
     * account, period and cost-object scope. Columns the adjust bill does not carry are filled
     * with constants so the rows match the layout of getFeeAbsourbDs: 0 for material, auxpty,
     * keycolid and baseunit, 0 for matprecision, 0.0 for qty, "R" for sourcetype and "001" for
     * calcbasis.
     */
    public static OrmInput getFeeAdjustDs(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("costobject", "in", costobjectIds);
        filter.and("billstatus", "=", "C");

        // The explicit RowMeta fixes a type for each of the 16 columns in select order, including
        // the constant ones. The literal 0L, 0 and 0.0 columns therefore come out as Long, Integer
        // and BigDecimal, the same types as the matching absorb columns.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("billno", DataType.StringType), new Field("costcenter", DataType.LongType),
                new Field("costobject", DataType.LongType), new Field("material", DataType.LongType),
                new Field("matprecision", DataType.IntegerType), new Field( "auxpty", DataType.LongType),
                new Field("processentryid", DataType.LongType), new Field("resource", DataType.LongType),
                new Field("sourcetype", DataType.StringType), new Field("calcbasis", DataType.StringType),
                new Field("keycolid", DataType.LongType), new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType), new Field("qty", DataType.BigDecimalType),
                new Field("baseunit", DataType.LongType), new Field("amount", DataType.BigDecimalType)});

        String selectFields = "billno,costcenter,costobject, 0L material,0 as matprecision,0L auxpty,processentryid,"
                + "resource,'R' sourcetype,'001' calcbasis,0L keycolid,entryentity.element as element,entryentity.subelement as subelement,"
                + "0.0 as qty,0L as baseunit,entryentity.amount as amount";
        return new OrmInput("ProcessCalcAction-matalloc", "sca_absorbadjust", selectFields,
                filter.toArray(), rowMeta);
    }

    /**
     * Returns prior-period product rows only for calculation results that have product entries
     * with caltype "5" but no process entries with pcdatatype "5". For those results it reads
     * entries with datatype "1" or "2" whose object has producttype "C". The rows use the same
     * 20-column layout as getLastCalcresult, with costcenter and processentryid fixed at 0, so
     * both can feed the same consumer. It returns null when no result qualifies, so callers must
     * check before using the input.
     */
    public static OrmInput getLastPbToPcCalcresult(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
        startFilter.and("org", "=", inputArgs.getOrgId());
        startFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        // Every part of this filter points at the previous period (getPrePeriodId), not the
        // current one.
        startFilter.and("period", "=", inputArgs.getPrePeriodId());

        //上月存在工序数据的计算结果
        Set<Long> pcIds = new HashSet<>(10);
        // This query runs at once, unlike the returned OrmInput. It collects the ids of prior
        // results that already carry process data.
        DataSet resultDs = QueryServiceHelper.queryDataSet("pcdataresult", "sca_calcresult", "id",
                new QFilter[] {startFilter, new QFilter("processentry.pcdatatype", "=", "5")}, null);
        for (Row row : resultDs) {
            pcIds.add(row.getLong("id"));
        }

        //上月存在产品数据的计算结果
        Set<Long> pbIds = new HashSet<>(10);
        // Reuses the same base filter with a product-entry condition, collecting the ids of prior
        // results that carry product data.
        resultDs = QueryServiceHelper.queryDataSet("pcdataresult", "sca_calcresult", "id",
                new QFilter[] {startFilter, new QFilter("entryentity.caltype", "=", "5")}, null);
        for (Row row : resultDs) {
            pbIds.add(row.getLong("id"));
        }

        // Set difference: for example pcIds {1, 2} and pbIds {2, 3} leave {3}, the only result
        // with product data and no process data.
        pbIds.removeAll(pcIds);
        if (pbIds.isEmpty()) {
            return null;
        }
        // The new filter needs no org, cost account or period conditions, because the ids were
        // already selected under them.
        startFilter = new QFilter("id", "in", pbIds);
        startFilter.and("entryentity.datatype", "in", new String[] {"1", "2"});
        startFilter.and("entryentity.obj.producttype", "=", "C");

        RowMeta rowMeta = new RowMeta(new Field[] {new Field("maincostobject", DataType.LongType),
                new Field( "datatype", DataType.StringType), new Field("costobject", DataType.LongType),
                new Field("costcenter", DataType.LongType), new Field("processentryid", DataType.LongType),
                new Field("difftype", DataType.StringType), new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType), new Field("resource", DataType.LongType),
                new Field("costlevel", DataType.StringType), new Field("calcbasis", DataType.StringType),
                new Field("material", DataType.LongType), new Field("matprecision", DataType.IntegerType),
                new Field("auxpty", DataType.LongType), new Field("matversion", DataType.LongType),
                new Field("keycolid", DataType.LongType), new Field("startqty", DataType.BigDecimalType),
                new Field("startamt", DataType.BigDecimalType), new Field("sumqty", DataType.BigDecimalType),
                new Field("sumamt", DataType.BigDecimalType)});

        // Opening quantity and amount come from the product entry's pdendqty and pdendamount, and
        // the cumulative figures from totalqty and totalamount.
        return new OrmInput("ProcessCalcAction-getProcessInfoMap", "sca_calcresult", "costobject maincostobject,"
                + "entryentity.datatype datatype,entryentity.obj costobject,0L costcenter,0L processentryid,entryentity.difftype difftype,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.resource resource,entryentity.costlevel costlevel,"
                + "entryentity.calcbasis calcbasis,entryentity.material material,entryentity.material.baseunit.precision as matprecision,"
                + "entryentity.auxpty auxpty,entryentity.matversion matversion,entryentity.keycolid keycolid,"
                + "entryentity.pdendqty startqty,entryentity.pdendamount startamt,entryentity.totalqty sumqty,entryentity.totalamount sumamt", startFilter.toArray(), rowMeta);
    }

    /**
     * Describes a read of the previous period's process entries with pcdatatype "1" or "2" whose
     * related cost object has producttype "C". The process columns are aliased into the same
     * 20-column layout used by getLastPbToPcCalcresult.
     */
    public static OrmInput getLastCalcresult(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
        startFilter.and("processentry.pcdatatype", "in", new String[] {"1", "2"});
        startFilter.and("org", "=", inputArgs.getOrgId());
        startFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        startFilter.and("period", "=", inputArgs.getPrePeriodId());
        startFilter.and("processentry.pcrelacostobject.producttype", "=", "C");

        RowMeta rowMeta = new RowMeta(new Field[] {new Field("maincostobject", DataType.LongType),
                new Field( "datatype", DataType.StringType), new Field("costobject", DataType.LongType),
                new Field("costcenter", DataType.LongType), new Field("processentryid", DataType.LongType),
                new Field("difftype", DataType.StringType), new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType), new Field("resource", DataType.LongType),
                new Field("costlevel", DataType.StringType), new Field("calcbasis", DataType.StringType),
                new Field("material", DataType.LongType), new Field("matprecision", DataType.IntegerType),
                new Field("auxpty", DataType.LongType), new Field("matversion", DataType.LongType),
                new Field("keycolid", DataType.LongType), new Field("startqty", DataType.BigDecimalType),
                new Field("startamt", DataType.BigDecimalType), new Field("sumqty", DataType.BigDecimalType),
                new Field("sumamt", DataType.BigDecimalType)});

        // The opening figures add the actual and standard ending parts. For example, pcendqty 8
        // plus pcendstdqty 2 gives startqty 10, and amounts are combined the same way.
        return new OrmInput("ProcessCalcAction-getProcessInfoMap", "sca_calcresult", "costobject maincostobject,"
                + "processentry.pcdatatype datatype,processentry.pcrelacostobject costobject,processentry.pccostcenter costcenter,processentry.pcprocessentryid processentryid,"
                + "processentry.pcdifftype difftype,processentry.pcelement element,processentry.pcsubelement subelement,processentry.pcresource resource,"
                + "processentry.pccostlevel costlevel,processentry.pccalcbasis calcbasis,processentry.pcmaterial material,"
                + "processentry.pcmaterial.baseunit.precision as matprecision,processentry.pcauxpty auxpty,processentry.pcmatversion matversion,"
                + "processentry.pckeycolid keycolid,processentry.pcendqty+processentry.pcendstdqty startqty,"
                + "processentry.pcendamt+processentry.pcendstdamt startamt,"
                + "processentry.pcsumqty sumqty,processentry.pcsumamt sumamt", startFilter.toArray(), rowMeta);
    }

    /**
     * Describes a read of prior-period product entries with datatype "1" and producttype "C" whose
     * sub-entry calckeycol is above 0. It has no RowMeta, so column types come from the entity.
     * Its seven aliases match getCurMatCalcKeycol column for column.
     */
    public static OrmInput getLastCalcKeycol(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
        startFilter.and("entryentity.datatype", "in", new String[] {"1"});
        startFilter.and("org", "=", inputArgs.getOrgId());
        startFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        startFilter.and("period", "=", inputArgs.getPrePeriodId());
        startFilter.and("entryentity.producttype", "=", "C");
        startFilter.and("entryentity.subentryentity.calckeycol", ">", 0L);

        return new OrmInput("ProcessCalcAction-getLastPbCalcresult", "sca_calcresult", "costobject maincostobject,"
                + "entryentity.subelement subelement,entryentity.material material,"
                + "entryentity.auxpty auxpty,entryentity.keycolid keycolid,"
                + "entryentity.subentryentity.calckeycol calckeycol,"
                + "entryentity.subentryentity.subcurrqty subcurrqty", startFilter.toArray());
    }

    /**
     * Same seven columns as getLastCalcKeycol, taken from the current period's sca_matalloc. The
     * cost-object filter applies to the allocation entry's costobejctentry rather than to a header
     * field.
     */
    public static OrmInput getCurMatCalcKeycol(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter startFilter = new QFilter("entryentity.costobejctentry", "in", costobjectIds);
        startFilter.and("org", "=", inputArgs.getOrgId());
        startFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        startFilter.and("period", "=", inputArgs.getPeriodId());
        startFilter.and("calckeycol", ">", 0L);

        return new OrmInput("ProcessCalcAction-getLastPbCalcresult", "sca_matalloc", "entryentity.costobejctentry maincostobject,"
                + "entryentity.subelemententry subelement,material,"
                + "auxpty,keycolid,"
                + "calckeycol,"
                + "entryentity.qty subcurrqty", startFilter.toArray());
    }

    /**
     * Describes a read of prior-period product entries with datatype "1" or "2" in 17 typed
     * columns. Unlike getLastPbToPcCalcresult it has no producttype condition and no costcenter,
     * processentryid or matprecision columns, and it keeps totals and standard amounts separately.
     */
    public static OrmInput getLastPbCalcresult(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
        startFilter.and("entryentity.datatype", "in", new String[] {"1", "2"});
        startFilter.and("org", "=", inputArgs.getOrgId());
        startFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        startFilter.and("period", "=", inputArgs.getPrePeriodId());

        RowMeta rowMeta = new RowMeta(new Field[] {new Field("maincostobject", DataType.LongType),
                new Field( "datatype", DataType.StringType), new Field("costobject", DataType.LongType),
                new Field("difftype", DataType.StringType), new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType), new Field("resource", DataType.LongType),
                new Field("costlevel", DataType.StringType), new Field("calcbasis", DataType.StringType),
                new Field("material", DataType.LongType), new Field("auxpty", DataType.LongType),
                new Field("matversion", DataType.LongType), new Field("keycolid", DataType.LongType),
                new Field("totalqty", DataType.BigDecimalType), new Field("totalamount", DataType.BigDecimalType),
                new Field("stdqty", DataType.BigDecimalType), new Field("stdamount", DataType.BigDecimalType)});

        return new OrmInput("ProcessCalcAction-getLastPbCalcresult", "sca_calcresult", "costobject maincostobject,"
                + "entryentity.datatype datatype,entryentity.obj costobject,"
                + "entryentity.difftype difftype,entryentity.element element,entryentity.subelement subelement,entryentity.resource resource,"
                + "entryentity.costlevel costlevel,entryentity.calcbasis calcbasis,entryentity.material material,entryentity.auxpty auxpty,"
                + "entryentity.matversion matversion,entryentity.keycolid keycolid,"
                + "entryentity.totalqty totalqty,entryentity.totalamount totalamount,entryentity.stdqty stdqty,entryentity.stdamount stdamount", startFilter.toArray(), rowMeta);
    }

    /**
     * Returns the standard sub-item breakdown for a set of material cost ids. Main-data rows of
     * cad_calceffectiveresult with the given datatypes come first; ids not found there fall back
     * to cad_matcostinfo. The caller's matCostIds set is changed in place: on return it holds only
     * the ids that needed the fallback. Example: ids {A, B} with an effective result only for A
     * leave {B}, and B is read from cad_matcostinfo.
     */
    public static DataSet getMatSubItemStdDataSet(Set<Long> matCostIds, String[] datatypes) {
        QFilter matCostIdFilter = new QFilter("matcostid", "in", matCostIds);
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", datatypes);
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);
        DataSet effDataSet = QueryServiceHelper.queryDataSet("ProcessCalcDataInputFactory-getSubItemStdDataSet", "cad_calceffectiveresult", "id eid,keycol,keycolid,"
                + "matcostid,entryentity.id subentryid,"
                + "entryentity.processentryid processrouteid,entryentity.submaterial.id material_sub,"
                + "entryentity.submaterial.baseunit.precision as matprecision_sub,"
                + "entryentity.element.masterid element_sub,entryentity.subelement.masterid subelement_sub,"
                + "0L matversion_sub,entryentity.subauxproperty.id auxpty_sub,entryentity.stdprice amount_sub,"
                + "entryentity.qty qty_sub,entryentity.resource.id resource_sub,"
                + "entryentity.calcbasis calcbasis_sub,entryentity.datatype datatype_sub,"
                + "entryentity.subkeycol keycol_sub,entryentity.subkeycolid keycolid_sub",
                new QFilter[] {matCostIdFilter, calcTypeFilter, stdIsMainDataFilter}, null);
        // Collects the matcostid values that already have an effective breakdown, so only the rest
        // are looked up again.
        Set<Long> effIds = ScaCalcHelper.getLongIdSetFromDs(effDataSet, "matcostid", true);
        matCostIds.removeAll(effIds);
        if(matCostIds.isEmpty()) {
            // When every id was found, the second query is skipped and only the effective rows are
            // returned.
            return effDataSet;
        }
        QFilter idFilter = new QFilter("id", "in", matCostIds);
        // The fallback rows carry one line per cost entry. qty_sub is 1.0, the amount is the
        // entry's standardcost, processrouteid and resource_sub are 0, calcbasis_sub and
        // datatype_sub are empty, and material and auxpty come from the header.
        DataSet purDataSet = QueryServiceHelper.queryDataSet("ProcessCalcDataInputFactory-getSubItemStdDataSet", "cad_matcostinfo", "id eid,keycol,keycolid,"
                        + " id matcostid,entryentity.id subentryid,"
                        + "0L processrouteid,material.id material_sub,"
                        + "material.baseunit.precision as matprecision_sub,"
                        + "entryentity.element.masterid element_sub,entryentity.subelement.masterid subelement_sub,"
                        + "0L matversion_sub,auxpty.id auxpty_sub,entryentity.standardcost amount_sub,"
                        + "1.0 qty_sub,0L resource_sub,"
                        + "'' calcbasis_sub,'' datatype_sub,"
                        + "keycol keycol_sub,keycolid keycolid_sub",
                new QFilter[] {idFilter}, null);
        // Both queries list the same 19 aliases in the same order, which the positional union
        // relies on.
        return effDataSet.union(purDataSet);
    }


    /**
     * Builds the material allocation rows for allocated bills (allocstatus "2", appnum "sca") of
     * the current period. Rows that already have allocation sub-entries are kept as they are. Rows
     * without them get their sub-item breakdown from getMatSubItemStdDataSet, joined on keycolid
     * and matcostid. The result is a DataSetX bound to the given session, so it only yields data
     * when that session runs.
     */
    public static DataSetX getMatAllocDs(JobSession session, CostCalcArgs inputArgs, List<Object> costobjectIds) {
        String selectFields = "id,billno,costcenter,entryentity.id entryid,entryentity.costobejctentry costobject,entryentity.processentryid processentryid,entryentity.qty qty,"
                + "entryentity.amount amount,material,matversion,auxpty,material.baseunit.precision as matprecision,matcostinfo matcostid,keycolid,entryentity.elemententry element,"
                + "entryentity.subelemententry subelement,entryentity.subentryentity.id subentryid,"
                + "entryentity.subentryentity.submaterial material_sub,"
                + "entryentity.subentryentity.element element_sub,entryentity.subentryentity.subelement subelement_sub,"
                + "entryentity.subentryentity.submatverison matversion_sub,"
                + "entryentity.subentryentity.subauxpty auxpty_sub,"
                + "entryentity.subentryentity.standardamt amount_sub,entryentity.subentryentity.subqty qty_sub,"
                + "entryentity.subentryentity.resource resource_sub,"
                + "entryentity.subentryentity.calcbasis calcbasis_sub,"
                + "entryentity.subentryentity.subentrykeycolid keycolid_sub";

        QFilter filter = new QFilter("org", "=", inputArgs.getOrgId());
        filter.and("costaccount", "=", inputArgs.getCostAccountId());
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("entryentity.costobejctentry", "in", costobjectIds);
        filter.and(new QFilter("allocstatus", "=", "2"));
        filter.and(new QFilter("appnum", "=", "sca"));
        DataSet matallocDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-matalloc", "sca_matalloc", selectFields,
                filter.toArray(), null);
        // The two filters are complements on subentryid, so every allocation row falls into
        // exactly one of the two data sets.
        DataSet actDataSet = matallocDs.filter("subentryid != 0 and subentryid is not null");
        DataSet stdDataSet = matallocDs.filter("subentryid == 0 or subentryid is null");

        // Only the rows without their own sub-entries need standard breakdowns, so only their
        // matcostid values are looked up, with datatypes "2" and "3".
        Set<Long> matcostids = ScaCalcHelper.getLongIdSetFromDs(stdDataSet, "matcostid", true);
        DataSet subItemStdDataSet = getMatSubItemStdDataSet(matcostids, new String[] {"2", "3"});
        DataSetX resultDataSetX = session.fromInput(new DataSetInput(stdDataSet));
        DataSetX subItemStdDataSetX = session.fromInput(new DataSetInput(subItemStdDataSet));

        // From the left side the select takes everything except matcostid, keycolid and
        // subentryid; those columns, plus eid and the _sub fields, come from the breakdown side.
        resultDataSetX = resultDataSetX.leftJoin(subItemStdDataSetX).on("keycolid", "keycolid")
                .on("matcostid", "matcostid").select(
                        new String[] {
                                "id", "billno", "costcenter", "entryid", "processentryid", "costobject",
                                "material", "qty", "amount", "matversion", "auxpty", "matprecision", "element",
                                "subelement"
                        }, subItemStdDataSet.getRowMeta().getFieldNames());
        DataSetX actDataSetX = session.fromInput(new DataSetInput(actDataSet));
        // Rows whose join found no breakdown have a null eid and are dropped. The 27 columns are
        // then listed in the same order as in selectFields, so the union with the sub-entry rows
        // lines up.
        resultDataSetX = resultDataSetX.filter("eid is not null").select(
                new String[] {
                        "id", "billno", "costcenter", "entryid", "costobject",
                        "processentryid", "qty", "amount", "material",
                        "matversion", "auxpty", "matprecision", "matcostid", "keycolid",
                        "element", "subelement", "subentryid",
                        "material_sub", "element_sub", "subelement_sub",
                        "matversion_sub", "auxpty_sub",
                        "amount_sub", "qty_sub",
                        "resource_sub", "calcbasis_sub", "keycolid_sub"
                });
        return resultDataSetX.union(actDataSetX);
    }


    /**
     * Casts each id to Long, which fails with ClassCastException for any other type, delegates to
     * getPcCostobjectIds and returns the ids as a Set<Object>.
     */
    public static Set<Object> getPcCostobjectIdsByObj(Collection<Object> cbIds) {
        List<Long> ids = new ArrayList<>(cbIds.size());
        for (Object id : cbIds) {
            ids.add((Long)id);
        }
        Set<Object> pcIds = new HashSet<>(10);
        Set<Long> pcCbIds = getPcCostobjectIds(ids);
        for (Long id : pcCbIds) {
            pcIds.add(id);
        }
        return pcIds;
    }

    /**
     * Returns the cost objects whose production bill entry (probill) has at least one
     * cad_processstructure row. Cost objects without a probill or without structure rows drop out
     * of the inner join.
     */
    public static Set<Long> getPcCostobjectIds(Collection<Long> cbIds) {
        QFilter filter = new QFilter("id", "in", cbIds);
        DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject", "id costobject,probill",
                filter.toArray(), null);
        List<Long> probillIds = ScaCalcHelper.getLongIdListFromDs(cbDs, "probill", true);
        QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
        DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct"
                , "cad_processstructure", "mftorderentryid",
                stfilter.toArray(), null);
        // Removing duplicates first means a bill with, say, three structure rows joins once, so
        // its cost object is not repeated by the join.
        structureDs = structureDs.distinct();
        structureDs = cbDs.join(structureDs).on("probill", "mftorderentryid").select(new String[] {"costobject"},
                structureDs.getRowMeta().getFieldNames()).finish();

        return ScaCalcHelper.getLongIdSetFromDs(structureDs, "costobject", false);
    }

    /**
     * Reads fact output bills for the cost objects with bookdate within the period, both ends
     * inclusive, and with the org and cost account condition built by GroupCostHelper. Every
     * column is prefixed "fact" so its name stays distinct from the difference columns it is
     * full-joined with in costConfirmGenFinishDiff.
     */
    public static DataSet getFactnedoutBillDs(ProcessInCalcParam processCalcParam, List<Long> costobjectIds, Set<String> gradeFields) {
        QFilter factFilter = new QFilter("entryentity.costobject", "in", costobjectIds);
        factFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(),
                processCalcParam.getCostaccountId(), "cad_factnedoutputbill"));
        factFilter.and("bookdate", ">=", processCalcParam.getStartDate());
        factFilter.and("bookdate", "<=", processCalcParam.getEndDate());

        StringBuilder selectBd = new StringBuilder();
        selectBd.append("entryentity.costobject factcostobject,entryentity.costobject.mainproobj factmaincostobject,processentryid factpcentryid,costcenter factcostcenter,completeqty factqty,")
                .append("sourcebillentry,billno factbillno,'' factentryno");
        //增加事业部分组字段
        if (!CadEmptyUtils.isEmpty(gradeFields)) {
            // With gradeFields {auxpty, invtype}, this appends gradeprodgroup plus srcauxpty as
            // factauxpty and invtype as factinvtype, in set iteration order. auxpty is the only
            // field read from a src-prefixed column.
            selectBd.append(",gradeprodgroup factgradeprodgroup");
            for (String field : gradeFields) {
                if ("auxpty".equals(field)) {
                    selectBd.append(",src").append(field).append(" as fact").append(field);
                } else {
                    selectBd.append(",").append(field).append(" as fact").append(field);
                }
            }
        }
        return QueryServiceHelper.queryDataSet("ProcessCalcAction-fact", "cad_factnedoutputbill", selectBd.toString(),
                factFilter.toArray(),
                null);
    }


    /**
     * Reads product grouping definitions of grouptype "2" with status "C", enable true and
     * validity covering the current time (effectdate <= now < expdate). It fills the two maps
     * supplied by the caller and returns the source fields that the groups split by. groupFieldMap
     * keeps the first source field seen for each group id. Aux-property groups map to "auxpty" and
     * inventory-type groups to "invtype"; other groups keep their srcfield.
     */
    public static Set<String> getGradeGroupFields(Set<Long> gradeGroupIds, Map<Long, String> groupFieldMap,
                                                  Map<String, BigDecimal> groupWeightMap) {
        Date nowTime = new Date();
        QFilter filter = new QFilter("id", "in", gradeGroupIds);
        filter.and("grouptype", "=", "2");
        filter.and("status", "=", "C");
        filter.and("enable", "=", true);
        filter.and("effectdate", "<=", nowTime);
        filter.and("expdate", ">", nowTime);

        DataSet groupDataSet = QueryServiceHelper.queryDataSet("pc-productgroup", "cad_productintogroup",
                "id,groupfield,srcfield,entryentity.groupcategory as groupcategory,entryentity.auxpty as auxpty,entryentity.weight as weight",
                filter.toArray(), null);

        Set<String> gradeFields = new HashSet<>(10);
        for (Row row : groupDataSet) {
            Long id = row.getLong("id");
            String groupField = row.getString("groupfield");
            String srcField = row.getString("srcfield");
            long groupCategoryId = row.getLong("groupcategory");
            long auxId = row.getLong("auxpty");
            BigDecimal weight = row.getBigDecimal("weight");
            if (!groupFieldMap.containsKey(id)) {
                if ("bd_auxproperty".equals(groupField)) {
                    srcField = "auxpty";
                } else if ("bd_invtype".equals(groupField)) {
                    srcField = "invtype";
                }
                groupFieldMap.put(id, srcField);
                gradeFields.add(srcField);
            }

            // Weight keys are "groupId@auxId" for aux-property groups and "groupId@categoryId" for
            // the others. For example, group 5 with aux entry 11 and weight 1.2 stores "5@11" ->
            // 1.2. A later row with the same key overwrites the earlier weight.
            if (groupField.equals("bd_auxproperty")) {
                groupWeightMap.put(id + "@" + auxId, weight);
            } else {
                groupWeightMap.put(id + "@" + groupCategoryId, weight);
            }
        }
        return gradeFields;
    }

    /**
     * 查询成本对象的工序结构信息
     *
     * @param processCalcParam 参数
     * @param costobjectIds    成本对象
     * @return Map<Long, List < ProcessStructInfo>>
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMap(ProcessInCalcParam processCalcParam,
                                                                       List<Object> costobjectIds) {
        // Maps cost object to probill, then probill to cad_processstructure rows via
        // mftorderentryid. Each structure row becomes one ProcessStructInfo grouped under its cost
        // object. Only structural fields are set here; quantities are left to
        // getProcessInfoMapAddQty or to later steps.
        QFilter filter = new QFilter("id", "in", costobjectIds);
        DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject", "id costobject,probill",
                filter.toArray(), null);
        List<Long> probillIds = ScaCalcHelper.getLongIdListFromDs(cbDs, "probill", true);
        QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
        DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct"
                , "cad_processstructure", "mftorderentryid,costcenter,processseq,oprno oprno,"
                        + "id processentryid,processrouteid,srcprocessid",
                stfilter.toArray(), null);
        // The inner join drops cost objects that have no probill or no process structure, so they
        // get no map entry at all.
        structureDs = cbDs.join(structureDs).on("probill", "mftorderentryid").select(new String[] {"costobject"},
                structureDs.getRowMeta().getFieldNames()).finish();

        Map<Long, List<ProcessStructInfo>> cbProcessInfosMap = new HashMap<>(10);
        for (Row row : structureDs) {
            Long costobjectId = row.getLong("costobject");
            ProcessStructInfo structInfo = new ProcessStructInfo();
            structInfo.setCostobjectId(costobjectId);
            structInfo.setCostcenterId(row.getLong("costcenter"));
            structInfo.setProcessentryid(row.getLong("processentryid"));
            structInfo.setProcessrouteid(row.getLong("processrouteid"));
            structInfo.setProcessseq(row.getString("processseq"));
            structInfo.setOprno(row.getString("oprno"));
            structInfo.setSrcprocessid(row.getLong("srcprocessid"));
            // A list is only created when a row is added to it, so every list in the map has at
            // least one element, which cbInfoSort and setProcessStartQty rely on.
            cbProcessInfosMap.computeIfAbsent(costobjectId, t -> new ArrayList<>(10)).add(structInfo);
        }
        // cbInfoSort changes the lists in place. Relocated sub-processes are folded into their
        // source process and each list is ordered; the returned map is the same object.
        cbInfoSort(cbProcessInfosMap);
        return cbProcessInfosMap;
    }

    /**
     * 查询成本对象的工序结构信息，并带出资源耗用数量和上期工序数量
     *
     * @param processCalcParam 参数
     * @param costobjectIds    成本对象
     * @return Map<Long, List < ProcessStructInfo>>
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMapAddQty(ProcessInCalcParam processCalcParam,
                                                                             List costobjectIds) {
        // Builds the same structure as getProcessInfoMap, then adds quantities. Plan, qualify and
        // scrap quantities come from sca_resourceuse booked in the period. Opening and cumulative
        // quantities come from the previous period's process entries with pcdatatype "5" and
        // producttype "C".
        QFilter filter = new QFilter("id", "in", costobjectIds);
        DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "cad_costobject", "id costobject,probill",
                filter.toArray(), null);
        List<Long> probillIds = ScaCalcHelper.getLongIdListFromDs(cbDs, "probill", true);
        QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
        DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct"
                , "cad_processstructure", "mftorderentryid,costcenter,processseq,oprno oprno,"
                        + "id processentryid,processrouteid,srcprocessid",
                stfilter.toArray(), null);
        structureDs = cbDs.join(structureDs).on("probill", "mftorderentryid").select(new String[] {"costobject"},
                structureDs.getRowMeta().getFieldNames()).finish();

        QFilter resFilter = new QFilter("entryentity.costobject", "in", costobjectIds);
        resFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(),
                processCalcParam.getCostaccountId(), "sca_resourceuse"));
        resFilter.and("bookdate", ">=", processCalcParam.getStartDate());
        resFilter.and("bookdate", "<=", processCalcParam.getEndDate());

        DataSet resUseDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-resUseDs", "sca_resourceuse", "srcbillid,processentryid,completqty,qualifyqty,junkqty",
                resFilter.toArray(), null);

        // Taking the max per source bill and process, then summing per process, counts several
        // resource-use rows of one bill for one process only once. For example, bill 1 rows with
        // qualifyqty 10 and 10 plus bill 2 with 5 give 10 + 5 = 15.
        resUseDs = resUseDs.groupBy(new String[] {"srcbillid", "processentryid"}).max("completqty").max("qualifyqty").max("junkqty").finish();
        resUseDs = resUseDs.groupBy(new String[] {"processentryid"}).sum("completqty").sum("qualifyqty").sum("junkqty").finish();

        // The left join keeps processes with no resource use; their three quantity columns are
        // then null.
        DataSet resultDs = structureDs.leftJoin(resUseDs).on("processentryid", "processentryid")
                .select(structureDs.getRowMeta().getFieldNames(),
                        new String[]{"completqty", "qualifyqty", "junkqty"}).finish();

        Map<Long, List<ProcessStructInfo>> cbProcessInfosMap = new HashMap<>(10);
        QFilter startFilter = new QFilter("costobject", "in", costobjectIds);
        startFilter.and("processentry.pcdatatype", "=", "5");
        startFilter.and("processentry.pcrelacostobject.producttype", "=", "C");
        startFilter.and("org", "=", processCalcParam.getOrgId());
        startFilter.and("costaccount", "=", processCalcParam.getCostaccountId());
        startFilter.and("period", "=", processCalcParam.getPrePeriodId());
        // The opening quantity here is only the standard ending part (pcendstdqty), unlike
        // getLastCalcresult, which adds actual and standard.
        DataSet startDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap", "sca_calcresult",
                "processentry.pcprocessentryid processentryid,processentry.pcendstdqty startqty,processentry.pcsumqty sumqty", startFilter.toArray(), null);
        // Several prior rows for one process entry are reduced to their max startqty and max
        // sumqty, so the left join below adds at most one row per process.
        startDs = startDs.groupBy(new String[] {"processentryid"}).max("startqty").max("sumqty").finish();

        resultDs = resultDs.leftJoin(startDs).on("processentryid", "processentryid")
                .select(resultDs.getRowMeta().getFieldNames(),
                        new String[]{"startqty", "sumqty"}).finish();

        for (Row row : resultDs) {
            Long costobjectId = row.getLong("costobject");
            Long processentryid = row.getLong("processentryid");
            ProcessStructInfo structInfo = new ProcessStructInfo();
            structInfo.setCostobjectId(costobjectId);
            structInfo.setCostcenterId(row.getLong("costcenter"));
            structInfo.setProcessentryid(processentryid);
            structInfo.setProcessrouteid(row.getLong("processrouteid"));
            structInfo.setProcessseq(row.getString("processseq"));
            structInfo.setOprno(row.getString("oprno"));
            structInfo.setSrcprocessid(row.getLong("srcprocessid"));
            structInfo.setQualifyqty(row.getBigDecimal("qualifyqty"));
            structInfo.setPlanqty(row.getBigDecimal("completqty"));
            structInfo.setScrapqty(row.getBigDecimal("junkqty"));
            structInfo.setStartqty(row.getBigDecimal("startqty"));
            // Cumulative quantity is the prior cumulative quantity (zero when missing) plus this
            // period's qualify quantity. For example, prior 40 plus qualify 15 gives 55.
            BigDecimal sumQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("sumqty"));
            sumQty = sumQty.add(structInfo.getQualifyqty());
            structInfo.setSumqty(sumQty);
            cbProcessInfosMap.computeIfAbsent(costobjectId, t -> new ArrayList<>(10)).add(structInfo);
        }
        cbInfoSort(cbProcessInfosMap);
        return cbProcessInfosMap;
    }

    /**
     * 与事实产量按工序成本对象进行合并，得到最终工序计算数据
     *
     * @param cbProcessInfosMap 成本对象对应的工序，期初数据
     * @param objectInfoMap     成本对象计算信息
     * @param processCalcParam  参数
     * @param productGroupIds   收集事实产量中的事业部分组，可为空
     */
    public static void processInfoPeriodDeal(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap,
                                             Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap,
                                             ProcessInCalcParam processCalcParam,
                                             Set<Long> productGroupIds
    ) {

        // Fact output is filtered on every joined cost object found in the inner maps of
        // objectInfoMap, not only on the main cost objects, and only bills with billstatus "C" are
        // used.
        List<Object> mainJoinCostObjectIds = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, CalcResultObjectInfo>> objectInfosEntry : objectInfoMap.entrySet()) {
            Map<Long, CalcResultObjectInfo> infoMap = objectInfosEntry.getValue();
            mainJoinCostObjectIds.addAll(infoMap.keySet());
        }
        QFilter factFilter = new QFilter("entryentity.costobject", "in", mainJoinCostObjectIds);
        factFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(),
                processCalcParam.getCostaccountId(), "cad_factnedoutputbill"));
        factFilter.and("bookdate", ">=", processCalcParam.getStartDate());
        factFilter.and("bookdate", "<=", processCalcParam.getEndDate());
        factFilter.and("billstatus", "=", "C");

        DataSet factDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-fact", "cad_factnedoutputbill",
                "entryentity.costobject costobject,gradeprodgroup,entryentity.costobject.mainproobj maincostobject,"
                        + "processentryid,costcenter,completeqty",
                factFilter.toArray(), null);

        Map<Long, Map<String, List<BigDecimal>>> factProcessMap = new HashMap<>(10);
        for (Row row : factDs) {
            Long maincostobject = row.getLong("maincostobject");
            if (CadEmptyUtils.isEmpty(maincostobject)) {
                maincostobject = row.getLong("costobject");
            }
            // The key is "costobject@costcenter@processentryid", with null ids written as 0. For
            // example, cost object 101, no cost center and process entry 3005 give "101@0@3005",
            // which mergeFact splits back into three longs.
            String cbKey = String.format("%s@%s@%s", getDefaultLongId(row.getLong("costobject")),
                    getDefaultLongId(row.getLong("costcenter")),
                    getDefaultLongId(row.getLong("processentryid")));

            //以主成本对象为维度进行进一步的汇总计算
            factProcessMap.computeIfAbsent(maincostobject, t -> new HashMap<>())
                    .computeIfAbsent(cbKey, t -> new ArrayList<>())
                    .add(row.getBigDecimal("completeqty"));

            //记录数据划分的事业部分组
            Long gradeprodgroup = row.getLong("gradeprodgroup");
            // productGroupIds may be null, in which case group ids are simply not collected.
            if (productGroupIds != null && !CadEmptyUtils.isEmpty(gradeprodgroup)) {
                productGroupIds.add(gradeprodgroup);
            }
        }
        // The order matters. mergeFact stores the per-cost-object stock quantities first,
        // setProcessStartQty must fill opening quantities before calcProcessQty adds them, and
        // dealProcessInfoFactQty reads the stock quantities recorded by mergeFact.
        mergeFact(cbProcessInfosMap, factProcessMap);
        // The account's process quantity mode decides the branches in setProcessStartQty and
        // calcProcessQty ("A" and "B" each change how current quantities are set).
        String pcCurrQtyWay = ProcessCostHelper.getProcessCurrQtyWay(processCalcParam.getCostaccountId());

        //计算期初数量
        setProcessStartQty(cbProcessInfosMap, objectInfoMap, pcCurrQtyWay);

        //计算本月完工、期末数量
        calcProcessQty(cbProcessInfosMap, objectInfoMap, pcCurrQtyWay);

        //超耗溢库调平完工数量
        dealProcessInfoFactQty(cbProcessInfosMap);
    }

    /**
     * Writing null ids as 0 keeps the text "null" out of the key, which would make Long.parseLong
     * in mergeFact fail.
     */
    private static Long getDefaultLongId(Long id) {
        return id == null ? 0L : id;
    }

    /**
     * For each process that has a fact-quantity map, drops the cost objects whose costobjectQty
     * array has a nonzero value at index 1. A map left empty is set to null, so later checks treat
     * it like a process without fact quantities.
     */
    private static void dealProcessInfoFactQty(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap) {
        for (List<ProcessStructInfo> processInfos : cbProcessInfosMap.values()) {
            for (ProcessStructInfo processInfo : processInfos) {
                if (processInfo.getCbFactQtysMap() == null) {
                    continue;
                }
                //移除已有库存数量的成本对象
                for (Map.Entry<Long, BigDecimal[]> entry : processInfo.getCostobjectQty().entrySet()) {
                    if (entry.getValue()[1].compareTo(BigDecimal.ZERO) != 0) {
                        if (processInfo.getCbFactQtysMap().containsKey(entry.getKey())) {
                            processInfo.getCbFactQtysMap().remove(entry.getKey());
                        }
                    }
                }
                if (processInfo.getCbFactQtysMap().isEmpty()) {
                    processInfo.setCbFactQtysMap(null);
                }
            }
        }
    }

    /**
     * Two passes per main cost object's sorted process list. The first subtracts the main cost
     * object's stock quantity (index 1 of its costobjectQty array, zero if missing) from each
     * process's qualify quantity and records the result per cost object. The second walks the list
     * in order: it sets each process's successor's current quantity, handles processes with no
     * activity and computes each ending quantity. Whenever mode "B" is reached, objectInfoMap must
     * hold the main cost object inside its own inner map, or the lookup fails.
     */
    private static void calcProcessQty(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap,
                                       Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap, String pcCurrQtyWay) {
        // The carry setting defaults to "1", so it is on unless the parameter is set to something
        // else.
        boolean scaProcessSetCarry = "1".equals(CadBgParamUtils.getCadBgParamForString("scaProcessSetCarry", "1"));
        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()) {
            List<ProcessStructInfo> infos = entry.getValue();

            for (ProcessStructInfo info : infos) {
                //事实产量调平
                BigDecimal[] qtyArr = info.getCostobjectQty().get(entry.getKey());
                BigDecimal factQty = BigDecimal.ZERO;
                if (qtyArr != null) {
                    factQty = qtyArr[1];
                }
                info.setFactQty(factQty);

                //减去库存数量
                info.setQualifyqty(info.getQualifyqty().subtract(factQty));

                //生成该工序下最终每个成本对象的最终完工数量
                info.addCostobjectQualifyQty(entry.getKey(), info.getQualifyqty());
            }

            for (int i = 0; i < infos.size(); i++) {
                ProcessStructInfo currInfo = infos.get(i);
                //如果计算工序进行流转方式为预估流转，始终设置第一道工序完工等于预估产量。
                if (i == 0 && "A".equals(pcCurrQtyWay)) {
                    currInfo.setCurrQty(currInfo.getPlanqty());
                }

                boolean isCarry = true;
                // Handles a process with zero qualify, fact and cumulative quantity. Its input
                // (opening plus current) is compared with the first later process that completed
                // anything. Example: input 50 and the next process completes 30, so with carry on
                // this process takes 30 as its completion. Otherwise it is flagged carry-forward,
                // which zeroes its ending quantity.
                if (currInfo.getQualifyqty().compareTo(BigDecimal.ZERO) == 0
                        && currInfo.getFactQty().compareTo(BigDecimal.ZERO) == 0
                        && currInfo.getSumqty().compareTo(BigDecimal.ZERO) == 0) {
                    //查找表头入库，所有完工都为零 ，并且本月流转不为零的，找到后续第一笔需要结转的工序，进行结转
                    BigDecimal inqty = currInfo.getStartqty().add(currInfo.getCurrQty());
                    for (int j = i + 1; j < infos.size(); j++) {
                        ProcessStructInfo nextInfo = infos.get(j);
                        BigDecimal qualifyqty = nextInfo.getQualifyqty().add(nextInfo.getFactQty());
                        // If qualify plus fact sums to zero while fact is positive (qualify -4,
                        // fact 4), the fact quantity alone, 4, counts as the completed amount.
                        if (qualifyqty.compareTo(BigDecimal.ZERO) == 0
                                && nextInfo.getFactQty().compareTo(BigDecimal.ZERO) > 0) {
                            qualifyqty = nextInfo.getFactQty();
                        }
                        //超耗溢库或者完工实产大于0
                        if (qualifyqty.compareTo(BigDecimal.ZERO) > 0) {
                            if (inqty.compareTo(BigDecimal.ZERO) > 0
                                    && inqty.compareTo(qualifyqty) > 0 && scaProcessSetCarry) {
                                //直接把完工或者超耗数量结转给完工
                                currInfo.setQualifyqty(qualifyqty);
                                currInfo.addCostobjectQualifyQty(entry.getKey(), qualifyqty);
                            } else {
                                //往前结转
                                currInfo.setCarryNextForword(true);
                            }

                            // When the completing process is not the immediate successor, isCarry
                            // becomes false, so the successor's current quantity is not set in
                            // this iteration.
                            if (j > i + 1) {
                                isCarry = false;
                            }
                            break;
                        }
                    }
                }
                if (isCarry) {
                    if (i + 1 < infos.size()) {
                        ProcessStructInfo nextInfo = infos.get(i + 1);
                        if ("B".equals(pcCurrQtyWay)) {
                            CalcResultObjectInfo calcResultObjectInfo = objectInfoMap.get(entry.getKey()).get(entry.getKey());
                            // In mode "B" the successor receives the nearest earlier completion
                            // that is not carry-forward, found through getPrevProcessQualifyQty.
                            BigDecimal currqty = getPrevProcessQualifyQty(i, infos, calcResultObjectInfo);
                            nextInfo.setCurrQty(currqty);
                        } else {
                            nextInfo.setCurrQty(nextInfo.getPlanqty());
                        }
                    } else if (currInfo.getQualifyqty().compareTo(BigDecimal.ZERO) != 0) {
                        //最后一道工序存在溢库或者超耗数量，把最后该批次所有的完工数量都设置为零
                        currInfo.addCostobjectQualifyQty(entry.getKey(), currInfo.getQualifyqty().negate());
                        currInfo.setQualifyqty(BigDecimal.ZERO);
                    }
                }
                // Ending = opening + current - qualify - scrap - fact. For example, 5 + 100 - 90 -
                // 3 - 2 gives 10.
                currInfo.setEndqty(currInfo.getStartqty().add(currInfo.getCurrQty()).subtract(currInfo.getQualifyqty())
                        .subtract(currInfo.getScrapqty()).subtract(currInfo.getFactQty()));

                if (currInfo.isCarryNextForword()) {
                    currInfo.setEndqty(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Walks backwards from index over carry-forward processes and returns the qualify quantity of
     * the first one that is not carry-forward. If every earlier process carries forward, it
     * returns the object's plan plus opening quantity. Example: index 2, with processes 2 and 1
     * carry-forward and process 0 at qualify 40, returns 40.
     */
    private static BigDecimal getPrevProcessQualifyQty(int index, List<ProcessStructInfo> infos,
                                                       CalcResultObjectInfo calcResultObjectInfo) {
        ProcessStructInfo preInfo = infos.get(index);
        if (preInfo.isCarryNextForword()) {
            if (index - 1 < 0) {
                return calcResultObjectInfo.getPlanQty().add(calcResultObjectInfo.getStartQty());
            } else {
                return getPrevProcessQualifyQty(index - 1, infos, calcResultObjectInfo);
            }
        } else {
            return preInfo.getQualifyqty();
        }
    }

    /**
     * When the parameter usePomMftOrderSplitLog is 1, the operation quantity (oprqty) of each
     * list's first process is read from sfc_manftech and used as the opening quantity. In mode
     * "B", a first process with no opening quantity starts at zero: it takes that split-log
     * quantity if one exists, or otherwise gets plan plus opening of the cost object as its
     * current quantity. Afterwards every null opening quantity becomes zero, so calcProcessQty can
     * add them without null checks.
     */
    private static void setProcessStartQty(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap,
                                           Map<Long, Map<Long, CalcResultObjectInfo>> objectInfoMap, String pcCurrQtyWay) {
        Map<Long, BigDecimal> processStartQtyMap = new HashMap<>();
        if (CadBgParamUtils.getCadParamForInt("usePomMftOrderSplitLog", 0) == 1) {
            Set<Long> entryIds = new HashSet<>();
            for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()) {
                ProcessStructInfo startInfo = entry.getValue().get(0);
                if (startInfo != null) {
                    entryIds.add(startInfo.getProcessentryid());
                }
            }

            QFilter entryIdQf = new QFilter("oprentryentity.id", "in", entryIds);
            DataSet manftechsDataSet = QueryServiceHelper.queryDataSet("sfc_manftech", "sfc_manftech",
                    "oprentryentity.id processentryid,oprentryentity.oprqty oprqty", new QFilter[] {entryIdQf}, null);

            for (Row row : manftechsDataSet) {
                // If several manftech rows share a process entry id, the last one read wins.
                processStartQtyMap.put(row.getLong("processentryid"), row.getBigDecimal("oprqty"));
            }
        }

        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()) {
            ProcessStructInfo startInfo = entry.getValue().get(0);
            if ("B".equals(pcCurrQtyWay) && startInfo.getStartqty() == null) {
                startInfo.setStartqty(BigDecimal.ZERO);
                if (processStartQtyMap.containsKey(startInfo.getProcessentryid())) {
                    startInfo.setStartqty(processStartQtyMap.get(startInfo.getProcessentryid()));
                } else {
                    // This lookup assumes objectInfoMap holds the main cost object inside its own
                    // inner map.
                    CalcResultObjectInfo calcResultObjectInfo = objectInfoMap.get(entry.getKey()).get(entry.getKey());
                    startInfo.setCurrQty(calcResultObjectInfo.getPlanQty().add(calcResultObjectInfo.getStartQty()));
                }
            }
            for (int i = 0; i < entry.getValue().size(); i++) {
                if (entry.getValue().get(i).getStartqty() == null) {
                    entry.getValue().get(i).setStartqty(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * For each list, relaProcessInfoDeal first moves relocated processes under their source
     * process. Each remaining process then absorbs the plan, qualify and scrap quantities of its
     * attached processes, and adds their qualify quantity to its cumulative quantity. For example,
     * a source with qualify 20 and children with 5 and 3 ends with 28, and its sumqty grows by 8.
     * The list is then ordered by processseq, with oprno breaking ties.
     */
    private static Map<Long, List<ProcessStructInfo>> cbInfoSort(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap) {
        Comparator<ProcessStructInfo> sortComparator = (ProcessStructInfo s1, ProcessStructInfo s2) -> {
            if (s1.getProcessseq() != s2.getProcessseq()) {
                return s1.getProcessseq() - s2.getProcessseq();
            } else {
                return s1.getOprno() - s2.getOprno();
            }
        };
        for (Map.Entry<Long, List<ProcessStructInfo>> entry : cbProcessInfosMap.entrySet()) {
            List<ProcessStructInfo> infos = entry.getValue();
            relaProcessInfoDeal(infos);

            //结转数量处理
            for (ProcessStructInfo info : infos) {
                if (info.getRelaProcessInfos() != null) {
                    for (ProcessStructInfo relaInfo : info.getRelaProcessInfos()) {
                        info.setPlanqty(info.getPlanqty().add(relaInfo.getPlanqty()));
                        info.setQualifyqty(info.getQualifyqty().add(relaInfo.getQualifyqty()));
                        info.setSumqty(info.getSumqty().add(relaInfo.getQualifyqty()));
                        info.setScrapqty(info.getScrapqty().add(relaInfo.getScrapqty()));
                    }
                }
            }
            infos.sort(sortComparator);
        }
        return cbProcessInfosMap;
    }

    /**
     * A process counts as relocated when its srcprocessid is set and differs from its own
     * processentryid. Relocated processes are taken out of the main list and attached, in one flat
     * list, to the remaining process that is their source or whose attached processes include
     * their source. If no process remains, it throws a KDBizException naming the cost object.
     */
    public static void relaProcessInfoDeal(List<ProcessStructInfo> infos) {
        List<ProcessStructInfo> relaInfos = null;
        for (ProcessStructInfo info : infos) {
            if (!CadEmptyUtils.isEmpty(info.getSrcprocessid())) {
                if (!info.getSrcprocessid().equals(info.getProcessentryid())) {
                    if (relaInfos == null) {
                        relaInfos = new ArrayList<>(10);
                    }
                    relaInfos.add(info);
                }
            }
        }
        if (CadEmptyUtils.isEmpty(relaInfos)) {
            return;
        }
        infos.removeAll(relaInfos);
        if (infos.isEmpty()) {
            // The name is loaded only for the message; if the cost object cannot be loaded, the
            // message gets an empty name.
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(relaInfos.get(0).getCostobjectId(), "cad_costobject", "name");
            throw new KDBizException(String.format(ResManager.loadKDString("成本核算对象“%s”生成工序结构单未匹配到原工序。", "ProcessCalcDataInputFactory_0", "macc-sca-mservice", new Object[0]),
                    costObjectDyo != null ? costObjectDyo.getString("name") : ""));
        }

        //剩余结转子工序数据,有限次数循环逐层传递
        List<ProcessStructInfo> delInfos = new ArrayList<>(10);
        // The counter is checked before it is decremented, so at most 11 rounds run. Each round
        // can attach processes whose source was itself attached in an earlier round.
        int i = 10;
        while (!relaInfos.isEmpty() && i >= 0) {
            i--;
            for (ProcessStructInfo relaInfo : relaInfos) {
                boolean isFind = false;
                for (ProcessStructInfo info : infos) {
                    if (relaInfo.getSrcprocessid().equals(info.getProcessentryid())) {
                        isFind = true;
                        List<ProcessStructInfo> subInfos = info.getRelaProcessInfos();
                        if (info.getRelaProcessInfos() == null) {
                            subInfos = new ArrayList<>();
                            info.setRelaProcessInfos(subInfos);
                        }
                        subInfos.add(relaInfo);
                    } else if (info.getRelaProcessInfos() != null) {
                        // 查找子结转 处理
                        for (ProcessStructInfo subInfo : info.getRelaProcessInfos()) {
                            if (relaInfo.getSrcprocessid().equals(subInfo.getProcessentryid())) {
                                isFind = true;
                                break;
                            }
                        }
                        if (isFind) {
                            // A process whose source is an attached process goes into the
                            // top-level process's list, not the child's. All descendants therefore
                            // sit in one flat list, and cbInfoSort adds each of them once.
                            info.getRelaProcessInfos().add(relaInfo);
                        }
                    }
                    if (isFind) {
                        delInfos.add(relaInfo);
                        break;
                    }
                }
            }
            // delInfos keeps growing across rounds; removing entries that are already gone has no
            // effect.
            relaInfos.removeAll(delInfos);
        }

        //如果存在剩余项目，挂在第一个原工序数据下面
        if (!relaInfos.isEmpty()) {
            // Processes still unresolved after the rounds go under the list's first process in its
            // current order, because sorting happens only after this method returns.
            List<ProcessStructInfo> subInfos = infos.get(0).getRelaProcessInfos();
            if (subInfos == null) {
                subInfos = new ArrayList<>();
                infos.get(0).setRelaProcessInfos(subInfos);
            }
            subInfos.addAll(relaInfos);
        }
    }

    /**
     * For each main cost object that has both fact rows and a process list, the stored key is
     * split into cost object, cost center and process entry. The process is matched on cost center
     * and process entry, and each fact quantity is added under the row's own cost object. Keys
     * that do not split into three parts are skipped, and unmatched processes are logged and
     * skipped.
     */
    private static void mergeFact(Map<Long, List<ProcessStructInfo>> cbProcessInfosMap, Map<Long, Map<String, List<BigDecimal>>> factProcessMap) {
        for (Map.Entry<Long, Map<String, List<BigDecimal>>> entry : factProcessMap.entrySet()) {
            List<ProcessStructInfo> infos = cbProcessInfosMap.get(entry.getKey());
            if (infos == null) {
                continue;
            }
            for (Map.Entry<String, List<BigDecimal>> cbfactEntry : entry.getValue().entrySet()) {
                String[] paramArr = cbfactEntry.getKey().split("@");
                if (paramArr.length != 3) {
                    continue;
                }
                long costobjectId = Long.parseLong(paramArr[0]);
                long costcenterId = Long.parseLong(paramArr[1]);
                long processentryId = Long.parseLong(paramArr[2]);
                ProcessStructInfo curInfo = ProcessCalcHelper.matchProcessInfo(costcenterId, processentryId, infos, false);
                if (curInfo == null) {
                    logger.info("成本中心{}，工序行id{}，未找到工序记录", paramArr[1], paramArr[2]);
                    continue;
                }
                for (BigDecimal qty : cbfactEntry.getValue()) {
                    curInfo.addCostobjectStockQty(costobjectId, qty);
                }
            }
        }
    }

    /**
     * Groups confirmations by "org@costaccount" (org 1 and account 2 give "1@2"). Period,
     * manufacturing org and currency are taken from the group's first row, so the group is assumed
     * to share them. For each group it builds the calculation parameters and the process lists,
     * full-joins stock differences with fact output, and derives and saves finish differences in
     * one AlgoX job.
     */
    public static void costConfirmGenFinishDiff(List<DynamicObject> pcCostConfirmDyns) {
        Map<String, List<DynamicObject>> costconfirmDyns = new HashMap<>(10);
        for (DynamicObject costConfirm : pcCostConfirmDyns) {
            long orgId = costConfirm.getLong("org.id");
            long costAccountId = costConfirm.getLong("costaccount.id");
            costconfirmDyns.computeIfAbsent(String.format("%s@%s", orgId, costAccountId), t -> new ArrayList<>()).add(costConfirm);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : costconfirmDyns.entrySet()) {
            DynamicObject costConfirm = entry.getValue().get(0);
            Set<Long> costobjectIds = new HashSet<>(10);
            List<Long> calcresultIds = new ArrayList<>(10);
            for (DynamicObject costfirm : entry.getValue()) {
                costobjectIds.add(costfirm.getLong("costobject.id"));
                calcresultIds.add(costfirm.getLong("srcbill"));
            }

            long orgId = costConfirm.getLong("org.id");
            long costAccountId = costConfirm.getLong("costaccount.id");
            long periodId = costConfirm.getLong("period.id");
            long manuOrgId = costConfirm.getLong("costobject.manuorg.id");
            long currencyId = costConfirm.getLong("currency.id");

            DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(periodId);
            DynamicObject prePeriodDyn = PeriodHelper.getPreviousPeriod(periodId);

            ProcessInCalcParam processCalcParam = new ProcessInCalcParam();
            // The amount precision comes from the currency and falls back to 2 when the currency
            // cannot be loaded. A missing previous period becomes id 0.
            processCalcParam.setAmtPricision(currencyDyn != null ? currencyDyn.getInt("amtprecision") : 2);
            processCalcParam.setCostaccountId(costAccountId);
            processCalcParam.setFinishCalc(true);
            processCalcParam.setManuorgId(manuOrgId);
            processCalcParam.setPeriodId(periodId);
            processCalcParam.setOrgId(orgId);
            processCalcParam.setPrePeriodId(prePeriodDyn != null ? prePeriodDyn.getLong("id") : 0L);
            processCalcParam.setStartDate(periodDate[0]);
            processCalcParam.setEndDate(periodDate[1]);

            // Fact, grade group and save steps use the main joined cost objects, while the process
            // lists are built only from the confirmations' own cost objects.
            List<Long> mainJoinCostobjectIds = ScaCalcHelper.getMainJoinCostObjectIdBySets(orgId, costAccountId, costobjectIds);
            Map<Long, List<ProcessStructInfo>> cbProcessinfo = getProcessInfoMap(processCalcParam, new ArrayList<>(costobjectIds));

            //和实产数据合并，合并事业部信息
            JobSession session = AlgoX.createSession("ProcessConfirm");
            Set<Long> gradeGroupIds = getFactGradeGroupIds(processCalcParam, mainJoinCostobjectIds);
            // With no grade groups, the field set and both maps stay null. getFactnedoutBillDs
            // then adds no grade columns, and the reduce function receives null maps.
            Set<String> gradeFields = null;
            Map<Long, String> groupFieldMap = null;
            Map<String, BigDecimal> groupWeightMap = null;
            if (!gradeGroupIds.isEmpty()) {
                groupFieldMap = new HashMap<>(10);
                groupWeightMap = new HashMap<>(10);
                gradeFields = getGradeGroupFields(gradeGroupIds, groupFieldMap, groupWeightMap);
            }

            DataSetX factDataSetX = session.fromInput(new DataSetInput(getFactnedoutBillDs(processCalcParam,
                    mainJoinCostobjectIds, gradeFields)));
            DataSetX factDiffDataSetX = session.fromInput(getMainJoinDiffData(calcresultIds));
            // The full join on cost object and process entry keeps difference rows without fact
            // output as well as fact rows without differences; each side's missing columns are
            // null.
            factDiffDataSetX = factDiffDataSetX.fullJoin(factDataSetX).on("costobject", "factcostobject")
                    .on("processentryid", "factpcentryid").select(factDiffDataSetX.getRowMeta().getFieldNames(), factDataSetX.getRowMeta().getFieldNames());

            //map计算
            factDiffDataSetX = factDiffDataSetX.map(new ProcessCalcDiffMapFunction());

            //工序调差生成
            factDiffDataSetX = factDiffDataSetX.groupBy(new String[] {"costobject"})
                    .reduceGroup(new ProcessCalcDiffGenFunction(cbProcessinfo, processCalcParam, "stockamt", groupFieldMap, groupWeightMap));

            // The output must be registered before commit; its id is used afterwards to read back
            // the rows that commit produced.
            DataSetOutput factdiffresultSet = new DataSetOutput(factDiffDataSetX.getRowMeta());
            factDiffDataSetX.output(factdiffresultSet);

            // The commit waits at most 20 minutes; any failure is logged and rethrown, so the save
            // below does not run.
            try {
                long start = System.currentTimeMillis();
                session.commit(20, TimeUnit.MINUTES);
                logger.info("标准成本计算-材料调差耗时：{}", System.currentTimeMillis() - start);
            } catch (Exception e) {
                logger.error("标准成本计算-材料调差出错：", e);
                throw e;
            }
            // 保存调差结果
            CalcDiffSaveHelper.saveFinishDiff(processCalcParam, mainJoinCostobjectIds, currencyId, session.readDataSet(factdiffresultSet.getId()));
        }
    }

    /**
     * Returns the product group ids (gradeprodgroup) found on fact output bills in the period for
     * these cost objects, using the same org, cost account and date conditions as
     * getFactnedoutBillDs.
     */
    public static Set<Long> getFactGradeGroupIds(ProcessInCalcParam processCalcParam, Collection<Long> mainJoinCostobjectIds) {
        QFilter factFilter = new QFilter("entryentity.costobject", "in", mainJoinCostobjectIds);
        factFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(processCalcParam.getOrgId(),
                processCalcParam.getCostaccountId(), "cad_factnedoutputbill"));
        factFilter.and("bookdate", ">=", processCalcParam.getStartDate());
        factFilter.and("bookdate", "<=", processCalcParam.getEndDate());

        DataSet factDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-fact", "cad_factnedoutputbill",
                "gradeprodgroup", factFilter.toArray(), null);

        return ScaCalcHelper.getLongIdSetFromDs(factDs, "gradeprodgroup", false);
    }

    /**
     * Describes a read of process entries with pcdatatype "2" and a nonzero pcstockdiffamt in the
     * given calculation results. The amount is aliased "stockamt", the column name passed to
     * ProcessCalcDiffGenFunction.
     */
    private static OrmInput getMainJoinDiffData(List<Long> calcresultIds) {
        QFilter startFilter = new QFilter("id", "in", calcresultIds);
        startFilter.and("processentry.pcdatatype", "in", new String[] {"2"});
        startFilter.and("processentry.pcstockdiffamt", "!=", 0);
        return new OrmInput("ProcessCalcAction-getProcessInfoMap", "sca_calcresult",
                "costobject maincostobject,processentry.pcrelacostobject costobject,processentry.pccostcenter costcenter,processentry.pcprocessentryid processentryid,"
                        + "processentry.pcdifftype difftype,processentry.pcelement element,processentry.pcsubelement subelement,"
                        + "processentry.pcstockdiffamt stockamt", startFilter.toArray());
    }

    /**
     * 按成本对象汇总产品数据的合计金额与标准金额
     *
     * @param inputArgs 计算参数
     * @param resultIds 计算结果id
     * @return 成本对象对应的合计金额、标准金额
     */
    public static Map<Long, BigDecimal[]> getCalcresultTotalAmt(CostCalcArgs inputArgs, Collection<Long> resultIds) {
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("entryentity.caltype", "=", "5");
        filter.and("period", "=", inputArgs.getPeriodId());
        filter.and("org", "=", inputArgs.getOrgId());
        DataSet cbResultDs = QueryServiceHelper.queryDataSet("pc-calcresult", "sca_calcresult", "costobject,entryentity.totalamount totalamount,entryentity.stdamount stdamount",
                filter.toArray(), null);

        Map<Long, BigDecimal[]> cbResultMap = new HashMap<>(10);
        for (Row row : cbResultDs) {
            // Index 0 sums totalamount and index 1 sums stdamount, with nulls counted as zero. For
            // example, rows 100/90 and 20/25 for one cost object give [120, 115].
            BigDecimal[] values = cbResultMap.computeIfAbsent(row.getLong("costobject"), t -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            values[0] = values[0].add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("totalamount")));
            values[1] = values[1].add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("stdamount")));
        }
        return cbResultMap;
    }

    /**
     * Reads the fact output cost lines (entrycost) for the period and cost account, one row per
     * bill and subelement amount. It left-joins the finish difference bills that have offsetdiff
     * true on source bill and subelement, adding their finishamount; the value is null where no
     * difference exists.
     */
    public static DataSet getFactSubelementAmt(CostCalcArgs inputArgs, List<Object> costobjectIds) {
        QFilter factFilter = new QFilter("entryentity.costobject", "in", costobjectIds);
        factFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(inputArgs.getOrgId(),
                inputArgs.getCostAccountId(), "cad_factnedoutputbill"));
        factFilter.and("bookdate", ">=", inputArgs.getStartDate());
        factFilter.and("bookdate", "<=", inputArgs.getEndDate());
        // This narrows the cost lines to the current cost account, on top of the org and cost
        // account condition on the bill header.
        factFilter.and("entrycost.costaccount", "=", inputArgs.getCostAccountId());
        DataSet factDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-fact", "cad_factnedoutputbill",
                "id,costcenter,completeqty,processentryid,entryentity.costobject costobject,entryentity.costobject.mainproobj maincostobject,entrycost.subelement subelement,entrycost.amount amount",
                factFilter.toArray(), null);

        QFilter diffFilter = new QFilter("period", "in", inputArgs.getPeriodId());
        diffFilter.and("org", "=", inputArgs.getOrgId());
        diffFilter.and("costaccount", "=", inputArgs.getCostAccountId());
        diffFilter.and("costobject", "in", costobjectIds);
        diffFilter.and("offsetdiff", "=", Boolean.TRUE);
        DataSet factdiffDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-fact", "sca_finishdiffbill",
                "sourcebill,costobject,entryentity.subelement subelement,entryentity.amount finishamount",
                diffFilter.toArray(), null);

        // A bill with several matching difference lines for one subelement yields one row per
        // line, so its amount and completeqty repeat on each.
        return factDs.leftJoin(factdiffDs).on("id", "sourcebill").on("subelement", "subelement")
                .select(new String[] {"id", "costcenter", "processentryid", "costobject", "maincostobject", "subelement", "amount", "completeqty"},
                        new String[] {"finishamount"}).finish();
    }


}
