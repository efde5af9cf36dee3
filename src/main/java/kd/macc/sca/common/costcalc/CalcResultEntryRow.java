/*
 * Holds one result line in memory: classification keys (data, calculation and difference type,
 * element, resource, cost object, material), total and standard figures, and the period's opening,
 * current, completed and closing quantities and amounts. Rows with an id come from
 * CalcResultHeader.addNew, which fixes entry id, header id and seq at creation; rows from the
 * public constructor carry zeros there and serve only to accumulate. Current amounts grow through
 * the add methods, and the origin of each value can be traced by copying matching records between
 * rows with addAllTaskValInfos.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry row of a calculation result (sca_calcresult.entryentity, t_sca_calcresultentry) built in
 * memory; also used alone to accumulate an amount. It keeps the sources of its values (task
 * tracing) as {entity, bill id, source field, target field, value}.
 */
public class CalcResultEntryRow {
    /**
     * Entry id, header id and seq have no setters; only the package-private constructor assigns
     * them.
     */
    private long entryId;
    private long id;
    private int seq;
    private String dataType;
    private String calType;
    private String diffType;
    private Long element;
    private Long subElement;
    private Long resource;
    private String calcbasis;
    private String costLevel;
    private Long costObject;
    private String productType;
    private Long material;
    private Long auxpty;
    private Long matVersion;
    private BigDecimal totalQty;
    private BigDecimal totalAmount;
    private BigDecimal stdQty;
    private BigDecimal stdAmount;
    private BigDecimal costUpdateDiffQty;
    private BigDecimal costUpdateDiffAmount;
    private String keycol;
    private Long keycolId;
    /**
     * The period fields start at zero so the add methods can add at once; the total, standard and
     * cost update fields start null and stay null until set.
     */
    private BigDecimal pdStartQty = BigDecimal.ZERO;
    private BigDecimal pdStartAmount = BigDecimal.ZERO;
    private BigDecimal pdCurrQty = BigDecimal.ZERO;
    private BigDecimal pdCurrAmount = BigDecimal.ZERO;
    private BigDecimal pdCompQty = BigDecimal.ZERO;
    private BigDecimal pdCompAmount = BigDecimal.ZERO;
    private BigDecimal pdEndQty = BigDecimal.ZERO;
    private BigDecimal pdEndAmount = BigDecimal.ZERO;
    private BigDecimal diff = BigDecimal.ZERO;
    /**
     * Final and never handed out: records enter only through addTaskValInfo or addAllTaskValInfos,
     * kept in insertion order with duplicates included.
     */
    private final List<Object[]> taskValInfos = new ArrayList<>();

    public CalcResultEntryRow() {
    }

    /**
     * Called by CalcResultHeader.addNew, which supplies a generated entry id, the header's id at
     * that moment and the next seq.
     */
    CalcResultEntryRow(long entryId, long id, int seq) {
        this.entryId = entryId;
        this.id = id;
        this.seq = seq;
    }

    public long getEntryId() {
        return entryId;
    }

    /** The id of the result header. */
    public long getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getDiffType() {
        return diffType;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType;
    }

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public void setCostLevel(String costLevel) {
        this.costLevel = costLevel;
    }

    public Long getCostObject() {
        return costObject;
    }

    public void setCostObject(Long costObject) {
        this.costObject = costObject;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public Long getMatVersion() {
        return matVersion;
    }

    public void setMatVersion(Long matVersion) {
        this.matVersion = matVersion;
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = totalQty;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }

    public BigDecimal getStdAmount() {
        return stdAmount;
    }

    public void setStdAmount(BigDecimal stdAmount) {
        this.stdAmount = stdAmount;
    }

    public BigDecimal getCostUpdateDiffQty() {
        return costUpdateDiffQty;
    }

    public void setCostUpdateDiffQty(BigDecimal costUpdateDiffQty) {
        this.costUpdateDiffQty = costUpdateDiffQty;
    }

    public BigDecimal getCostUpdateDiffAmount() {
        return costUpdateDiffAmount;
    }

    public void setCostUpdateDiffAmount(BigDecimal costUpdateDiffAmount) {
        this.costUpdateDiffAmount = costUpdateDiffAmount;
    }

    /**
     * keycol and keycolId have no setters, so in this class they remain null.
     */
    public String getKeycol() {
        return keycol;
    }

    public Long getKeycolId() {
        return keycolId;
    }

    public BigDecimal getPdCurrAmount() {
        return pdCurrAmount;
    }

    public void setPdCurrAmount(BigDecimal pdCurrAmount) {
        // Unlike the other period setters, null is stored as zero, so a later addPdCurrAmount
        // never adds to null.
        this.pdCurrAmount = pdCurrAmount == null ? BigDecimal.ZERO : pdCurrAmount;
    }

    /** Adds the amount unrounded; null adds nothing. */
    public void addPdCurrAmount(BigDecimal amount) {
        if (amount != null) {
            // BigDecimal.add keeps the larger scale: 10.005 plus 2.1 gives 12.105, with no
            // rounding to currency precision.
            pdCurrAmount = pdCurrAmount.add(amount);
        }
    }

    public BigDecimal getPdStartQty() {
        return pdStartQty;
    }

    public void setPdStartQty(BigDecimal pdStartQty) {
        this.pdStartQty = pdStartQty;
    }

    public BigDecimal getPdStartAmount() {
        return pdStartAmount;
    }

    public void setPdStartAmount(BigDecimal pdStartAmount) {
        this.pdStartAmount = pdStartAmount;
    }

    public BigDecimal getPdCurrQty() {
        return pdCurrQty;
    }

    public void setPdCurrQty(BigDecimal pdCurrQty) {
        // Stores null as given; a following addPdCurrQty needs a non-null value here to add to.
        this.pdCurrQty = pdCurrQty;
    }

    /** Adds the quantity; null adds nothing. */
    public void addPdCurrQty(BigDecimal qty) {
        if (qty != null) {
            pdCurrQty = pdCurrQty.add(qty);
        }
    }

    public BigDecimal getPdCompQty() {
        return pdCompQty;
    }

    public void setPdCompQty(BigDecimal pdCompQty) {
        this.pdCompQty = pdCompQty;
    }

    public BigDecimal getPdCompAmount() {
        return pdCompAmount;
    }

    public void setPdCompAmount(BigDecimal pdCompAmount) {
        this.pdCompAmount = pdCompAmount;
    }

    public BigDecimal getPdEndQty() {
        return pdEndQty;
    }

    public void setPdEndQty(BigDecimal pdEndQty) {
        this.pdEndQty = pdEndQty;
    }

    public BigDecimal getPdEndAmount() {
        return pdEndAmount;
    }

    public void setPdEndAmount(BigDecimal pdEndAmount) {
        this.pdEndAmount = pdEndAmount;
    }

    /** The difference is an amount only; its quantity is always zero. */
    public BigDecimal getDiffQty() {
        return BigDecimal.ZERO;
    }

    public BigDecimal getDiff() {
        return diff;
    }

    public void setDiff(BigDecimal diff) {
        // diff starts at zero but this setter stores whatever it gets, null included.
        this.diff = diff;
    }

    public void addTaskValInfo(String entityNumber, String billId, String srcField, String targetField, BigDecimal value) {
        // The array is stored as built, one element per argument in the order entity, bill id,
        // source field, target field, value; addAllTaskValInfos matches on index 3, the target
        // field.
        taskValInfos.add(new Object[] {entityNumber, billId, srcField, targetField, value});
    }

    /** Takes over the sources that source recorded for targetField. */
    public void addAllTaskValInfos(CalcResultEntryRow source, String targetField) {
        // Matching arrays are added by reference, not copied, so both rows share them, and
        // source's own list is left unchanged. targetField must be non-null because equals is
        // called on it. Example: source records with target fields pdcurramount, pdcurramount and
        // pdcurrqty, asked for pdcurramount, add two records here.
        for (Object[] info : source.taskValInfos) {
            if (targetField.equals(info[3])) {
                taskValInfos.add(info);
            }
        }
    }
}
