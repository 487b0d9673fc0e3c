/*
 * Drives ProductDataType and MessageDataType directly on in-memory lines against the shared
 * server. Each mnemonic string names the columns and a delimiter splits them. importData returns
 * false when any line fails, while valid lines are still stored. The last test captures the
 * console output of two main methods.
 */
package ru.garveza.fileImport.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.garveza.Product;
import ru.garveza.ProductState;
import ru.garveza.ServerFixture;
import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.modifiers.ModifierPutValueFromSprav;
import ru.garveza.remote.IScalesComponent;

public class DataTypesTest {
	private static IScalesComponent service;

	@BeforeClass
	public static void startServer() throws Exception {
		service = ServerFixture.service();
	}

	@Test
	public void productLineGivesCentsDefaultsAndScalesInsteadOfDepartment() throws Exception {
		ProductDataType type = new ProductDataType("Item|Name|Price|Price_1|BarCode|ItemType", "|", new ExchangeProperties());
		// Mnemonics match whatever their case, here split on '|'. Price 12.345 becomes 1235 cents
		// (1234.5 rounded up), and Price_1 of 1 becomes 100.
		assertTrue(type.importData(Arrays.asList("I41|Сметана|12.345|1|4600141|1")));
		Product product = service.getProduct("I41");
		ProductState state = product.getProductStates().get(0);
		assertEquals(1235, state.getPrice());
		assertEquals(100, state.getAddPrice1());
		// Department and expiration are not in the line, yet both come back as 1.
		assertEquals(1, state.getDepartmentNumber());
		assertEquals(1, state.getExpiration());
		assertEquals(ru.garveza.WeightType.NON_WEIGHT, product.getWeightType());

		ProductDataType onScales = new ProductDataType("ITEM;PRICE;BARCODE;DEVICENMB;DEPART", ";", new ExchangeProperties());
		assertFalse(onScales.importData(Arrays.asList("I42;1;4600142;77;5")));
	}

	@Test
	public void badNumberFailsTheLineAndTheOthersStillGoIn() throws Exception {
		ProductDataType products = new ProductDataType("ITEM;PRICE;BARCODE;VALIDITY", ";", new ExchangeProperties());
		// "x" for VALIDITY fails I44 and makes the result false, but I45 is still stored at 300
		// cents.
		assertFalse(products.importData(Arrays.asList("I43;1,5;4600143;1", "I44;2;4600144;x", "I45;3;4600145;2")));
		assertEquals(300, service.getProduct("I45").getProductStates().get(0).getPrice());
		MessageDataType messages = new MessageDataType("MESSAGENMB;MESSAGE_1", ";", new ExchangeProperties());
		assertFalse(messages.importData(Arrays.asList("x;текст")));
		// A mnemonic list of MESSAGENMB and MESSAGETEXT is judged not enough for a message.
		assertFalse(new MessageDataType("MESSAGENMB;MESSAGETEXT", ";", new ExchangeProperties()).enoughMnemonics());
	}

	@Test
	public void mainsPrintTheirChecks() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Sends System.out to a UTF-8 buffer, and restores it in finally even if a main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ProductDataType.main(new String[0]);
			ModifierPutValueFromSprav.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the three lines compare the same on every platform.
		assertEquals(Arrays.asList("456", "123", "234"), Arrays.asList(printed.toString("UTF-8").trim().split("\\R")));
	}
}
