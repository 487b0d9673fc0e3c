/*
 * Starts the shared server first, so the client Spring context can build a Client whose remote
 * test call returns "HELLO!". The context closes when the try block ends.
 */
package ru.vallera.springtest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import ru.garveza.ServerFixture;

public class ClientTest {

	@Test
	public void clientContextHandsTheRunningServiceToClient() throws Exception {
		ServerFixture.service();
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring-client-config.xml")) {
			assertEquals("HELLO!", context.getBean(Client.class).getTest().test());
		}
	}
}
