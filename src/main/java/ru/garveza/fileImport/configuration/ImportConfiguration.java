/*
 * Reads fileImport.xml from the working directory into a DOM, keeps a deep copy of its root
 * element, and applies the root's DebugLevel attribute to the shared MainLogger. loadConfiguration
 * must run first: until it succeeds, readConfig returns null. After that, readConfig turns each
 * DataType child of the stored root into an ImportTxt importer. INSTANCE holds the root and the
 * last applied debug level for the whole process, and a later successful load replaces the stored
 * root.
 */
package ru.garveza.fileImport.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.garveza.ConfigurationException;
import ru.garveza.fileImport.ExchangeProperties;
import ru.garveza.fileImport.IFileImport;
import ru.garveza.fileImport.ImportTxt;
import ru.garveza.fileImport.MainLogger;

public enum ImportConfiguration {
	INSTANCE;

	/**
	 * When the file is absent this only logs a warning and returns false. Parse and I/O errors
	 * propagate from loadConfigurationFromFile.
	 */
	public boolean loadConfiguration() throws Exception {
		boolean result = false;
		File f = null;
		f = new File("fileImport.xml");
		if (f.exists()) {
			result = loadConfigurationFromFile(f);
		} else {
			MainLogger.logger.warn("Не найден файл fileImport.xml");
		}
		return result;
	}

	/**
	 * Загрузка данных из файла конфигурации XML
	 */
	private boolean loadConfigurationFromFile(File f)
			throws ParserConfigurationException, SAXException, IOException,
			ConfigurationException {
		// try-with-resources closes the stream even when parsing throws.
		try (FileInputStream fis = new FileInputStream(f)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// внешние сущности не загружаются
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(fis);
			return parseXML(doc);
		}
	}

	/**
	 * Разбор файла XML в DOM виде
	 * 
	 * @param doc
	 *            полученное дерево
	 */
	private boolean parseXML(Document doc) throws ConfigurationException {
		boolean result = true;
		// Deep-copies the root with all its descendants so readConfig can walk it later. result is
		// never changed, so any file that parses yields true.
		rootConfig = (Element) doc.getDocumentElement().cloneNode(true);
		// установим DebugLevel
		if (rootConfig.hasAttribute("DebugLevel"))
			setDebugLevel(rootConfig.getAttribute("DebugLevel"));
		return result;
	}
	
	public List<IFileImport> readConfig() throws ConfigurationException {
		if (rootConfig != null) {
			List<IFileImport> imports = new ArrayList<IFileImport>();
			NodeList nodes = rootConfig.getChildNodes();
			for (int i = 0; i<nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only direct element children named DataType, in any letter case, become
				// importers, and they keep document order. Text, comments and other elements are
				// skipped, so a root without DataType children gives an empty list.
				if (node instanceof Element && node.getNodeName().equalsIgnoreCase("DataType")) {
					IFileImport fileImport = new ImportTxt(new ExchangeProperties(), (Element) node, "import");
					imports.add(fileImport);
				}
			}
			
			return imports;
		}
		
		// null, rather than an empty list, means no configuration has been loaded.
		return null;
	}
	
	private Element rootConfig = null;
	
	private String currentDebugLevel = "";

	// Отстройка уровня логирования
	private void setDebugLevel(String debugLevel) {
		// Passing the current level again, compared without case, skips both the log line and the
		// level change. An unrecognised name such as "VERBOSE" matches no branch and leaves the
		// logger level as it was, yet it is still stored as current.
		if (!currentDebugLevel.equalsIgnoreCase(debugLevel))
			try {
				MainLogger.logger.info("DebugLevel = " + debugLevel);
				if (debugLevel.equalsIgnoreCase("ALL"))
					MainLogger.logger.setLevel(Level.ALL);
				else if (debugLevel.equalsIgnoreCase("TRACE"))
					MainLogger.logger.setLevel(Level.TRACE);
				else if (debugLevel.equalsIgnoreCase("DEBUG"))
					MainLogger.logger.setLevel(Level.DEBUG);
				else if (debugLevel.equalsIgnoreCase("INFO"))
					MainLogger.logger.setLevel(Level.INFO);
				else if (debugLevel.equalsIgnoreCase("WARN"))
					MainLogger.logger.setLevel(Level.WARN);
				else if (debugLevel.equalsIgnoreCase("ERROR"))
					MainLogger.logger.setLevel(Level.ERROR);
				else if (debugLevel.equalsIgnoreCase("FATAL"))
					MainLogger.logger.setLevel(Level.FATAL);
				else if (debugLevel.equalsIgnoreCase("OFF"))
					MainLogger.logger.setLevel(Level.OFF);
				currentDebugLevel = debugLevel;
			} catch (Exception e) {
			}
	}
}
