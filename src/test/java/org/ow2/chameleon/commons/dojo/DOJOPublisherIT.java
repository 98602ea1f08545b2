/*
 * Launches Felix in a child JVM on a chosen HTTP port, polls for the published dojo.js and asserts
 * that it mentions dojoConfig.
 */
package org.ow2.chameleon.commons.dojo;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

/** Runs the README's start command, on a free port. */
public class DOJOPublisherIT {
	@Test
	public void servesDojoLoader() throws Exception {
		// Port 0 asks the OS for a free port, and the socket is closed so Felix can bind that
		// port.
		ServerSocket free = new ServerSocket(0);
		free.close();
		int port = free.getLocalPort();
		Process felix = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dorg.osgi.service.http.port=" + port,
				"-jar", "target/dependency/org.apache.felix.main-7.0.5.jar").inheritIO().start();
		try {
			URL url = new URL("http://localhost:" + port + "/dojotoolkit/dojo/dojo.js");
			String body = "";
			// Up to 100 tries 200 ms apart (about 20 seconds), and connection errors while Felix
			// is still starting are ignored.
			for (int i = 0; i < 100 && !body.contains("dojoConfig"); i++) {
				Thread.sleep(200);
				try (InputStream in = url.openStream()) {
					body = new String(in.readAllBytes(), "UTF-8");
				} catch (Exception notYetServed) {
				}
			}
			assertTrue(body.contains("dojoConfig"));
		} finally {
			felix.destroy();
		}
	}
}
