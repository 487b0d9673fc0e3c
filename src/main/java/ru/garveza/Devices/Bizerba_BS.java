/*
 * Drives a scale over a Port by sending PLU records and message texts as field strings separated
 * by the 0x1B control character. Each command is converted to CP866, its Cyrillic bytes are
 * remapped through the two tables, and it is written and flushed. The answer is one read, whose
 * first number is the result code. Every command first drains stale input. open() must run before
 * any command, because it creates the buffered stream that replies are read from. A result other
 * than "0" raises ScalesException, while I/O failures and timeouts become CommunicationException.
 */
package ru.garveza.Devices;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.garveza.Logger;
import ru.garveza.comunications.CommunicationException;
import ru.garveza.comunications.Port;

public class Bizerba_BS extends Scales {
	// CP866 0x80-0xAF (А-Я, а-п) as the scales take them: Windows-1251 0xC0-0xEF
	private static final int encoders1[] = {
		0xC0, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB, 0xCC, 0xCD, 0xCE, 0xCF,
		0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0xDA, 0xDB, 0xDC, 0xDD, 0xDE, 0xDF,
		0xE0, 0xE1, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0xEA, 0xEB, 0xEC, 0xED, 0xEE, 0xEF
	};
	// CP866 0xE0-0xEF (р-я) as Windows-1251 0xF0-0xFF
	private static final int encoders2[] = {
		0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0xFA, 0xFB, 0xFC, 0xFD, 0xFE, 0xFF
	};
	/**
	 * Separates every field of each command; its value lies outside both remapped ranges, so
	 * encode leaves it untouched.
	 */
	private final char delimiter = 0x1B;
	private final String replyEndLoadPLU = "";

	private InputStream is = null;
	private BufferedInputStream bis = null;

	/**
	 * Left-pads with zeros up to size but never truncates: (5, 2) gives "05", (123, 2) stays "123"
	 * and (-5, 2) stays "-5".
	 */
	private String zeroedInt(int value, int size) {
		String result = Integer.toString(value);
		while (result.length() < size) {
			result = "0" + result;
		}
		return result;

	}

	/**
	 * Turns each 0x07 character in message text into a newline; every other character passes
	 * through unchanged.
	 */
	private String replaceDelimiter(String s) {
		s = s.replace((char) 0x07, '\n');
		return s;
	}

	/**
	 * Joins the lines with no separator, skipping any null line after the first, and swaps '@' for
	 * 'a'. It keeps at most 2000 characters and addresses the command to this scale's number,
	 * padded to two digits.
	 */
	public void loadMessage(int messageNumber, String line1, String line2, String line3,
			String line4) throws CommunicationException, ScalesException {
		
		if (line1 == null) line1 = "";
		
		String command = "";
		if (line2 != null) line1 += (line2);
		if (line3 != null) line1 += (line3);
		if (line4 != null) line1 += (line4);
		String tmp = line1.replace('@', 'a');
		if (tmp.length() > 2000) {
			tmp = tmp.substring(0, 2000);
		}

		command = "ATST" + "  " + delimiter + "S" + zeroedInt(number, 2) + delimiter + "WALO0"
				+ delimiter + "" + messageNumber + delimiter + "ATTE" + replaceDelimiter(tmp)
				+ delimiter + "" + delimiter;
		clearReceiveBuffer();
		sendCommand(command);
		String result = receiveReply(replyEndLoadPLU);
		if (!result.equals("0")) {
			throw new ScalesException("Result is " + result);
		}

	}

	/**
	 * The message is sent before the record that refers to it through altTexts. The PLU fields are
	 * only validated after that, so a PLU that is then rejected can already have its message
	 * stored.
	 */
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {

		String altTexts = "";

		if (plu.messageNumber != 0) {
			loadMessage(plu.messageNumber, plu.firstLine, plu.secondLine, plu.thirdLine,
					plu.fourthLine);
			altTexts += "" + plu.messageNumber + delimiter;
		}

		String name = plu.productName;
		// An empty name becomes " " and is then trimmed back to empty, so a blank name is rejected
		// below rather than sent.
		if (name.equals(""))
			name = " ";
		boolean nonWeightFlag = false;
		if (plu.type == PLU.WeightType.NON_WEIGHT) {
			nonWeightFlag = true;
		}
		name = name.trim();
		int weightClass = 0;
		int price = plu.price;
		// Prices above six digits are sent in tenths with weightClass 1, so 1234567 rounds to
		// 123457. The range check below still rejects a result that stays above 999999, such as
		// 9999995, which becomes 1000000.
		if (price > 999999) {
			price = (int) Math.round(plu.price / 10.0);
			weightClass = 1;
		}
		if ((plu.number == 0) || (plu.number > 999999) || (plu.number < 0))
			throw new ScalesException("PLU number is invalid. Number is " + plu.number);
		if ((plu.department == 0) || (plu.department > 999) || (plu.department < 0))
			throw new ScalesException("PLU department is invalid. Department is "
					+ plu.department);
		if ((price > 999999) || (price < 0))
			throw new ScalesException("PLU price is invalid. Price is " + price);
		if ((plu.expired > 999) || (plu.expired < 0))
			throw new ScalesException("PLU expired is invalid. Expired is " + plu.expired);
		if (name.equals(""))
			throw new ScalesException("PLU name is invalid. Name is empty");
		Logger.ioLogger.debug("PLU number = " + number);
		String command = "" + zeroedInt(number, 2) + delimiter + "WALO0" + delimiter + ""
				+ plu.number + delimiter + "" + plu.department + delimiter + "ANKE0"
				+ delimiter;

		if (nonWeightFlag) {
			command += "";
		} else {
			command += "";
		}

		name = name.replace('@', 'a');
		command += "" + price + delimiter;
		if (plu.addPrice1 > 0) {
			command += "EXPR" + plu.addPrice1 + delimiter;
		}
		command += "" + makeBarcode(plu.barcode) + delimiter;
		command += "" + plu.expired + delimiter;
		command += "" + delimiter;
		command += "" + weightClass + delimiter;
		command += "" + plu.messageNumber + delimiter;
		// altTexts is either empty or the message number followed by a delimiter, so the message
		// reference comes before the name only when a message was loaded above.
		command += altTexts + ("PLTE" + name) + delimiter;
		command += "" + delimiter;

		// Dropping leftover bytes makes the reply read next belong to this command.
		clearReceiveBuffer();

		sendCommand(command);
		String result = receiveReply(replyEndLoadPLU);
		if (!result.equals("0"))
			throw new ScalesException("Result is " + result);
	}

	/**
	 * Prefixes one zero and right-pads with zeros to 13 characters, so "2345" gives
	 * "0234500000000"; longer inputs are not shortened.
	 */
	private String makeBarcode(String source) {
		String result = "0" + source;
		while (result.length() < 13) {
			result += "0";
		}
		return result;
	}

	/**
	 * Any failure in encode and any write error is rethrown as CommunicationException. The flush
	 * pushes the whole command out before the caller starts waiting for the reply.
	 */
	private void sendCommand(String command) throws CommunicationException {
		try {
			byte[] data;
			data = command.getBytes("Cp866");
			try {
				encode(data);
			} catch (Throwable e) {
				throw new CommunicationException("Encoding exception " + e);
			}
			Logger.ioLogger.info("> BIZERBA " + getPort().getAddress() + " : " + command);
			getPort().getOutputStream().write(data);
			getPort().getOutputStream().flush();
			Logger.ioLogger.info("! BIZERBA " + getPort().getAddress() + " : DATA SENT");
		} catch (IOException e) {
			throw new CommunicationException("Send command exception " + e);
		}
	}

	/**
	 * Polls every 10 ms until input is available and gives up after 10 s. It then decodes whatever
	 * one read returns, up to 500 bytes, and returns the first run of digits. Text with no digits
	 * is returned whole, and callers treat that as a failure.
	 */
	private String receiveReply(String replyEnd) throws CommunicationException {
		String reply = "";
		// the first number in the reply is the result code, "0" when done
		Pattern p = Pattern.compile("(\\d+)");
		byte[] data = new byte[500];
		long now;
		long startTime;
		try {
			startTime = new Date().getTime();
			while (bis.available() == 0) {
				Thread.sleep(10);
				now = new Date().getTime();
				if ((now - startTime) > 10000)
					throw new ScalesException("Scales reply timeout");
			}
			int count = bis.read(data);
			decode(data);
			reply = new String(data, 0, count, "Cp866");
			Logger.ioLogger.info("< BIZERBA " + getPort().getAddress() + " : " + reply);
			Matcher m = p.matcher(reply);
			if (m.find()) {
				reply = m.group(1);
				Logger.ioLogger.info("= Reply is " + reply);
			}
		} catch (Exception e) {
			// Restores the interrupt flag so the loop in Scales.run still sees the interruption.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			Logger.ioLogger.error("< BIZERBA " + getPort().getAddress() + " : " + reply);
			Logger.errorLogger.error("BIZERBA exception. Reply is " + reply + ".", e);
			throw new CommunicationException(e.toString());
		}
		return reply;
	}

	/**
	 * Bytes are signed, so the range tests use byte casts and the index adds the offset back.
	 * CP866 0x80 is -128, which gives index 0 and then 0xC0. 0xE0 is -32, which gives index 0 in
	 * encoders2 and then 0xF0.
	 */
	private void encode(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if ((data[i] <= (byte) 0xAF) && (data[i] >= (byte) 0x80)) {
				data[i] = (byte) encoders1[0x80 + (int) data[i]];
			} else if ((data[i] <= (byte) 0xEF) && (data[i] >= (byte) 0xE0)) {
				data[i] = (byte) encoders2[0x20 + (int) data[i]];
			}
		}
	}

	/**
	 * Reverses encode. Each byte is made unsigned (-64 becomes 0xC0) and looked up first in
	 * encoders1, mapping back to 0x80 plus the index, so 0xC0 becomes 0x80. Otherwise it is looked
	 * up in encoders2, mapping to 0xE0 plus the index. The whole buffer is processed, including
	 * bytes past the count read.
	 */
	private void decode(byte[] data) {
		int code;
		boolean coded = false;
		for (int i = 0; i < data.length; i++) {
			coded = false;
			code = (int) data[i];
			if (code < 0)
				code = 256 + code;
			for (int c = 0; c < encoders1.length; c++) {
				if (code == encoders1[c]) {
					data[i] = (byte) (0x80 + c);
					coded = true;
				}
			}
			if (!coded) {
				for (int c = 0; c < encoders2.length; c++) {
					if (code == encoders2[c]) {
						data[i] = (byte) (0xE0 + c);
						coded = true;
					}
				}
			}
		}
	}

	public Bizerba_BS(Port port) {
		super(port);
	}

	/**
	 * Replaces Scales.open so the reply stream exists; a new buffer wraps the port's input stream
	 * after every open.
	 */
	public void open() throws CommunicationException {
		try {
			getPort().open();
		} catch (CommunicationException e) {
			e.printStackTrace();
			throw e;
		}
		is = getPort().getInputStream();
		bis = new BufferedInputStream(is);
	}

	/**
	 * A failure closing the port is only printed. Stream errors are ignored, including the case
	 * where open never ran.
	 */
	public void close() throws CommunicationException {
		try {
			getPort().close();
		} catch (CommunicationException e) {
			e.printStackTrace();
		}

		try {
			bis.close();
			is.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * Sends a WALO1 record for the given PLU with fixed filler values, a barcode built from "2345"
	 * and the name "XXX". The scale address comes from this.number, not from the parameter.
	 */
	@Override
	public void clearPLU(int number) throws CommunicationException, ScalesException {
		String command = ("" + zeroedInt(this.number, 2)) + delimiter + "WALO1" + delimiter
				+ "" + number + delimiter + "" +delimiter + ("ANKE0") + delimiter
				+ ("KLAR1") + delimiter
				+ "" + delimiter + "" + 1 + delimiter
				+ ("" + makeBarcode("2345")) + delimiter + ("") + delimiter
				+ ("") + delimiter + ("") + delimiter
				+ ("") + delimiter + ("PLTE" + "XXX")
				+ delimiter
				+ ("") + delimiter;
		clearReceiveBuffer();
		sendCommand(command);
		String result = receiveReply(replyEndLoadPLU);
		if (!result.equals("0")) {
			throw new ScalesException("Result is " + result);
		}
	}

	/**
	 * Discards every byte already buffered; errors are ignored, so a failed drain never blocks the
	 * command.
	 */
	private void clearReceiveBuffer() {
		try {
			while (bis.available() > 0) {
				bis.read();
			}
		} catch (Exception e) {
		}
	}

}
