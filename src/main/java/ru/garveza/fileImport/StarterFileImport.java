/*
 * Background thread that polls a list of imports. It starts from the list returned by
 * ImportConfiguration.readConfig and appends one ImportTxt built from the fields of each
 * ImportEntity. run calls importFiles on each import in turn, logs any failure, and sleeps 30
 * seconds between passes until the thread is interrupted.
 */
package ru.garveza.fileImport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.garveza.ImportSettings;
import ru.garveza.fileImport.configuration.ImportConfiguration;
import ru.garveza.fileImport.configuration.ImportEntity;
import ru.garveza.fileImport.configuration.MnemonicEntity;
import ru.garveza.fileImport.modifiers.ModifierDeleteEmptyRows;
import ru.garveza.fileImport.modifiers.ModifierSelectFixWeightFields;

/**
 * Задание для обработки добавленных файлов..
 */
public class StarterFileImport extends Thread
{
	private List<IFileImport> imports = new ArrayList<IFileImport>();

	/**
	 * Unlike the public constructor, this one lets configuration errors propagate.
	 */
	private StarterFileImport() throws Exception
	{
		super();
		ImportConfiguration.INSTANCE.loadConfiguration();
		imports = ImportConfiguration.INSTANCE.readConfig();
	}

	public StarterFileImport(final List<ImportEntity> ieList) throws Exception
	{
		super();
		// A configuration failure is only logged here, so imports defined by the entities are
		// still built.
		try
		{
			ImportConfiguration.INSTANCE.loadConfiguration();
			imports = ImportConfiguration.INSTANCE.readConfig();
		}
		catch (Exception e)
		{
			MainLogger.logger.error("ImportTxt", e);
		}
		// without fileImport.xml there is no list yet for the imports set in the database
		if (imports == null) imports = new ArrayList<IFileImport>();
		for (ImportEntity ie : ieList)
		{
			ExchangeProperties prop = new ExchangeProperties();
			prop.put("fileMask", ie.getFileMask());
			prop.put("useSubDir", ie.isUseSubDir() ? "1" : "0");
			prop.put("searchDir", ie.getSearchDir());
			prop.put("successDir", ie.getSuccessDir());
			prop.put("errorDir", ie.getErrorDir());
			prop.put("delimiter", ie.getDelimeter());
			prop.put("encoding", ie.getEncoding());
			prop.put("topColon", ie.getTopColon() != null ? ie.getTopColon().toString() : null);
			prop.put("bottomColon", ie.getBottomColon() != null ? ie.getBottomColon().toString() : null);
			List<MnemonicEntity> mnList = ie.getMnemonics();
			// The entity's own list is sorted in place. For example, numbers 2 and 1 with
			// mnemonics B and A give "A;B;".
			Collections.sort(mnList, new MnemonicNumberComparator());
			StringBuilder mnemonics = new StringBuilder("");
			StringBuilder fixWeightFields = new StringBuilder("");
			for (MnemonicEntity mnemonic : mnList)
			{
				mnemonics.append(mnemonic.getId().getMnemonic() + ";");
				// Each mnemonic adds ",offset=length", with 0 for a missing value. Offsets 0 and
				// 10 with lengths 10 and 5 give ",0=10,10=5", and the leading comma is removed
				// below.
				fixWeightFields.append("," + (mnemonic.getOffset() != null ? mnemonic.getOffset() : "0") + "="
						+ (mnemonic.getLength() != null ? mnemonic.getLength() : "0"));
			}
			if (fixWeightFields.length() > 0)
			{
				fixWeightFields.delete(0, 1);
			}
			prop.put("mnemonics", mnemonics.toString());
			MainLogger.logger.debug("fileMask = " + ie.getFileMask() + "   mnemonics = " + mnemonics);
			try
			{
				// A null element means no Modifier children are read, so modifiers are added
				// directly to the list.
				ImportTxt itxt = new ImportTxt(prop, null, ie.getName());
				ExchangeProperties propf = new ExchangeProperties(prop.getAllProperies());
				// When topColon or bottomColon is unset, string concatenation stores the text
				// "null".
				propf.put("header", "" + ie.getTopColon());
				propf.put("footer", "" + ie.getBottomColon());
				// Modifiers run in list order, so empty rows are removed before any fixed-width
				// field selection.
				itxt.getModifiers().add(new ModifierDeleteEmptyRows(propf));
				if (ie.getFormat() == ImportSettings.Format.WITHOUT_DELIMETERS)
				{
					propf = new ExchangeProperties(prop.getAllProperies());
					propf.put("fixWeightFields", fixWeightFields.toString());
					itxt.getModifiers().add(new ModifierSelectFixWeightFields(propf));
				}

				// An entity whose ImportTxt fails to build is logged and left out, while the other
				// entities still load.
				imports.add(itxt);
			}
			catch (Exception e)
			{
				MainLogger.logger.error("ImportTxt", e);
			}
		}
	}

	@Override
	public void run()
	{
		// With no imports, run returns at once and the thread ends.
		if (imports != null && imports.size() > 0)
		{
			// Every import runs once per pass; a failure of one is logged and the next runs, then
			// the loop waits 30 seconds.
			while (!interrupted())
			{
				for (IFileImport imp : imports)
				{
					try
					{
						imp.importFiles();
					}
					catch (Throwable e)
					{
						MainLogger.logger.error("StarterFileImport", e);
					}
				}

				try
				{
					Thread.sleep(30000);
				}
				catch (InterruptedException e)
				{
					// An interruption during the sleep ends the thread. A flag restored inside
					// ImportTxt makes this sleep throw immediately.
					return;
				}
			}
		}
	}

}
