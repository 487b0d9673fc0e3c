/*
 * Two weight kinds, each carrying a translation string that toString returns in place of the
 * constant name.
 */
package ru.garveza;

public enum WeightType {
	WEIGHT(""),
	NON_WEIGHT("");
	
	private String translation;

	/**
	 * @return the translation
	 */
	public String getTranslation() {
		return translation;
	}

	WeightType(String translation) {
		this.translation = translation;
	}
	
	@Override
	public String toString() {
		return getTranslation();
	}
}
