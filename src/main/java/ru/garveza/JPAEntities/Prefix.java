/*
 * Maps one row of the prefix table, keyed by the prefix number, with a barcode length, an offset
 * and a required value, each a nullable Integer. It has no associations, so it is read and saved
 * on its own.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity Prefix
 */
@Entity
@Table(name = "prefix")
public class Prefix implements Serializable {

    // Fields

    private static final long serialVersionUID = 3153752922665007004L;
    /**
     * Префикс
     */
    private Integer prefix;
    /**
     * Длина ШК
     */
    private Integer barcodeLength;
    /**
     * Смещение
     */
    private Integer offset;
    /**
     * Обязательный
     */
    private Integer required;

    // Constructors

    /**
     * default constructor
     */
    public Prefix() {
    }


    /**
     * only required fields constructor
     */
    public Prefix(Integer prefix) {
        // Only the key is set; the other three values stay null, which their columns allow.
        this.prefix = prefix;
    }

    /**
     * full constructor
     */
    public Prefix(Integer prefix, Integer barcodeLength,
                  Integer offset, Integer required) {
        this.prefix = prefix;
        this.barcodeLength = barcodeLength;
        this.offset = offset;
        this.required = required;
    }

    // Property accessors

    @Id
    @Column(name = "prefix", unique = false, nullable = false, scale = 0)
    public Integer getPrefix() {
        return this.prefix;
    }

    public void setPrefix(Integer prefix) {
        this.prefix = prefix;
    }


    /**
     * Like the other values, it is stored as given, with no range check, so zero or negative
     * numbers pass through.
     */
    @Column(name = "barcodeLength", unique = false, nullable = true, scale = 0)
    public Integer getBarcodeLength() {
        return this.barcodeLength;
    }

    public void setBarcodeLength(Integer barcodeLength) {
        this.barcodeLength = barcodeLength;
    }


    @Column(name = "offset", unique = false, nullable = true, scale = 0)
    public Integer getOffset() {
        return this.offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }


    /**
     * required is an Integer rather than a boolean, so any number or null can be stored.
     */
    @Column(name = "required", unique = false, nullable = true, scale = 0)
    public Integer getRequired() {
        return this.required;
    }

    public void setRequired(Integer required) {
        this.required = required;
    }


}
