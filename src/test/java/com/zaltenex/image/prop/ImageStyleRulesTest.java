/*
 * Runs the property verifier over image styles and resolutions and inspects the errors it reports.
 * Style states are normalised, so two styles with the same states in a different case or order
 * clash. An unknown state gives a warning and an empty state list gives an error. A resolution
 * must be a number followed by x.
 */
package com.zaltenex.image.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.util.List;

import org.junit.jupiter.api.Test;

class ImageStyleRulesTest {
	/**
	 * The verifier is fed one container, and getErrors then holds everything found under it.
	 */
	private static List<PropVerificationError> verify(PropCnr cnr) {
		PropVerification v = new PropVerification(null);
		v.verify(cnr);
		return v.getErrors();
	}

	private static EditorImageStyle style(String name, String states) {
		EditorImageStyle s = new EditorImageStyle(Atom.get(name));
		s.setString("style", states);
		return s;
	}

	@Test
	void styleStatesCompareCaseAndOrderFree() throws Exception {
		// ' Hover, FOCUS  hover' becomes 'focus hover': commas and runs of spaces split the words,
		// case folds, the repeated hover drops, and the words are sorted.
		assertEquals("focus hover", style("a", " Hover, FOCUS  hover").getStyleString());
		EditorImageDefinition definition = new EditorImageDefinition(Atom.DATA_CONTAINER);
		definition.addProp(style("a", "hover focus"));
		definition.addProp(style("b", "FOCUS,hover"));
		definition.addProp(style("c", "pressed"));
		// Only the later clash is reported: b repeats a's states, while c has different ones.
		List<PropVerificationError> dups = verify(definition).stream().filter(e -> e.getID().equals("dup.style")).toList();
		assertEquals(1, dups.size());
		assertEquals("b", dups.get(0).getProp().getPropName());
	}

	@Test
	void stylesNeedKnownStates() {
		List<PropVerificationError> errors = verify(style("a", "hover sparkle"));
		assertTrue(errors.stream().anyMatch(e -> e.getSeverity() == IPropErrorItem.WARNING && e.getMessage().contains("'sparkle'")));
		assertTrue(verify(style("b", "")).stream().anyMatch(e -> e.getSeverity() == IPropErrorItem.ERROR && e.getMessage().contains("states")));
	}

	@Test
	void resolutionIsAPixelRatio() {
		for (String ok : new String[] { "2x", "1.5x" }) {
			EditorImageResolution r = new EditorImageResolution(Atom.get("r"));
			r.setString("resolution", ok);
			assertTrue(verify(r).stream().noneMatch(e -> e.getTitle().equals("Resolution")), ok);
		}
		// '2' lacks the x, 'x2' puts it first and 'retina' is not a number, so each of them yields
		// a Resolution error.
		for (String bad : new String[] { "2", "x2", "retina" }) {
			EditorImageResolution r = new EditorImageResolution(Atom.get("r"));
			r.setString("resolution", bad);
			assertTrue(verify(r).stream().anyMatch(e -> e.getTitle().equals("Resolution")), bad);
		}
	}
}
