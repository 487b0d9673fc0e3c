/*
 * Starts the client by creating a Spring context from spring-client-config.xml on the classpath,
 * which builds the beans defined there.
 */
package ru.vallera.springtest;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {
     public static void main(String[] args) {
    	 String[] contextPaths = new String[] {"spring-client-config.xml"};
         new ClassPathXmlApplicationContext(contextPaths);
     }
}
