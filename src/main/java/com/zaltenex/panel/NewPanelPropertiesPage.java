package com.zaltenex.panel;

import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EUIDialog;
import com.zaltenex.panel.prop.EUIFloat;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.panel.prop.EUIPanelPart;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.function.Supplier;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Second page of the New Panel wizard: the kind of panel (panel, panel part, dialog, float) and the layout of its
 * components. The choices are kept in the preference store for the next panel.
 */
class NewPanelPropertiesPage extends WizardPage
{
	static final String PREF_KIND = "panel.new.kind", PREF_LAYOUT = "panel.new.layout";
	@SuppressWarnings("unchecked")
	private static final Supplier<UIPanelBase>[] KINDS = new Supplier[] { EUIPanel::new, EUIPanelPart::new, EUIDialog::new, EUIFloat::new };
	@SuppressWarnings("unchecked")
	private static final Supplier<PropCnr>[] LAYOUTS = new Supplier[] { () -> new EFlexLayout(Atom.LAYOUT_MANAGER),
			() -> new EGridLayout(Atom.LAYOUT_MANAGER), () -> new EAbsoluteLayout(Atom.LAYOUT_MANAGER), () -> new EBorderLayout(Atom.LAYOUT_MANAGER) };

	private final IPreferenceStore store;
	private int kind, layout;

	NewPanelPropertiesPage(IPreferenceStore store)
	{
		super(NewPanelWizard.WIZARD_ID + ".properties", "New Panel", null);
		setDescription("Select the kind of panel and the layout of its components.");
		this.store = store;
		kind = Math.clamp(store.getInt(PREF_KIND), 0, KINDS.length - 1);
		layout = Math.clamp(store.getInt(PREF_LAYOUT), 0, LAYOUTS.length - 1);
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		Combo kinds = combo(c, "Kind:", KINDS, kind);
		kinds.addListener(SWT.Selection, e -> store.setValue(PREF_KIND, kind = kinds.getSelectionIndex()));
		Combo layouts = combo(c, "Layout:", LAYOUTS, layout);
		layouts.addListener(SWT.Selection, e -> store.setValue(PREF_LAYOUT, layout = layouts.getSelectionIndex()));
		setControl(c);
	}

	private static Combo combo(Composite parent, String label, Supplier<?>[] items, int selected)
	{
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (Supplier<?> item : items)
			combo.add(item.get() instanceof IEUICompBase b ? b.getCNDescriptionType() : ((IELayoutMgr<?>) item.get()).getCNDescriptionType());
		combo.select(selected);
		return combo;
	}

	/** @return a new panel of the chosen kind, without layout manager */
	UIPanelBase getPanel()
	{
		return KINDS[kind].get();
	}

	/** @return a new layout manager of the chosen layout, for the panel */
	PropCnr getChildProp()
	{
		return LAYOUTS[layout].get();
	}

	/** @return the description of the chosen kind and layout */
	String getSummary()
	{
		return ((IEUICompBase) getPanel()).getCNDescriptionType() + ", " + ((IELayoutMgr<?>) getChildProp()).getCNDescriptionType();
	}
}
