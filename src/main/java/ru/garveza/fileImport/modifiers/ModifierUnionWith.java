package ru.garveza.fileImport.modifiers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.FileHelper;
import ru.garveza.fileImport.MainLogger;

/**
 * Appends to each row the first row of a second file whose key field matches the row's key field,
 * joined by the delimiter; the second file is read once per modify call.
 */
public class ModifierUnionWith extends AbstractModifierEachRow {

	private List<String> cont2;				// вторая таблица с данными
	
	private int field1;						// порядковый номер поля в первой таблице
											// (если есть) со штрихкодами
	private int field2;						// пор. номер поля во второй таблице
											// (если есть) со штрихкодами
	public ModifierUnionWith() {
		this(null);
	}

	public ModifierUnionWith(ExchangeProperties aProp) {
		super(aProp);
		cont2 = null;

		// парсим целые поля с номерами полей крайних таблиц со шк
		int tmp;
		try{
			tmp = Integer.parseInt(prop.get("field1", "0"));
		} catch (Exception e) {
			tmp = 0;
		}
		// A missing or non-numeric field1 becomes 0, which makes changeStr return rows unchanged.
		field1 = tmp;
		try {
			tmp = Integer.parseInt(prop.get("field2", "0"));
		} catch (Exception e) {
			tmp = 0;
		}
		field2 = tmp;
	}
	
	// переопределённый метод. Вначале считываем таблицу для соединения
	public boolean modify(List<String> contents) throws Exception {
		boolean res = false;
		
		File f = new File(prop.get("searchDir"), prop.get("filename"));
		
		// считаем таблицу для соединения
		try {
			// A read failure is logged and treated as an empty table, so every row gets
			// defaultString instead of aborting.
			cont2 = FileHelper.getContentsToList(f, prop.get("encoding"));
		} catch (Exception e) {
			MainLogger.logger.warn(prop.get("name") + ": Файл для объединения не найден (" + f.getCanonicalPath() + ")");
			cont2 = new ArrayList<String>();
		}
		
		// cont2 must be loaded before the base pass, since changeStr reads it for each row.
		res = super.modify(contents);
		
		// если при соединении используется файл и включена опция
		// удаления файла - удаляем его.
		if (prop.get("DeleteFileAfterUnion", "0").equals("1"))
			f.delete();
		
		return res;
	}
	
	protected String changeStr(String str) throws Exception {
		// Both numbers must be positive; 0, a negative value or a parse failure turns the join
		// off.
		if ((field1 > 0) && (field2 > 0)) {
			// ищем его в таблице
			String fnd = getFieldByNumber(field1, str).trim();
			String newStr = null;
			int index = 0;
			
			// ищем перебором
			while ((index < cont2.size()) && (newStr == null)) {
				if (fnd.equals(getFieldByNumber(field2, cont2.get(index)).trim()))
					newStr = cont2.get(index);
				
				index++;
			}
			
			// если не найдено, подставляем строку по умолчанию
			if (newStr == null) {
				newStr = prop.get("defaultString", "");
			}
			
			// The whole matched row, including its own key field, is appended.
			return str + getDelimiter() + newStr;
		} else {
			// если один из индексов не задан - возвращаем строку без изменений
			return str;
		}
	}
}
