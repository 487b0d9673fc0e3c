package ru.garveza.fileImport.modifiers;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Заменить текст в каждой строке.
 * <p>Параметры:
 *     <ul>
 *        <li>oldText - что ищем
 *        <li>newText - на что меняем 
 *     </ul>
 * </p>
 * <p>В тексте можно вводить спец-символы в формате \\uNNNN, где NNNN - десятичный код символа от 1 до 31. Сами спецсимволы преобразуются перед применением </p>
 * <p> Пример \\u0013 (enter).</p>
 * 
 *
 */
public class ModifierReplaceText extends AbstractModifierChangeFields {
	private String oldText = null; // Заменяемый текст
	private String newText = null; // Текст для замены

	public ModifierReplaceText(){
		this(null);
	}
	
	public ModifierReplaceText(ExchangeProperties aProp){
		super(aProp);
		// Преобразуем записи вида \\uNNNN (десятичный код) в реальные символы
		String s1 = prop.get("oldText", "");
		for (int i=1; i < 32; i++){
			oldText = "\\u"+String.format("%04d", i);
			newText = ""+(char)i;
			s1 = getNewFieldValue(s1);
		}

		String s2 = prop.get("newText", "");
		for (int i=1; i < 32; i++){
			oldText = "\\u"+String.format("%04d", i);
			newText = ""+(char)i;
			s2 = getNewFieldValue(s2);
		}
		oldText = s1;
		newText = s2;
	}
	
	/**
	 * Without configured fields, the replacement applies to the whole line.
	 */
	protected boolean isAllowProcessingLine(){
		return true;
	}
	
    protected String getNewFieldValue(String str)  {
		// Пустой искомый текст находился бы бесконечно
		if (oldText.isEmpty()) return str;
		StringBuilder sb = new StringBuilder(str);
    	// The search resumes after the inserted text, so a newText containing oldText is not
    	// replaced again and cannot loop.
    	int i = -newText.length();
	    while ((i=sb.indexOf(oldText, i+newText.length())) >= 0){
	    	sb.replace(i, i+oldText.length(), newText);    		
	    }
  	
    	return sb.toString();
    }

}
