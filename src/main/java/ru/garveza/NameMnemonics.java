package ru.garveza;

import java.io.Serializable;

/**
 * Мнемоника из имени файла импорта
 */
public class NameMnemonics implements Serializable {
	/**
	 * Changing this value makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -6052766113447018370L;
}
