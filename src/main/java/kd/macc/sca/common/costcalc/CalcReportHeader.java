/*
 * Exposes the calc report through an interface so that new exception rows come back typed; Row
 * binds the interface to a DynamicObject of the report type.
 */
package kd.macc.sca.common.costcalc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * The cost calculation report (sca_calcreport), whose rows are CalcReportHeader.Row. An interface
 * because a DynamicObject subclass cannot declare a static getDataEntityType() (DynamicObject has
 * the instance method of that name).
 */
public interface CalcReportHeader {

    static IDataEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType("sca_calcreport");
    }

    /**
     * Row inherits this from DynamicObject; it yields the live entry collection, so rows added to
     * it belong to the report.
     */
    DynamicObjectCollection getDynamicObjectCollection(String name);

    /**
     * A new exception row in the report's entry; the entry links it to the report, so it can be
     * saved on its own.
     */
    default CalcReportExpEntryRow addNewExpEntryRow() {
        // addNew appends to the live collection; the cast succeeds only when the entry's type
        // creates CalcReportExpEntryRow.Row instances.
        return (CalcReportExpEntryRow) getDynamicObjectCollection("expentryentity").addNew();
    }

    class Row extends DynamicObject implements CalcReportHeader {
        public Row(DynamicObjectType type) {
            super(type);
        }
    }
}
