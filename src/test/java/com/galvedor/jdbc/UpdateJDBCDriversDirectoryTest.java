/*
 * Checks that copying the shipped JDBC driver jars into a directory adds missing jars and replaces
 * a file whose length differs. It keeps a file of matching length even though its bytes differ.
 * initialize still reports the directory the shipped jars come from.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateJDBCDriversDirectoryTest {

	@Test
	void copiesMissingAndChangedDriversOnly(@TempDir File directory) throws Exception {
		List<File> shipped = JDBCHelper.getDriverJars(url -> new File(url.toURI()));
		assertEquals(JDBCHelper.DRIVER_CLASSES.length, shipped.size());
		File sameSize = new File(directory, shipped.get(0).getName());
		// Zero-filled content of the first jar's length shows afterwards whether that file was
		// overwritten.
		byte[] marker = new byte[(int)shipped.get(0).length()];
		Files.write(sameSize.toPath(), marker);
		File otherSize = new File(directory, shipped.get(1).getName());
		// A single byte differs in length from the second jar, so that file must be replaced.
		Files.write(otherSize.toPath(), new byte[] { 1 });

		UpdateJDBCDriversDirectory.copyJDBCDriversTo(directory, url -> new File(url.toURI()));

		assertArrayEquals(marker, Files.readAllBytes(sameSize.toPath()));
		for (File jar : shipped.subList(1, shipped.size())) {
			assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(new File(directory, jar.getName()).toPath()), jar.getName());
		}
		assertEquals(shipped.get(0).getParentFile(), JDBCHelper.initialize(url -> new File(url.toURI())));
	}
}
