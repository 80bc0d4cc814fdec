/*
 * Builds a preferences panel in a two-column grid: a sequence of collapsible section headers, each
 * followed by the preference rows that belong to it. The constructor adds a header and then its
 * preferences, passing this panel as parent, so the order of children fixes which rows belong to
 * which header. Expanding or collapsing a header walks the children from that header to the next
 * one, hiding or showing each row. A static array keeps the section states from the last disposed
 * panel for the next one. setDefaults and apply pass through every preference in the order it was
 * created.
 */
package com.zaltenex.clientpref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class PanelPrefComposite extends Composite
{
	/**
	 * Shared by all instances: one expanded flag per section, in child order. It is written when a
	 * panel is disposed and read by the next constructor, and stays null until the first panel is
	 * disposed.
	 */
	private static boolean[] sectionExpanded;

	/**
	 * One manager wraps the given validation message sink and is handed to every preference
	 * created here.
	 */
	private final ValidatorManager validatorManager;
	/**
	 * Given to each preference when its widgets are built; apply uses its own argument instead.
	 */
	private final PropCnr propCnr;

	/**
	 * Kept in creation order so that setDefaults and apply visit preferences in the same order
	 * they appear on screen.
	 */
	private final ArrayList<IClientPref> prefs = new ArrayList<>();

	/**
	 * Zero for the first header so it sits flush at the top; addSection sets it to 5 for every
	 * later header.
	 */
	private int nextIndent;
	/**
	 * Counts headers as they are added; the constructor compares it with the saved array length
	 * before reusing saved states.
	 */
	private int sectionCount;

	public PanelPrefComposite(final Composite parent, final PropCnr propCnr, IValidationMessage vm)
	{
		super(parent, SWT.NONE);

		this.propCnr = propCnr;
		this.validatorManager = new ValidatorManager(vm);

		GridLayout gr = new GridLayout(2, false);
		gr.marginHeight = 0;
		gr.marginWidth = 0;
		gr.verticalSpacing = 5;
		gr.horizontalSpacing = 10;
		setLayout(gr);

		// Each addSection call must come before its preferences, because applySectionState treats
		// every child after a header, up to the next header, as that header's rows.
		addSection("General");
		addBoolPref("isDragDropEnabled", "Enable drag-drop between Panel Editors");
		addBoolPref("autoHideScrollbars", "Auto-hide scrollbars");
		addColorPref("backgroundColor", "Background color", false);
		addIntPref("sizeOpacity", "Size opacity (%)", 0, 100);

		addSection("Component");
		addBoolPref("isControlHoverDisplayed", "Show hover");
		addKeyPref("controlHoverToggleKey", "Enable toggle key");
		addColorPref("controlHoverBackgroundColor", "Hover background", true);

		addSection("Container");
		addBoolPref("isContainerHoverMarkDisplayed", "Show hover");
		addKeyPref("containerHoverToggleKey", "Enable toggle key");
		addColorPref("containerHoverBackgroundColor", "Hover background", true);

		addSection("Pointer and Ruler");
		addIntPref("pointerCrossSize", "Cross size", 3, 50);
		addLinePref("pointerCrossLineStyle", "Cross line style");
		addColorPref("pointerCrossLineColor", "Cross line color", true);

		addSection("Cross hair");
		addBoolPref("isPointerCrossHairDisplayed", "Show cross hair");
		addKeyPref("togglePointerCrossKey", "Enable toggle key");
		addLinePref("pointerCrossHairLineStyle", "Line style");
		addColorPref("pointerCrossHairColor", "Line color", true);

		addSection("Marks");
		addBoolPref("isMarkHoverDisplayed", "Show mark hovers");
		addKeyPref("toggleMarkHoverKey", "Enable toggle mark hovers");
		addBoolPref("isRectangleMarkIntersectionSufficient", "Intersection sufficient for rectangle marking for components");
		addBoolPref("isRectangleMarkIntersectionSufficientC", "Intersection sufficient for rectangle marking for containers");
		addBoolPref("isPathMarkIntersectionSufficient", "Intersection sufficient for path (lasso) marking for components");
		addBoolPref("isPathMarkIntersectionSufficientC", "Intersection sufficient for path (lasso) marking for containers");
		addColorPref("markLineColor", "Line color", true);
		addColorPref("markHoverBorderColor", "Hover border", true);
		addColorPref("markHoverBackgroundColor", "Hover background", true);
		addColorPref("normalMarkDecorationBorderColor", "Normal decoration border", true);
		addColorPref("normalMarkDecorationBackgroundColor", "Normal decoration background", true);
		addColorPref("referenceMarkBorderColor", "Reference border", true);
		addColorPref("referenceMarkBackgroundColor", "Reference background", true);
		addColorPref("referenceMarkDecorationBorderColor", "Reference decoration border", true);
		addColorPref("referenceMarkDecorationBackgroundColor", "Reference decoration background", true);
		addLinePref("rectangleMarkLineStyle", "Rectangle line");
		addColorPref("rectangleMarkBackgroundColor", "Rectangle background", true);
		addColorPref("pathMarkLineColor", "Path (lasso) line", true);
		addColorPref("pathMarkBackgroundColor", "Path (lasso) background", true);
		addLinePref("rulePointerLineStyle", "Ruler line style");
		addColorPref("rulePointerLineColor", "Ruler line color", true);

		addSection("Move and grid");
		addIntPref("moveBeginDistance", "Distance before move operation begins", 0, 20);
		addBoolPref("isMoveLockedToContainer", "Move components inside same container");
		addIntPref("movedControlOpacity", "Moved component opacity (%)", 0, 100);
		addIntPref("gridMovedControlOpacity", "Grid-moved component opacity (%)", 0, 100);
		addIntPref("gridMoveControlPreviewSize", "Grid-move preview size (%)", 0, 100);

		addSection("Insert/append component in drop/grid zones");
		addLinePref("dropInsertLineStyle", "Drop insert line style");
		addLinePref("dropAppendLineStyle", "Drop append line style");
		addLinePref("gridInsertLineStyle", "Grid insert line style");
		addLinePref("gridAppendLineStyle", "Grid append line style");
		addColorPref("dropInsertLineColor", "Drop insert line color", true);
		addColorPref("dropAppendLineColor", "Drop append line color", true);
		addColorPref("gridInsertLineColor", "Grid insert line color", true);
		addColorPref("gridAppendLineColor", "Grid append line color", true);
		addColorPref("dropInsertBackgroundColor", "Drop insert line background", true);
		addColorPref("dropAppendBackgroundColor", "Drop append line background", true);
		addColorPref("gridInsertBackgroundColor", "Grid insert line background", true);
		addColorPref("gridAppendBackgroundColor", "Grid append line background", true);

		addSection("Absolute layout");
		addIntPref("cxDistribute", "Distribute horizontal spacing", 0, 100);
		addIntPref("cyDistribute", "Distribute vertical spacing", 0, 100);

		addSection("Absolute layout grid");
		addIntPref("gridMarginLeft", "Grid margin left", 0, 100);
		addIntPref("gridMarginTop", "Grid margin top", 0, 100);
		addIntPref("gridMarginRight", "Grid margin right", 0, 100);
		addIntPref("gridMarginBottom", "Grid margin bottom", 0, 100);
		addIntPref("gridWidth", "Grid width", 2, 100);
		addIntPref("gridHeight", "Grid height", 2, 100);

		addSection("Grid layout");
		addBoolPref("areGridLinesDisplayed", "Display grid lines");
		addBoolPref("areEmptyCellsDisplayed", "Display empty grid cells");
		addKeyPref("gridLineToggleKey", "Enable grid line toggle keys");
		addLinePref("gridLineStyle", "Grid line line style");
		addColorPref("gridLineColor", "Grid line color", true);
		addColorPref("gridCellBackgroundColor", "Grid cell background", true);
		addIntPref("extendGridWidth", "Extend grid width", 10, 200);
		addIntPref("extendGridHeight", "Extend grid height", 10, 200);

		addSection("Guides and grid");
		addBoolPref("snapToGuides", "Snap to guides");
		addBoolPref("areGuidesDisplayed", "Show guides, hidden guides are not snapped to");
		addBoolPref("areGuidesLocked", "Lock guides");
		addColorPref("guideColor", "Guide color", true);
		addColorPref("guideNumberColor", "Guide number color", true);
		addBoolPref("isPanelGridDisplayed", "Show grid, the grid snaps whether shown or not");
		addIntPref("panelGridCx", "Grid step X", 4, 40);
		addIntPref("panelGridCy", "Grid step Y", 4, 40);
		addColorPref("panelGridDotColor", "Grid dot color", true);

		addSection("Snap");
		addBoolPref("isSnapActivated", "Activate snap");
		addKeyPref("toggleSnapKey", "Enable snap toggle keys");
		addIntPref("snapDistanceX", "Snap distance X", 0, 20);
		addIntPref("snapDistanceY", "Snap distance Y", 0, 20);
		addIntPref("unsnapDistanceX", "Un-snap distance X", 1, 30);
		addIntPref("unsnapDistanceY", "Un-snap distance Y", 1, 30);
		addIntPref("unsnapDistance", "Un-snap distance (diagonal)", 2, 50);
		addBoolPref("isSnapPaintOnly", "Only show snap lines, do not snap");
		addBoolPref("snapUseVisibleRect", "Snap the visible component, not its outer frame");
		addBoolPref("snapToContainer", "Snap to the container edges and center");
		addBoolPref("snapToGrid", "Snap to the grid, shown or not");
		addColorPref("snapLineColor", "Snap line color", true);
		addLinePref("snapLineStyle", "Snap line style");
		addLinePref("snapCentreLineStyle", "Snap center line style");
		addIntPref("snapMaxLines", "Maximum snap lines shown", 1, 20);
		addBoolPref("isSnapLabelDisplayed", "Label the held snap line");
        addBoolPref("snapLabelShowsValue", "Show the position in the label");
		addIntPref("snapLabelFontSize", "Snap label font size", 7, 24);
		addColorPref("snapLabelColor", "Snap label color", true);
		addColorPref("snapLabelBackgroundColor", "Snap label background", true);

		// Set initial expanded state. The first time the first 3 sections
		// are expanded, then the expanded sections state is remembered
		// and used as the state next time.
		//
		int i = 0;
		// Saved states are reused only if their count matches this panel's 13 sections; otherwise
		// indexing the array could run past its end, so the default is used instead.
		if ((sectionExpanded == null)
			|| (sectionExpanded.length != sectionCount))
		{
			for (Control control : getChildren())
			{
				if (control instanceof ExpandableComposite section)
				{
					// The post-increment makes i 0, 1 and 2 true and every later index false, so
					// only the first three sections open.
					boolean expanded = (i++ < 3);
					section.setExpanded(expanded);
					// No relayout is requested here because the panel is still being built and its
					// parent lays it out later.
					applySectionState(section, expanded, false);
				}
			}
		}
		else
		{
			for (Control control : getChildren())
			{
				if (control instanceof ExpandableComposite section)
				{
					boolean expanded = sectionExpanded[i++];
					section.setExpanded(expanded);
					applySectionState(section, expanded, false);
				}
			}
		}

		// Copied into a final local for the lambda; it equals the number of headers found in the
		// loop above.
		final int sections = i;
		addListener(SWT.Dispose, (Event e) ->
		{
			int index = 0;
			// A new array replaces the static one so that the next constructor reads the states
			// the user left here.
			sectionExpanded = new boolean[sections];
			for (Control control : getChildren())
			{
				if (control instanceof ExpandableComposite section)
				{
					// Headers are visited in the same child order the constructor used, so index k
					// always refers to the same section.
					sectionExpanded[index++] = section.isExpanded();
				}
			}
		});
	}

	private void addSection(String text)
	{
		// Spans both grid columns so the header takes a whole row.
		GridData gd = new GridData(SWT.FILL, SWT.LEFT, true, false, 2, 1);
		gd.verticalIndent = nextIndent;

		// Every header after the first gets a 5 pixel gap above it.
		nextIndent = 5;
		sectionCount++;

		final ExpandableComposite section =
			new ExpandableComposite(this, SWT.NONE);
		section.setLayoutData(gd);
		section.setFont(ApplicationUI.getInstance().getBoldFont());
		section.setText(text);
		// This is only a starting state; the constructor overrides it once all sections exist.
		section.setExpanded(true);

		section.addExpansionListener(new ExpansionAdapter()
		{
			@Override
			public void expansionStateChanged(ExpansionEvent e)
			{
				boolean expanded = e.getState();
				// A user toggle needs a relayout, so updateUI is true here, unlike the
				// constructor's calls.
				applySectionState(section, expanded, true);
			}
		});
	}

	private void applySectionState(
		ExpandableComposite section, boolean expanded, boolean updateUI)
	{
		// Finds the header's position by a linear scan; afterwards i is one past the header. The
		// header must be a child of this panel, or the scan runs off the end of the array.
		Control[] controls = getChildren();
		int i = 0, nc = controls.length;
		while (controls[i++] != section)
			;

		// Stops at the next header or at the last child, so only this section's rows change.
		while (i < nc)
		{
			Control control = controls[i++];
			if (control instanceof ExpandableComposite)
				break;

			// Assumes every row control carries GridData. Setting exclude removes a hidden row
			// from the layout so it leaves no gap, and setVisible hides or shows the row itself.
			GridData gd = (GridData)control.getLayoutData();
			gd.exclude = !expanded;
			control.setVisible(expanded);
		}

		if (updateUI)
		{
			Composite parent = getParent();
			// Both flags make the layout recompute cached sizes through all descendants, since row
			// visibility changed deep inside.
			parent.layout(true, true);

			// Walks up to the nearest ScrolledComposite ancestor, ending with null if there is
			// none.
			while ((parent != null)
				   && !(parent instanceof ScrolledComposite))
			{
				parent = parent.getParent();
			}

			if (parent instanceof ScrolledComposite)
			{
				ScrolledComposite sc = (ScrolledComposite)parent;
				// The content's preferred height shrinks when a section collapses and grows when
				// one expands. Setting it as the minimum height keeps the scroll range matched to
				// the content, so a collapsed panel does not leave empty scroll space.
				Point extent = sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
				sc.setMinHeight(extent.y);
			}
		}
	}

	/**
	 * Each add method builds its widgets at once as children of this panel, so rows appear in call
	 * order under the most recent header. min and max are passed to IntPref unchanged, for example
	 * 0 to 100 for the percentage fields.
	 */
	private void addIntPref(String name, String label, int min, int max)
	{
		IntPref pref = new IntPref(name, label, min, max);
		pref.createContents(this, propCnr, validatorManager);

		prefs.add(pref);
	}

	/**
	 * addInherit is passed through to ColorPref; the constructor gives false only for the general
	 * background color.
	 */
	private void addColorPref(String name, String label, boolean addInherit)
	{
		ColorPref pref = new ColorPref(name, label, addInherit);
		pref.createContents(this, propCnr, validatorManager);

		prefs.add(pref);
	}

	private void addLinePref(String name, String label)
	{
		LinePref pref = new LinePref(name, label);
		pref.createContents(this, propCnr, validatorManager);

		prefs.add(pref);
	}

	private void addBoolPref(String name, String label)
	{
		BoolPref pref = new BoolPref(name, label);
		pref.createContents(this, propCnr, validatorManager);

		prefs.add(pref);
	}

	private void addKeyPref(String name, String label)
	{
		KeyPref pref = new KeyPref(name, label);
		pref.createContents(this, propCnr, validatorManager);

		prefs.add(pref);
	}

	/**
	 * Resets every preference in creation order; nothing is saved until apply is called.
	 */
	public void setDefaults()
	{
		for (IClientPref pref : prefs)
		{
			pref.setDefaults();
		}
	}

	/**
	 * Returns true only if every preference returns a null error. At the first non-null error it
	 * stops: preferences before it have already been applied and later ones are not tried.
	 */
	public boolean apply(PropCnr propCnr)
	{
		for (IClientPref pref : prefs)
		{
			String error = pref.apply(propCnr);
			if (error != null)
			{
				// The error dialog is modal and uses this panel's shell as parent, with the
				// preference's message appended as the cause.
				MessageDialog.openError(
					getShell(),
					"Apply error",
					"Failed saving settings.\n\nCause: " + error);

				return false;
			}
		}

		return true;
	}
}
