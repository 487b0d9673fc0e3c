/*
 * Maps one scale device row of the device table, keyed by a short device number. It holds a
 * required type and status, an optional name, address and port, and a doNotLoad flag. It owns the
 * deviceInDepart join table that links it to departments. Goods placed in it and goods states
 * bound to it are owned by GoodsInScale.device and GoodsState.device, and every operation cascades
 * to them from here. Its goods groups are read from the devices side of GoodsGroup, and all
 * associations load lazily, fetching related rows only when first read.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity Device
 */
@Entity
@Table(name = "device")
public class Device implements Serializable {

    // Fields

    private static final long serialVersionUID = 79583885819773110L;
    /**
     * Номер устройства
     */
    private Short deviceNumber;
    /**
     * Тип устройства
     */
    private DeviceType deviceType;
    /**
     * Название устройства
     */
    private String deviceName;
    /**
     * Статус
     */
    private Short status;

    /*
     * Не загружать на весы
     */
    private Short doNotLoad;
    /**
     * Адрес устройства
     */
    private String address;
    /**
     * Порт устройства
     */
    private Integer port;

    /**
     * Отделы устройства
     */
    private Set<Depart> departs = new HashSet<Depart>(0);

    /**
     * Товар, добавленный в весы
     */
    private Set<GoodsInScale> goodsInScales = new HashSet<GoodsInScale>(0);

    /**
     * Товар, имеющий Состояния, привязанные к данному весу
     */
    private Set<GoodsState> goodsStates = new HashSet<GoodsState>(0);

    /**
     * Группы товаров, привязанные к весам
     */
    private Set<GoodsGroup> goodsGroups = new HashSet<>(0);


    // Constructors

    /**
     * default constructor
     */
    public Device() {
    }


    /**
     * only required fields constructor
     */
    public Device(Short deviceNumber, DeviceType deviceType, Short status) {
        // Sets the key, type and status, which are mapped non-null; the other values stay null and
        // the collections keep their empty sets.
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.status = status;
    }

    /**
     * full constructor
     */
    public Device(Short deviceNumber, DeviceType deviceType,
                  String deviceName, Short status, Short doNotLoad, String address, Integer port,
                  Set<Depart> departs, Set<GoodsInScale> goodsInScales,
                  Set<GoodsState> goodsStates, Set<GoodsGroup> goodsGroups) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.status = status;
        // The flag goes through its setter rather than a direct field write; the setter only
        // assigns, so the effect is the same.
        this.setDoNotLoad(doNotLoad);
        this.address = address;
        this.port = port;
        this.departs = departs;
        this.goodsInScales = goodsInScales;
        this.goodsStates = goodsStates;
        this.goodsGroups = goodsGroups;
    }


    // Property accessors

    @Id
    @Column(name = "deviceNumber", unique = false, nullable = false, scale = 0)
    public Short getDeviceNumber() {
        return this.deviceNumber;
    }

    public void setDeviceNumber(Short deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    /**
     * Тип устройства
     *
     * @return deviceType
     */

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "typeName", nullable = false)
    public DeviceType getDeviceType() {
        return this.deviceType;

    }

    /**
     * The type is stored through the typeName join column, which is non-null, so a device cannot
     * be saved without one.
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }


    @Column(name = "deviceName", length = 50)
    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    @Column(name = "status", unique = false, nullable = false)
    public Short getStatus() {
        return this.status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }


    @Column(name = "address", unique = false, nullable = true, length = 100)
    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Column(name = "port", nullable = true)
    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Привязка отдела к данным весам
     *
     * @return departs
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "deviceInDepart", joinColumns = {
            @JoinColumn(name = "deviceNumber", unique = false,
                    nullable = false, updatable = false)},
            inverseJoinColumns = {@JoinColumn(name = "departNumber",
                    unique = false, nullable = false, updatable = false)})
    public Set<Depart> getDeparts() {
        return this.departs;
    }

    /**
     * This side owns deviceInDepart, so links between a device and its departments are written
     * from this set; changing only Depart.devices has no effect on the table.
     */
    public void setDeparts(Set<Depart> departs) {
        this.departs = departs;
    }

    /**
     * Привязка к весам товара, ранее добавленного в данные весы
     *
     * @return goodsInScales
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "device")
    public Set<GoodsInScale> getGoodsInScales() {
        return this.goodsInScales;
    }

    /**
     * Cascade ALL means persisting, merging or removing the device does the same to each
     * GoodsInScale in this set. The foreign key itself is written from GoodsInScale, whose
     * deviceNumber comes from its composite id.
     */
    public void setGoodsInScales(Set<GoodsInScale> goodsInScales) {
        this.goodsInScales = goodsInScales;
    }

    /**
     * Привязка к весам товара, имеющего Состояния, привязанные к данному весу
     *
     * @return goodsStates
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "device")
    public Set<GoodsState> getGoodsStates() {
        return this.goodsStates;
    }

    /**
     * Also cascades every operation, so removing a device removes the goods states bound to it;
     * the deviceNumber column is written through GoodsState.device.
     */
    public void setGoodsStates(Set<GoodsState> goodsStates) {
        this.goodsStates = goodsStates;
    }

    /**
     * Inverse of the devices property of GoodsGroup, so membership is changed on the group side
     * and no cascade applies from here.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "devices")
    public Set<GoodsGroup> getGoodsGroups() {
        return this.goodsGroups;
    }

    public void setGoodsGroups(Set<GoodsGroup> goodsGroups) {
        this.goodsGroups = goodsGroups;
    }

   @Column(name = "doNotLoad", nullable = false)
    public void setDoNotLoad(Short doNotLoad) {
        this.doNotLoad = doNotLoad;
    }

    public Short getDoNotLoad() {
        return doNotLoad;
    }
}
