/*
 * Holds four shared log4j loggers. They stay null until init configures log4j from an XML file and
 * looks each logger up by its name in Configuration.
 */
package ru.garveza;

import org.apache.log4j.xml.DOMConfigurator;

public class Logger {
	public static org.apache.log4j.Logger mainLogger = null;
	public static org.apache.log4j.Logger errorLogger = null;
	public static org.apache.log4j.Logger ioLogger = null;
	public static org.apache.log4j.Logger externalLogger = null;
	
	public static void init(String logConfiguration) {
		
		DOMConfigurator.configure(logConfiguration);
		
		// The names are read at call time, so changes to the name fields in Configuration must
		// happen before init.
		mainLogger = org.apache.log4j.Logger.getLogger(Configuration.mainLogger);
		errorLogger = org.apache.log4j.Logger.getLogger(Configuration.errorLogger);
		ioLogger = org.apache.log4j.Logger.getLogger(Configuration.ioLogger);
		externalLogger = org.apache.log4j.Logger.getLogger(Configuration.externalLogger);

		
	}
}
