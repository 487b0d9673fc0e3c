/*
 * Converts each configured field to the text of a Double, one field per call from the
 * change-fields base class; with no fields configured the line is left unchanged.
 */
package ru.garveza.fileImport.modifiers;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Преобразует значение полей в строки в Double
 * 
 *
 */
public class ModifierFloatFields extends AbstractModifierChangeFields {
  
	public ModifierFloatFields(){
		this(null);
	}
	
	public ModifierFloatFields(ExchangeProperties aProp){
		super(aProp);
	}
	
    protected String getNewFieldValue(String str)  {
    	StringBuilder sb = new StringBuilder(str.trim());
        for (int i=sb.length()-1; i >= 0 ; i--){
        	// The scan runs backwards so deletions don't shift unvisited indexes. Commas become
        	// dots, and other non-digits are dropped except a sign at position 0. For example, ' 1
        	// 234,5р' becomes '1234.5'.
        	if (sb.charAt(i) > '9' || sb.charAt(i) < '0'){
        		if (sb.charAt(i) == '.' || sb.charAt(i) == ',')
        			sb.setCharAt(i, '.');
        		else if (i != 0 || (sb.charAt(i) != '-' && sb.charAt(i) != '+') ){
        			sb.deleteCharAt(i);
               }
        	}
        }

        Double iTemp = 0.0;
        try {
        	iTemp = Double.parseDouble(sb.toString());
        }catch (Exception e) {
        	// Text that cannot be parsed, such as '1.2.3', an empty field or a lone sign, yields
        	// '0.0'.
        	iTemp = 0.0;
        }
        
    	return ""+iTemp;
    }
}
