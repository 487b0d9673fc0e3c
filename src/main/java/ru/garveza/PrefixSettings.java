package ru.garveza;

import java.io.Serializable;

/**
 * PrefixSettings
 *
 * @see MainSettings
 */
public class PrefixSettings implements Serializable {

	/**
	 * Prefix entries are identified by the prefix value alone.
	 */
	private static final long serialVersionUID = 1819705739769840025L;
	
	/**
	 * Константа префикса.
	 */
	private Integer prefix;
	/**
	 * Длина штрихкода.
	 */
	private Integer barcodeLength;
	/**
	 * Клиентское смещение штрихкода
	 */
	private Integer offset;
	/**
	 * Нужно ли загружать эти префиксы во все весы
	 */
	private boolean required;
	
	public Integer getPrefix() {
		return prefix;
	}
	public void setPrefix(Integer prefix) {
		this.prefix = prefix;
	}
	public Integer getBarcodeLength() {
		return barcodeLength;
	}
	public void setBarcodeLength(Integer barcodeLength) {
		this.barcodeLength = barcodeLength;
	}
	public Integer getOffset() {
		return offset;
	}
	public void setOffset(Integer offset) {
		this.offset = offset;
	}
	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	public String toString(){
		return "\nPrefix "+this.prefix+", barcode length = "+this.barcodeLength+", offset = "+this.offset+", required = "+this.required;
	}
	/**
	 * An entry without a prefix equals no other; hashCode is not overridden.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(obj instanceof PrefixSettings){
			// Two entries with the same prefix but different lengths or offsets compare equal.
			return getPrefix() != null && getPrefix().equals(((PrefixSettings)obj).getPrefix());
		}else{
			return false;
		}
	}
}
