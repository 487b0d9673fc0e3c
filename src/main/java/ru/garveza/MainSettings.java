/*
 * Serializable bundle of general settings: a PLU-as-code flag, the device loading mode and a list
 * of per-prefix settings. It has no logic beyond access and printing.
 */
package ru.garveza;

import java.io.Serializable;
import java.util.List;

/**
 * MainSettings содержит все общие настройки.
 */
public class MainSettings implements Serializable {
	private static final long serialVersionUID = -5305890533849410331L;	
	private boolean pluAsProductCode;
	private DevicesLoadTypes loadingMode;
	
	private List<PrefixSettings> prefixSettings;
	
	public boolean isPluAsProductCode() {
		return pluAsProductCode;
	}
	public void setPluAsProductCode(boolean pluAsProductCode) {
		this.pluAsProductCode = pluAsProductCode;
	}
	public DevicesLoadTypes getLoadingMode() {
		return loadingMode;
	}
	public void setLoadingMode(DevicesLoadTypes loadingMode) {
		this.loadingMode = loadingMode;
	}
	public List<PrefixSettings> getPrefixSettings() {
		return prefixSettings;
	}
	/**
	 * Keeps the caller's list itself, so later changes to that list show here. A null list prints
	 * as null.
	 */
	public void setPrefixSettings(List<PrefixSettings> prefixSettings) {
		this.prefixSettings = prefixSettings;
	}
	@Override
	public String toString(){
		return "Settings:\nPluAsProductCode = "+pluAsProductCode+"\nLoadingMode"+loadingMode+ "\nPrefixes:"+prefixSettings;
	}
}
