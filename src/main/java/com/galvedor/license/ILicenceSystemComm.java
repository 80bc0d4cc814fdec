package com.galvedor.license;

/**
 * A connection of the licence system to its licence server, as handed to
 * {@link ILicenseServerListener} events (null when there is no connection object).
 */
public interface ILicenceSystemComm {
}
