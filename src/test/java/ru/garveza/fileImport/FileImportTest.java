/*
 * Runs file imports end to end against the shared server from ServerFixture. Each test writes
 * input files into a temporary in folder, runs an ImportTxt built from a DataType element or an
 * import set through the service, then checks the products and messages the service returns. It
 * also checks where each file ends up: ok or err, under a folder named for today's date. The tests
 * cover delimited product and message files, modifier chains, failed moves and the restart of the
 * background import thread.
 */
package ru.garveza.fileImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.garveza.ServerFixture.assertRefused;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.garveza.ImportSettings;
import ru.garveza.MnemonicField;
import ru.garveza.Product;
import ru.garveza.ProductState;
import ru.garveza.ServerFixture;
import ru.garveza.remote.IScalesComponent;

public class FileImportTest {
	private static IScalesComponent service;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		service = ServerFixture.service();
	}

	/** An ImportTxt made as ImportConfiguration makes it from a DataType element of fileImport.xml. */
	private ImportTxt dataType(String attributes, String modifiers) throws Exception {
		String root = folder.getRoot().getPath();
		// Every DataType shares the in, ok and err folders under the temporary root, CP1251 and
		// the ';' delimiter. The caller adds the mask, mnemonics and flags, and the modifier
		// elements go inside.
		String xml = "<DataType searchDir=\"" + root + "/in\" successDir=\"" + root + "/ok\" errorDir=\"" + root
				+ "/err\" encoding=\"CP1251\" delimiter=\";\" " + attributes + ">" + modifiers + "</DataType>";
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		return new ImportTxt(new ExchangeProperties(), element, "import");
	}

	/**
	 * Creates the search folder if needed, then writes the lines in the given encoding.
	 */
	private File file(String name, String encoding, String... lines) throws Exception {
		File dir = new File(folder.getRoot(), "in");
		dir.mkdirs();
		File file = new File(dir, name);
		FileHelper.setContentsFromList(file, Arrays.asList(lines), encoding);
		return file;
	}

	private File moved(String dir, String name) {
		// Builds the path a moved file should have: the target folder, then a yyyyMMdd folder for
		// today, then the file name.
		return new File(new File(new File(folder.getRoot(), dir), new SimpleDateFormat("yyyyMMdd").format(new Date())), name);
	}

	@Test
	public void productFilesBecomeProductsAndMoveToSuccessOrError() throws Exception {
		ImportTxt importTxt = dataType("fileMask=\"*.txt\" mnemonics=\"ITEM;NAME;PRICE;DEPART;BARCODE;PLU\"", "");
		// The empty middle line is skipped rather than failing the file.
		file("goods.txt", "CP1251", "I01;Сыр Голландский;549.90;1;2100101;101", "", "I02;Масло;199.5;1;4600102;102");
		file("bad.txt", "CP1251", "I03;Кефир;дорого;1;4600103;103");
		importTxt.importFiles();

		Product cheese = service.getProduct("I01");
		assertEquals("Сыр Голландский", cheese.getName());
		ProductState state = cheese.getProductStates().get(0);
		// Prices become whole cents: 549.90 gives 54990, and 199.5 gives 19950.
		assertEquals(54990, state.getPrice());
		assertEquals(1, state.getDepartmentNumber());
		assertEquals(Integer.valueOf(101), state.getPlu());
		assertEquals(19950, service.getProduct("I02").getProductStates().get(0).getPrice());
		assertTrue(moved("ok", "goods.txt").exists());
		// The non-numeric price sends bad.txt to err, and product I03 is never created.
		assertTrue(moved("err", "bad.txt").exists());
		assertRefused("Товар I03 не найден", () -> service.getProduct("I03"));
	}

	@Test
	public void aFileThatCannotBeReworkedOrMovedStaysWhole() throws Exception {
		// the rows that DivideFile cannot write out stay in the file, which goes to the error folder
		ImportTxt importTxt = dataType("fileMask=\"*.dat\" isImport=\"0\"",
				"<Modifier type=\"DivideFile\" findText=\"DEL\" newFileName=\"missing/div.dat\"/>");
		file("rows.dat", "CP1251", "1;DEL", "2;keep");
		importTxt.importFiles();
		assertEquals(Arrays.asList("1;DEL", "2;keep"), FileHelper.getContentsToList(moved("err", "rows.dat"), "CP1251"));

		// a move that fails is reported, and the file waits in its folder
		File in = new File(folder.getRoot(), "in");
		// ok5 is a plain file, so a move into it as a folder cannot succeed.
		File notAFolder = folder.newFile("ok5");
		File found = file("goods.txt", "CP1251", "I31;Хлеб");
		// The refusal names the file's absolute path followed by ": acceptFile".
		assertRefused(found.getAbsolutePath() + ": acceptFile",
				() -> { new FileSearcher(in, false, "*.txt", notAFolder.getPath(), "err").acceptFile(found, true); return null; });
		assertTrue(found.exists());

		// a file accepted from a subfolder leaves the same-named file of the search folder alone
		File sub = new File(in, "sub");
		sub.mkdirs();
		File inSub = new File(sub, "goods.txt");
		FileHelper.setContentsFromList(inSub, Arrays.asList("I32;Батон"), "CP1251");
		// The second argument turns on the subfolder search; the file found in sub is moved to
		// done, while in/goods.txt stays.
		new FileSearcher(in, true, "*.txt", new File(folder.getRoot(), "done").getPath(), "err").acceptFile(inSub, true);
		assertTrue(found.exists());
	}

	@Test
	public void messageFilesBecomeMessages() throws Exception {
		ImportTxt importTxt = dataType("fileMask=\"*.msg\" mnemonics=\"MESSAGENMB;MESSAGE_1;MESSAGE_2\"", "");
		// The second row ends in an empty MESSAGE_2, and its MESSAGE_1 is still stored.
		file("texts.msg", "CP1251", "61;Состав: молоко;Хранить при +4", "62;Состав: мука;");
		importTxt.importFiles();
		assertEquals("Хранить при +4", service.getMessage(61).getMessageText2());
		assertEquals("Состав: мука", service.getMessage(62).getMessageText1());
		assertTrue(moved("ok", "texts.msg").exists());
	}

	@Test
	public void modifiersOfTheDataTypeReworkTheFileAndSaveItsCopy() throws Exception {
		// The modifiers run in order. SaveAs runs first, so its copy keeps the header and the
		// comma decimal. DeleteHeader then drops "name;code;price", SelectFields 2,1,3 turns
		// "Сыр;I11;5,5" into "I11;Сыр;5,5", and FloatFields 3 makes the price 5.5.
		ImportTxt importTxt = dataType("fileMask=\"*.csv\" mnemonics=\"ITEM;NAME;PRICE\" isImport=\"0\"",
				"<Modifier type=\"SaveAs\" newFilePrefix=\"copy_\"/><Modifier type=\"DeleteHeader\"/>"
						+ "<Modifier type=\"SelectFields\" fields=\"2,1,3\"/><Modifier type=\"FloatFields\" fields=\"3\"/>");
		file("goods.csv", "CP1251", "name;code;price", "Сыр;I11;5,5");
		importTxt.importFiles();
		assertEquals(Arrays.asList("I11;Сыр;5.5"), FileHelper.getContentsToList(moved("ok", "goods.csv"), "CP1251"));
		assertEquals(Arrays.asList("name;code;price", "Сыр;I11;5,5"),
				FileHelper.getContentsToList(new File(folder.getRoot(), "in/copy_goods.csv"), "CP1251"));
	}

	@Test
	public void fixedWidthImportSetThroughTheServiceRunsAfterTheRestart() throws Exception {
		// Offsets are 1-based. ITEM takes 1–6 ("I21" plus spaces), NAME takes 7–26 (the name plus
		// padding, trimmed), PRICE takes 27–32 ("120.50", so 12050 cents) and BARCODE takes 33–39.
		file("goods.fix", "CP866", "I21   Творог 9%           120.504600121");
		ImportSettings settings = new ImportSettings();
		settings.setNumber(5);
		settings.setName("fixed");
		settings.setImportFilesFolder(new File(folder.getRoot(), "in").getPath());
		settings.setProcessedFilesFolder(new File(folder.getRoot(), "ok").getPath());
		settings.setProtocolFolder(new File(folder.getRoot(), "err").getPath());
		settings.setFilesMask("*.fix");
		settings.setEncoding(ImportSettings.Encoding.CP866);
		settings.setFormat(ImportSettings.Format.WITHOUT_DELIMETERS);
		settings.setMnemonicFieldList(Arrays.asList(field("ITEM", 1, 1, 6), field("NAME", 2, 7, 20),
				field("PRICE", 3, 27, 6), field("BARCODE", 4, 33, 7)));
		// an import whose files can never be moved fails every pass, and the next one runs all the same
		ImportSettings failing = new ImportSettings();
		failing.setNumber(4);
		failing.setName("failing");
		failing.setImportFilesFolder(folder.newFolder("in4").getPath());
		// Its processed and protocol folders are plain files, so stuck.fix can never be moved.
		failing.setProcessedFilesFolder(folder.newFile("ok4").getPath());
		failing.setProtocolFolder(folder.newFile("err4").getPath());
		failing.setFilesMask("*.fix");
		failing.setEncoding(ImportSettings.Encoding.CP866);
		failing.setFormat(ImportSettings.Format.WITHOUT_DELIMETERS);
		failing.setMnemonicFieldList(Arrays.asList(field("ITEM", 1, 1, 6)));
		FileHelper.setContentsFromList(new File(folder.getRoot(), "in4/stuck.fix"), Arrays.asList("I22"), "CP866");
		// The failing import is listed first, so the check below shows that its failure does not
		// hold up import 5.
		service.modifyImportSettings(Arrays.asList(failing, settings));
		try {
			// Polls every 100 ms for up to 20 s until the background thread has moved goods.fix.
			long end = System.currentTimeMillis() + 20000;
			while (!moved("ok", "goods.fix").exists() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			Product curd = service.getProduct("I21");
			assertEquals("Творог 9%", curd.getName());
			assertEquals(12050, curd.getProductStates().get(0).getPrice());
			assertEquals("4600121", curd.getProductStates().get(0).getBarCode());
		} finally {
			// Clearing all import settings in finally stops later tests from inheriting the
			// imports, and lets the thread end.
			service.modifyImportSettings(new ArrayList<>());
		}
		// with no import left the restarted thread ends
		ru.garveza.ScalesComponent.starterFileImport.join(10000);
		assertFalse(ru.garveza.ScalesComponent.starterFileImport.isAlive());
	}

	/**
	 * Builds one fixed-width field: its mnemonic, its ordinal number, its 1-based start offset and
	 * its length in characters.
	 */
	private static MnemonicField field(String mnemonic, int number, int offset, int length) {
		MnemonicField field = new MnemonicField();
		field.setMnemonic(mnemonic);
		field.setNumber(number);
		field.setOffset(offset);
		field.setLength(length);
		return field;
	}
}
