package com.galvedor.license;

import com.galvedor.os.HardwareInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * The identifiers of this machine that an installation is registered with, each a digest of some
 * hardware facts ({@link HardwareInfo}), so no fact itself leaves the machine.
 */
public enum HardwareIdentication {
	/** The machine: hardware UUID, serial numbers, maker and model. */
	MACHINE("computer.uuid", "computer.serialNumber", "baseboard.serialNumber", "computer.manufacturer", "computer.model"),
	/** The processor. */
	PROCESSOR("cpu.identifier", "cpu.name", "cpu.physicalCores", "cpu.logicalCores", "memory.total"),
	/** The operating system installation (its version is left out, it changes with updates). */
	SYSTEM("os.family", "os.manufacturer", "os.bitness", "network.hostName");

	private final String[] facts;

	HardwareIdentication(String... facts) {
		this.facts = facts;
	}

	/** @return the SHA-256 digest (hex) of this identifier's facts; the same on every call on the same machine */
	public String getIdentification() {
		Map<String, String> properties = HardwareInfo.getInstance().getProperties();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (String fact : facts)
				md.update((fact + '=' + properties.get(fact) + '\n').getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
