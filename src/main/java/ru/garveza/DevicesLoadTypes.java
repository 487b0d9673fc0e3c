/*
 * Load modes for the scales, each carrying a Russian display label.
 */
package ru.garveza;

/**
 * Enum содержит варианты загрузки данных в весы:<br>
 * <ul><li><code>AUTOMATIC</code>	Автоматический</li>
 * <li><code>SCHEDULED</code>	По расписанию</li>
 * <li><code>MANUAL</code>		Ручной</li></ul>
 */
public enum DevicesLoadTypes {
	AUTOMATIC("Автоматический"),
	SCHEDULED("По расписанию"),
	MANUAL("Ручной");
	
	private String translation;
	
	DevicesLoadTypes(String translation){
		this.translation = translation;
	}
	public String getTranslation(){
		return translation;
	}
	/**
	 * Labels come in declaration order, so an array index equals the ordinal and
	 * getDevicesLoadTypesValue turns a chosen index back into its constant. An index outside 0..2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] getTranslations(){
		String[] result = new String[values().length];
		int i = 0;
		for(DevicesLoadTypes type: values()){
			result[i] = type.getTranslation();
			i++;
		}
		return result;
	}
	public static DevicesLoadTypes getDevicesLoadTypesValue(int ordinal){
		return values()[ordinal];
	}
}
