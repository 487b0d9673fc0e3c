package ru.garveza.fileImport.modifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;

/**
 * <p>Абстракный класс, имеющий методы для обработки каждой строки. Его задача упростить реализацию всяких преобразований:
 * разбиение строки на части, преобразование части и т.п. Достаточно реализовать метод changeStr.</p>
 * 
 * <p>Наследуемые методы:
 * <ul>
 * 	<li>protected abstract String changeStr(String str) - этот метод должен редактировать строку. Обязательно переопределить
 * 	<li>protected String getFieldByNumber(int number, String str) - получение поля строки по номеру
 * 	<li>protected String setFieldByNumber(String field, int number, String oldStr) - вставка поля по какому-то номеру, в оригинальную строку
 * </ul>
 * </p>
 *
 */
public abstract class AbstractModifierEachRow extends AbstractModifier {
	
	// Параметры, полученные из ExchangeProperties
    private String fields = "";	// Поля, которые нас интересуют
    private String delimiter = ";";	// Разделитель
    
    // Выспомогательные
    private List<Integer> modifiableFields = null; // Номера полей, разобранные из fields
	
	public AbstractModifierEachRow(){
		this(null);
	}
	
	public AbstractModifierEachRow(ExchangeProperties aProp){
		super(aProp);
		
        // modifyFields takes precedence over fields. Both default to empty, which means "no
        // fields".
        this.fields = prop.get("modifyFields", prop.get("fields", ""));
        this.delimiter = prop.get("delimiter", ";");
	}
	
	public boolean modify(List<String>  contents)  throws Exception {
		boolean changed = false;
		
		// A line is replaced only when the new text differs, so the return value is true only if
		// at least one line really changed.
		for (int i=0; i<contents.size(); i++){
			String s = changeStr(contents.get(i)); 
			if (!contents.get(i).equals(s)){				
				contents.set(i, s ); 
				changed = true;
			}
		}			
		
		return changed;
	}
	
	/**
	 * Этот метод вызывается методом modify для одной строки, результат - изменённая строка 
	 * 
	 * @param str Исходная строка
	 * @return Строка после обработки
	 * @throws Exception
	 */
	protected abstract String changeStr(String str)  throws Exception;

	/**
	 * Parsed once and cached until setFields resets it. Separators are comma, semicolon or bar.
	 * Tokens that are not numbers are logged and skipped, so "1;x;3" gives [1, 3].
	 */
	protected List<Integer> getModifiableFields() {
		if (modifiableFields == null){
        	modifiableFields = new ArrayList<Integer>();
        	StringTokenizer st =  new StringTokenizer(fields,",;|");
        	while (st.hasMoreElements()){
        		try {
        			Integer temp = Integer.parseInt(st.nextToken().trim());
        			modifiableFields.add(temp);
        		}catch (Exception e) {
        			MainLogger.logger.warn("getModifiableFields", e);
        		}
        	}
        }
		return modifiableFields;
	}

	/**
	 * Получение поля в строке по его номеру, 1 - первое поле с 1
	 * 
	 * @param number - номер поля
	 * @param str - строка
	 * @return - само поле, в пустую строку, если его нет
	 */
	protected String getFieldByNumber(int number, String str) {
		if (number<1) return "";
		
		// A trailing delimiter guarantees indexOf finds one. For example, with "a;b;c" and number
		// 2, the leading field is deleted, leaving "b;c;", and "b" is returned. A number past the
		// end yields "".
		StringBuilder sb = new StringBuilder(str+delimiter); 

		// удаляем предыдущие поля
		for (int i=1; i < number; i++){
			sb.delete(0, sb.indexOf(delimiter)+delimiter.length());
		}
		
		sb.append(delimiter);
		return sb.substring(0, sb.indexOf(delimiter));
	}

	/**
	 * Устанавливаем поле на какую-то позицию.
	 * 
	 * @param field - новое поле
	 * @param number - номер
	 * @param oldStr - старая строка
	 * @return Старая строка, с исправленным полем
	 */
	protected String setFieldByNumber(String field, int number, String oldStr) {
		// Fields below 1 leave the line unchanged. Missing delimiters are appended until field
		// number exists. For example, setting field 3 of "a" gives "a;;x".
		if (number<1) return oldStr;
		
		StringBuilder sb = new StringBuilder(oldStr);
		int k1=0;
		int k2=0;
		for (int i=1; i < number; i++){
			k1 = sb.indexOf(delimiter,k2);
			if (k1==-1) {
				sb.append(delimiter);
				k1 = sb.indexOf(delimiter,k2);				
			}
			// Math.max keeps the scan moving forward even if the delimiter is empty.
			k2 = k1 + Math.max(1, delimiter.length());
		}
	
		k1 = sb.indexOf(delimiter,k2);
		if (k1==-1) {
			k1 = sb.length();
		}
		sb.replace(k2, k1, field);
	
		return sb.toString();
	}

	
	/**
	 * @return Список полей для редактирования
	 */
	public String getFields() {
		return fields;
	}
	
	/**
	 * Задает список полей для редактирования и сбрасывает ранее разобранные номера полей
	 * 
	 * @param fields список полей через разделитель
	 * 
	 */
	public void setFields(String fields) {
		this.fields = fields;
		this.modifiableFields = null;
	}

	/**
	 * @return the delimiter
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter the delimiter to set
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
}
