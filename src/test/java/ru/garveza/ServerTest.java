/*
 * Checks that the server started by ServerFixture answers over RMI with the data it starts with.
 */
package ru.garveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import ru.garveza.remote.IScalesComponent;

public class ServerTest {

	@Test
	public void startedServerAnswersOverRmiWithItsInitialData() throws Exception {
		IScalesComponent service = ServerFixture.service();
		assertEquals("HELLO!", service.test());
		assertEquals(new HashSet<>(Arrays.asList("BIZERBA_BS", "BIZERBA_BCII")),
				new HashSet<>(service.getScalesTypeList()));
		assertEquals(1, service.getDepartment(1).getDepartmentNumber());
		// This assert holds only because the tests that change main settings put the previous ones
		// back.
		assertEquals(DevicesLoadTypes.AUTOMATIC, service.getMainSettings().getLoadingMode());
		// a second start on the same database
		new ScalesComponent().initDB();
		// Running initDB again on the same database leaves the scales types at 2 rather than
		// adding them twice.
		assertEquals(2, service.getScalesTypeList().size());
	}
}
