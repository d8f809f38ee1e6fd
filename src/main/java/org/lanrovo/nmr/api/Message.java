package org.lanrovo.nmr.api;

/**
 * Holds one message body of any type; it is null until set.
 */
public class Message {

	private Object body;

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}
}
