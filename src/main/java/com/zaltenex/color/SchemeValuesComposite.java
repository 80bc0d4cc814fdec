/*
 * Shows and edits the light and dark scheme values of a single palette color, which stays fixed
 * for the composite's lifetime; the owner disposes it and creates a new one for another color.
 * Each SchemeRow adds six widgets to a six-column grid, so one row fills one grid line. On
 * refresh, each row's update reads the stored value, resolves it through DesignerPalette and
 * repaints its swatch. The Literal and Points at dialogs and the Clear button all pass through
 * applyChange, which runs a SetPropOperation through PropHelper so the change can be undone, and
 * then refreshes.
 */
package com.zaltenex.color;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.ColorDialog;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.ColorReference;
import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PaletteColor;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The details shown for the selected palette color: two rows, one per
 * scheme value (Light and Dark), each with a swatch, the current value, the
 * resolved color and the saved family, and Literal/Points at/Clear buttons.
 */
public class SchemeValuesComposite extends Composite {
	/**
	 * Used both as the dialog's filter and as its accepted types, so only palette colors can be
	 * picked.
	 */
	private static final Class<?>[] acceptedTypes = new Class<?>[] { PaletteColor.class };

	private final ApplicationUI appUI = ApplicationUI.getInstance();
	private final PaletteColor paletteColor;
	private final ModuleModel moduleModel;
	private final IPropUndoRedo undoRedo;
	private final SchemeRow lightRow;
	private final SchemeRow darkRow;

	public SchemeValuesComposite(Composite parent, PaletteColor paletteColor, ModuleModel moduleModel, IPropUndoRedo undoRedo) {
		super(parent,SWT.NONE);
		this.paletteColor = paletteColor;
		this.moduleModel = moduleModel;
		this.undoRedo = undoRedo;

		// Six columns match the six widgets each SchemeRow creates: label, swatch, value, Literal,
		// Points at and Clear.
		GridLayout layout = new GridLayout(6,false);
		layout.marginWidth = appUI.s8();
		layout.marginHeight = appUI.s8();
		layout.horizontalSpacing = appUI.s8();
		layout.verticalSpacing = appUI.s5();
		this.setLayout(layout);
		
		lightRow = new SchemeRow(this,"light","Light:","The color in the light scheme, the platform default");
		darkRow = new SchemeRow(this,"dark","Dark:","The color in the dark scheme; undefined uses the light value");

		refresh();
	}

	public void refresh() {
		// Once either the composite or the color is disposed, a refresh does nothing.
		if(this.isDisposed() || paletteColor.isDisposed()) return;
		lightRow.update();
		darkRow.update();
		this.layout(true,true);
	}

	private void chooseLiteral(SchemeRow row) {
		// argb is the resolved color, so a row that points at another color opens the dialog on
		// the color it resolves to. A row with no value starts from opaque mid gray.
		int initial = row.hasValue ? row.argb : 0xFF808080;
		GColor chosen = new ColorDialog(getShell(),initial,true).open();
		if(chosen != null) {
			applyChange(row,new ColorProp(Atom.get(row.scheme),chosen),"Set " + row.scheme + " color");
		}
	}

	private void choosePointAt(SchemeRow row) {
		// only palette colors can be selected; a color pointing at itself is refused
		String current = paletteColor.getSchemeValue(row.scheme) instanceof ColorReference cr ? cr.getReference() : null;
		String selected = new SelectPropDialog(getShell(),"Select the palette color to point at",appUI.getImage("color.png"),moduleModel,null,new SelectPropViewerFilter(acceptedTypes),acceptedTypes,current,-1).open();
		if((selected != null) && !selected.isEmpty()) {
			// Only a direct self-reference is refused, by comparing the full reference names.
			if(selected.equals(paletteColor.getReferencePropName())) {
				ILog.WARNING(SchemeValuesComposite.class,"A palette color cannot point at itself: " + selected);
				return;
			}
			applyChange(row,new ColorReference(Atom.get(row.scheme),selected),"Point " + row.scheme + " at palette color");
		}
	}

	// applies the operation, null clears the scheme value
	private void applyChange(SchemeRow row,GProp<?> value,String label) {
		try {
			// The operation is added both to this editor's undo context and, through PropHelper,
			// to the color's context. The constructor clones the props, which is where
			// CloneNotSupportedException can arise; it is logged, and the refresh below runs in
			// either case.
			SetPropOperation operation = new SetPropOperation(label,paletteColor,Atom.get(row.scheme),value,undoRedo);
			operation.addContext((IUndoContext)undoRedo.getUndoContext());
			PropHelper.addUndoContext(paletteColor,operation);
			PropHelper.executeOperation(this.getShell(),operation);
		} catch(CloneNotSupportedException e) {
			ILog.SEVERE(SchemeValuesComposite.class,label + " failed",e);
		}
		refresh();
	}

	// One row per scheme value
	private final class SchemeRow {
		private final String scheme;
		private final Canvas swatch;
		private final Label valueLabel;

		/**
		 * Both hold the result of the last update and are read by the swatch's paint listener.
		 */
		private int argb;
		private boolean hasValue;

		private SchemeRow(Composite parent,String scheme,String label,String tooltip) {
			this.scheme = scheme;

			Label rowLabel = new Label(parent,SWT.LEFT);
			rowLabel.setText(label);
			rowLabel.setToolTipText(tooltip);
			rowLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));

			swatch = new Canvas(parent,SWT.BORDER);
			GridData data = new GridData(SWT.LEFT,SWT.CENTER,false,false);
			data.widthHint = appUI.cx(45);
			data.heightHint = appUI.cyProperty();
			swatch.setLayoutData(data);
			swatch.addPaintListener(e -> {
				if(!hasValue) return;
				// The ARGB value is split into RGB channels for the color and alpha for the GC.
				// For example, 0x80FF0000 paints red at alpha 128, blending with the canvas behind
				// it. Alpha is reset to 255 afterwards.
				org.eclipse.swt.graphics.Color color = new org.eclipse.swt.graphics.Color(new RGB((argb >> 16) & 0xFF,(argb >> 8) & 0xFF,argb & 0xFF));
				e.gc.setBackground(color);
				e.gc.setAlpha((argb >> 24) & 0xFF);
				e.gc.fillRectangle(e.x,e.y,e.width,e.height);
				e.gc.setAlpha(255);
			});
			
			valueLabel = new Label(parent,SWT.LEFT);
			valueLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));

			Button literalButton = new Button(parent,SWT.PUSH);
			literalButton.setText("Literal...");
			literalButton.setToolTipText("Choose a literal color for the " + scheme + " scheme");
			literalButton.addListener(SWT.Selection,e -> chooseLiteral(this));

			Button pointsAtButton = new Button(parent,SWT.PUSH);
			pointsAtButton.setText("Points at...");
			pointsAtButton.setToolTipText("Let the " + scheme + " scheme follow another palette color");
			pointsAtButton.addListener(SWT.Selection,e -> choosePointAt(this));

			Button clearButton = new Button(parent,SWT.PUSH);
			clearButton.setText("Clear");
			clearButton.setToolTipText("Remove the " + scheme + " value: the light value, then the platform role of the same name, is used instead");
			clearButton.addListener(SWT.Selection,e -> applyChange(this,null,"Clear " + scheme + " value"));
		}

		private void update() {
			GProp scheme = paletteColor.getSchemeValue(this.scheme);
			String value;
			// The text is "(undefined)", the literal value or "inherit", or "points at" followed
			// by the referenced name.
			if(scheme == null) {
				value = "(undefined)";
			} else if(scheme instanceof ColorProp cp) {
				value = cp.getColor().isInherited() ? "inherit" : cp.getColor().getString();
			} else {
				value = "points at " + ((ColorReference)scheme).getReference();
			}

			ColorResolver.Result result = DesignerPalette.resolveEntry(paletteColor,this.scheme);
			if(result.isResolved() && !result.getColor().isInherited()) {
				hasValue = true;
				argb = result.getColor().getColor();
				// The resolved color is appended only for undefined or reference values, since a
				// literal already shows its own value.
				if((scheme == null) || (scheme instanceof ColorReference)) {
					value += "  = " + result.getColor().getString();
				}
			} else {
				hasValue = false;
				// An inherited result is shown without a swatch and without a detail; only a
				// failed resolution adds the detail text.
				if(!result.isResolved()) value += "  - unresolved: " + result.getDetail();
			}
			value +="  (" + DesignerPalette.getSavedFamily() + ")";
			
			valueLabel.setText(value);
			swatch.redraw();
		}
	}
}
