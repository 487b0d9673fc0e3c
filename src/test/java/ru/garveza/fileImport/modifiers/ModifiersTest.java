package ru.garveza.fileImport.modifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.FileHelper;

public class ModifiersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ExchangeProperties prop(String... keysAndValues) {
		ExchangeProperties prop = new ExchangeProperties();
		for (int i = 0; i < keysAndValues.length; i += 2)
			prop.put(keysAndValues[i], keysAndValues[i + 1]);
		return prop;
	}

	private static List<String> lines(String... lines) {
		return new ArrayList<>(Arrays.asList(lines));
	}

	private static List<String> modified(AbstractModifier modifier, String... lines) throws Exception {
		List<String> contents = lines(lines);
		modifier.modify(contents);
		return contents;
	}

	@Test
	public void rowsAreDeletedBlankHeaderAndFooter() throws Exception {
		assertEquals(lines("b"), modified(new ModifierDeleteEmptyRows(prop("header", "1", "footer", "1")), "a", " ", "b", "", "c"));
		assertEquals(lines("a", "b"), modified(new ModifierDeleteEmptyRows(prop("header", "x")), "a", "", "b"));
		assertEquals(lines("b"), modified(new ModifierDeleteHeader(), "a", "b"));
		assertFalse(new ModifierDeleteHeader().modify(lines()));
	}

	@Test
	public void fieldsAreSelectedByNumberOrByOffsetAndLength() throws Exception {
		assertEquals(lines("c;a;"), modified(new ModifierSelectFields(prop("fields", "3,1,5")), "a;b;c"));
		assertEquals(lines("00042;Сыр;"),
				modified(new ModifierSelectFixWeightFields(prop("fixWeightFields", "1=5,6=5,40=3")), "00042Сыр  "));
		assertEquals(lines("1|3"), modified(new ModifierSelectFixWeightFields(prop("fields", "0=1,2=1", "NumberFirstSymbol", "0", "delimiter", "|")), "1234"));
	}

	@Test
	public void textAndNumbersAreRewrittenInTheGivenFields() throws Exception {
		assertEquals(lines("a b;x_y"), modified(new ModifierReplaceText(prop("oldText", "_", "newText", " ", "fields", "1")), "a_b;x_y"));
		assertEquals(lines("a\tb"), modified(new ModifierReplaceText(prop("oldText", ";", "newText", "\\u0009")), "a;b"));
		assertEquals(lines("a;b"), modified(new ModifierReplaceText(prop("newText", "x")), "a;b"));
		assertEquals(lines("-12345;0"), modified(new ModifierIntegerFields(prop("fields", "1,2")), "-12 345р;шт"));
		assertEquals(lines("1234.5;0.0"), modified(new ModifierFloatFields(prop("fields", "1,2")), "1 234,5;1.2.3"));
		assertEquals(lines("1;9;C"), modified(new ModifierPutValueFromKey(prop("fields", "1,2", "keys", "A,B", "values", "1,2", "defaultValue", "9")), "A;Z;C"));
		assertEquals(lines("Z"), modified(new ModifierPutValueFromKey(prop("fields", "1", "keys", "A", "values", "1")), "Z"));
		assertEquals(lines("a;7"), modified(new ModifierPutValueFromSprav(prop("shop", "7", "spravName", "shop", "fields", "2")), "a;b"));
		assertEquals(lines("a;"), modified(new ModifierPutValueFromSprav(prop("spravName", "none", "fields", "2")), "a;b"));
	}

	@Test
	public void scriptRewritesFieldsAndABrokenScriptChangesNothing() throws Exception {
		assertEquals(lines("СЫР;1"), modified(new ModifierScriptFields(prop("fields", "1", "script", "str = str.toUpperCase()")), "сыр;1"));
		assertEquals(lines("сыр;1"), modified(new ModifierScriptFields(prop("script", "str = (")), "сыр;1"));
	}

	@Test
	public void rowsAreJoinedWithASecondFileByKey() throws Exception {
		FileHelper.setContentsFromList(folder.newFile("extra.dat"), lines("2;два", "1;один"), "CP1251");
		ExchangeProperties prop = prop("searchDir", folder.getRoot().getPath(), "filename", "extra.dat", "field1", "1", "field2", "1", "defaultString", "-", "encoding", "CP1251");
		assertEquals(lines("1;a;1;один", "3;c;-"), modified(new ModifierUnionWith(prop), "1;a", "3;c"));
		prop.put("filename", "missing.dat");
		assertEquals(lines("1;a;-"), modified(new ModifierUnionWith(prop), "1;a"));
		prop.put("field1", "0");
		assertEquals(lines("1;a"), modified(new ModifierUnionWith(prop), "1;a"));
	}

	@Test
	public void unknownModifierTypeGivesNone() throws Exception {
		assertNull(AbstractModifier.getNewModifier("Unknown", prop(), "test"));
		assertTrue(AbstractModifier.getNewModifier("savEAs", prop(), "test") instanceof ModifierSaveAs);
	}

	@Test
	public void divideFileMovesMatchingRowsToANewFileBesideTheImportedOne() throws Exception {
		ExchangeProperties prop = prop("searchDir", folder.getRoot().getPath(), ":fileName", "goods.txt", "findText", "DEL", "fields", "2");
		List<String> contents = lines("1;DEL", "2;keep", "3;DEL");
		assertTrue(new ModifierDivideFile(prop).modify(contents));
		assertEquals(lines("2;keep"), contents);
		assertEquals(lines("1;DEL", "3;DEL"), FileHelper.getContentsToList(new File(folder.getRoot(), "divgoods.txt"), null));
		assertFalse(new ModifierDivideFile(prop).modify(contents));
	}
}
