package ru.garveza.fileImport.modifiers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.FileHelper;
import ru.garveza.fileImport.MainLogger;

/**
 * <p>Разделяет этот файл на два. В одном все строки, которые содержат в полях строку из настроек, в другом все остальные.</p>
 * <p>
 * Исходный файл получается без тех строк, которые были перемещены. Перемещённые строки сохраняются в новый файл.
 * </p>
 * <p>Параметры:
 *  <ul>
 *   <li> fields - список полей с #, в которых искать
 * 	 <li> findText - что ищем (по умолчанию "###@@@###")
 *  </ul>
 *  Имя нового файла задаётся параметром newFileName, иначе это newFilePrefix (по умолчанию "div") плюс имя исходного файла
 * </p>
 *
 *
 */
public class ModifierDivideFile extends AbstractModifierEachRow {
	private String findText = "###@@@###";	// Что ищем

	public ModifierDivideFile(){
		this(null);
	}
	
	public ModifierDivideFile(ExchangeProperties aProp){
		super(aProp);
        
        this.findText = prop.get("findText", "###@@@###");
	}

	public boolean modify(List<String>  contents) throws IOException {
		boolean changed = false;
		List<String> newFileContents = new ArrayList<String>();

		// Walks the list backwards so that removing an element does not shift the rows still to be
		// visited. Inserting each moved row at index 0 keeps the moved rows in their original
		// order.
		for (int i=contents.size()-1; i >=0; i--) {
			String sNeedDivide = changeStr(contents.get(i)); // Получаем 0, если строка остаётся в исходном файле, другое число, если переносится
			if (!sNeedDivide.equals("0") ) {
				newFileContents.add(0, contents.remove(i));
				changed = true;
			} 
		}
		
		if (newFileContents.size() >0 ) {
			try {
				// The new file is written to searchDir under newFileName, or else under the prefix
				// plus fileName. A write failure is logged and thrown, so the source file, which
				// still holds the moved rows, is not rewritten.
				FileHelper.setContentsFromList(new File(prop.get("searchDir"),prop.get("newFileName", prop.get("newFilePrefix", "div")+prop.get(":fileName"))), newFileContents, prop.get("encoding"));
			} catch (IOException e) {
				MainLogger.logger.warn("ModifierDivideFile",e);
				throw e;
			}
		}
		
		return changed;
	}
	
	/**
	 * Проверяет, есть ли в строке искомый текст. Если поля заданы, ищется поле, совпадающее с текстом,
	 * иначе текст ищется как подстрока во всей строке.
	 * 
	 * @param str Проверяемая строка
	 * @return При отсутствии совпадений 0 (ноль), иначе число, отличное от нуля
	 */
	protected String changeStr(String str) {
		// With fields set, the result is the number of listed fields exactly equal to findText.
		// Otherwise it is the substring position plus 1, so "0" always means no match.
		int temp = 0;
		
		List<Integer> li = getModifiableFields();
		
		if (li.size() > 0){
			for (int i=0; i < li.size(); i++){
				if (getFieldByNumber(li.get(i), str).equals(findText)){
					temp++;
				}
			}
		}else {
			temp = str.indexOf(findText)+1;
		}

		return ""+temp;
	}

}
