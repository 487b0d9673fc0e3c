/*
 * Records one goods item placed in a scale, keyed by the device number and PLU pair held in
 * GoodsInScaleId. The device link reuses the deviceNumber column of that key read-only, so the key
 * decides which device a row belongs to. The optional goods-state link and the raw currentStateId
 * number are stored separately. A status plus the date added and the date for loading complete the
 * row, and both its device and its goods state cascade all operations down to these rows.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity GoodsInScale
 */
@Entity
@Table(name = "goodsInScale")
public class GoodsInScale implements Serializable {

    // Fields

    private static final long serialVersionUID = -2103014327704018216L;
    /**
     * Составной идентификатор
     */
    private GoodsInScaleId id;
    /**
     * Весы
     */
    private Device device;
    /**
     * Состояние товара
     */
    private GoodsState goodsState;
    /**
     * Идентификатор состояния, с которым активный товар загрузился на весы
     */
    private Long currentStateId;
    /**
     * Статус
     */
    private Short status;
    /**
     * Дата добавления
     */
    private Timestamp datein;

    /**
     * Mapped non-null like datein, so when the shorter constructor is used this must be set before
     * the entity is saved.
     */
    private Timestamp dateToLoad;

    // Constructors

    /**
     * default constructor
     */
    public GoodsInScale() {
    }

    /**
     * Leaves currentStateId and dateToLoad null. The id's deviceNumber decides the stored device,
     * since only the id value is written to that column.
     */
    public GoodsInScale(GoodsInScaleId id, Device device,
                        GoodsState goodsState, Short status, Timestamp datein) {

        this.id = id;
        this.device = device;
        this.goodsState = goodsState;
        this.status = status;
        this.datein = datein;
    }

    /**
     * full constructor
     */
    public GoodsInScale(GoodsInScaleId id, Device device, GoodsState goodsState, Long currentStateId,
                        Short status, Timestamp datein, Timestamp dateToLoad) {
        this.id = id;
        this.device = device;
        this.goodsState = goodsState;
        this.currentStateId = currentStateId;
        this.status = status;
        this.datein = datein;
        this.dateToLoad = dateToLoad;
    }

    // Property accessors
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "deviceNumber", column = @Column(name = "deviceNumber", unique = false, nullable = false, scale = 0)),
            @AttributeOverride(name = "plu", column = @Column(name = "plu", unique = false, nullable = false, scale = 0))})
    public GoodsInScaleId getId() {
        return this.id;
    }

    public void setId(GoodsInScaleId id) {
        this.id = id;
    }


    /**
     * insertable and updatable are false because deviceNumber is already written by the embedded
     * id; setting another device here does not change the stored column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deviceNumber", unique = false, nullable = false, insertable = false, updatable = false)
    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "goodsStateId", unique = false, nullable = true)
    public GoodsState getGoodsState() {
        return this.goodsState;
    }

    public void setGoodsState(GoodsState goodsState) {
        this.goodsState = goodsState;
    }

    /**
     * A plain number column, not a join, so it is not kept in step with goodsState and may name a
     * different state.
     */
    @Column(name = "currentStateId")
    public Long getCurrentStateId() {
        return currentStateId;
    }

    public void setCurrentStateId(Long currentStateId) {
        this.currentStateId = currentStateId;
    }

    @Column(name = "status", nullable = false)
    public Short getStatus() {
        return this.status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }


    @Column(name = "datein", nullable = false, length = 23)
    public Timestamp getDatein() {
        return this.datein;
    }

    public void setDatein(Timestamp datein) {
        this.datein = datein;
    }

    @Column(name = "dateToLoad", nullable = false, length = 23)
    public Timestamp getDateToLoad() {
        return dateToLoad;
    }

    public void setDateToLoad(Timestamp dateToLoad) {
        this.dateToLoad = dateToLoad;
    }
}
