/*
 * Checked exception for errors while processing an exchange file, keeping both a message and the
 * underlying cause.
 */
package ru.garveza.fileImport;

/**
 * Ошибка обработки файла обмена
 */
public class DataLinkException extends Exception {
	private static final long serialVersionUID = 5107934851062399150L;

	public DataLinkException(String message, Throwable cause) {
		super(message, cause);
	}
}
