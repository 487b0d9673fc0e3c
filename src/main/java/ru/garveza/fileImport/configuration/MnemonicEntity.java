/*
 * JPA entity in importMnemonics keyed by the embedded MnemonicEntityId. It links lazily to its
 * ImportEntity through the key's importEntityId column and stores name, conformity and format text
 * along with fieldLength and fieldOffset. Because that link is read-only, the owning import is
 * chosen by setting the id, not by calling setImportEntity.
 */
package ru.garveza.fileImport.configuration;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One field of an import line: its mnemonic and, for files with fixed fields, its offset and length.
 */
@Entity
@Table(name="importMnemonics")
public class MnemonicEntity implements Serializable{
	private static final long serialVersionUID = 3315824127310625127L;
	private MnemonicEntityId id;
	private ImportEntity importEntity;
	private String conformity;
	private String format;
	private Integer length;
	private String name;
	private Integer offset;

	@EmbeddedId
	public MnemonicEntityId getId() {
		return id;
	}
	/**
	 * The id's importEntityId decides which import row this field belongs to when it is written.
	 */
	public void setId(MnemonicEntityId id) {
		this.id = id;
	}
	/**
	 * The key's importEntityId column is shared with this link, so the link itself writes nothing.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="importEntityId", insertable = false, updatable = false)
	public ImportEntity getImportEntity() {
		return importEntity;
	}
	/**
	 * Setting this only changes the in-memory object; the stored link still follows the id.
	 */
	public void setImportEntity(ImportEntity importEntity) {
		this.importEntity = importEntity;
	}
	@Column(name="conformity", length = 1000)
	public String getConformity() {
		return conformity;
	}
	public void setConformity(String conformity) {
		this.conformity = conformity;
	}
	@Column(name="format", length = 1000)
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	/**
	 * Stored in the fieldLength column. Like offset it is a nullable Integer, so a missing value
	 * reads as null, not 0.
	 */
	@Column(name="fieldLength")
	public Integer getLength() {
		return length;
	}
	public void setLength(Integer length) {
		this.length = length;
	}
	@Column(name="name", length = 1000)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Column(name="fieldOffset")
	public Integer getOffset() {
		return offset;
	}
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
}
