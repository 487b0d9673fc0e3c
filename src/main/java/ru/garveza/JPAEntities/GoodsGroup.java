/*
 * JPA entity for a numbered product group in goodsGroup, and the owning side of two many-to-many
 * links: products through the goodsInGroup join table and devices through deviceInGroup. The
 * provider writes those join tables from the goodses and devices sets held here, while
 * Goods.goodsGroups only mirrors the first link. Both sets load lazily and start as empty
 * HashSets.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Entity GoodsGroup
 */
@Entity
@Table(name = "goodsGroup")
public class GoodsGroup implements Serializable {

    // Fields

    private static final long serialVersionUID = 4861207379926395842L;
    /**
     * Номер группы
     */
    private Integer groupNumber;
    /**
     * Название группы
     */
    private String groupName;
    /**
     * Товары группы
     */
    private Set<Goods> goodses = new HashSet<Goods>(0);
    /**
     * Весы, привязанные к группе
     */
    private Set<Device> devices = new HashSet<Device>(0);

    // Property accessors

    @Id
    @Column(name = "groupNumber", unique = false, nullable = false, scale = 0)
    public Integer getGroupNumber() {
        return this.groupNumber;
    }

    /**
     * groupNumber is the primary key and is what both join tables store for this group.
     */
    public void setGroupNumber(Integer groupNumber) {
        this.groupNumber = groupNumber;
    }

    @Column(name = "groupName", unique = false, nullable = true, length = 50)
    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Each goodsInGroup row pairs this group's groupNumber with a product's code. Adding or
     * removing elements of this set is what changes the table, so Goods.getGoodsGroups has to be
     * kept in step by hand in memory.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "goodsInGroup", joinColumns = {
            @JoinColumn(name = "groupNumber", nullable = false, updatable = false)},
            inverseJoinColumns = {@JoinColumn(name = "goodsCode", nullable = false, updatable = false)})
    public Set<Goods> getGoodses() {
        return this.goodses;
    }

    public void setGoodses(Set<Goods> goodses) {
        this.goodses = goodses;
    }

    /**
     * Devices work the same way: each deviceInGroup row pairs groupNumber with a Device's
     * deviceNumber, and this set alone decides those rows.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "deviceInGroup", joinColumns = {
            @JoinColumn(name = "groupNumber", nullable = false, updatable = false)},
            inverseJoinColumns = {@JoinColumn(name = "deviceNumber", nullable = false, updatable = false)})
    public Set<Device> getDevices() {
        return this.devices;
    }

    public void setDevices(Set<Device> devices) {
        this.devices = devices;
    }
}
