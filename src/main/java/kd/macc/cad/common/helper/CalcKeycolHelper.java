/*
 * Reads a cost account's calc key columns and groups cost objects that share a material and key
 * values onto one cad_calckeycol record, creating records for new combinations. The steps run in a
 * fixed order: the account's existing records are indexed by a string key, cost objects are
 * matched against that index, new records are saved, and only then are the cost objects' link
 * fields written. That order means every link points at a saved record. The account's group
 * settings decide which link field is written.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * Calc key columns: cad_costobject fields (project, productnum, auxpty or a field of the same name
 * on both sides) listed in cal_bd_costaccount.calckeycols. A calc key object (cad_calckeycol)
 * holds the material and the key values of cost objects of one cost account.
 */
public class CalcKeycolHelper {

    /**
     * Splits calckeycols on commas, trims each part and drops blanks, keeping first-seen order
     * without duplicates. For example, " project,,auxpty,project" gives [project, auxpty]. An
     * unknown account or an empty setting gives an empty set.
     */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appNum) {
        Set<String> keys = new LinkedHashSet<>();
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calckeycols",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        String keyCols = account == null ? null : account.getString("calckeycols");
        if (keyCols != null) {
            for (String key : keyCols.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }

    /**
     * Links each cost object to the calc key object of its account with the same material and key
     * values, creating missing ones. The link field follows the account's group type: calckeycol,
     * grpcalckeycol (group) or cropcalckeycol (corporate basis) when extended.
     */
    public static void costobjectRecalKeycol(Long orgId, Long costAccountId, Set<Long> costobjectIds, String appNum) {
        Set<String> keys = getCostaccountKeyCols(orgId, costAccountId, appNum);
        StringBuilder costobjectFields = new StringBuilder("id,material");
        StringBuilder calcFields = new StringBuilder("id,material");
        List<String> calcKeys = new ArrayList<>();
        for (String key : keys) {
            // The two entities name fields differently. auxpty becomes the property auxproperty on
            // both sides, and project and productnum are read from the cost object's projectnumber
            // and producenum. As a result, both queries return rows with the same property names
            // for getKey.
            String calcKey = "auxpty".equals(key) ? "auxproperty" : key;
            String costobjectKey = "project".equals(key) ? "projectnumber" : "productnum".equals(key) ? "producenum" : key;
            // Appends "field alias"; for example, the key project adds ",projectnumber project" to
            // the cost object fields.
            costobjectFields.append(',').append(costobjectKey).append(' ').append(calcKey);
            calcFields.append(',').append(calcKey);
            calcKeys.add(calcKey);
        }
        Map<String, Long> calcIdMap = new HashMap<>();
        for (DynamicObject calc : QueryServiceHelper.query("cad_calckeycol", calcFields.toString(),
                new QFilter[] {new QFilter("costaccount", "=", costAccountId)})) {
            // If two existing records produce the same key, the one later in query order wins.
            calcIdMap.put(getKey(calc, calcKeys), calc.getLong("id"));
        }
        Map<Long, Long> costobjectCalcMap = new HashMap<>(costobjectIds.size());
        List<DynamicObject> newCalcs = new ArrayList<>();
        for (DynamicObject costobject : QueryServiceHelper.query("cad_costobject", costobjectFields.toString(),
                new QFilter[] {new QFilter("id", "in", costobjectIds)})) {
            String key = getKey(costobject, calcKeys);
            Long calcId = calcIdMap.get(key);
            // A combination not yet indexed gets a new record. Putting its id into calcIdMap makes
            // later cost objects with the same key reuse it instead of creating duplicates.
            if (calcId == null) {
                DynamicObject calc = BusinessDataServiceHelper.newDynamicObject("cad_calckeycol");
                calc.set("costaccount", costAccountId);
                calc.set("material", costobject.get("material"));
                for (String calcKey : calcKeys) {
                    // Copies the aliased values, so the new record produces the same key as the
                    // cost object that created it.
                    calc.set(calcKey, costobject.get(calcKey));
                }
                // The id is generated here rather than on save, so cost objects can be mapped to
                // it before anything is saved.
                calcId = ID.genLongId();
                calc.set("id", calcId);
                calcIdMap.put(key, calcId);
                newCalcs.add(calc);
            }
            costobjectCalcMap.put(costobject.getLong("id"), calcId);
        }
        if (!newCalcs.isEmpty()) {
            // Saved before the links are written below, so no link references an unsaved record;
            // nothing is saved when every key already existed.
            SaveServiceHelper.save(newCalcs.toArray(new DynamicObject[0]));
        }
        Map<String, Object> groupParam = GroupCostHelper.getCostaccountGroupParam(costAccountId);
        String linkField = "calckeycol";
        // Without extended markup, or for a common account, the ordinary calckeycol field is
        // written.
        if (Boolean.TRUE.equals(groupParam.get("isExtMarkup"))) {
            if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(groupParam.get("costaccuntType"))) {
                linkField = "grpcalckeycol";
            } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(groupParam.get("costaccuntType"))) {
                linkField = "cropcalckeycol";
            }
        }
        // Only cost objects returned by the query above are map keys, so requested ids not found
        // in the database are not touched.
        DynamicObject[] costobjects = BusinessDataServiceHelper.load("cad_costobject", "id," + linkField,
                new QFilter[] {new QFilter("id", "in", costobjectCalcMap.keySet())});
        for (DynamicObject costobject : costobjects) {
            costobject.set(linkField, costobjectCalcMap.get(costobject.getPkValue()));
        }
        SaveServiceHelper.save(costobjects);
    }

    /** Material and key values; null and 0 count as empty. */
    private static String getKey(DynamicObject row, List<String> calcKeys) {
        StringBuilder key = new StringBuilder();
        key.append(getValue(row, "material"));
        for (String calcKey : calcKeys) {
            // Each key column adds "@" and its value even when the value is empty, so positions
            // keep the columns apart; for example, material 10, project empty and auxpty 3 give
            // "10@@3".
            key.append('@').append(getValue(row, calcKey));
        }
        return key.toString();
    }

    private static String getValue(DynamicObject row, String field) {
        Object value = row.get(field);
        return value == null || "0".equals(String.valueOf(value)) ? "" : String.valueOf(value);
    }
}
