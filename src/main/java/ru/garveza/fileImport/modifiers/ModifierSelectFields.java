package ru.garveza.fileImport.modifiers;

import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * <p>Выбираем заданные в параметрах поля
 * 
 * <p>Параметры
 * <ul>
 * <li>modifyFields - список полей через разделитель
 * <li>delimiter - разделитель, который разделяет поля в строке
 *  
 * </ul>
 *
 *
 */
public class ModifierSelectFields extends AbstractModifierEachRow {

	public ModifierSelectFields(){
		this(null);
	}
	
	public ModifierSelectFields(ExchangeProperties aProp){
		super(aProp);
	}
	
	/**
	 * Builds a new line from only the listed fields, each trimmed, in the listed order, joined by
	 * the delimiter. With no fields, every line becomes empty.
	 */
	protected String changeStr(String str)  {
		StringBuilder sb = new StringBuilder("");
		
		List<Integer> li = getModifiableFields();
		for (int i=0; i < li.size(); i++){
			if (i!=0)
				sb.append(getDelimiter());
			sb.append(getFieldByNumber(li.get(i),str).trim());
		}
		
		return sb.toString();
	}

}
