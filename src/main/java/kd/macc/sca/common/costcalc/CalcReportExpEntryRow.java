/*
 * Gives typed setters over the exception entry of the calc report: each default method writes one
 * named field through set, which the implementing DynamicObject supplies.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * An exception row of the calc report (sca_calcreport.expentryentity): a cost confirmation whose
 * difference rate is out of range. Rows are CalcReportExpEntryRow.Row (an interface for the same
 * reason as CalcReportHeader).
 */
public interface CalcReportExpEntryRow {

    /**
     * The entry type is taken from the report's own metadata on each call, so it follows the
     * cached sca_calcreport definition rather than a separate entity.
     */
    static IDataEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType("sca_calcreport").getEntryType("expentryentity");
    }

    /**
     * Satisfied by the set that Row inherits from DynamicObject, so the default setters need no
     * storage of their own.
     */
    void set(String name, Object value);

    default void setCostObject(Long costObject) {
        set("costobject", costObject);
    }

    default void setActualCost(BigDecimal actualCost) {
        set("actualcost", actualCost);
    }

    default void setStandardCost(BigDecimal standardCost) {
        set("standardcost", standardCost);
    }

    default void setDifferentMoney(BigDecimal differentMoney) {
        set("differentmoney", differentMoney);
    }

    default void setDifferentRatio(BigDecimal differentRatio) {
        set("differentratio", differentRatio);
    }

    /**
     * The entry type must create rows of this class, or the cast in
     * CalcReportHeader.addNewExpEntryRow fails at run time.
     */
    class Row extends DynamicObject implements CalcReportExpEntryRow {
        public Row(DynamicObjectType type) {
            super(type);
        }
    }
}
