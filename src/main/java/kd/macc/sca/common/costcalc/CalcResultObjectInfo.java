/*
 * Describes one cost object of a product group together with its period quantities, from which its
 * closing work in process is derived. Quantities default to zero and the weight to one, so
 * getEndQty works on a fresh object. The class is Serializable, so every field type it holds must
 * stay serialisable.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One cost object of a main/joint/by-product group ("C" main, "A" joint, "B" by-product) with its
 * quantities of the period; built by ScaCalcHelper.getMainJoinSideCalcResultInfo.
 */
public class CalcResultObjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long costObjectId;
    private Long costCenterId;
    private Long materialId;
    private Long matversion;
    private Long auxpty;
    private String productType;
    /**
     * One is the neutral weight when a caller never sets one.
     */
    private BigDecimal weight = BigDecimal.ONE;
    /**
     * The zero defaults keep getEndQty from meeting null; a setter given null would take that
     * guarantee away.
     */
    private BigDecimal startQty = BigDecimal.ZERO;
    private BigDecimal planQty = BigDecimal.ZERO;
    private BigDecimal finishQty = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;
    private BigDecimal stdQty = BigDecimal.ZERO;

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMatversion() {
        return matversion;
    }

    public void setMatversion(Long matversion) {
        this.matversion = matversion;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public BigDecimal getStartQty() {
        return startQty;
    }

    public void setStartQty(BigDecimal startQty) {
        this.startQty = startQty;
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    public void setPlanQty(BigDecimal planQty) {
        this.planQty = planQty;
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public void setFinishQty(BigDecimal finishQty) {
        this.finishQty = finishQty;
    }

    /**
     * Closing quantity: nothing stays in process after a finish calculation; otherwise opening plus
     * put-in minus completed.
     */
    public BigDecimal getEndQty(boolean isFinishCalc) {
        // Example: opening 10, put-in 50 and completed 45 give 15; completed above opening plus
        // put-in gives a negative result, such as 0 + 5 - 8 = -3, with no floor at zero.
        return isFinishCalc ? BigDecimal.ZERO : startQty.add(planQty).subtract(finishQty);
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = totalQty;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }
}
