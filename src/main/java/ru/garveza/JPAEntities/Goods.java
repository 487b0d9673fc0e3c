/*
 * JPA entity for a product row in the goods table, keyed by its code string. It links lazily to
 * one Messages entity through the messageNumber column, to many GoodsState entities owned by their
 * goods property, and to GoodsGroup entities as the inverse side of GoodsGroup.goodses. Because
 * the annotations sit on the getters, the provider uses property access and calls these setters
 * when it loads a row. The two collections start as empty HashSets, so a newly built product can
 * be iterated without null checks.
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity Goods
 */
@Entity
@Table(name = "goods")
public class Goods implements Serializable {

    // Fields

    private static final long serialVersionUID = -3391560618207045326L;
    /**
     * Код товара
     */
    private String code;
    /**
     * Наименование товара
     */
    private String goodsName;
    /**
     * Тип товара: 0 - весовой, 1 - штучный
     */
    private Short type;
    /**
     * Единицы хранения цены
     */
    private Integer priceBase;
    /**
     * Сообщение товара
     */
    private Messages messages;
    /**
     * Состояния товара
     */
    private Set<GoodsState> goodsStates = new HashSet<GoodsState>(0);
    /**
     * Группы товара
     */
    private Set<GoodsGroup> goodsGroups = new HashSet<GoodsGroup>(0);

    // Property accessors

    @Id
    @Column(name = "code", unique = false, nullable = false, length = 50)
    public String getCode() {
        return this.code;
    }

    /**
     * code is the primary key and must not change once the entity is persisted.
     */
    public void setCode(String code) {
        this.code = code;
    }

    @Column(name = "goodsName", unique = false, nullable = true, length = 100)
    public String getGoodsName() {
        return this.goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * type is a nullable Short, so unboxing a missing value to a primitive throws
     * NullPointerException.
     */
    @Column(name = "type", unique = false, nullable = true)
    public Short getType() {
        return this.type;
    }

    public void setType(Short type) {
        this.type = type;
    }

    @Column(name = "priceBase", unique = false, nullable = true)
    public Integer getPriceBase() {
        return this.priceBase;
    }

    public void setPriceBase(Integer priceBase) {
        this.priceBase = priceBase;
    }

    /**
     * With lazy fetching the Messages object may be a proxy that needs an open persistence context
     * on first use; a null messageNumber column gives null here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "messageNumber", unique = false, nullable = true)
    public Messages getMessages() {
        return this.messages;
    }

    public void setMessages(Messages messages) {
        this.messages = messages;
    }

    /**
     * The relation is owned by GoodsState.goods, so adding a state to this set alone writes
     * nothing; the GoodsState must point at this product.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "goods")
    public Set<GoodsState> getGoodsStates() {
        return this.goodsStates;
    }

    /**
     * Replacing the set with null drops the empty default, and later iteration then fails.
     */
    public void setGoodsStates(Set<GoodsState> goodsStates) {
        this.goodsStates = goodsStates;
    }

    /**
     * This is the inverse side of GoodsGroup.goodses; the link is saved only through the group.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "goodses")
    public Set<GoodsGroup> getGoodsGroups() {
        return this.goodsGroups;
    }

    public void setGoodsGroups(Set<GoodsGroup> goodsGroups) {
        this.goodsGroups = goodsGroups;
    }
}
