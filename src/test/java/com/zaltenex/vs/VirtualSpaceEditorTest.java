/*
 * Checks two parsing helpers of VirtualSpaceEditor and the class reference that EditorVirtualSpace
 * creates only on request.
 */
package com.zaltenex.vs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;

import org.junit.jupiter.api.Test;

class VirtualSpaceEditorTest {

	@Test
	void sashWeightsFallBackToTheDefaults() {
		// Two positive comma-separated weights are trimmed and used. A zero, a third value or
		// empty text falls back to 2 and 3.
		assertArrayEquals(new int[] { 1, 4 }, VirtualSpaceEditor.parseWeights(" 1, 4"));
		assertArrayEquals(new int[] { 2, 3 }, VirtualSpaceEditor.parseWeights("0,4"));
		assertArrayEquals(new int[] { 2, 3 }, VirtualSpaceEditor.parseWeights("1,2,3"));
		assertArrayEquals(new int[] { 2, 3 }, VirtualSpaceEditor.parseWeights(""));
	}

	@Test
	void fieldNamesAreJavaIdentifiers() {
		// '$', '_' and digits after the first character pass. A leading digit, '-' or empty text
		// gives a message.
		assertNull(VirtualSpaceEditor.validateFieldName("$amount_1"));
		assertNotNull(VirtualSpaceEditor.validateFieldName("1st"));
		assertNotNull(VirtualSpaceEditor.validateFieldName("a-b"));
		assertNotNull(VirtualSpaceEditor.validateFieldName(""));
	}

	@Test
	void classReferenceIsCreatedOnlyWhenAskedFor() {
		EditorVirtualSpace vs = new EditorVirtualSpace(Atom.get("vs"));
		assertNull(vs.getClassReference());
		// getClassReference() stays null until the two-argument form with true creates the
		// reference. It is then stored as the CLASS property and returned by later calls.
		assertSame(vs.getClassReference(null, true), vs.getClassReference());
		assertSame(vs.getProp(Atom.CLASS), vs.getClassReference());
	}
}
