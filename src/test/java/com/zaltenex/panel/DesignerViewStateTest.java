/*
 * Checks the design view's scroll state through one cycle. A scroll array from the view is parsed,
 * turned back into a literal and saved with the marks into an XML memento. The state is then
 * loaded again and a later scroll result is compared with the stored offsets. The array holds the
 * design area's x and y, followed by triples of container path, x and y.
 */
package com.zaltenex.panel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/** The scroll offsets of the design view kept over a reload and in the editor's memento (B-J16). */
class DesignerViewStateTest
{
	@Test
	void scrollOffsetsAreReadSavedLoadedAndCheckedAgainstTheView()
	{
		DesignerViewState state = new DesignerViewState();
		List<String> skipped = new ArrayList<>();
		// 20.0 is taken as 20. A triple whose offsets are not both numbers, or that is cut short,
		// is skipped with a message, and parsing goes on.
		state.readScrollArray(new Object[] { 10, 20.0, "comps/list", 0, 35, "comps/bad", "x", 1, "comps/tail", 4 }, skipped);
		assertEquals(List.of("container scroll offsets skipped: unexpected data [comps/bad,x,1]",
			"container scroll offsets skipped: unexpected data [comps/tail,4,<missing>]"), skipped);
		assertEquals("[10,20,\"comps/list\",0,35]", state.toScrollArrayLiteral());

		XMLMemento memento = XMLMemento.createWriteRoot("editorState");
		state.setMarks(List.of("comps/a", "comps/b"));
		state.save(memento);
		DesignerViewState loaded = DesignerViewState.load(memento);
		assertEquals(List.of("comps/a", "comps/b"), loaded.getMarks());
		assertEquals(state.toScrollArrayLiteral(), loaded.toScrollArrayLiteral());
		assertArrayEquals(new int[] { 0, 35 }, loaded.getContainerScrolls().get("comps/list"));

		skipped.clear();
		// A smaller design-area offset is reported as shrunken content, and comps/gone, reported
		// with -1,-1, is listed as not found.
		loaded.verifyScrollResult(new Object[] { 10, 5, "comps/list", 0, 35, "comps/gone", -1, -1 }, skipped);
		assertEquals(List.of("design area scroll (10,20) applied as (10,5): content smaller than before",
			"container scroll 'comps/gone' skipped: container not found"), skipped);
	}
}
