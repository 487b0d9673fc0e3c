/*
 * Replaces a field's value using two parallel lists parsed from the keys and values parameters.
 * The index of the value among the keys picks the value at the same index. The lists are built on
 * first use and then kept. A value with no match gets defaultValue when it is set and otherwise
 * stays unchanged.
 */
package ru.garveza.fileImport.modifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Подставляет значение из справочника, на основе поля
 * 
 *
 */
public class ModifierPutValueFromKey extends AbstractModifierChangeFields {
	/**
	 * Each character is a separate delimiter, not one multi-character separator.
	 */
	private String keyDelimiter = ",;|";	// Разделители ключей и значений справочника

	private     String defaultValue = null; 	// Значение по умолчанию
	private String keys = "";				// Ключи справочника, через разделитель
	private List<String> listKeys = null;		
	private String values = "";				// Значения справочника, через разделитель
	private List<String> listValues = null;		

	public ModifierPutValueFromKey(){
		this(null);
	}
	
	public ModifierPutValueFromKey(ExchangeProperties aProp){
		super(aProp);
		
		this.keyDelimiter = prop.get("keyDelimiter", ",;|");
		this.keys = prop.get("keys", "");
		this.values = prop.get("values", "");
		this.defaultValue = prop.get("defaultValue",null);
		
	}
	
    protected String getNewFieldValue(String str)  {
    	// The field is not trimmed, but keys are, so ' B' misses key 'B'. With keys 'A;B;C' and
    	// values '1;2', 'B' maps to '2', while 'C' has no value at its index and falls to the
    	// default.
    	int k = getKeys().indexOf(str);
    	if (k >=0 && k < getValues().size()){
    		str = getValues().get(k);
    	}else if (defaultValue != null){
    		str = defaultValue;
    	}
    	return str;
    }

    private List<String> getKeys() {
		if (listKeys == null){
			listKeys = new ArrayList<String>();

			// StringTokenizer skips empty tokens, so 'A;;B' yields two keys; indexes line up with
			// values only when neither list has gaps.
			StringTokenizer st =  new StringTokenizer(keys,keyDelimiter);
						
			while (st.hasMoreElements()) {
				listKeys.add(st.nextToken().trim());
			}
		}
		return listKeys;
	}
    
    private List<String> getValues() {
		if (listValues == null){
			listValues = new ArrayList<String>();

			StringTokenizer st =  new StringTokenizer(values,keyDelimiter);
						
			while (st.hasMoreElements()) {
				listValues.add(st.nextToken().trim());
			}
		}
		return listValues;
	}
}
