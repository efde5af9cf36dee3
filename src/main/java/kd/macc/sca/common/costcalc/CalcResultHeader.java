/*
 * Builds a calculation result in memory: the caller sets header fields, calls addNew for each
 * entry row, and reads totals back from the rows whose caltype is 5. The header id must be set
 * before rows are added, since addNew copies it into each row at creation and a later setId does
 * not reach existing rows. Audit fields are filled once in the constructor and have no setters.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;

/**
 * A calculation result header (sca_calcresult) built in memory. A plain bean, not a DynamicObject
 * subclass, because it is created with new and has a static getDataEntityType(), which a
 * DynamicObject subclass cannot declare; saving it writes the header fields (its getters), its
 * entry rows are inserted by SQL. Creator, modifier and auditor are the current user and the three
 * dates the creation time.
 */
public class CalcResultHeader {
    /**
     * Starts at 0; a row made before setId keeps 0 as its header id.
     */
    private long id;
    private String billNo;
    private String billStatus;
    private String bizStatus;
    private Long org;
    private Long costAccount;
    private Long costObject;
    private Long currency;
    private Date bizDate;
    private Long costCenter;
    private Long period;
    private Long creator;
    private Long modifier;
    private Long auditor;
    private Date auditDate;
    private Date modifyTime;
    private Date createTime;
    /**
     * Seq is derived from this list's size, so it matches a row's position only while rows are
     * just appended.
     */
    private final List<CalcResultEntryRow> entryRows = new ArrayList<>();

    public CalcResultHeader() {
        // RequestContext.get() supplies the current user, so a header must be built inside a
        // request context; one Date instance is shared by all three date fields.
        creator = modifier = auditor = RequestContext.get().getCurrUserId();
        auditDate = modifyTime = createTime = new Date();
    }

    public static IDataEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType("sca_calcresult");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public Long getCostObject() {
        return costObject;
    }

    public void setCostObject(Long costObject) {
        this.costObject = costObject;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCreator() {
        return creator;
    }

    public Long getModifier() {
        return modifier;
    }

    public Long getAuditor() {
        return auditor;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /** The entry rows in the order added. */
    public List<CalcResultEntryRow> getEntryRows() {
        // The live list is returned, so changes through it alter the rows this header numbers and
        // totals.
        return entryRows;
    }

    /** A new entry row with a new entry id, this header's id and the next seq. */
    public CalcResultEntryRow addNew() {
        // With two rows already added the new row gets seq 3; its entry id comes from
        // ID.genLongId().
        CalcResultEntryRow row = new CalcResultEntryRow(ID.genLongId(), id, entryRows.size() + 1);
        entryRows.add(row);
        return row;
    }

    // The total rows are the entries with caltype "5", one per cost object, as the calculation writes them.
    public CalcResultEntryRow getTotalRow() {
        // Returns the first caltype 5 row in insertion order; later total rows are ignored here,
        // and null means no row has that caltype.
        for (CalcResultEntryRow row : entryRows) {
            if ("5".equals(row.getCalType())) {
                return row;
            }
        }
        return null;
    }

    /** Sum of the total rows' actual amounts; null when there is no total row. */
    public BigDecimal getTotalRowTotalAmt() {
        BigDecimal sum = null;
        for (CalcResultEntryRow row : entryRows) {
            if ("5".equals(row.getCalType()) && row.getTotalAmount() != null) {
                // Rows with a null total amount are skipped, so total rows of 100 and null sum to
                // 100, and total rows whose amounts are all null still give null.
                sum = row.getTotalAmount().add(sum == null ? BigDecimal.ZERO : sum);
            }
        }
        return sum;
    }

    /** Sum of the total rows' standard amounts; null when there is no total row. */
    public BigDecimal getTotalRowStdTotalAmt() {
        BigDecimal sum = null;
        for (CalcResultEntryRow row : entryRows) {
            if ("5".equals(row.getCalType()) && row.getStdAmount() != null) {
                // Same accumulation as the actual total but over standard amounts; total rows of
                // 40 and 60 give 100.
                sum = row.getStdAmount().add(sum == null ? BigDecimal.ZERO : sum);
            }
        }
        return sum;
    }
}
