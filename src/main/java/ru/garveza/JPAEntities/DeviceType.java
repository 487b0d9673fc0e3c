/*
 * JPA entity for the deviceType table, keyed by typeName, with an optional driver name and PLU
 * count. The mapping annotations sit on the getters, so the persistence provider reads and writes
 * its state through these accessors rather than the fields.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity DeviceType
 */
@Entity
@Table(name = "deviceType")
public class DeviceType implements Serializable {

    // Fields

    private static final long serialVersionUID = -1402788312946263531L;
    /**
     * Название типа устройства
     */
    private String typeName;
    /**
     * Драйвер устройства
     */
    private String driver;
    /**
     * Количество PLU
     */
    private Integer pluCount;

    // Property accessors

    @Id
    @Column(name = "typeName", unique = false, nullable = false, length = 50)
    public String getTypeName() {
        return this.typeName;
    }

    /**
     * typeName is the primary key, and JPA requires that it not change once the entity is
     * persisted.
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @Column(name = "driver", unique = false, nullable = true, length = 50)
    public String getDriver() {
        return this.driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * pluCount is a nullable Integer, so a row without a count gives null here, not zero.
     */
    @Column(name = "pluCount", unique = false, nullable = true)
    public Integer getPluCount() {
        return this.pluCount;
    }

    public void setPluCount(Integer pluCount) {
        this.pluCount = pluCount;
    }
}
