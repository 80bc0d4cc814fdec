/*
 * Shows the designer settings in the workbench preference dialog. init attaches the plugin's
 * preference store only when both the activator and its store exist. createContents builds a
 * PanelPrefComposite over the shared designer parameters, and the composite reports validity back
 * through onValidate, which enables or disables the page. performOk and performApply push the
 * edited values into those parameters and then save them. They, like performDefaults, use pane, so
 * they need createContents to have run first.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.clientpref.PanelPrefComposite;
import com.zaltenex.validator.IValidationMessage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents the preference page
 * that is to be displayed within the preference dialog.
 */

public class GeneralPreferencePage extends PreferencePage implements IValidationMessage, IWorkbenchPreferencePage {

    private PanelPrefComposite pane;

    @Override
    public void init(IWorkbench workbench) {
        // obtain a IPreferenceStore from the plugin Activator
        Activator plugin = Activator.getInstance();
        if (plugin != null) {
            IPreferenceStore store = plugin.getPreferenceStore();
            if (store != null) {
                // set the Preference Store
                setPreferenceStore(store);
            }
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        pane = new PanelPrefComposite(parent, Preference.getInstance().getDesignerParameters(), this);
        return pane;
    }

    @Override
    protected void performDefaults() {
        pane.setDefaults();
    }

    @Override
    protected void performApply() {
        performOk();
    }

    @Override
    public boolean performOk() {
        Preference preference = Preference.getInstance();
        // When apply fails, this returns false before saving, so nothing is written to the store
        // and the dialog stays open.
        if (!pane.apply(preference.getDesignerParameters())) return false;

        preference.saveToStore(1);
        return true;
    }

    @Override
    public boolean performCancel() {
        return true;
    }

    @Override
    public void onValidate(boolean valid) {
        setValid(valid);
    }
}
