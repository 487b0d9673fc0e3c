/*
 * Acts as fake scales on a free loopback port. A single daemon thread accepts connections one
 * after another, splits the incoming bytes into commands at each 200 ms pause, records each
 * command and answers it with the reply followed by ESC. Tests read getCommands after the driver
 * has closed its port.
 */
package ru.garveza.Devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the scales' part on a local port: each command (what arrives before the line goes quiet)
 * is kept and answered with the given reply.
 */
public class ScalesPeer implements AutoCloseable {
	private final ServerSocket server;
	/**
	 * Written by the peer thread and read by the test thread.
	 */
	private final List<byte[]> commands = new CopyOnWriteArrayList<>();

	public ScalesPeer(String reply) throws IOException {
		// Port 0 makes the system pick a free port, which getPort reports; only loopback
		// connections are accepted.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					socket.setSoTimeout(200);
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream command = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					while (true) {
						try {
							int read = in.read(buffer);
							if (read < 0)
								break;
							command.write(buffer, 0, read);
						} catch (SocketTimeoutException quiet) {
							// A pause ends a command only after some bytes have arrived; a pause
							// on an idle line sends nothing.
							if (command.size() > 0) {
								commands.add(command.toByteArray());
								command.reset();
								socket.getOutputStream().write((reply + (char) 0x1B).getBytes("US-ASCII"));
							}
						}
					}
				} catch (IOException closed) {
				}
			}
		}, "scales peer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public List<byte[]> getCommands() {
		return commands;
	}

	@Override
	public void close() throws IOException {
		// Closing the server socket makes accept throw, which ends the thread's loop.
		server.close();
	}
}
