/*
 * Implements Port for a file address: it keeps the address given to the constructor and reports it
 * from both getAddress and toString.
 */
package ru.garveza.comunications;

import java.io.InputStream;
import java.io.OutputStream;

public class FilePort extends Port
{
	/**
	 * Set only by the constructor, and may hold whatever string the caller passed.
	 */
	private String address;
	
	
	public FilePort(String address)
	{
		this.address = address;
	}

	@Override
	public void open() throws CommunicationException
	{
	}

	@Override
	public void close() throws CommunicationException
	{
		
	}

	@Override
	public InputStream getInputStream()
	{
		return null;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return address;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	@Override
	public String getAddress()
	{
		return address;
	}
}
