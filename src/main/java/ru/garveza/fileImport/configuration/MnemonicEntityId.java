/*
 * Embeddable composite key made of an import id, a mnemonic and its number, with value-based
 * equals and hashCode and Serializable, as JPA requires of composite keys. MnemonicEntity embeds
 * it, and its importEntityId column is the one the entity's ImportEntity link reads.
 */
package ru.garveza.fileImport.configuration;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of one mnemonic field: the import it belongs to, the mnemonic and its number.
 */
@Embeddable
public class MnemonicEntityId implements Serializable {
	private static final long serialVersionUID = -2914409152731405880L;
	private int importEntityId;
	private String mnemonic;
	private Integer number;

	/**
	 * No-argument constructor for the persistence provider, which creates the key and then fills
	 * it through the setters.
	 */
	public MnemonicEntityId() {
	}

	public MnemonicEntityId(int importEntityId, String mnemonic, Integer number) {
		this.importEntityId = importEntityId;
		this.mnemonic = mnemonic;
		this.number = number;
	}

	@Column(name="importEntityId")
	public int getImportEntityId() {
		return importEntityId;
	}
	public void setImportEntityId(int importEntityId) {
		this.importEntityId = importEntityId;
	}
	@Column(name="mnemonic", length = 50)
	public String getMnemonic() {
		return mnemonic;
	}
	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}
	@Column(name="number")
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MnemonicEntityId))
			return false;
		MnemonicEntityId other = (MnemonicEntityId) obj;
		// importEntityId is an int and is compared with ==, while mnemonic and number may be null,
		// and two nulls match. For example, (5, "PRICE", 1) equals (5, "PRICE", 1) but not (5,
		// "PRICE", null).
		return importEntityId == other.importEntityId && Objects.equals(mnemonic, other.mnemonic)
				&& Objects.equals(number, other.number);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal keys hash alike. A key must not change
		// while it sits in a hash collection or a persistence context.
		return Objects.hash(importEntityId, mnemonic, number);
	}
}
