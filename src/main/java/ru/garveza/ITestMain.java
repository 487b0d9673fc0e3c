package ru.garveza;

/**
 * Внутренний тестовый интерфейс
 */
public interface ITestMain {
	
	/**
	 * Test hook with a single initialisation entry point.
	 */
	void initDB();
	
}
