/*
 * Replaces each configured field with the property named by spravName, read again on every call;
 * the old field value is ignored, and an unset property gives an empty string.
 */
package ru.garveza.fileImport.modifiers;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Подставляет значение из справочника, из @see ExchangeProperties.get
 * 
 *
 */
public class ModifierPutValueFromSprav extends AbstractModifierChangeFields {
	private String spravName = ""; // Имя справочника в @see ExchangeProperties.get

	public ModifierPutValueFromSprav(){
		this(null);
	}
	
	public ModifierPutValueFromSprav(ExchangeProperties aProp){
		super(aProp);
		
		this.spravName = prop.get("spravName", "");
	}
	
    protected String getNewFieldValue(String str)  {
    	str = prop.get(spravName, "");
    	return str;
    }

    /**
     * Prints what a child built from a null element returns for a key that the parent sets before
     * and after a change.
     */
    public static void main(String[] args) {
		ExchangeProperties prop = new ExchangeProperties();
		ExchangeProperties p2 = prop.createChildPropFromElement(null);
		prop.put("test","123");
		System.out.println(p2.get("test"));
		prop.put("test","234");
		System.out.println(p2.get("test"));
		
	}
}
