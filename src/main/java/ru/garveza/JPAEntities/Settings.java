/*
 * Maps one row of the settings table, keyed by an integer id, holding two required integer
 * options, pluAsLoadCode and loadingMode. It has no associations and is read and written on its
 * own.
 */
package ru.garveza.JPAEntities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity Settings
 */
@Entity
@Table(name = "settings")
public class Settings implements Serializable {

    // Fields

    private static final long serialVersionUID = 7899697483831574451L;
    /**
     * Идентификационнный номер записи
     */
    private Integer id;
    private Integer pluAsLoadCode;
    private Integer loadingMode;


    // Constructors

    /**
     * default constructor
     */
    public Settings() {
    }


    /**
     * only required fields constructor
     */
    public Settings(Integer id) {
        // Leaves both options null while their columns are non-null, so they must be set before
        // this instance is saved.
        this.id = id;
    }

    /**
     * full constructor
     */
    public Settings(Integer id, Integer pluAsLoadCode,
                    Integer loadingMode) {
        this.id = id;
        this.pluAsLoadCode = pluAsLoadCode;
        this.loadingMode = loadingMode;
    }

    // Property accessors

    @Id
    @Column(name = "id", unique = false, nullable = false, scale = 0)
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Integer, not boolean: any number is stored as given, and no allowed range is checked in this
     * class.
     */
    @Column(name = "pluAsLoadCode", nullable = false)
    public Integer getPluAsLoadCode() {
        return pluAsLoadCode;
    }

    public void setPluAsLoadCode(Integer pluAsLoadCode) {
        this.pluAsLoadCode = pluAsLoadCode;
    }

    @Column(name = "loadingMode", nullable = false)
    public Integer getLoadingMode() {
        return loadingMode;
    }

    public void setLoadingMode(Integer loadingMode) {
        this.loadingMode = loadingMode;
    }

}
