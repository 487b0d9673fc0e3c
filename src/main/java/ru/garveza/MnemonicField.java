/*
 * Serializable bean for one field of an import file, with the same set of values that
 * MnemonicEntity persists: a mnemonic and its number, name, conformity and format strings, and the
 * length and offset used for fixed-width lines. It does no checking and defines no equals or
 * hashCode.
 */
package ru.garveza;

import java.io.Serializable;

/**
 * Поле файла импорта: мнемоника, её номер и, для файлов с фиксированными полями, смещение и длина.
 */
public class MnemonicField implements Serializable {
	private static final long serialVersionUID = 7434528096201183542L;
	private String mnemonic;
	private Integer number;
	private String name;
	private String conformity;
	private String format;
	/**
	 * length and offset are Integers and may stay null, which matters where a field has no fixed
	 * position.
	 */
	private Integer length;
	private Integer offset;

	public String getMnemonic() {
		return mnemonic;
	}
	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getConformity() {
		return conformity;
	}
	public void setConformity(String conformity) {
		this.conformity = conformity;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(Integer length) {
		this.length = length;
	}
	public Integer getOffset() {
		return offset;
	}
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
}
