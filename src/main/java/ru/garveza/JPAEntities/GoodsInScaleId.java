/*
 * Holds the composite key of GoodsInScale, a device number and a PLU, with value-based equals and
 * hashCode so the persistence provider can match keys across instances.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Составной идентификатор Entity GoodsInScale
 */
@Embeddable
public class GoodsInScaleId implements Serializable {

    // Fields

    private static final long serialVersionUID = -6990239719070180316L;
    /**
     * Номер весов
     */
    private Short deviceNumber;
    /**
     * Идентификатор товара на устройстве
     */
    private Integer plu;


    // Constructors

    /**
     * default constructor
     */
    public GoodsInScaleId() {
    }


    /**
     * full constructor
     */
    public GoodsInScaleId(Short deviceNumber, Integer plu) {
        this.deviceNumber = deviceNumber;
        this.plu = plu;
    }


    // Property accessors

    @Column(name = "deviceNumber", unique = false, nullable = false, scale = 0)
    public Short getDeviceNumber() {
        return this.deviceNumber;
    }

    /**
     * Changing a component after the id is stored in a hashed set changes its hash, so the set can
     * no longer find it.
     */
    public void setDeviceNumber(Short deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    @Column(name = "plu", unique = false, nullable = false, scale = 0)
    public Integer getPlu() {
        return this.plu;
    }

    public void setPlu(Integer plu) {
        this.plu = plu;
    }


    /**
     * Two ids are equal when each component is equal, with null matching only null. The == test
     * first catches the same object or two nulls before equals is called.
     */
    public boolean equals(Object other) {
        if ((this == other))
            return true;
        if ((other == null))
            return false;
        if (!(other instanceof GoodsInScaleId))
            return false;
        GoodsInScaleId castOther = (GoodsInScaleId) other;

        return ((this.getDeviceNumber() == castOther.getDeviceNumber()) || (this
                .getDeviceNumber() != null
                && castOther.getDeviceNumber() != null && this
                .getDeviceNumber().equals(castOther.getDeviceNumber())))
                && ((this.getPlu() == castOther.getPlu()) || (this.getPlu() != null
                && castOther.getPlu() != null && this.getPlu().equals(
                castOther.getPlu())));
    }

    /**
     * Combines the parts with the 17 and 37 scheme, with null counting as 0. Device 1 and PLU 100
     * give 37*17+1 = 630, then 37*630+100 = 23410, so equal ids always hash alike.
     */
    public int hashCode() {
        int result = 17;

        result = 37
                * result
                + (getDeviceNumber() == null ? 0 : this.getDeviceNumber()
                .hashCode());
        result = 37 * result
                + (getPlu() == null ? 0 : this.getPlu().hashCode());
        return result;
    }

}
