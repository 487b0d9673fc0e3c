/*
 * Checked exception that carries only a message, which it passes straight to Exception.
 */
package ru.garveza;

/**
 * Ошибка настройки программы
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 2093587742690514873L;

	public ConfigurationException(String message) {
		super(message);
	}
}
