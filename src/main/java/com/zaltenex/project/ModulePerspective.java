package com.zaltenex.project;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The design perspective of module projects: the project explorer and the outline beside the
 * editors, problems, properties and console below them, with the New wizards of the designer.
 */
public class ModulePerspective implements IPerspectiveFactory {
	public static final String PERSPECTIVE_ID="com.zaltenex.project.ModulePerspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editors=layout.getEditorArea();
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER,IPageLayout.LEFT,0.22f,editors);
		layout.addView(IPageLayout.ID_OUTLINE,IPageLayout.RIGHT,0.78f,editors);
		IFolderLayout bottom=layout.createFolder("bottom",IPageLayout.BOTTOM,0.72f,editors);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addView(IPageLayout.ID_PROP_SHEET);
		bottom.addView("org.eclipse.ui.console.ConsoleView");
		layout.addNewWizardShortcut(NewModuleProjectWizardStartup.class.getName());
		layout.addNewWizardShortcut(NewFolderWizard.class.getName());
		layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut(JavaUI.ID_PACKAGES);
		layout.addPerspectiveShortcut(JavaUI.ID_PERSPECTIVE);
	}
}
