/*
 * Unit-tests DOJOPublisher against a mocked HttpService: unbinding withdraws the alias, and a
 * NamespaceException on registration is logged, not thrown. When the publisher is built with an
 * InstanceManager, the bind call is wrapped in the manager's entry, exit and error callbacks.
 */
package org.ow2.chameleon.commons.dojo;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Constructor;
import java.util.Set;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.Test;
import org.mockito.InOrder;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;

public class DOJOPublisherTest {
	/**
	 * Method identifier the manager receives: the method name, a dollar sign, then the parameter
	 * type with dots replaced by underscores.
	 */
	private static final String BIND = "bindHTTP$org_osgi_service_http_HttpService";
	private final HttpService http = mock(HttpService.class);

	@Test
	public void unbindWithdrawsAlias() {
		// No earlier bind is needed for unbind to unregister the alias.
		new DOJOPublisher().unbindHTTP(http);
		verify(http).unregister("/dojotoolkit");
	}

	@Test
	public void takenAliasIsLogged() throws Exception {
		NamespaceException taken = new NamespaceException("taken");
		doThrow(taken).when(http).registerResources("/dojotoolkit", "web", null);
		DOJOPublisher publisher = new DOJOPublisher();
		Logger logger = mock(Logger.class);
		publisher.setLogger(logger);
		publisher.bindHTTP(http);
		verify(logger).error("Cannot expose the DOJO toolkit", taken);
	}

	@Test
	public void managedBindGoesThroughManager() throws Exception {
		InstanceManager manager = mock(InstanceManager.class);
		// Reporting the logger field and the bind method as registered makes the publisher route
		// them through the manager.
		when(manager.getRegistredFields()).thenReturn(Set.of("logger"));
		when(manager.getRegistredMethods()).thenReturn(Set.of(BIND));
		when(manager.onGet(any(), eq("logger"))).thenReturn(mock(Logger.class));
		Constructor<DOJOPublisher> constructor = DOJOPublisher.class.getDeclaredConstructor(InstanceManager.class);
		constructor.setAccessible(true);
		DOJOPublisher publisher = constructor.newInstance(manager);
		assertSame(manager, publisher.getComponentInstance());

		publisher.bindHTTP(http);
		InOrder order = inOrder(manager, http);
		order.verify(manager).onEntry(eq(publisher), eq(BIND), any());
		order.verify(http).registerResources("/dojotoolkit", "web", null);
		order.verify(manager).onExit(publisher, BIND, null);

		// A runtime failure must reach onError and be rethrown unchanged, while onExit is still
		// counted only once, so the failing call never reaches it.
		RuntimeException down = new IllegalStateException();
		doThrow(down).when(http).registerResources("/dojotoolkit", "web", null);
		assertSame(down, assertThrows(RuntimeException.class, () -> publisher.bindHTTP(http)));
		verify(manager).onError(publisher, BIND, down);
		verify(manager).onExit(any(), any(), any());
	}
}
