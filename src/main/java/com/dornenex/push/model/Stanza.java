/*
 * Mutable record that is reused across parsed push stanzas and reset between them.
 */
package com.dornenex.push.model;

/**
 * One stanza of the push protocol as the parsers fill it: the stream's id (the token that the
 * server hands out on login, kept in tokenId), its namespaces, the addressee and the message body.
 */
public class Stanza {

	/** The id attribute of the server's stream header: the login token. */
	public String tokenId;
	/** Online state still to report; cleared on boot. */
	public String pendingOnline;
	private String xmlns;
	private String streamNamespace;
	private String to;
	private String body = "";

	/**
	 * getId and setId read and write the public tokenId, so both routes see the same value.
	 */
	public String getId() {
		return tokenId;
	}

	public void setId(String id) {
		this.tokenId = id;
	}

	public String getXmlns() {
		return xmlns;
	}

	public void setXmlns(String xmlns) {
		this.xmlns = xmlns;
	}

	public String getStreamNamespace() {
		return streamNamespace;
	}

	public void setStreamNamespace(String streamNamespace) {
		this.streamNamespace = streamNamespace;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		// Null becomes "", so with the initial value and reset, getBody never returns null.
		this.body = body == null ? "" : body;
	}

	/** Clears what the last parsed message left, so the next one starts empty. */
	public void reset() {
		// pendingOnline is not cleared here, so it survives from one message to the next.
		tokenId = null;
		xmlns = null;
		streamNamespace = null;
		to = null;
		body = "";
	}
}
