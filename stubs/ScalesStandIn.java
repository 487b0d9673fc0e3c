// Stand-in scales (not the device): a TCP server in place of a Bizerba BS or BCII scales, for
// running the server's scales threads on a machine without scales. It prints each command it
// receives, records split by ESC, with its Russian text readable (Windows-1251 as the BS driver
// sends it, UTF-8 as the BCII driver sends it), and answers result "0", as a scales that took it.
// Run: java stubs/ScalesStandIn.java PORT
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ScalesStandIn {
	private static final char ESC = 0x1B;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("stand-in scales listening on 127.0.0.1:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket);
				}
			}
		}
	}

	// A driver writes one command and waits for the reply, so a command is what arrives before
	// the line goes quiet.
	private static void serve(Socket socket) throws Exception {
		socket.setSoTimeout(300);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			try {
				int read = in.read(buffer);
				if (read < 0)
					return;
				command.write(buffer, 0, read);
			} catch (SocketTimeoutException quiet) {
				if (command.size() == 0)
					continue;
				System.out.println("received: " + text(command.toByteArray()).replace(String.valueOf(ESC), " | "));
				out.write(("0" + ESC).getBytes(StandardCharsets.US_ASCII));
				out.flush();
				command.reset();
			}
		}
	}

	private static String text(byte[] bytes) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException notUtf8) {
			return new String(bytes, Charset.forName("windows-1251"));
		}
	}
}
