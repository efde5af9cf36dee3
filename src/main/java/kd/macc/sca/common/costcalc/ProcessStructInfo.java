/*
 * Carries the quantities of one routing step of a cost object through a period calculation. Every
 * quantity setter turns null into zero, so arithmetic on the getters never meets null; startqty is
 * the one exception and keeps null. Sequence and operation numbers arrive as text and are stored
 * as ints. Per-cost-object completion and stock-in totals build up in costobjectQty through the
 * two add methods. The stock-in method also keeps each single quantity in cbFactQtysMap, so both
 * the total and its parts are available.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One process step of a cost object's routing with its quantities of the period. Quantities read
 * as zero when not set, except startqty, where null means "no opening quantity found yet".
 */
public class ProcessStructInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long costobjectId;
    private Long costcenterId;
    private Long processentryid;
    private Long processrouteid;
    /**
     * Both numbers are parsed from text by toInt, so a blank or non-numeric sequence is stored as
     * 0 and sorts before every real one.
     */
    private int processseq;
    private int oprno;
    private Long srcprocessid;
    private BigDecimal qualifyqty = BigDecimal.ZERO;
    private BigDecimal planqty = BigDecimal.ZERO;
    private BigDecimal scrapqty = BigDecimal.ZERO;
    /**
     * There is no default and the setter keeps null, so readers must test for null before doing
     * arithmetic on it.
     */
    private BigDecimal startqty;
    private BigDecimal sumqty = BigDecimal.ZERO;
    private BigDecimal currQty = BigDecimal.ZERO;
    private BigDecimal factQty = BigDecimal.ZERO;
    private BigDecimal endqty = BigDecimal.ZERO;
    private boolean carryNextForword;
    /**
     * Stays null until set; unlike cbFactQtysMap it is never created on demand.
     */
    private List<ProcessStructInfo> relaProcessInfos;
    // 成本对象 -> 各笔实际入库数量
    private Map<Long, List<BigDecimal>> cbFactQtysMap;
    // 成本对象 -> [0]完工数量, [1]入库数量
    private Map<Long, BigDecimal[]> costobjectQty = new HashMap<>();

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Sequence text as a number; empty or non-numeric text counts as 0. */
    private static int toInt(String value) {
        // The text is trimmed first, so " 20 " gives 20. A null value throws NullPointerException
        // and too large a number such as "99999999999" throws NumberFormatException; both are
        // RuntimeExceptions and give 0.
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public Long getCostobjectId() {
        return costobjectId;
    }

    public void setCostobjectId(Long costobjectId) {
        this.costobjectId = costobjectId;
    }

    public Long getCostcenterId() {
        return costcenterId;
    }

    public void setCostcenterId(Long costcenterId) {
        this.costcenterId = costcenterId;
    }

    public Long getProcessentryid() {
        return processentryid;
    }

    public void setProcessentryid(Long processentryid) {
        this.processentryid = processentryid;
    }

    public Long getProcessrouteid() {
        return processrouteid;
    }

    public void setProcessrouteid(Long processrouteid) {
        this.processrouteid = processrouteid;
    }

    public int getProcessseq() {
        return processseq;
    }

    /**
     * Example: "0010" is stored as 10 and "A1" as 0.
     */
    public void setProcessseq(String processseq) {
        this.processseq = toInt(processseq);
    }

    public int getOprno() {
        return oprno;
    }

    public void setOprno(String oprno) {
        this.oprno = toInt(oprno);
    }

    public Long getSrcprocessid() {
        return srcprocessid;
    }

    public void setSrcprocessid(Long srcprocessid) {
        this.srcprocessid = srcprocessid;
    }

    public BigDecimal getQualifyqty() {
        return qualifyqty;
    }

    public void setQualifyqty(BigDecimal qualifyqty) {
        this.qualifyqty = zeroIfNull(qualifyqty);
    }

    public BigDecimal getPlanqty() {
        return planqty;
    }

    public void setPlanqty(BigDecimal planqty) {
        this.planqty = zeroIfNull(planqty);
    }

    public BigDecimal getScrapqty() {
        return scrapqty;
    }

    public void setScrapqty(BigDecimal scrapqty) {
        this.scrapqty = zeroIfNull(scrapqty);
    }

    public BigDecimal getStartqty() {
        return startqty;
    }

    public void setStartqty(BigDecimal startqty) {
        this.startqty = startqty;
    }

    public BigDecimal getSumqty() {
        return sumqty;
    }

    public void setSumqty(BigDecimal sumqty) {
        this.sumqty = zeroIfNull(sumqty);
    }

    public BigDecimal getCurrQty() {
        return currQty;
    }

    public void setCurrQty(BigDecimal currQty) {
        this.currQty = zeroIfNull(currQty);
    }

    public BigDecimal getFactQty() {
        return factQty;
    }

    public void setFactQty(BigDecimal factQty) {
        this.factQty = zeroIfNull(factQty);
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    /** Nothing stays in process after a finish calculation. */
    public BigDecimal getEndqty(boolean isFinishCalc) {
        // The stored endqty is left unchanged; only the value returned differs, ZERO when
        // isFinishCalc is true.
        return isFinishCalc ? BigDecimal.ZERO : endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = zeroIfNull(endqty);
    }

    public boolean isCarryNextForword() {
        return carryNextForword;
    }

    public void setCarryNextForword(boolean carryNextForword) {
        this.carryNextForword = carryNextForword;
    }

    public List<ProcessStructInfo> getRelaProcessInfos() {
        return relaProcessInfos;
    }

    public void setRelaProcessInfos(List<ProcessStructInfo> relaProcessInfos) {
        this.relaProcessInfos = relaProcessInfos;
    }

    public Map<Long, List<BigDecimal>> getCbFactQtysMap() {
        return cbFactQtysMap;
    }

    public void setCbFactQtysMap(Map<Long, List<BigDecimal>> cbFactQtysMap) {
        this.cbFactQtysMap = cbFactQtysMap;
    }

    public Map<Long, BigDecimal[]> getCostobjectQty() {
        return costobjectQty;
    }

    public void addCostobjectQualifyQty(Long costobjectId, BigDecimal qty) {
        // The array slot is replaced because BigDecimal is immutable. For example, adding 5 for
        // cost object 7 from nothing gives {5, 0}, and adding 3 more gives {8, 0}.
        BigDecimal[] qtys = costobjectQty.computeIfAbsent(costobjectId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
        qtys[0] = qtys[0].add(zeroIfNull(qty));
    }

    /** Adds one stock-in (fact) quantity of the cost object and keeps it in cbFactQtysMap too. */
    public void addCostobjectStockQty(long costobjectId, BigDecimal qty) {
        // The primitive costobjectId is boxed to Long, so it shares keys with the Long ids used by
        // addCostobjectQualifyQty.
        BigDecimal[] qtys = costobjectQty.computeIfAbsent(costobjectId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
        qtys[1] = qtys[1].add(zeroIfNull(qty));
        if (cbFactQtysMap == null) {
            cbFactQtysMap = new HashMap<>();
        }
        // Every call appends, duplicates included, and a null qty is recorded as zero. As long as
        // cbFactQtysMap is not replaced through its setter, the list of a cost object sums to slot
        // [1] of its costobjectQty array.
        cbFactQtysMap.computeIfAbsent(costobjectId, k -> new ArrayList<>()).add(zeroIfNull(qty));
    }

    @Override
    public String toString() {
        // Leaves out processrouteid, planqty, the two maps and the related steps, so logging a
        // step never walks into the related list.
        return "ProcessStructInfo{costobjectId=" + costobjectId + ", costcenterId=" + costcenterId + ", processentryid="
                + processentryid + ", processseq=" + processseq + ", oprno=" + oprno + ", srcprocessid=" + srcprocessid
                + ", startqty=" + startqty + ", currQty=" + currQty + ", qualifyqty=" + qualifyqty + ", scrapqty=" + scrapqty
                + ", factQty=" + factQty + ", endqty=" + endqty + ", sumqty=" + sumqty + ", carry=" + carryNextForword + "}";
    }
}
