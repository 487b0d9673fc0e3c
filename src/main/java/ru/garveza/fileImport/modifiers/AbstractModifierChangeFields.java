package ru.garveza.fileImport.modifiers;

import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Абстрактный класс, для всех методов, заменяющих что-либо в каждой строке 
 * 
 *
 */
public abstract class AbstractModifierChangeFields extends AbstractModifierEachRow {

	public AbstractModifierChangeFields(){
		this(null);
	}
	
	public AbstractModifierChangeFields(ExchangeProperties aProp){
		super(aProp);
	}
	
	/**
	 * Этот метод вызывается методом modify для одной строки, результат - изменённая строка 
	 * 
	 * @param str Исходная строка
	 * @return Строка после замены заданных полей (или всей строки)
	 * @throws Exception
	 */
	protected String changeStr(String str)  throws Exception {
		
		// When fields are given, only those fields are rewritten, one after another and in the
		// listed order. When none are given, the whole line is passed to getNewFieldValue, but
		// only if the subclass allows it; otherwise the line is returned as is.
		if (getModifiableFields().size() > 0){
			List<Integer> li = getModifiableFields();
			for (int i=0; i < li.size(); i++){
				// A field missing from the line reads as an empty string. Writing it back pads the
				// line with delimiters up to that field.
				str = setFieldByNumber(getNewFieldValue(getFieldByNumber(li.get(i),str)),li.get(i),str);
			}
		}else if (isAllowProcessingLine()){
			str = getNewFieldValue(str);			
		}
		return str;
	}

	/**
	 * Метод, который должен возвращать новое значение для поля. Вызывается для каждого поля. возвращаемое значение
	 * будет подставлено вместо старого
	 * 
	 * @param str Старое значение поля
	 * @return Новое значение поля
	 */
	protected abstract String getNewFieldValue(String str)  throws Exception;

	/**
	 * Надо ли обрабатывать всю строку, если поля в параметрах не заданы
	 * 
	 * @return true - если метод getNewFieldValue должен вызываться для всей строки (например, замены)
	 */
	protected boolean isAllowProcessingLine(){
		// By default a line without configured fields stays unchanged.
		return false;
	}

}
