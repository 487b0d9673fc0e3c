/*
 * Runs both scales drivers against a ScalesPeer on a loopback port and checks the bytes of the
 * load command each one sends for a single PLU. load and assertRefused open a TCPPort to the peer,
 * call loadPLU once and close the scales in finally, so each peer sees one connection. The BS
 * driver writes the product name in windows-1251 and the BCII driver in UTF-8. Both accept reply
 * 0, and both refuse a non-zero reply or an invalid PLU with a ScalesException.
 */
package ru.garveza.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.garveza.Logger;
import ru.garveza.comunications.Port;
import ru.garveza.comunications.TCPPort;

public class ScalesDriversTest {
	/**
	 * The constructors serve as factories, so one test body can run against both drivers.
	 */
	private static final Function<Port, Scales> BS = Bizerba_BS::new;
	private static final Function<Port, Scales> BCII = Bizerba_BCII::new;

	@BeforeClass
	public static void initLoggers() {
		Logger.init("ScalesComponentLog.xml");
	}

	/**
	 * Builds a valid weight PLU with department 1, price 12990, barcode 2100077 and expired 10;
	 * the tests change only its number, name or price.
	 */
	static PLU plu(int number, String name) {
		PLU plu = new PLU();
		plu.number = number;
		plu.department = 1;
		plu.price = 12990;
		plu.expired = 10;
		plu.productName = name;
		plu.barcode = "2100077";
		plu.type = PLU.WeightType.WEIGHT;
		return plu;
	}

	/** Loads the PLU into scales number 3 played by a peer that answers reply. */
	private static String load(Function<Port, Scales> driver, String reply, PLU plu, Charset charset) throws Exception {
		try (ScalesPeer peer = new ScalesPeer(reply)) {
			Scales scales = driver.apply(new TCPPort("127.0.0.1", peer.getPort(), 5000));
			scales.setNumber(3);
			scales.open();
			try {
				scales.loadPLU(plu);
			} finally {
				scales.close();
			}
			// The peer ends a command at 200 ms of silence, so exactly one command means the whole
			// PLU went out in one burst and nothing else was sent.
			assertEquals(1, peer.getCommands().size());
			return new String(peer.getCommands().get(0), charset);
		}
	}

	@Test
	public void bsSendsTheNameAsWindows1251AndTakesReplyZero() throws Exception {
		String command = load(BS, "0", plu(77, "Сыр Пошехонский"), Charset.forName("windows-1251"));
		// Scales number 3 appears as "03", followed by the WALO0 field and PLU number 77; the
		// fields are separated by ESC (0x1B).
		assertTrue(command, command.startsWith("03\u001bWALO0\u001b77\u001b1\u001b"));
		assertTrue(command, command.contains("PLTEСыр Пошехонский\u001b"));
	}

	@Test
	public void bciiSendsTheNameAsUtf8AndTakesReplyZero() throws Exception {
		String command = load(BCII, "0", plu(78, "Ветчина"), StandardCharsets.UTF_8);
		assertTrue(command, command.contains("PLTEВетчина\u001b"));
	}

	@Test
	public void priceAboveTheLimitIsSentRoundedTenfoldLessEveryTime() throws Exception {
		// Decoding as UTF-8 works for both drivers here, because only ASCII digits are matched.
		for (Function<Port, Scales> driver : java.util.Arrays.asList(BS, BCII)) {
			PLU plu = plu(81, "Икра");
			// The price 1234567 goes out as 123457, which is 123456.7 rounded. The PLU is loaded
			// twice, so a driver that divided the price in place would send 12346 the second time.
			plu.price = 1234567;
			for (int load = 0; load < 2; load++)
				assertTrue(load(driver, "0", plu, StandardCharsets.UTF_8).contains("ANKE0\u001b123457\u001b"));
		}
	}

	@Test
	public void nonZeroReplyAndInvalidPluAreRefused() throws Exception {
		for (Function<Port, Scales> driver : java.util.Arrays.asList(BS, BCII)) {
			// Reply 3 is refused on its own. PLU number 0 and a name made only of spaces are
			// refused even though the peer answers 0.
			assertRefused("Result is 3", driver, "3", plu(79, "Масло"));
			assertRefused("PLU number is invalid. Number is 0", driver, "0", plu(0, "Масло"));
			assertRefused("PLU name is invalid. Name is empty", driver, "0", plu(80, "  "));
		}
	}

	/**
	 * The scales number is left at its default here. A ScalesException with another message fails
	 * the assertEquals, and a load that goes through reaches fail.
	 */
	private static void assertRefused(String message, Function<Port, Scales> driver, String reply, PLU plu) throws Exception {
		try (ScalesPeer peer = new ScalesPeer(reply)) {
			Scales scales = driver.apply(new TCPPort("127.0.0.1", peer.getPort(), 5000));
			scales.open();
			try {
				scales.loadPLU(plu);
				fail("not refused: " + message);
			} catch (ScalesException e) {
				assertEquals(message, e.getMessage());
			} finally {
				scales.close();
			}
		}
	}
}
