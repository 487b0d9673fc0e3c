/*
 * Drives one scales unit over a port by building text commands, sending them and checking each
 * numeric reply. A command is a run of fields joined by the char 27 delimiter and sent as UTF-8
 * bytes. Every public operation first drains stale input, then sends the command, then waits up to
 * ten seconds for a reply whose first digit run must be "0", or else throws ScalesException. open
 * must run before any load or clear call, since it creates the buffered stream that the reply and
 * drain code read.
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

public class Bizerba_BCII extends Scales {
 
	// CP866 0x80-0xAF (А-Я, а-п) as the scales take them: Windows-1251 0xC0-0xEF
	private final static int encoders1[] = {
		0xC0, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB, 0xCC, 0xCD, 0xCE, 0xCF,
		0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0xDA, 0xDB, 0xDC, 0xDD, 0xDE, 0xDF,
		0xE0, 0xE1, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0xEA, 0xEB, 0xEC, 0xED, 0xEE, 0xEF
	};
	// CP866 0xE0-0xEF (р-я) as Windows-1251 0xF0-0xFF
	private final static int encoders2[] = {
		0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0xFA, 0xFB, 0xFC, 0xFD, 0xFE, 0xFF
	};
	
	/**
	 * Placed between every field of a command and after the last one.
	 */
	private final char delimiter = 27;
	private final String replyEndLoadPLU = "";
	/**
	 * Both streams are set only in open and read by receiveReply and clearReceiveBuffer.
	 */
	private InputStream is = null;
	private BufferedInputStream bis = null;
	
	/** Меняет целое int i на строку StrInt, дополняя ведущими нулями до размерности size*/
	private String zeroedInt(int i, int size){
		// Pads on the left only; a longer value is kept whole, so zeroedInt(5, 2) gives "05" and
		// zeroedInt(123, 2) stays "123".
		String StrInt = Integer.toString(i);
		while (StrInt.length() < size)
			StrInt = "0" + StrInt;
		
		return StrInt;
	}
	
	/**Заменяет все 7-е байты на 10-е*/
	private String replaceDelimiter(String str){
		// Runs on the joined message text before it is put into the ATTE field.
		str = str.replace((char)7,(char)10);
		return str;
	}

	public void loadMessage(int number, String firstLine, String secondLine, String thirdLine, String fourthLine) throws CommunicationException,
			ScalesException {
		// A null first line counts as empty, and a null later line is skipped; the lines are
		// joined with no separator between them.
		if (firstLine==null) firstLine="";
		String out="";
		
		if (secondLine!=null)
			firstLine=firstLine+secondLine;
		
		if (thirdLine!=null)
			firstLine=firstLine+thirdLine;
		
		if (fourthLine!=null)
			firstLine=firstLine+fourthLine;
		
		
		firstLine=firstLine.replace('@','a');
		
		// Caps the joined text at 2000 characters, counted after '@' has become 'a'.
		if (firstLine.length()>2000)
			firstLine=firstLine.substring(0, 2000);
		
		// The message number parameter hides the field of the same name, so this.number supplies
		// the two-digit scales address and number becomes the message number field.
		out="ATST  "+delimiter+"S"+zeroedInt(this.number, 2)+delimiter+"WALO"+"0"+delimiter+""+number+delimiter+"ATTE"+replaceDelimiter(firstLine)+delimiter+""+delimiter;
		String returnString="";
		clearReceiveBuffer();
		sendCommand(out);
		returnString=receiveReply("");
		// Any reply other than "0", including a non-numeric reply that receiveReply returns whole,
		// is reported as a failure.
		if (!returnString.equals("0"))
			throw new ScalesException("Result is "+returnString);
	}
	
	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException{
		String altTexts="";
		// The message is loaded first; if that throws, the exception propagates and the PLU
		// command is never sent.
		if (plu.messageNumber!=0){
			loadMessage(plu.messageNumber,plu.firstLine,plu.secondLine,plu.thirdLine,plu.fourthLine);
			// Holds the message number and its delimiter, which are inserted just before the PLTE
			// name field.
			altTexts+=""+plu.messageNumber+delimiter;
		}
		String productName = plu.productName;
		// Replacing an empty name with a space and then trimming still yields "", so empty and
		// all-blank names both reach the empty-name check below.
		if (productName.equals(""))
			productName=" ";
		boolean NonWeight = false;
		if (plu.type == PLU.WeightType.NON_WEIGHT){
			Logger.mainLogger.debug("");
			NonWeight = true;
		}
		else 
			Logger.mainLogger.debug("WEIGHT PLU");
		 
		productName = productName.trim();
		 
		// Prices above 999999 are sent divided by 10 with the class flag set
		int isWeight = 0;
		int price = plu.price;
		// Example: 1234567 becomes round(123456.7) = 123457, which is sent with the class flag set
		// to 1.
		if (price>999999)
		{
			double d=plu.price/10.0;
			price =  (int) Math.round(d);
			isWeight=1;
		}
		
		// Nested checks run in this order: number 1..999999, department 1..999, price 0..999999
		// after scaling, shelf life 0..999; the first one that fails throws its own message from
		// the matching throw below.
		if ((plu.number 	<= 999999) 	&& 	(plu.number !=0) 	&&	(plu.number >=0)) {
		if ((plu.department <= 999) 	&&	(plu.department !=0)	&&	(plu.department >=0)) {
		if ((price  	<= 999999) 	&& 	(price >=0)) {
		if ((plu.expired 	<= 999) 	&&	(plu.expired >= 0))
		{
		 if (productName.equals("")) throw new ScalesException("PLU name is invalid. Name is empty"); 

		 	Logger.ioLogger.debug("PLU number = "+number);
			// Here number is the inherited scales number, so the command starts with the scales
			// address and then carries plu.number as the PLU field.
			String out=""+zeroedInt(number, 2)+delimiter+"WALO0"+delimiter+""+plu.number+delimiter+""+plu.department+delimiter+"ANKE0"+delimiter;
			
			if (NonWeight)
				out+="";
			else
				out+="";
			productName=productName.replace('@', 'a');
			  
			out=out+""+price+delimiter;
			
			 
			//Если альтернативная цена задана
			if (plu.addPrice1>0)
				out+="EXPR"+plu.addPrice1+delimiter;			
			
			// Field order after the price: barcode, shelf life, an empty field, the class flag,
			// the message number, the optional message field, then the PLTE name and an empty
			// closing field.
			out+=""+makeBarcode(plu.barcode)+delimiter+""+plu.expired+delimiter+""+delimiter+""+isWeight+delimiter+""+plu.messageNumber+delimiter+altTexts+"PLTE"+productName+delimiter+""+delimiter;
		 
			String returnString="";
			clearReceiveBuffer();
			sendCommand(out);
			returnString=receiveReply("");
			if (!returnString.equals("0"))
				throw new ScalesException("Result is "+returnString);
			return;
		}
		throw new ScalesException("PLU expired is invalid. Expired is "+plu.expired);
		}
		throw new ScalesException("PLU price is invalid. Price is "+price);
		}
		throw new ScalesException("PLU department is invalid. Department is "+plu.department);
		}
		throw new ScalesException("PLU number is invalid. Number is "+plu.number);
	}
	
	private String makeBarcode(String barcode){
		// Prefixes a 0 and pads on the right with zeros to 13 chars: "2345" becomes
		// "0234500000000"; a longer code is not cut.
		String newBarcode="0"+barcode;
		while (newBarcode.length()<13)	
			newBarcode=newBarcode+"0";
	
		
		return newBarcode;
	}
	
	private void sendCommand(String command) throws CommunicationException {
		byte[] buffer;
		try {
			// Commands are encoded as UTF-8, while replies are read as Cp866.
			buffer = command.getBytes("utf-8");
			Logger.ioLogger.info("> BIZERBA " + getPort().getAddress() + " : "
					+ command);
			getPort().getOutputStream().write(buffer);
			getPort().getOutputStream().flush();
			Logger.ioLogger.info("! BIZERBA " + getPort().getAddress()
					+ " : DATA SENT");
		} catch (IOException ex) {
			throw new CommunicationException("Send command exception ");
		}
	}

	/**
	 * Reads one reply from the input stream, waiting up to 10 seconds
	 * 
	 * @param replyEnd
	 *            - not used
	 * @return the reply text
	 * @throws CommunicationException
	 */
	private String receiveReply(String replyEnd) throws CommunicationException {
		String reply = "";
		// the first number in the reply is the result code, "0" when done
		Pattern p = Pattern.compile("(\\d+)");
		byte[] buffer = new byte[500];
		Matcher m;
		long startTime;
		long nowTime;
		try {
			startTime = new Date().getTime();
			while (true) {

				// Polls every 10 ms; the first chunk that arrives is taken as the whole reply,
				// with at most 500 bytes read in one call.
				if (bis.available()!=0){					
					int count = bis.read(buffer);
					// Bytes are remapped in place before the Cp866 conversion that follows.
					decode(buffer);
					reply = new String(buffer, 0, count, "Cp866");
					Logger.ioLogger.info("< BIZERBA " + getPort().getAddress() + " : " + reply);
					m = p.matcher(reply);
					if (m.find()) {
						reply = m.group(1);
					}
					return reply;
				}
				else{
					Thread.sleep(10);
					nowTime		=		new Date().getTime();
					// The timeout counts from entry into this method; the ScalesException thrown
					// here is caught below and rethrown as CommunicationException.
					if (nowTime-startTime>10*1000) throw new ScalesException("Scales reply timeout");	
					
		
				}
			}
		} catch (Exception ex) {
			// Restores the interrupt flag so callers can still see that the thread was
			// interrupted.
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			Logger.ioLogger.error("< BIZERBA " + getPort().getAddress() + " : "
					+ reply);
			throw new CommunicationException(ex.toString());
		}
	}

	private void encode(byte[] array) {
		for (int i = 0; i < array.length; i++) {
			if ((array[i] <= -81) && (array[i] >= -128))
				array[i] = (byte) encoders1[128 + array[i]];
			else if ((array[i] <= -17) && (array[i] >= -32))
				array[i] = (byte) encoders2[32 + array[i]];
		}
	}
	
	private void decode(byte[] array) {
		int i = 0;
		while (i < array.length) {
			boolean found = false;
			// Converts the signed byte to 0..255 before looking it up in the tables.
			int temp = array[i];
			if (temp < 0)
				temp = 256 + temp;
			
			for (int j = 0; j < encoders1.length; j++) {
				if (temp == encoders1[j]) {
					// A value found at index j of encoders1 becomes 0x80 + j, and one found at
					// index j of encoders2 becomes 0xE0 + j; values in neither table stay as they
					// are.
					array[i] = (byte) (-128 + j);
					found = true;
				}
			}
			if (!found)
				for (int j = 0; j < encoders2.length; j++) {
					if (temp == encoders2[j]) {
						array[i] = (byte) (-32 + j);
						found = true;
					}
				}
			
			i++;
		}
	}
	
	@Override
	public void open() throws CommunicationException {
		try {
			getPort().open();
		} catch (CommunicationException e) {
			e.printStackTrace();
			// Rethrows after printing, so the streams below are created only once the port has
			// opened.
			throw e;
		}

		is = getPort().getInputStream();
		// Buffering lets available() and single-byte reads serve the drain and reply loops.
		bis = new BufferedInputStream(is);
	}

	@Override
	public void close() {
		try {
			getPort().close();
		} catch (CommunicationException e) {
			e.printStackTrace();
		}
		
		try{
		 
		// Any failure closing the streams is ignored, so close never throws.
		bis.close();
		 	is.close();
		
		}
		catch(Throwable t){}
		 
	
	}
 
	@Override
	public void clearPLU(int number) throws CommunicationException, ScalesException {
		String out="";
		
		String productName = "XXX";
		 
 
		// Sends WALO1 with the given PLU number and fixed filler values: the name "XXX", the
		// barcode made from "2345", and 1 in two fields.
		out=""+zeroedInt(this.number, 2)+delimiter+"WALO"+"1"+delimiter+""+number+delimiter+""+delimiter+"ANKE0"+delimiter+"KLAR"+1+delimiter+""+delimiter+""+1+delimiter+""+makeBarcode("2345")+delimiter+""+delimiter+""+delimiter+""+delimiter+""+delimiter+"PLTE"+productName+delimiter+""+delimiter;
		 
		String returnString="";
		clearReceiveBuffer();
		sendCommand(out);
		returnString=receiveReply("");
		if (!returnString.equals("0"))
			throw new ScalesException("Result is "+returnString);
		
	}
	
	private void clearReceiveBuffer(){
		try{
			// Discards bytes already waiting, so a late reply to an earlier command is not read as
			// the answer to the next one; read errors are ignored.
			while (bis.available()>0)
				bis.read();
		}catch(Exception e){}
		
	}
	
	public Bizerba_BCII(Port port) {
		super(port);
	}



}
