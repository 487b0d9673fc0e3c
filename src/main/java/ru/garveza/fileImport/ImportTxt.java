/*
 * Imports text files found by a FileSearcher. Modifiers pre-process each file and may rewrite it
 * in place; its lines then go to a message importer and a product importer, and the file is moved
 * into a dated success or error folder. The constructor takes its search settings from a child
 * ExchangeProperties built from the parent properties and the XML element, and it collects the
 * element's Modifier children. parseNextFile writes per-file keys such as :fileName and :file into
 * that same property set, which is also passed to both data types, so those keys always describe
 * the file currently being imported.
 */
package ru.garveza.fileImport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.garveza.ConfigurationException;
import ru.garveza.fileImport.datatypes.MessageDataType;
import ru.garveza.fileImport.datatypes.ProductDataType;
import ru.garveza.fileImport.modifiers.AbstractModifier;
import ru.garveza.fileImport.modifiers.ModifierDeleteEmptyRows;

/**
 * Обмен файлами txt
 */
public class ImportTxt implements IFileImport
{
	private FileSearcher fileSearcher = null;

	private String name;
	/**
	 * свойства обмена
	 */
	private ExchangeProperties prop;
	private List<AbstractModifier> modifiers = new ArrayList<AbstractModifier>();

	/**
	 * @param eProp - parent properties
	 */
	public ImportTxt(ExchangeProperties eProp, Element element, String ownerName) throws ConfigurationException
	{
		prop = eProp.createChildPropFromElement(element);
		setName(ownerName);
		String fileMask = prop().get("fileMask", "*.*");
		// Only the exact string "1" turns on subfolder search; any other value leaves it off.
		boolean useSubDir = prop().get("useSubDir", "0").equals("1");
		String searchDirS = prop().get("searchDir");
		File searchDir = new File(searchDirS);
		// Success and error folders default to the search folder, and acceptFile then adds a
		// yyyyMMdd subfolder under whichever folder it uses.
		String successDir = prop().get("successDir", searchDirS);
		String errorDir = prop().get("errorDir", searchDirS);
		fileSearcher = new FileSearcher(searchDir, useSubDir, fileMask, successDir, errorDir);

		// обратобка Modifier для конфиг файла
		if (element != null)
		{
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// Only direct child elements named Modifier, in any letter case, are read. A null
				// result from getNewModifier is skipped.
				if ((node instanceof Element) && node.getNodeName().equalsIgnoreCase("Modifier"))
				{
					AbstractModifier modifier = AbstractModifier.getNewModifier((Element) node, prop(), name);
					if (modifier != null) modifiers.add(modifier);
				}
			}
		}
	}

	@Override
	public void importFiles() throws Exception
	{
		// searchFiles builds a new list on every call, so files moved away in an earlier pass are
		// not listed again.
		List<File> findFiles = fileSearcher.searchFiles();
		if (findFiles.size() > 0)
		{
			MainLogger.logger.debug(name + ": найдено " + findFiles.size() + " файл (а, ов)");
			for (File file : findFiles)
			{
				List<String> data = null;
				boolean isSuccess = true;
				try
				{
					// A parse error is printed and marks the file as an error; data stays null and
					// is still handed to the importers below.
					data = parseNextFile(file);
				}
				catch (InterruptedException e)
				{
					// The thread is stopping: the file stays in place for the next run.
					Thread.currentThread().interrupt();
					return;
				}
				catch (Exception e)
				{
					isSuccess = false;
					e.printStackTrace();
				}
				// With isImport other than "1" the file is only parsed and moved, as a success
				// when the parse went well.
				if (prop().get("isImport", "1").equals("1"))
				{
					try
					{
						{
							// Both importers get the same mnemonics and delimiter (default ";").
							// Each runs only when its enoughMnemonics returns true, so a file may
							// feed one importer, both, or neither.
							MessageDataType mdt = new MessageDataType(prop().get("mnemonics", ""), prop().get("delimiter", ";"), prop());
							if (mdt.enoughMnemonics())
							{
								// The non-short-circuit & runs importData even after an earlier
								// failure and keeps a false result: a parse failure (false)
								// followed by an import that returns true still gives false.
								isSuccess = mdt.importData(data) & isSuccess;
							}
						}
					}
					catch (Exception e)
					{
						isSuccess = false;
						e.printStackTrace();
					}
					// A separate try lets the product import run even when the message import
					// threw.
					try
					{
						{
							ProductDataType pdt = new ProductDataType(prop().get("mnemonics", ""), prop().get("delimiter", ";"), prop());
							if (pdt.enoughMnemonics())
							{
								isSuccess = pdt.importData(data) & isSuccess;
							}
						}
					}
					catch (Exception e)
					{
						isSuccess = false;
						e.printStackTrace();
					}
				}
				// Files that fail are moved as well, into the error folder. An exception from
				// acceptFile leaves importFiles and skips the files that remain.
				fileSearcher.acceptFile(file, isSuccess);
			}
		}
	}

	/**
	 * парсинг файла
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private List<String> parseNextFile(File file) throws Exception
	{
		try
		{
			List<String> result = null;
			MainLogger.logger.debug(getName() + ": " + file.getCanonicalPath());

			// здесь настраются дополнительные свойства
			prop().put(":fileName", file.getName());
			prop().put(":file", file.getCanonicalPath());
			// Sleeping throws InterruptedException when the thread has been interrupted. That
			// exception is rethrown below, and importFiles then returns with the file left in
			// place.
			Thread.sleep(1);
			// The presence of fileNameBeforeDelimiter switches this on, and fileNameDelimiter
			// gives the separator. For example, "abc_01.txt" with "_" gives "abc", and a name that
			// lacks the delimiter is stored whole.
			if (prop().existsKey("fileNameBeforeDelimiter"))
				prop().put(":fileNameBeforeDelimiter", file.getName().indexOf(prop().get("fileNameDelimiter")) < 0 ? file.getName()
						: file.getName().substring(0, file.getName().indexOf(prop().get("fileNameDelimiter"))));

			if (!prop.get("fileNameRegex", "").equals(""))
			{

				try
				{
					// find searches for the pattern anywhere in the name. For i from 1 to 49,
					// group i is stored under the key named by fileNameRegex_i. For example,
					// "(\d+)_" on "12_ab.txt" with fileNameRegex_1=":num" stores ":num"="12".
					Pattern p = Pattern.compile(prop.get("fileNameRegex"));
					Matcher m = p.matcher(file.getName());
					if (m.find())
					{
						for (int i = 1; i < 50; i++)
							if (!prop.get("fileNameRegex_" + i, "").equals(""))
							{
								prop.put(prop.get("fileNameRegex_" + i), m.group(i));
							}
					}
				}
				catch (Exception e)
				{
					// A bad pattern, or a key that names a group the pattern lacks, is logged
					// here, and parsing goes on.
					MainLogger.logger.error("fileNameRegex", e);
				}
			}

			// выполнение предварительных модификаторов
			if (getModifiers() != null)
			{
				boolean changed = false;
				List<String> contents = FileHelper.getContentsToList(file, prop().get("encoding"));
				for (AbstractModifier modifier : getModifiers())
				{
					// The bitwise | calls every modifier even after one reports a change. All of
					// them edit the same list in order, so each one sees the output of the ones
					// before it.
					changed = modifier.modify(contents) | changed;
				}
				if (changed)
				{
					// When :originalDir is set, the unmodified file is moved into a dated
					// subfolder, replacing any same-named copy there. The edited lines are then
					// written to the original path.
					if (prop().existsKey(":originalDir"))
					{
						File dest = new File(prop().get(":originalDir"));
						if (!dest.exists()) dest.mkdirs();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						dest = new File(dest, sdf.format(new Date()));
						if (!dest.exists()) dest.mkdirs();
						new File(dest, file.getName()).delete();
						file.renameTo(new File(dest, file.getName()));
					}
					FileHelper.setContentsFromList(file, contents, prop().get("encoding"));
				}
			}

			// выполнение стандартных модификаторов
			if (prop().existsKey(":file") && !prop().existsKey(":fileText") && !prop().existsKey(":fileDelimitedText"))
			{
				// выполнить действие по умолчанию - удаление пустых строк
				boolean changed = false;
				// :file was set above, so this default pass runs whenever neither :fileText nor
				// :fileDelimitedText is present. It uses a ModifierDeleteEmptyRows built without
				// properties, unlike the configured modifiers.
				ModifierDeleteEmptyRows mder = new ModifierDeleteEmptyRows();
				List<String> contents = FileHelper.getContentsToList(file, prop().get("encoding"));
				changed = mder.modify(contents);
				if (changed)
				{
					FileHelper.setContentsFromList(file, contents, prop().get("encoding"));
				}
			}

			// The lines are read again from disk, so the result reflects every rewrite above.
			result = FileHelper.getContentsToList(file, prop().get("encoding"));
			return result;
		}
		catch (InterruptedException e)
		{
			// An interruption passes through unwrapped, so importFiles can tell it apart from a
			// parse failure, which is wrapped in DataLinkException.
			throw e;
		}
		catch (Exception e)
		{
			throw new DataLinkException(getName() + ": parsing file error!", e);
		}
	}

	/**
	 * Returns the live list, so modifiers that StarterFileImport appends to it run in
	 * parseNextFile.
	 */
	public List<AbstractModifier> getModifiers()
	{
		return modifiers;
	}

	public ExchangeProperties prop()
	{
		return prop;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
