/*
 * Holds a service's shared context and a started flag that start and stop set; subclasses supply
 * run.
 */
package org.lanrovo.core;

import org.lanrovo.nmr.api.Exchange;
import org.lanrovo.nmr.api.Message;

public abstract class BaseSpagicService implements ISpagicService {

	protected ServiceContext context;

	/**
	 * Volatile so a change made on one thread is seen by other threads reading isStarted.
	 */
	private volatile boolean started;

	public void setContext(ServiceContext context) {
		this.context = context;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public abstract boolean run(Exchange exchange, Message in, Message out) throws Exception;
}
