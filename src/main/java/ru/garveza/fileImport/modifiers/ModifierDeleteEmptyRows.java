package ru.garveza.fileImport.modifiers;

import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;

/**
 * Удаляет заданное количество строк вначале и конце файла. Попутно Удаляет все пустые строки
 *
 *
 */
public class ModifierDeleteEmptyRows extends AbstractModifier {
    private int header = 0;			// Сколько строк удалить в начале файла
    private int footer = 0;			// Сколько строк удалить в конце файла
	
    public ModifierDeleteEmptyRows(){
    	this(null);
    }
    
	public ModifierDeleteEmptyRows(ExchangeProperties aProp){
		super(aProp);
		
		try {
			// A missing or non-numeric value falls back to 0. A negative value removes nothing.
			header=Integer.parseInt(prop.get("header", "0"));
		}catch (Exception e) {
			header=0;
		}
		try {
			footer=Integer.parseInt(prop.get("footer", "0"));
		}catch (Exception e) {
			footer=0;
		}
	}

	public boolean modify(List<String>  contents) {
		boolean changed = false;
		
		// Blank or whitespace-only lines are removed first, so the header and footer counts apply
		// to non-empty lines only.
		for (int i= contents.size()-1; i>=0; i--){
			if (contents.get(i).trim().equals("")) {
				contents.remove(i);
				changed = true;
			}
		}

		// Counts larger than the list size simply empty the list without error.
		for (int i=0; i<header; i++) {
			if (contents.size() > 0) {
				contents.remove(0);
				changed = true;
			} 
		}
		for (int i=0; i<footer; i++) {
			if (contents.size() > 0) {
				contents.remove(contents.size()-1);
				changed = true;
			} 
		}
		
		return changed;
	}
}
