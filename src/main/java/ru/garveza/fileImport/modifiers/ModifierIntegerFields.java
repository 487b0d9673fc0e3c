/*
 * Converts each configured field to the text of a Long, one field per call from the change-fields
 * base class; with no fields configured the line stays as is.
 */
package ru.garveza.fileImport.modifiers;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Преобразует значение полей в строки в Long
 * 
 *
 */
public class ModifierIntegerFields extends AbstractModifierChangeFields {
  
	public ModifierIntegerFields(){
		this(null);
	}
	
	public ModifierIntegerFields(ExchangeProperties aProp){
		super(aProp);
	}
	
    protected String getNewFieldValue(String str)  {
    	StringBuilder sb = new StringBuilder(str.trim());
        for (int i=sb.length()-1; i >= 0 ; i--){
        	if (sb.charAt(i) > '9' || sb.charAt(i) < '0'){
        		// Every non-digit is dropped except a sign at position 0, so '-1 234.56' gives
        		// '-123456'. An empty value, a lone sign or a value outside the long range gives
        		// '0'.
        		if (i != 0 || (sb.charAt(i) != '-' && sb.charAt(i) != '+') ){
               	sb.deleteCharAt(i);
        		}
            }
        }

        Long iTemp = 0L;
        try {
        	iTemp = Long.parseLong(sb.toString());
        }catch (Exception e) {
        	iTemp = 0L;
        }
        
    	return ""+iTemp;
    }
}
