/*
 * Removes the first line of the list in place when the list is not empty and reports a change only
 * then; an empty list returns false.
 */
package ru.garveza.fileImport.modifiers;

import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Удаляет первую строку.
 * 
 * Параметров нет.
 * 
 *
 */
public class ModifierDeleteHeader extends AbstractModifier {

	
	public ModifierDeleteHeader(){
		this(null);
	}
	
	public ModifierDeleteHeader(ExchangeProperties aProp){
		super(aProp);
	}
	
	public boolean modify(List<String>  contents) {
		boolean changed = false;
		
		if (contents.size() > 0) {
			contents.remove(0);
			changed = true;
		} 
		
		return changed;
	}
}
