/*
 * Parses and formats the text in which the device menu's lists are stored, one device per line.
 * Each line starts with a + or - menu mark, followed by fields separated by semicolons. Lines that
 * do not parse are dropped.
 */
package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.panel.UIDevices.Entry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The stored form of the device lists of the device menu. */
class UIDevicesTest
{
	@Test
	void storedListKeepsDevicesAndTheirMenuStateAndSkipsBadLines()
	{
		// Of the four lines, 'not a device' and the line with an empty name field are dropped. +
		// marks a selected device and - an unselected one, and 393 by 852 is portrait.
		List<Entry> entries = UIDevices.parse("+device;iPhone;393;852;3.0\n-device;Tablet;1280;800;2.0\nnot a device\n+device;;1;1;1\n");
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).selected());
		assertTrue(entries.get(0).device().isPortrait());
		assertFalse(entries.get(1).selected());
		// format must produce text that parse reads back into equal entries.
		assertEquals(entries, UIDevices.parse(UIDevices.format(entries)));
		assertEquals(5, UIDevices.defaults(true).size());
	}
}
