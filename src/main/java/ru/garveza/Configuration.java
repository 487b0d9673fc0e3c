/*
 * Loads key-value settings from a properties file into one shared static Properties object and
 * reads typed values from it, falling back to defaults; loadConfiguration must run first. It also
 * holds the logger names that Logger.init reads, and it parses skip lists of server and prefix
 * pairs.
 */
package ru.garveza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {

	/**
	 * Null until loadConfiguration runs. Each load replaces it with a fresh object, so keys from
	 * an earlier load are dropped.
	 */
	private static Properties properties = null;

	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private final static String fileName = "ScalesComponent.conf";
	
	/**
	 * Logger.init reads these names when it is called, so any change to them must happen before
	 * that call.
	 */
	public static String mainLogger = "Main";
	public static String ioLogger = "IOLogger";
	public static String errorLogger = "Error";
	public static String externalLogger = "External";
	
	public synchronized static void loadConfiguration() throws ConfigurationException {

		properties = new Properties();
		try {
			
			// A missing or unreadable file ends in a RuntimeException, not a ConfigurationException.
			try (FileInputStream is = new FileInputStream(fileName)) {
				properties.load(is);
			}
			
		} catch (IOException e) {
			throw new RuntimeException("Error Loading Properties File 'ScalesComponent.conf'!  Unable to continue Operation.");
		}
		
	}

	private static String getStringProperty(String propertyName, String defaultValue) throws ConfigurationException {
		
		String temp = properties.getProperty(propertyName);
		if (temp==null) {
			return defaultValue;
		} else {
			return temp;
		}
		
	}

	/**
	 * @deprecated Использовать функцию с 2-мя параметрами
	 */
	@Deprecated
	private static boolean getBooleanProperty(String propertyName) throws ConfigurationException {

		boolean reply = false;
		String temp = properties.getProperty(propertyName);
		if (temp==null) {
			throw new ConfigurationException("Property "+propertyName +" not found.");
		} else {
			// Matching ignores case. Only TRUE, ДА or 1 give true; any other value that is present
			// gives false.
			if (temp.toUpperCase().equals("TRUE") || 
					temp.toUpperCase().equals("ДА") || 
					temp.toUpperCase().equals("1")) reply = true;
		}
		return reply;
	}
	
	/**
	 * Catches Throwable, so a missing key, or a lookup made before loading, gives the default.
	 */
	private static boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		try {
			return getBooleanProperty(propertyName);
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	/**
	 * @deprecated Использовать функцию с 2-мя параметрами
	 */
	@Deprecated
	private static int getIntProperty(String propertyName) throws ConfigurationException {
		
		String temp = properties.getProperty(propertyName);
		if (temp==null) {
			throw new ConfigurationException("Property "+propertyName +" not found.");
		} else {
			try {
				int result = Integer.parseInt(temp); 
				return result;
			} catch (Exception ex) {
				throw new ConfigurationException("Property "+propertyName +" is not integer.");
			}
		}
	}

	private static int getIntProperty(String propertyName, int defaultValue) throws ConfigurationException {
		try {
			// Falls back the same way: a missing, non-integer or unloaded value gives the default.
			return getIntProperty(propertyName);
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	
	/**
	 * extraSkips is a comma-separated list of server=prefix pairs and must not be null. For
	 * example, "a=21, b=22" with server b and prefix 22 gives true; with prefix 21 it gives false.
	 */
	public synchronized static boolean needToSkip(String extraSkips, String serverToLoadFrom, int prefix) {

		String[] skips = extraSkips.split(",");
		boolean result = false;

		for (int i=0; i<skips.length; i++) {
			String tmp = skips[i].trim();
			String[] data = tmp.split("=");
			// Entries without '=' are skipped. Every entry is checked, and any match sets the
			// result.
			if (data.length>1) if (data[1].trim().equals(Integer.toString(prefix)) && data[0].trim().equals(serverToLoadFrom)) result = true;
		}

		return result;
	}

}
