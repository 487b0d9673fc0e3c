/*
 * Checks end to end that a scales thread on the shared server loads a product into a ScalesPeer
 * playing BS scales and later clears it. The test adds a department, a product with PLU 91 and
 * scales 20 at the peer's port, then waits for LOADED. It then removes the product and waits for
 * the job to go, checking the peer's commands after each step.
 */
package ru.garveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.garveza.ServiceJobsTest.department;
import static ru.garveza.ServiceJobsTest.job;
import static ru.garveza.ServiceJobsTest.loadStatus;
import static ru.garveza.ServiceJobsTest.product;
import static ru.garveza.ServiceJobsTest.scales;
import static ru.garveza.ServiceJobsTest.state;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.junit.Test;

import ru.garveza.Devices.ScalesPeer;
import ru.garveza.remote.IScalesComponent;

public class ScalesThreadTest {

	/** A scales thread polls every 30 s; its first try may come before the new scales are saved. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 200 ms for up to 75 s, then asserts once more, so a timeout fails on the
		// condition's last value.
		long end = System.currentTimeMillis() + 75000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(condition.call());
	}

	private static boolean received(ScalesPeer peer, String text) {
		// The BS driver sends names in windows-1251, so the commands are decoded with that
		// charset.
		return peer.getCommands().stream().anyMatch(c -> new String(c, Charset.forName("windows-1251")).contains(text));
	}

	@Test
	public void scalesThreadLoadsTheNewPluAndClearsTheRemovedOne() throws Exception {
		IScalesComponent service = ServerFixture.service();
		service.addDepartment(department(28, "Молочный"));
		service.addProduct(product("P91", "Творог", WeightType.WEIGHT, state(28, 0, "2100091", 15000, 91)));
		try (ScalesPeer peer = new ScalesPeer("0")) {
			service.addScales(scales(20, "BIZERBA_BS", peer.getPort(), 28));
			await(() -> loadStatus(20, "P91") == LoadStatus.LOADED);
			assertTrue(received(peer, "PLTEТворог"));

			service.removeProduct("P91");
			await(() -> job(20, 91) == null);
			// The clearing command carries WALO1 where a load carries WALO0.
			assertTrue(received(peer, "WALO1\u001b91\u001b"));
			assertEquals(0, service.getScales(20).getStatus());
			// The scales are removed while the peer is still open; a Scales carrying only its
			// number is passed.
			service.removeScales(scales(20, null, 0));
		}
	}
}
