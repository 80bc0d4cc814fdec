package com.galvedor.jdbc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.galvedor.ILog;
import com.galvedor.IFileURLResolver;

/**
 * Keeps the local JDBC drivers directory up to date with the drivers the bundle ships.
 */
public class UpdateJDBCDriversDirectory {

	/**
	 * Copies each shipped driver jar that the directory lacks, or holds in another size.
	 *
	 * @param directory The local JDBC drivers directory.
	 * @param fileURLResolver Turns the code source URLs of the driver classes into files.
	 * @throws IOException when a driver jar cannot be located or copied.
	 */
	public static void copyJDBCDriversTo(File directory, IFileURLResolver fileURLResolver) throws IOException {
		for (File jar : JDBCHelper.getDriverJars(fileURLResolver)) {
			File target = new File(directory, jar.getName());
			if (!target.isFile() || target.length() != jar.length()) {
				Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				ILog.INFO(UpdateJDBCDriversDirectory.class, "Copied JDBC driver " + jar.getName() + " to " + directory);
			}
		}
	}
}
