package ru.garveza.fileImport.datatypes;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;

/**
 * Base for line importers: a row is split by delimiter and its fields are matched by position to
 * the mnemonic list.
 */
public abstract class AbstractDataType {
	
	protected List<String> lMnemonics = null;
	protected String delimiter = ";";
	protected ExchangeProperties prop = new ExchangeProperties();

	public AbstractDataType(String mnemonics, String delimiter, ExchangeProperties prop) {
		this.delimiter = delimiter;
		lMnemonics = getListOfMnemonic(mnemonics);
		this.prop = prop;
	}

	/**
	 * проверка набора мнемоник на достаточность
	 * @return - если набор хватает, то TRUE
	 */
	public abstract boolean enoughMnemonics();
	
	/**
	 * импорт массива данных, если набор мнемоник достаточен
	 * @param data - массив данных
	 * @return - код выполнения операции (если нет ошибок = TRUE, если есть хоть одна ошибка = FALSE)
	 */
	public boolean importData (List<String> data) {
		boolean result = true;
		// A null list or insufficient mnemonics imports nothing and still reports true.
		if (data != null && enoughMnemonics()) {
			for (String importStr : data) {
				MainLogger.logger.debug("importStr = " + importStr);
				// Non-short-circuit & so every line is imported even after a failure.
				result = importStr(importStr) & result;
			}
		}
		return result;
	}
	
	/**
	 * импорт строки данных
	 * @param importStr - строка данных
	 * @return - результат - true = OK, false = ERROR
	 */
	protected abstract boolean importStr (String importStr);
	
	protected List<String> getListOfMnemonic (String mnemonics) {
		List<String> lMnemonics = new ArrayList<String>();
		// Mnemonics may be separated by comma, semicolon or pipe regardless of the data delimiter;
		// names are trimmed and uppercased, so lookups must be uppercase.
		StringTokenizer st = new StringTokenizer(mnemonics,",;|");
		while (st.hasMoreElements()) {
			lMnemonics.add(st.nextToken().trim().toUpperCase());
		}
		return lMnemonics;
	}
	
	/**
	 * Получить значение поля по его номеру в массиве
	 * @param number - номер элемента
	 * @param importStr - входная строка
	 * @param delimiter - разделитель
	 * @return - полученное значение
	 */
	protected String getFieldByNumber(int number, String importStr, String delimiter) {
		// Field numbers are 1-based; 0 or negative yields an empty string.
		if (number < 1) {
			return "";
		}
		// Example: field 2 of "a|b|c" with "|": one delete drops "a|", leaving "b|c||", and the
		// text before the next "|" is "b". Past the last field the appended delimiters give "".
		StringBuilder sb = new StringBuilder(importStr + delimiter);
		for (int i = 1; i<number; i++) {
			sb.delete(0, sb.indexOf(delimiter)+delimiter.length());
		}
		sb.append(delimiter);
		return sb.substring(0,sb.indexOf(delimiter));
	}
	
	/**
	 * Получить значение поля по имени
	 * @param fieldName - имя поля
	 * @param mnemonics - список мнемоник
	 * @param importStr - строка значений
	 * @param delimiter - разделитель значений
	 */
	protected String getFieldByName(String fieldName, List<String> mnemonics, String importStr, String delimiter) {
		// Case-insensitive lookup; a name absent from the mnemonics gives null, unlike an
		// out-of-range number.
		int k = mnemonics.indexOf(fieldName.toUpperCase())+1;
		if (k<1) {
			return null;
		}
		return getFieldByNumber(k, importStr, delimiter);
	}
	
	/**
	 * если данное значение null, то взять значение по-умолчанию 
	 * @param value - значение которое проверяем на null
	 * @param defaultValue - значение на замену
	 */
	protected String isNull (String value, String defaultValue) {
		if (value == null)
			return defaultValue;
		else
			return value;
	}
	
	/**
	 * если данное значение равно condition, то взять значение в null 
	 * @param value - значение которое проверяем на condition
	 * @param condition - значение для сравнения
	 */
	protected String NullIf (String value, String condition) {
		if (value == null || value.equalsIgnoreCase(condition))
			return null;
		else
			return value;
	}
	
}
