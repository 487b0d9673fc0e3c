/*
 * Declares a communication channel: opening and closing, either of which may throw
 * CommunicationException, an input and an output byte stream, and an address string.
 */
package ru.garveza.comunications;

import java.io.InputStream;
import java.io.OutputStream;

abstract public class Port
{
	abstract public void open() throws CommunicationException;
	
	abstract public void close() throws CommunicationException;
	
	abstract public InputStream getInputStream();
	
	abstract public OutputStream getOutputStream();
	
	abstract public String getAddress();
}
