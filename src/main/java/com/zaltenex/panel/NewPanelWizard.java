/*
 * Runs the New Panel wizard over three pages added in a fixed order: location and name, then
 * properties, then confirm. The confirm page is built last because it reads from the two pages
 * before it. On finish, the panel from the properties page is cloned and gets a clone of its child
 * property. The application's text table becomes its default when one exists, and mobile panels
 * get fixed desktop and mobile themes. The confirm page then applies its choices before the file
 * is created.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;

import org.eclipse.jface.preference.IPreferenceStore;

public class NewPanelWizard extends NewWizard {

    public static final String WIZARD_ID = NewPanelWizard.class.getName();

    private NewPanelPropertiesPage propertiesPage;
    private NewPanelConfirmPage confirmPage;
    private final IPreferenceStore preferenceStore = Activator.getInstance().getPreferenceStore();

    /**
     * Creates a new wizard.
     */
    public NewPanelWizard() {
        super("New Panel", "new_panel.png");
    }

    @Override
    protected void addWizardPages() {
        final NewWizardPage newPage = new NewWizardPage(this, WIZARD_ID + ".page2", "New Panel", "Enter panel name and select location.", model.getPanelModuleFolder(), model.getPanelModuleFolder().getContainer(), true);
        addPage(newPage);
        propertiesPage = new NewPanelPropertiesPage(preferenceStore);
        addPage(propertiesPage);
        confirmPage = new NewPanelConfirmPage(newPage, preferenceStore, propertiesPage);
        addPage(confirmPage);
    }

    @Override
    public boolean performFinish() {
        boolean isMobile = confirmPage.isMobile();
        // For mobile panels, the default mobile devices are checked on this wizard's shell before
        // the panel is built.
        if (isMobile) UIDevices.checkCreateDefaultMobileDevices(getShell());
        // Cloning keeps the panel and the child property added to it separate from the objects the
        // properties page holds.
        UIPanelBase panel = propertiesPage.getPanel().clone();
        try {
            panel.addProp2((IGProp) propertiesPage.getChildProp().clone());
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }

        TextTable textTable = model.getSettings().getModuleApp().getTextTable();
        if (textTable != null) panel.setDefaultTextTable(textTable.getReferencePropName());

        if (isMobile) {
            EditorPropCnr prop = ((IEUICompCommon) panel).getEditorPropCnr(true);
            prop.setString("desktopTheme", UIThemes.Name.DESKTOP_FLAT.name);
            prop.setString("mobileTheme", UIThemes.Name.MOBILE_IOS_7.name);
        }

        confirmPage.applyTo(panel);
        // A null result from createNewFile makes finish return false, which leaves the wizard
        // open.
        if (createNewFile(panel) != null) return true;
        else return false;
    }

    @Override
    public boolean canFinish() {
        //requires the selected page to be the last and also need to have canFinish.
        return getContainer().getCurrentPage() == confirmPage ? super.canFinish() : false;
    }
}
