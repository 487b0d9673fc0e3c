package ru.garveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.garveza.remote.IScalesComponent;

/**
 * Starts the server once per test run the way a user does, through ScalesComponent.main (in the
 * folder target/test-classes), and hands out the service looked up in the RMI registry.
 */
public final class ServerFixture {
	private static IScalesComponent service;

	private ServerFixture() {
	}

	/** Numbers of the scales whose threads the server runs. */
	public static List<Integer> scalesThreadNumbers() throws Exception {
		Field scalesThreads = ScalesComponent.class.getDeclaredField("scalesThreadsList");
		scalesThreads.setAccessible(true);
		List<Integer> numbers = new ArrayList<>();
		for (Object scales : (List<?>) scalesThreads.get(null))
			numbers.add(((ru.garveza.Devices.Scales) scales).getNumber());
		return numbers;
	}

	/** The call must be refused with the service's own message. */
	public static void assertRefused(String message, Callable<?> call) {
		try {
			call.call();
			fail("not refused: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	public static synchronized IScalesComponent service() throws Exception {
		if (service == null) {
			Thread server = new Thread(() -> {
				try {
					ScalesComponent.main(new String[0]);
				} catch (ConfigurationException e) {
					throw new IllegalStateException(e);
				}
			}, "server main");
			server.setDaemon(true);
			server.start();
			// main has started the scales threads once their list exists
			Field scalesThreads = ScalesComponent.class.getDeclaredField("scalesThreadsList");
			scalesThreads.setAccessible(true);
			long end = System.currentTimeMillis() + 120000;
			while (scalesThreads.get(null) == null) {
				if (!server.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("the server did not start");
				Thread.sleep(100);
			}
			service = (IScalesComponent) Naming.lookup("rmi://127.0.0.1:1099/ScalesService");
		}
		return service;
	}
}
