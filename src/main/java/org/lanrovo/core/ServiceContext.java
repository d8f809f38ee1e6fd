/*
 * Wraps one OSGi BundleContext; Main gives the same instance to every service it registers.
 */
package org.lanrovo.core;

import org.osgi.framework.BundleContext;

public class ServiceContext {

	private final BundleContext bundleContext;

	public ServiceContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}
}
