/*
 * Maps one state of a goods item in the goodsState table. It holds a barcode, a date added and a
 * status, plus an optional base price, three additional prices, a PLU and a validity period. The
 * state belongs to a required Goods and may be tied to a department, a device or both through
 * nullable join columns. Its key is generated by the provider, and GoodsInScale rows point back at
 * it through goodsStateId and cascade from it. The static isPropertiesEqual compares two states on
 * a subset of these values, reading the goods name through the lazy goods link.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity Состояние товара
 */
@Entity
@Table(name = "goodsState")
public class GoodsState implements Serializable {

    // Fields
    private static final long serialVersionUID = -8852814211839229590L;

    /**
     * Идентификационный код Состояния товара
     */
    private Long stateId;
    /**
     * Отдел
     */
    private Depart depart;
    /**
     * Весы
     */
    private Device device;
    /**
     * Товар
     */
    private Goods goods;
    /**
     * Штрих-код
     */
    private String barCode;
    /**
     * Время добавления
     */
    private Timestamp datein;
    /**
     * Базовая цена
     */
    private Integer price;
    /**
     * Цена 1
     */
    private Integer addPrice1;
    /**
     * Цена 2
     */
    private Integer addPrice2;
    /**
     * Цена 3
     */
    private Integer addPrice3;
    /**
     * Идентификатор товара на устройстве
     */
    private Integer plu;
    /**
     * Срок годности
     */
    private Short validity;

    /**
     * Статус
     */
    private Short status;

    /**
     * Состояние, активное для весов
     */
    private Set<GoodsInScale> goodsInScales = new HashSet<>(0);

    // Constructors

    /**
     * default constructor
     */
    public GoodsState() {
    }

    /**
     * only required fields constructor
     */
    public GoodsState(Long stateId, Depart depart,
                      Goods goods, String barCode, Timestamp datein,
                      Short status) {

        // The required-fields constructor sets the non-null columns plus the optional depart;
        // device, prices, PLU and validity stay null, and goodsInScales keeps its empty set.
        this.stateId = stateId;
        this.depart = depart;
        this.goods = goods;
        this.barCode = barCode;
        this.datein = datein;
        this.status = status;
    }

    /**
     * full constructor
     */
    public GoodsState(Long stateId, Depart depart,
                      Device device, Goods goods, String barCode,
                      Timestamp datein, Integer price, Integer addPrice1,
                      Integer addPrice2, Integer addPrice3, Integer plu,
                      Short validity, Short status, Set<GoodsInScale> goodsInScales) {

        this.stateId = stateId;
        this.depart = depart;
        this.device = device;
        this.goods = goods;
        this.barCode = barCode;
        this.datein = datein;
        this.price = price;
        this.addPrice1 = addPrice1;
        this.addPrice2 = addPrice2;
        this.addPrice3 = addPrice3;
        this.plu = plu;
        this.validity = validity;
        this.status = status;
        // The given set replaces the initial empty one as is; null leaves the collection null.
        this.goodsInScales = goodsInScales;
    }

    // Property accessors

    @Id
    @Column(name = "stateId", unique = false, nullable = false, scale = 0)
    @GeneratedValue(strategy = GenerationType.AUTO)
    public Long getStateId() {
        return this.stateId;
    }

    /**
     * With AUTO generation the provider assigns the key when the state is persisted, using a
     * strategy it selects for the database.
     */
    public void setStateId(Long stateId) {
        this.stateId = stateId;
    }


    /**
     * Nullable, so a state may exist without a department; the departNumber column links to
     * Depart, whose goodsStates set is the inverse view.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "departNumber", unique = false, nullable = true)
    public Depart getDepart() {
        return this.depart;
    }

    public void setDepart(Depart depart) {
        this.depart = depart;
    }


    /**
     * Also nullable; this link and Device.goodsStates share the deviceNumber column, and the
     * device cascades all operations onto its states.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deviceNumber", unique = false, nullable = true)
    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }


    /**
     * The only required association: goodsCode must name a Goods before the state is saved, and
     * isPropertiesEqual reads its name.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "goodsCode", unique = false, nullable = false)
    public Goods getGoods() {
        return this.goods;
    }

    public void setGoods(Goods goods) {
        this.goods = goods;
    }


    @Column(name = "barCode", unique = false, nullable = false, length = 30)
    public String getBarCode() {
        return this.barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }


    @Column(name = "datein", unique = false, nullable = false, length = 23)
    public Timestamp getDatein() {
        return this.datein;
    }

    public void setDatein(Timestamp datein) {
        this.datein = datein;
    }


    /**
     * Prices are stored as Integer with no conversion here, and all four price columns accept
     * null.
     */
    @Column(name = "price", unique = false, nullable = true)
    public Integer getPrice() {
        return this.price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }


    @Column(name = "addPrice_1", unique = false, nullable = true)
    public Integer getAddPrice1() {
        return this.addPrice1;
    }

    public void setAddPrice1(Integer addPrice1) {
        this.addPrice1 = addPrice1;
    }


    @Column(name = "addPrice_2", unique = false, nullable = true)
    public Integer getAddPrice2() {
        return this.addPrice2;
    }

    public void setAddPrice2(Integer addPrice2) {
        this.addPrice2 = addPrice2;
    }


    @Column(name = "addPrice_3", unique = false, nullable = true)
    public Integer getAddPrice3() {
        return this.addPrice3;
    }

    public void setAddPrice3(Integer addPrice3) {
        this.addPrice3 = addPrice3;
    }


    @Column(name = "plu", unique = false, nullable = true)
    public Integer getPlu() {
        return this.plu;
    }

    public void setPlu(Integer plu) {
        this.plu = plu;
    }


    @Column(name = "validity", unique = false, nullable = true, scale = 0)
    public Short getValidity() {
        return this.validity;
    }

    public void setValidity(Short validity) {
        this.validity = validity;
    }


    /**
     * Status is required but has no range check in this class, so any non-null Short is stored.
     */
    @Column(name = "status", unique = false, nullable = false)
    public Short getStatus() {
        return this.status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }


    /**
     * Cascade ALL, so removing a state removes the GoodsInScale rows that point to it through
     * goodsStateId.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "goodsState")
    public Set<GoodsInScale> getGoodsInScales() {
        return goodsInScales;
    }

    public void setGoodsInScales(Set<GoodsInScale> goodsInScales) {
        this.goodsInScales = goodsInScales;
    }

    /**
     * Сравнение состояний GoodsState между собой. Если состояния имеют <br>Цены 1-3, Наименование, Срок годности </br> равные, то <code>true</code>
     *
     * @param gs1 gs1
     * @param gs2 gs2
     * @return Если состояния имеют <br>Цены 1-3, Наименование, Срок годности </br> равные, то <code>true</code>, иначе - <code>false</code>
     */
    public static boolean isPropertiesEqual(GoodsState gs1, GoodsState gs2) {
        // Objects.equals treats two nulls as equal, so states with no additional prices match each
        // other. Base price, barcode, PLU, status, department and device are not compared, and
        // null arguments or a state without goods raise NullPointerException. Example: additional
        // prices 10, null, null and validity 5 on both, with the same goods name, give true, while
        // a change in validity alone gives false.
        if (Objects.equals(gs1.getAddPrice1(), gs2.getAddPrice1())
                && Objects.equals(gs1.getAddPrice2(), gs2.getAddPrice2())
                && Objects.equals(gs1.getAddPrice3(), gs2.getAddPrice3())
                && Objects.equals(gs1.getGoods().getGoodsName(), gs2.getGoods()
                .getGoodsName())
                && Objects.equals(gs1.getValidity(), gs2.getValidity()))
            return true;
        else
            return false;

    }

}
