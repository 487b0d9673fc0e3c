/*
 * Comparison modes for a filter, each carrying a Russian label.
 */
package ru.garveza;

/**
 * FilterFindType содержит в себе варианты сравнения
 */
public enum FilterFindType {
	
	EQUALS("Равен"), CONTAINS("Содержит"), STARTING("Начинается с"), GREATETHEN("Больше"), LESSTHEN("Меньше");
	
	private String translation;
	public String getTranslation(){
		return translation;
	}
	FilterFindType(String translation){
		this.translation = translation;
	}
	/**
	 * Shows the Russian label instead of the constant name wherever the value is printed.
	 */
	@Override
	public String toString(){
		return getTranslation();
	}
}
