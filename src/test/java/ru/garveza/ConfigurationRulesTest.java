/*
 * Checks configuration rules that need no running server: looking up an encoding by name,
 * translated enum captions once the configuration is loaded, and the rule for skipping a server.
 */
package ru.garveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigurationRulesTest {

	@Test
	public void encodingIsFoundByWholeNameInAnyCaseElseCp1251() {
		assertEquals(ImportSettings.Encoding.CP866, ImportSettings.Encoding.findType("cp866"));
		assertEquals(ImportSettings.Encoding.CP866, ImportSettings.Encoding.findType("CP866"));
		// "cp86" is only part of "cp866", so it falls back to CP1251, the same result as null.
		assertEquals(ImportSettings.Encoding.CP1251, ImportSettings.Encoding.findType("cp86"));
		assertEquals(ImportSettings.Encoding.CP1251, ImportSettings.Encoding.findType(null));
	}

	@Test
	public void configurationLoadsAndEnumsTranslateInTheOrderOfTheirLookUps() throws Exception {
		// The captions come from the loaded configuration, so it is loaded before any is read;
		// index 1 of each array matches the value that a lookup by 1 returns.
		Configuration.loadConfiguration();
		String[] loadTypes = DevicesLoadTypes.getTranslations();
		assertEquals("По расписанию", loadTypes[1]);
		assertEquals(DevicesLoadTypes.SCHEDULED, DevicesLoadTypes.getDevicesLoadTypesValue(1));
		assertEquals("Файл с фиксированными полями", ImportSettings.Format.getTranslations()[1]);
		assertEquals(ImportSettings.Format.WITHOUT_DELIMETERS, ImportSettings.Format.getFormatValue(1));
		assertEquals("Начинается с", FilterFindType.STARTING.toString());
	}

	@Test
	public void skipNeedsServerAndPrefixOfOnePair() {
		// The list holds name=number pairs, and a skip needs the name and the number from the same
		// pair. Names are compared case-sensitively, and a bare name with no number never matches.
		assertTrue(Configuration.needToSkip("srvA=21, srvB=22", "srvB", 22));
		assertFalse(Configuration.needToSkip("srvA=21, srvB=22", "srvA", 22));
		assertFalse(Configuration.needToSkip("srvA=21, srvB=22", "srvb", 22));
		assertFalse(Configuration.needToSkip("srvB", "srvB", 22));
	}
}
