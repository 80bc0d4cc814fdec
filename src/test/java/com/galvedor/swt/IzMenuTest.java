/*
 * Tests IzMenu, which builds its SWT items afresh each time the menu is shown, from actions,
 * IzMenuItems, submenus and separators. Also tests DropdownSelectionListener, which drives a
 * drop-down tool item through such a menu. The helpers fire the Show and Selection events SWT
 * itself sends, so no clicks are needed.
 */
package com.galvedor.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IzMenuTest {
	private Shell shell;

	@BeforeEach
	void setUp() {
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	/** Opens the menu as SWT does (the Show event) and returns the items it built. */
	private static MenuItem[] open(final Menu menu) {
		menu.notifyListeners(SWT.Show, new Event());
		return menu.getItems();
	}

	private static List<String> texts(final MenuItem[] items) {
		return Arrays.stream(items).map(MenuItem::getText).toList();
	}

	/**
	 * Sets the item's state first, as SWT does before sending Selection, then fires the event.
	 */
	private static void choose(final MenuItem item, final boolean selected) {
		item.setSelection(selected);
		item.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void openingBuildsItemsFromCurrentStateOmittingDisabledOnes() {
		final var menu = new IzMenu(shell).omitDisabled();
		final var action = new Action("&Left", IAction.AS_CHECK_BOX) {
		};
		action.setChecked(true);
		// Leading, doubled and trailing separators are added on purpose so the test can check that
		// the built menu collapses them.
		menu.addSeparator().add(action).addSeparator().addSeparator();
		final var hidden = new IzMenuItem(menu, SWT.PUSH, "Hidden");
		hidden.setEnabled(false);
		menu.addSeparator();
		new IzMenuItem(menu, SWT.CHECK, "Shown").setSelection(true);
		menu.addSeparator();

		// Left is checked and Hidden is disabled. Hidden is omitted, the separators around it
		// merge into one, and the leading and trailing ones drop, giving Left, separator, Shown.
		// Check state is copied into the built items.
		var items = open(menu.menu);
		assertEquals(List.of("&Left", "", "Shown"), texts(items));
		assertTrue(items[0].getSelection() && items[2].getSelection());

		// State is read again at the next opening, so now Left is omitted and Hidden shown without
		// touching the IzMenu.
		action.setEnabled(false);
		hidden.setEnabled(true);
		assertEquals(List.of("Hidden", "", "Shown"), texts(open(menu.menu)));
	}

	@Test
	void choosingAnItemUpdatesItsStateRunsItsActionAndCallsBack() {
		final var menu = new IzMenu(shell);
		final List<Object> calls = new ArrayList<>();
		final var check = new Action("Check", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				calls.add("check " + isChecked());
			}
		};
		final var radio = new Action("Radio", IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				calls.add("radio");
			}
		};
		menu.add(check).add(radio);
		final var item = new IzMenuItem(menu, SWT.RADIO, "Item");
		item.addListener(SWT.Selection, e -> calls.add(IzMenuItem.fromEvent(e)));
		final var items = open(menu.menu);

		// Choosing the check item with selection true checks its action before run, which logs
		// 'check true'. The deselected radio action is not run. The radio IzMenuItem passes its
		// event on, and fromEvent maps it back to that item.
		choose(items[0], true);
		choose(items[1], false);
		choose(items[2], true);
		assertEquals(List.of("check true", item), calls);
		assertTrue(check.isChecked() && item.getSelection());
		// Selection set on the IzMenuItem after opening is pushed into its built MenuItem.
		item.setSelection(false);
		assertFalse(items[2].getSelection());
	}

	@Test
	void subMenuShowsItsActionsOfTheOpeningAndFollowsItsEnablement() {
		final var menu = new IzMenu(shell).omitDisabled();
		final var sub = new IzSubMenu("Align", null);
		// A null in the item list is a separator.
		menu.addItems(new Object[] { sub }, null, new Action("Cut") {
		});
		sub.add(new Action("Left") {
		}, null, new Action("Right") {
		});

		final var items = open(menu.menu);
		assertEquals(List.of("Align", "", "Cut"), texts(items));
		// The submenu's own menu is also built when it is shown, with its null as a separator.
		assertEquals(List.of("Left", "", "Right"), texts(open(items[0].getMenu())));
		sub.setEnabled(false);
		// Disabling the submenu omits it, and the separator after it, now leading, drops too.
		assertEquals(List.of("Cut"), texts(open(menu.menu)));
	}

	@Test
	void dropdownInitializersRebuildAfterTheKeptItems() {
		final var dropdown = new DropdownSelectionListener(new ToolItem(new ToolBar(shell, SWT.NONE), SWT.DROP_DOWN),
				false);
		dropdown.add("Fixed", null);
		final var openings = new int[2];
		// The first initializer adds an item numbered by how often it ran; the second only counts
		// its runs.
		dropdown.addInitializer(d -> d.add("Run " + ++openings[0], null), 1);
		dropdown.addInitializer(d -> openings[1]++, 0xFFFFFFFF);

		open(dropdown.getMenu().menu);
		// After two openings only 'Run 2' follows 'Fixed'. Initializer items are removed and
		// rebuilt on each opening while 'Fixed' stays, and the counting initializer ran both
		// times.
		assertEquals(List.of("Fixed", "Run 2"), texts(open(dropdown.getMenu().menu)));
		assertEquals(2, openings[1]);
	}

	@Test
	void splitDropdownRunsTheDefaultItemWhichFollowsTheChoice() {
		final var toolItem = new ToolItem(new ToolBar(shell, SWT.NONE), SWT.DROP_DOWN);
		final var dropdown = new DropdownSelectionListener(toolItem, true);
		final var imageA = new Image(shell.getDisplay(), 4, 4);
		final var imageB = new Image(shell.getDisplay(), 4, 4);
		try {
			final List<String> calls = new ArrayList<>();
			final var a = dropdown.add("&All\tCtrl+A", imageA, e -> calls.add("A"));
			dropdown.add("B", imageB, e -> calls.add("B"));
			// The default item's image goes onto the tool item, and its text becomes the tool tip
			// without the & marker and without the part from the tab on.
			dropdown.setDefaultSelected(a, true);
			assertSame(imageA, toolItem.getImage());
			assertEquals("All", toolItem.getToolTipText());

			// A Selection event with no detail runs the default item, logging A. Choosing B from
			// the menu runs it and makes it the default, so the next press logs B.
			toolItem.notifyListeners(SWT.Selection, new Event());
			choose(open(dropdown.getMenu().menu)[1], false);
			assertSame(imageB, toolItem.getImage());
			toolItem.notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("A", "B", "B"), calls);
		} finally {
			imageA.dispose();
			imageB.dispose();
		}
	}
}
