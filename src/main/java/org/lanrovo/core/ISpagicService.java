/*
 * Lifecycle contract under which Main registers its services in the OSGi framework.
 */
package org.lanrovo.core;

public interface ISpagicService {

	boolean isStarted();

	void start();

	void stop();
}
