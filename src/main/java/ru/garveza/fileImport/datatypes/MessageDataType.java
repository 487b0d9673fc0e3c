/*
 * Imports message rows: each delimited line is split by mnemonic order into a Message. The Message
 * is then sent to the scales service over RMI, which updates an existing message or adds a new
 * one.
 */
package ru.garveza.fileImport.datatypes;

import java.rmi.Naming;
import java.util.List;

import ru.garveza.Message;
import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.MainLogger;
import ru.garveza.remote.IScalesComponent;

public class MessageDataType extends AbstractDataType {
	
	public MessageDataType(String mnemonics, String delimiter, ExchangeProperties prop){
		super(mnemonics, delimiter, prop);
	}

	@Override
	public boolean enoughMnemonics() {
		List<String> sl = lMnemonics;
		// Rows are imported only if at least one of MESSAGE_1 to MESSAGE_4 is among the mnemonics,
		// which are upper-cased when parsed.
		if (!sl.contains("MESSAGE_1") && !sl.contains("MESSAGE_2") && !sl.contains("MESSAGE_3") && 
				!sl.contains("MESSAGE_4"))
			return false;
		return true;
	}
	
	/**
	 * импорт данных сообщения
	 * @param importStr - текущая строка данных
	 * @return - результат - true = OK, false = ERROR
	 */
	@Override
	protected boolean importStr(String importStr) {
		boolean result = false;
		try {
			Message message = new Message();
			String s = isNull(getFieldByName("MessageNmb", lMnemonics, importStr, delimiter),"0");
			message.setMessageNumber(Integer.valueOf(s));
			// Without a Message_1 mnemonic, the text falls back to messageText. With mnemonics
			// "MessageNmb;Message_1" and row "5;Hello", the result is message 5 with text "Hello".
			s = isNull(getFieldByName("Message_1", lMnemonics, importStr, delimiter),getFieldByName("messageText", lMnemonics, importStr, delimiter));
			message.setMessageText1(s);
			s = getFieldByName("Message_2", lMnemonics, importStr, delimiter);
			message.setMessageText2(s);
			s = getFieldByName("Message_3", lMnemonics, importStr, delimiter);
			message.setMessageText3(s);
			s = getFieldByName("Message_4", lMnemonics, importStr, delimiter);
			message.setMessageText4(s);
			IScalesComponent scalesComponent = (IScalesComponent) Naming.lookup("rmi://127.0.0.1:1099/ScalesService");
			
			if (scalesComponent.existsMessage(message))
				scalesComponent.modifyMessage(message);
			else
				scalesComponent.addMessage(message);
			result = true;
				
		} catch (Exception e) {
			// A non-numeric MessageNmb or any remote failure is logged here and makes only this
			// row return false.
			MainLogger.logger.error("MessageDataType", e);
			result = false;
		}
		return result;
	}

}
