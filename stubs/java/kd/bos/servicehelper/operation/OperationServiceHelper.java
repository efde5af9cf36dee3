// Stand-in of the host platform: runs an operation declared on an entity (its metadata "operations" line):
// voucheragainst writes one reversal per row (a copy with amounts negated, sourcebill = the original, isreverse = true),
// and fails for a voucher that already has one;
// audit/submit/unaudit set billstatus C/B/A, confirm/op_confirm set bizstatus B (where the entity has the field);
// then the entity's operation plug-in (metadata "plugin" line) gets the rows.
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationPlugin;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        int at = Arrays.asList("voucheragainst", "audit", "submit", "unaudit", "confirm", "op_confirm").indexOf(operationKey);
        // Any operation key other than these six fails in this stub without running anything, and
        // option is ignored. The platform instead runs whatever operation the entity declares,
        // with its own rules and plug-ins.
        if (!t.operations.contains(operationKey) || at < 0) {
            result.setSuccess(false);
            return result;
        }
        String field = at == 0 ? null : at < 4 ? "billstatus" : "bizstatus";
        DynamicObjectType loadType = field == null || t.prop(field) == null ? t : t.sub(Collections.singletonList(field));
        DynamicObject[] rows = Orm.loadByIds(loadType, Arrays.asList(pks));
        for (DynamicObject row : rows) {
            if (field == null && !Orm.ids(t, new QFilter("sourcebill", "=", row.getPkValue()).and("isreverse", "=", true).toArray(), null).isEmpty()) {
                result.setSuccess(false);
                continue;
            } else if (field == null) {
                DynamicObject reversal = copy(row, Orm.newInstance(t, true));
                reversal.set("sourcebill", row.getPkValue());
                reversal.set("isreverse", true);
                Orm.save(reversal);
            } else if (t.prop(field) != null) {
                row.set(field, new String[] {"C", "B", "A", "B", "B"}[at - 1]);
                Orm.save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        if (t.plugin != null) {
            try {
                ((OperationPlugin) Class.forName(t.plugin).getDeclaredConstructor().newInstance())
                    .afterOperate(operationKey, rows);
            } catch (ReflectiveOperationException e) {
                throw new KDException("operation plug-in " + t.plugin + ": " + e, e);
            }
        }
        return result;
    }

    private static DynamicObject copy(DynamicObject from, DynamicObject to) {
        for (Prop p : from.getDataEntityType().props.values()) {
            if (p.entry != null) {
                for (DynamicObject row : from.getDynamicObjectCollection(p.name)) {
                    copy(row, to.getDynamicObjectCollection(p.name).addNew());
                }
            } else if (!p.name.equalsIgnoreCase("id")) {
                Object v = from.get(p.name);
                to.set(p.name, v instanceof BigDecimal ? ((BigDecimal) v).negate() : v);
            }
        }
        return to;
    }
}
