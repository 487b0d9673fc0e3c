/*
 * Wraps one java.net.Socket behind the Port interface. Calls must go in order: open, then the
 * stream getters, then close.
 */
package ru.garveza.comunications;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Port over a TCP connection to address:port; open connects within the timeout, close drops the
 * connection.
 */
public class TCPPort extends Port
{
	private String address;
	private Integer port;
	private int timeout;
	private Socket socket = null;

	public TCPPort(String address, Integer port, int timeout)
	{
		this.address = address;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public void open() throws CommunicationException
	{
		try
		{
			// Each open makes a new unconnected socket so that the timeout applies to connect.
			socket = new Socket();
			// timeout is in milliseconds, and 0 waits without limit. A null port fails on
			// unboxing, which this catch does not handle.
			socket.connect(new InetSocketAddress(address, port), timeout);
		}
		catch (IOException e)
		{
			// Only the IOException's text goes into the message, prefixed by the host and port.
			throw new CommunicationException("Cannot connect to " + getAddress() + ": " + e);
		}
	}

	@Override
	public void close() throws CommunicationException
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			throw new CommunicationException("Cannot close " + getAddress() + ": " + e);
		}
	}

	@Override
	public InputStream getInputStream()
	{
		try
		{
			// socket is null before open, so calling this first throws NullPointerException. An
			// IOException, for example on an unconnected socket, returns null instead.
			return socket.getInputStream();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream()
	{
		try
		{
			return socket.getOutputStream();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	public String getAddress()
	{
		// For example, host "scale1" and port 5001 give "scale1:5001".
		return address + ":" + port;
	}

	@Override
	public String toString()
	{
		return getAddress();
	}
}
