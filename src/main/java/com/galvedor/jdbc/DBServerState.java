package com.galvedor.jdbc;

/**
 * State of the Derby network server as {@link DerbyImpl} knows it, or the result of a probe.
 */
public enum DBServerState {
	/** No server runs on the port. */
	STOPPED,
	/** A server is being started. */
	STARTING,
	/** A server serving the requested directory answers on the port. */
	STARTED,
	/** A server is being stopped. */
	STOPPING,
	/** The server could not be started. */
	START_FAILED,
	/** A Derby server serving another directory answers on the port. */
	OTHER_DATABASE,
	/** A probe reached the port. */
	CONNECTABLE,
	/** A probe could not reach the port. */
	CONNECTION_FAILED,
	/** A probe was given a host that does not resolve. */
	INVALID_HOST
}
