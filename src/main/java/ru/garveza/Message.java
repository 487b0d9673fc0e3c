/*
 * Serializable holder for a message: a numeric key and four text lines, with no checks on any
 * field.
 */
package ru.garveza;

import java.io.Serializable;

/**
 * Сообщение (например, состав товара): номер и четыре строки текста.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = -2425063493125380742L;
	/**
	 * Integer rather than int, so the number may be null, and code that compares numbers must
	 * allow for that.
	 */
	private Integer messageNumber;
	/**
	 * The four lines are separate fields rather than a list, so each line is read and written
	 * through its own accessor.
	 */
	private String messageText1;
	private String messageText2;
	private String messageText3;
	private String messageText4;

	public Integer getMessageNumber() {
		return messageNumber;
	}
	public void setMessageNumber(Integer messageNumber) {
		this.messageNumber = messageNumber;
	}
	public String getMessageText1() {
		return messageText1;
	}
	public void setMessageText1(String messageText1) {
		this.messageText1 = messageText1;
	}
	public String getMessageText2() {
		return messageText2;
	}
	public void setMessageText2(String messageText2) {
		this.messageText2 = messageText2;
	}
	public String getMessageText3() {
		return messageText3;
	}
	public void setMessageText3(String messageText3) {
		this.messageText3 = messageText3;
	}
	public String getMessageText4() {
		return messageText4;
	}
	public void setMessageText4(String messageText4) {
		this.messageText4 = messageText4;
	}
}
