/*
 * Maps one message record of the messages table, keyed by its number, with up to four optional
 * texts. Its goods are the inverse side of the messages property of Goods. Linking goods to a
 * message is therefore written from the Goods side, and this set is only loaded lazily from it.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Entity Messages
 */
@Entity
@Table(name = "messages")
public class Messages implements Serializable {

    // Fields

    private static final long serialVersionUID = 1779664615346388644L;
    /**
     * Номер сообщения
     */
    private Integer messageNumber;
    /**
     * Текст сообщения 1
     */
    private String text1;
    /**
     * Текст сообщения 2
     */
    private String text2;
    /**
     * Текст сообщения 3
     */
    private String text3;
    /**
     * Текст сообщения 4
     */
    private String text4;
    /**
     * Связанные сообщениями товары
     */
    private Set<Goods> goodses = new HashSet<Goods>(0);

    // Constructors

    /**
     * default constructor
     */
    public Messages() {
    }


    /**
     * only required fields constructor
     */
    public Messages(Integer messageNumber) {
        // Only the key is set; the texts stay null, which every text column allows, and goodses
        // keeps its empty set.
        this.messageNumber = messageNumber;
    }

    /**
     * full constructor
     */
    public Messages(Integer messageNumber, String text1, String text2,
                    String text3, String text4, Set<Goods> goodses) {
        this.messageNumber = messageNumber;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        // Stores the given set as is, replacing the empty initial one; null leaves the field null.
        this.goodses = goodses;

    }

    // Property accessors

    @Id
    @Column(name = "messageNumber", unique = false, nullable = false, scale = 0)
    public Integer getMessageNumber() {
        return this.messageNumber;
    }

    public void setMessageNumber(Integer messageNumber) {
        this.messageNumber = messageNumber;
    }


    /**
     * Each text column has the same 1000-character length mapped here, and the four are read and
     * written independently.
     */
    @Column(name = "text_1", unique = false, nullable = true, length = 1000)
    public String getText1() {
        return this.text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }


    @Column(name = "text_2", unique = false, nullable = true, length = 1000)
    public String getText2() {
        return this.text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }


    @Column(name = "text_3", unique = false, nullable = true, length = 1000)
    public String getText3() {
        return this.text3;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }


    @Column(name = "text_4", unique = false, nullable = true, length = 1000)
    public String getText4() {
        return this.text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }


    /**
     * No cascade is mapped, so saving or removing a message does not touch the linked Goods rows.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "messages")
    public Set<Goods> getGoodses() {
        return this.goodses;
    }

    public void setGoodses(Set<Goods> goodses) {
        this.goodses = goodses;
    }

}
