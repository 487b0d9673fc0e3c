package ru.garveza.fileImport.modifiers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.FileHelper;
import ru.garveza.fileImport.MainLogger;

/**
 * <p>Сохраняет исходный файл с другим именем</p>
 * <p>Используемые параметры
 * <ul>
 * <li>newFileName - имя нового файла
 * <li>newFilePrefix - префикс к имени исходного файла, если newFileName не задано (по умолчанию "new")
 * </ul> 
 * </p>
 * 
 *
 */
public class ModifierSaveAs extends AbstractModifier {

	public ModifierSaveAs(){
		this(null);
	}
	
	public ModifierSaveAs(ExchangeProperties aProp){
		super(aProp);
	}

	public boolean modify(List<String>  contents)  throws Exception {
		try {
			// Writes the current contents under newFileName, or under the prefix "new" plus
			// fileName. The list is not altered, so the result is always false. Write errors are
			// only logged.
			FileHelper.setContentsFromList(new File(prop.get("searchDir"),prop.get("newFileName", prop.get("newFilePrefix", "new")+prop.get(":fileName"))), contents, prop.get("encoding"));
		} catch (IOException e) {
			MainLogger.logger.warn("ModifierSaveAs",e);
		}
		return false;
	}
}
