/*
 * Maps one department row of the depart table, keyed by its short number, with an optional name
 * and two inverse collections. Its goods states come from the depart link held by GoodsState. Its
 * devices come from the deviceInDepart join table owned by Device.departs. Both sets are therefore
 * filled by the provider from the other side, and edits made only here are not written. Property
 * access is used because the mapping annotations sit on the getters.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity Depart
 */

@Entity
@Table(name = "depart")
public class Depart implements Serializable {

    // Fields

    private static final long serialVersionUID = 780878563033036900L;

    /**
     * Номер отдела
     */
    private Short departNumber;

    /**
     * Название отдела
     */
    private String departName;

    /**
     * Состояния товара
     */
    private Set<GoodsState> goodsStates = new HashSet<GoodsState>(0);

    /**
     * Устройства
     */
    private Set<Device> devices = new HashSet<Device>(0);

    // Constructors

    /**
     * default constructor
     */
    public Depart() {
    }

    /**
     * only required fields constructor
     */
    public Depart(Short departNumber) {
        this.departNumber = departNumber;
    }

    /**
     * full constructor
     */
    public Depart(Short departNumber, String departName,
                  Set<GoodsState> goodsStates, Set<Device> devices) {
        this.departNumber = departNumber;
        this.departName = departName;
        // The full constructor keeps the given sets as they are, replacing the empty HashSets from
        // the field initializers; passing null leaves the collection null.
        this.goodsStates = goodsStates;
        this.devices = devices;

    }

    // Property accessors

    @Id
    @Column(name = "departNumber", unique = false, nullable = false, scale = 0)
    public Short getDepartNumber() {
        return this.departNumber;
    }

    public void setDepartNumber(Short departNumber) {
        this.departNumber = departNumber;
    }

    @Column(name = "departName", unique = false, nullable = true, length = 50)
    public String getDepartName() {
        return this.departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    /**
     * Inverse side: the departNumber join column is written through GoodsState.depart, so a state
     * must be linked there for the change to persist.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "depart")
    public Set<GoodsState> getGoodsStates() {
        return this.goodsStates;
    }

    public void setGoodsStates(Set<GoodsState> goodsStates) {
        this.goodsStates = goodsStates;
    }

    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "departs")
    public Set<Device> getDevices() {
        return this.devices;
    }

    public void setDevices(Set<Device> devices) {
        this.devices = devices;
    }

}
