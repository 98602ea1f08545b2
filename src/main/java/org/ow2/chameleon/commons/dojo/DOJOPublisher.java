/*
 * Publishes static resources named "web" at the HTTP alias "/dojotoolkit" when an HttpService is
 * bound, and removes them when it is unbound. Access to the logger and calls to bind or unbind
 * either run directly or go through the instance manager's onGet/onSet or onEntry/onExit/onError
 * hooks. Which path is taken depends on flags set once in the constructor from the names the
 * manager has registered. The public constructor passes null, so none of them are routed.
 */
package org.ow2.chameleon.commons.dojo;

import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOJOPublisher implements Pojo {
	private InstanceManager instanceManager;
	public static final String ALIAS = "/dojotoolkit";
	public static final String WEB = "web";
	private boolean isLoggerManaged;
	private Logger logger;

	Logger getLogger() {
		if (!isLoggerManaged) {
			return this.logger;
		}
		// When managed, the value is read through the manager and the local field is not used.
		return (Logger) instanceManager.onGet(this, "logger");
	}

	void setLogger(Logger param) {
		if (!isLoggerManaged) {
			this.logger = param;
			return;
		}
		instanceManager.onSet(this, "logger", param);
	}

	public DOJOPublisher() {
		this(null);
	}

	private DOJOPublisher(InstanceManager manager) {
		this.setInstanceManager(manager);
		// The manager must be set first so that isLoggerManaged is known before the logger is
		// stored.
		this.setLogger(LoggerFactory.getLogger("org.ow2.chameleon.dojo-osgi"));
	}

	private boolean isBindHTTPManaged;

	public synchronized void bindHTTP(HttpService param) {
		if (!isBindHTTPManaged) {
			this.doBindHTTP(param);
		} else {
			try {
				instanceManager.onEntry(this, "bindHTTP$org_osgi_service_http_HttpService", new Object[] { param });
				this.doBindHTTP(param);
				instanceManager.onExit(this, "bindHTTP$org_osgi_service_http_HttpService", null);
				return;
			} catch (Throwable e) {
				instanceManager.onError(this, "bindHTTP$org_osgi_service_http_HttpService", e);
				// The exception is rethrown after onError, so the caller still sees the failure.
				throw e;
			}
		}
	}

	private void doBindHTTP(HttpService param) {
		try {
			param.registerResources(ALIAS, WEB, null);
			getLogger().info("DOJO Toolkit published at : " + ALIAS);
		} catch (NamespaceException e) {
			getLogger().error("Cannot expose the DOJO toolkit", e);
		}
	}

	private boolean isUnbindHTTPManaged;

	public synchronized void unbindHTTP(HttpService param) {
		if (!isUnbindHTTPManaged) {
			this.doUnbindHTTP(param);
		} else {
			try {
				instanceManager.onEntry(this, "unbindHTTP$org_osgi_service_http_HttpService", new Object[] { param });
				this.doUnbindHTTP(param);
				instanceManager.onExit(this, "unbindHTTP$org_osgi_service_http_HttpService", null);
				return;
			} catch (Throwable e) {
				instanceManager.onError(this, "unbindHTTP$org_osgi_service_http_HttpService", e);
				throw e;
			}
		}
	}

	private void doUnbindHTTP(HttpService param) {
		param.unregister(ALIAS);
		getLogger().info("DOJO Toolkit unpublished from : " + ALIAS);
	}

	private void setInstanceManager(InstanceManager manager) {
		if (manager == null) {
			return;
		}
		instanceManager = manager;
		// A null set leaves the flag false, so that member runs directly.
		Set collection = instanceManager.getRegistredFields();
		if (collection != null) {
			if (collection.contains("logger")) {
				isLoggerManaged = true;
			}
		}
		collection = instanceManager.getRegistredMethods();
		if (collection != null) {
			if (collection.contains("bindHTTP$org_osgi_service_http_HttpService")) {
				isBindHTTPManaged = true;
			}
			if (collection.contains("unbindHTTP$org_osgi_service_http_HttpService")) {
				isUnbindHTTPManaged = true;
			}
		}
	}

	/**
	 * Returns null when the instance was built with no manager.
	 */
	public ComponentInstance getComponentInstance() {
		return instanceManager;
	}
}
