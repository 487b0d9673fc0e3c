package ru.garveza.fileImport.modifiers;

import java.util.List;

import org.w3c.dom.Element;

import ru.garveza.ConfigurationException;
import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;

/**
 * Base of every line-list transform. Subclasses override modify and edit the list in place; prop
 * is never null, an empty ExchangeProperties is used when none is given.
 */
public abstract class AbstractModifier {
	protected ExchangeProperties prop = new ExchangeProperties();
	
	public AbstractModifier(){
		
	}
	
	public AbstractModifier(ExchangeProperties aProp){
		if (aProp != null)
			prop = aProp;
	}
	
	/**
	 * Этот метод вызывается при обработке каждого файла. Может использоваться для изменения содержимого файла
	 * (на входе это полный список строк, подлежащий обработке, на выходе тот же список, но после обработки)
	 * 
	 * @param contents На входе это список всех строк файлов, который подлежит обработке.
	 * На выходе - список, после обработки с помощью методов класса.
	 * @return true, если файл был каким-либо образом изменён
	 * @throws Exception Все не обработанные исключения
	 */
	public boolean modify(List<String> contents)  throws Exception {
		// The base implementation leaves the list untouched and reports no change.
		boolean changed = false;
		
		return changed;
	}
	
	/**
	 * Maps a case-insensitive type name to a modifier. An unknown name only logs a warning and
	 * returns null, so callers must check for null. A null type throws NullPointerException.
	 */
	public static AbstractModifier getNewModifier(String type, ExchangeProperties eProp, String ownerName) throws ConfigurationException{
		AbstractModifier result = null;
		if (type.equalsIgnoreCase("DeleteEmptyRows"))
			result = new ModifierDeleteEmptyRows(eProp);
		else if (type.equalsIgnoreCase("DeleteHeader"))
			result = new ModifierDeleteHeader(eProp);
		else if (type.equalsIgnoreCase("SelectFields"))
			result = new ModifierSelectFields(eProp);
		else if (type.equalsIgnoreCase("SelectFixWeightFields"))
			result = new ModifierSelectFixWeightFields(eProp);
		else if (type.equalsIgnoreCase("ReplaceText"))
			result = new ModifierReplaceText(eProp);
		else if (type.equalsIgnoreCase("DivideFile"))
			result = new ModifierDivideFile(eProp);
		else if (type.equalsIgnoreCase("IntegerFields"))
			result = new ModifierIntegerFields(eProp);
		else if (type.equalsIgnoreCase("FloatFields"))
			result = new ModifierFloatFields(eProp);
		else if (type.equalsIgnoreCase("SaveAs"))
			result = new ModifierSaveAs(eProp);
		else if (type.equalsIgnoreCase("UnionWith"))
			result = new ModifierUnionWith(eProp);
		else if (type.equalsIgnoreCase("PutValueFromKey"))
			result = new ModifierPutValueFromKey(eProp);
		else if (type.equalsIgnoreCase("ScriptFields"))
			result = new ModifierScriptFields(eProp);
		else if (type.equalsIgnoreCase("PutValueFromSprav"))
			result = new ModifierPutValueFromSprav(eProp);
		else 
			MainLogger.logger.warn(ownerName+": Unknown AbstractModifier type '"+type+"'");
		
		return result;		
	}
	
	public static AbstractModifier getNewModifier(Element element, ExchangeProperties eProp, String ownerName) throws ConfigurationException{
		// Each modifier gets its own child property set built from its element, so its attributes
		// do not leak into the parent or sibling modifiers.
		eProp = eProp.createChildPropFromElement(element);
		
		String type = element.getAttribute("type");
		return getNewModifier(type, eProp, ownerName);
	}
}
