package com.galvedor.license;

/**
 * Told when the licence system connects to or loses its licence server. The calls may come on any
 * thread.
 */
public interface ILicenseServerListener {

	/** The licence server is connected. */
	void onConnected(ILicenceSystemComm comm);

	/** The connection to the licence server is closed, or could not be made. */
	void onClosed(ILicenceSystemComm comm);
}
