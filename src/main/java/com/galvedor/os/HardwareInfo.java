/*
 * Collects a fixed set of machine facts through oshi into one unmodifiable map of text values,
 * then hands out the same instance for the rest of the run. The constructor reads the operating
 * system, computer, baseboard, processor, memory and network details in a single pass. getInstance
 * is synchronized on the class, so concurrent first calls still build only one instance and every
 * caller sees the finished map.
 */
package com.galvedor.os;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

/**
 * Facts about the machine (from oshi), collected once.
 */
public final class HardwareInfo {

	private static HardwareInfo instance;

	private final Map<String, String> properties;

	private HardwareInfo() {
		SystemInfo si = new SystemInfo();
		HardwareAbstractionLayer hal = si.getHardware();
		OperatingSystem os = si.getOperatingSystem();
		ComputerSystem cs = hal.getComputerSystem();
		CentralProcessor cpu = hal.getProcessor();
		// LinkedHashMap keeps the keys in insertion order, so iterating the map yields them in the
		// order documented on getProperties.
		Map<String, String> p = new LinkedHashMap<>();
		p.put("os.family", os.getFamily());
		p.put("os.manufacturer", os.getManufacturer());
		// String.valueOf turns the numbers and the version object into text, and gives "null" for
		// a null object.
		p.put("os.version", String.valueOf(os.getVersionInfo()));
		p.put("os.bitness", String.valueOf(os.getBitness()));
		p.put("computer.manufacturer", cs.getManufacturer());
		p.put("computer.model", cs.getModel());
		p.put("computer.serialNumber", cs.getSerialNumber());
		p.put("computer.uuid", cs.getHardwareUUID());
		p.put("baseboard.serialNumber", cs.getBaseboard().getSerialNumber());
		p.put("cpu.name", cpu.getProcessorIdentifier().getName());
		p.put("cpu.identifier", cpu.getProcessorIdentifier().getProcessorID());
		p.put("cpu.physicalCores", String.valueOf(cpu.getPhysicalProcessorCount()));
		p.put("cpu.logicalCores", String.valueOf(cpu.getLogicalProcessorCount()));
		p.put("memory.total", String.valueOf(hal.getMemory().getTotal()));
		p.put("network.hostName", os.getNetworkParams().getHostName());
		// Wrapping the map makes the shared instance read-only, so no caller can change the facts
		// another caller sees.
		properties = Collections.unmodifiableMap(p);
	}

	/** The facts, collected on the first call (which takes a moment). */
	public static synchronized HardwareInfo getInstance() {
		// The check runs under the class lock, so the slow collection happens once.
		if (instance == null)
			instance = new HardwareInfo();
		return instance;
	}

	/**
	 * The facts by name: os.family, os.manufacturer, os.version, os.bitness,
	 * computer.manufacturer, computer.model, computer.serialNumber, computer.uuid,
	 * baseboard.serialNumber, cpu.name, cpu.identifier, cpu.physicalCores, cpu.logicalCores,
	 * memory.total (bytes), network.hostName.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}
}
