package ru.garveza;

import java.io.Serializable;
import java.util.List;

/**
 * Настройки импорта из файла
 */
public class ImportSettings implements Serializable{

	private static final long serialVersionUID = 8001751327366109516L;
	
	/**
	 * Номер настройки в БД
	 */
	private Integer number;
	/**
	 * Имя настройки
	 */
	private String name;
	/**
	 * Путь к папке с исходными файлами
	 */
	private String importFilesFolder;
	/**
	 * Путь к папке, в которую переносятся обработанные файлы
	 */
	private String processedFilesFolder;
	/**
	 * Путь к папке, в которой хранится протокол обработки 
	 */
	private String protocolFolder;
	/**
	 * Маска для определения файлов импорта 
	 */
	private String filesMask;
	/**
	 * Перечисление возможных кодировок
	 */
	public static enum Encoding {
		/**
		 * Each constant's search name is its lower-case name wrapped in semicolons, for example
		 * ";cp1251;".
		 */
		CP1251, CP866;
		private String searchName; 
		Encoding(){
			searchName = ";"+this.toString().toLowerCase() + ";";
		}
		/**
		 * This constructor lets one constant match several names separated by ';', such as "a;b"
		 * becoming ";a;b;".
		 */
		Encoding(String searchName){
			this.searchName = ";"+searchName.toLowerCase() + ";";
		}
		/**
		 * Сравниваем строковое значение кодировки с перечислением.
		 * @param searchString строковое название кодировки
		 * @return возвращает true, если строковое название актуально для перечисления
		 */
		private boolean isEquals(String searchString){
			boolean result = false;
			// The input is wrapped the same way, so matching is case-insensitive and whole-name:
			// "cp866" matches but "cp86" does not.
			searchString = ";" + searchString.toLowerCase() + ";"; 
			if(this.searchName.indexOf(searchString) > -1)
				result = true;
			return result;
		}
		/**
		 * Вычисляет кодировку файлов импорта 
		 * @param searchString кодировка в виде строки
		 * @return Encoding CP1251 - по-умолчанию
		 */
		public static Encoding findType(String searchString){
			// Null or unknown names give CP1251. If several constants match, the last one in
			// declaration order wins.
			Encoding result = CP1251;
			if(searchString!=null){
				for(Encoding temp : values()){
					if(temp.isEquals(searchString))
						result = temp;
				}
				return result;
			} else return result;
		}
	}
	/**
	 * Кодировка файла импорта
	 */
	private Encoding encoding;
	/**
	 * Показатель, что нужно обрабатывать информацию, которая указана в имени файла
	 */
	private boolean fileNameProcessing;
	/**
	 * Список мнемоник из имени импорта
	 */
	private List<NameMnemonics> nameMnemonicsList;
	/**
	 * Дополнительная прочистка файла сверху
	 */
	private Integer topColon;
	/**
	 * Дополнительная чистка файла снизу
	 */
	private Integer bottomColon;
	/**
	 * Формат файла импорта
	 */
	public static enum Format {
		WITH_DELIMETERS("Файл с разделителями"), WITHOUT_DELIMETERS("Файл с фиксированными полями");
		private String translation;
		Format(String translation){
			this.translation = translation;
		}
		public String getTranslation(){
			return translation;
		}
		/**
		 * Labels come out in ordinal order, so a list index maps back through getFormatValue.
		 */
		public static String[] getTranslations(){
			String[] result = new String[values().length];
			int i = 0;
			for(Format format: values()){
				result[i] = format.getTranslation();
				i++;
			}
			return result;
		}
		/**
		 * An ordinal other than 0 or 1 throws ArrayIndexOutOfBoundsException.
		 */
		public static Format getFormatValue(int ordinal){
			return values()[ordinal];
		}
	}
	/**
	 * Формат файла
	 */
	private Format format;
	/**
	 * Разделитель в файле
	 */
	private String delimeter;
	
	private List<MnemonicField> mnemonicFieldList;

	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImportFilesFolder() {
		return importFilesFolder;
	}
	public void setImportFilesFolder(String importFilesFolder) {
		this.importFilesFolder = importFilesFolder;
	}
	public String getProcessedFilesFolder() {
		return processedFilesFolder;
	}
	public void setProcessedFilesFolder(String processedFilesFolder) {
		this.processedFilesFolder = processedFilesFolder;
	}
	public String getProtocolFolder() {
		return protocolFolder;
	}
	public void setProtocolFolder(String protocolFolder) {
		this.protocolFolder = protocolFolder;
	}
	public Encoding getEncoding() {
		return encoding;
	}
	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}
	public boolean isFileNameProcessing() {
		return fileNameProcessing;
	}
	public void setFileNameProcessing(boolean fileNameProcessing) {
		this.fileNameProcessing = fileNameProcessing;
	}
	public List<NameMnemonics> getNameMnemonics() {
		return nameMnemonicsList;
	}
	public void setNameMnemonics(List<NameMnemonics> nameMnemonicsList) {
		this.nameMnemonicsList = nameMnemonicsList;
	}
	public Integer getTopColon() {
		return topColon;
	}
	public void setTopColon(Integer topColon) {
		this.topColon = topColon;
	}
	public Integer getBottomColon() {
		return bottomColon;
	}
	public void setBottomColon(Integer bottomColon) {
		this.bottomColon = bottomColon;
	}
	public Format getFormat() {
		return format;
	}
	public void setFormat(Format format) {
		this.format = format;
	}
	public String getDelimeter() {
		return delimeter;
	}
	public void setDelimeter(String delimeter) {
		this.delimeter = delimeter;
	}
	public void setMnemonicFieldList(List<MnemonicField> mnemonicFieldList) {
		this.mnemonicFieldList = mnemonicFieldList;
	}
	public List<MnemonicField> getMnemonicFieldList() {
		return mnemonicFieldList;
	}
	public void setFilesMask(String filesMask) {
		this.filesMask = filesMask;
	}
	public String getFilesMask() {
		return filesMask;
	}

	/**
	 * Settings are identified by number; settings without a number equal no other. hashCode is
	 * not overridden.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(obj instanceof ImportSettings){
			return getNumber() != null && getNumber().equals(((ImportSettings)obj).getNumber());
		}else{
			return false;
		}
	}
}
