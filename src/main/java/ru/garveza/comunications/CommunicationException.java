/*
 * Checked exception for failures in the exchange with a device, carrying only a text message.
 */
package ru.garveza.comunications;

/**
 * Ошибка обмена с устройством
 */
public class CommunicationException extends Exception {
	private static final long serialVersionUID = -3757364927731526611L;

	public CommunicationException(String message) {
		super(message);
	}
}
