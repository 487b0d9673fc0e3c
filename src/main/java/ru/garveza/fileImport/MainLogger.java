/*
 * Configures a shared log4j logger once, when the class is first used. The logger takes every
 * level and writes to logs/main.log, rolling over daily. If setup fails, the process prints a
 * message and exits.
 */
package ru.garveza.fileImport;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class MainLogger
{
	public static Logger logger = null;

	static
	{
		init();
	}

	public static void init()
	{
		try
		{
			PatternLayout layout = new PatternLayout("%d{dd.MM.yyyy HH:mm:ss.SSS} %-5p: %m%n");
			DailyRollingFileAppender appender = new DailyRollingFileAppender(layout, "logs/main.log", ".yyyy-MM-dd");
			appender.setName("MainLogger");
			BasicConfigurator.configure(appender);
			logger = Logger.getLogger("MainLogger");
			logger.setLevel(Level.ALL);
			logger.addAppender(appender);
			// Without this, messages would also reach the root logger, where BasicConfigurator
			// attached the same appender, and each line would be written twice.
			logger.setAdditivity(false);
		}
		catch (Throwable e)
		{
			System.out.println("Cannot init logger");
			System.exit(1);
		}
	}
}
