/*
 * A wizard page taking the name of a new file or folder and its location, a folder within one
 * module folder container. The constructor picks the first location from the wizard's selection
 * and registers the page with the wizard, which later reads getFileName and getLocation.
 * createControl shows a tree made only of folder containers under root and keeps location in step
 * with the tree selection. Each name edit and each selection change re-validates the page. For
 * NewFolderWizard the name is checked as a folder, else as a file carrying the module folder's
 * extension.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.device.GThemes;

import java.util.ArrayList;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of a {@link NewWizard} taking the name of the new file (or folder) and its location: a
 * folder of the module folder.
 */
public class NewWizardPage extends WizardPage {
	private final NewWizard wizard;
	/**
	 * Package visible, since NewWizard reads its extension to name the file.
	 */
	final ModuleFolder moduleFolder;
	private final ModuleFolderPropCnr root;
	private final boolean showFolderSettings;
	private Text nameText;
	private TreeViewer tree;
	private Label settingsLabel;
	/**
	 * Never null: it starts at initialLocation and falls back to root when the tree selection
	 * becomes empty.
	 */
	private FolderPropCnr location;

	/**
	 * @param moduleFolder       the module folder of the file
	 * @param root               the container of the module folder, the top location
	 * @param showFolderSettings whether the themes the chosen folder allows are shown
	 */
	public NewWizardPage(NewWizard wizard,String pageName,String title,String description,ModuleFolder moduleFolder,ModuleFolderPropCnr root,boolean showFolderSettings) {
		super(pageName,title,null);
		setDescription(description);
		this.wizard=wizard;
		this.moduleFolder=moduleFolder;
		this.root=root;
		this.showFolderSettings=showFolderSettings;
		location=initialLocation();
		// setNamePage keeps only the first page registered, so the first page built is the one the
		// wizard reads.
		wizard.setNamePage(this);
	}

	/** @return the folder of the selection of the wizard when it is in the module folder, else the module folder */
	private FolderPropCnr initialLocation() {
		Object o=wizard.selection.getFirstElement();
		// A designer is mapped to its container, then its parents are climbed to the first folder
		// container that is root or below it; a selection in another module folder ends at root.
		GProp<?> p=o instanceof DesignerProp d ? d.getPropCnr() : o instanceof GProp<?> g ? g : null;
		for (;p!=null;p=p.getParent()) {
			if (p instanceof FolderPropCnr f && (f==root || f.isPropChildOf(root))) return f;
		}
		return root;
	}

	/** @return the name entered */
	String getFileName() {
		return nameText.getText().trim();
	}

	/** @return the folder chosen */
	FolderPropCnr getLocation() {
		return location;
	}

	private boolean isFolderWizard() {
		return wizard instanceof NewFolderWizard;
	}

	@Override
	public void createControl(Composite parent) {
		ApplicationUI ui=ApplicationUI.getInstance();
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout(2,false);
		layout.marginWidth=layout.marginHeight=layout.verticalSpacing=ui.s10();
		c.setLayout(layout);
		new Label(c,SWT.NONE).setText(isFolderWizard() ? "Folder &name:" : "&Name:");
		nameText=new Text(c,SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		nameText.addListener(SWT.Modify,e->validatePage());
		Label l=new Label(c,SWT.NONE);
		l.setText("&Location in '"+moduleFolder.title+"':");
		l.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false,2,1));
		tree=new TreeViewer(c,SWT.BORDER|SWT.SINGLE);
		GridData gd=new GridData(SWT.FILL,SWT.FILL,true,true,2,1);
		gd.heightHint=ui.cy(200);
		tree.getControl().setLayoutData(gd);
		tree.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The only top element is root, so the module folder shows as a single top node.
				return new Object[] { root };
			}

			@Override
			public Object[] getChildren(Object element) {
				ArrayList<FolderPropCnr> al=new ArrayList<>();
				// Only folder containers become children; files and other props are not shown.
				for (GProp<?> p : ((FolderPropCnr)element).getProps()) {
					if (p instanceof FolderPropCnr f) al.add(f);
				}
				return al.toArray();
			}

			@Override
			public Object getParent(Object element) {
				// root reports no parent, so the tree never climbs above the module folder.
				return element==root ? null : ((FolderPropCnr)element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				// Computes the children list each time it is asked.
				return getChildren(element).length>0;
			}
		});
		tree.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element==root ? moduleFolder.title : ((FolderPropCnr)element).getPropName();
			}

			@Override
			public Image getImage(Object element) {
				return element==root ? moduleFolder.getFolderImage() : ui.getImage("folder.png");
			}
		});
		tree.setInput(root);
		// Level 0 expands only the ancestors of location, so the selection set next is visible.
		tree.expandToLevel(location,0);
		tree.setSelection(new StructuredSelection(location),true);
		tree.addSelectionChangedListener(e->{
			Object o=tree.getStructuredSelection().getFirstElement();
			// An empty selection falls back to root, keeping location non-null for validatePage.
			location=o instanceof FolderPropCnr f ? f : root;
			validatePage();
		});
		// The themes label exists only when requested, which is why validatePage checks it for
		// null.
		if (showFolderSettings) {
			settingsLabel=new Label(c,SWT.WRAP);
			settingsLabel.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
		}
		setControl(c);
		validatePage();
		nameText.setFocus();
	}

	private void validatePage() {
		if (settingsLabel!=null) {
			// A null mask is shown as all themes allowed.
			GThemes t=location.getThemesMask(null);
			settingsLabel.setText("Themes allowed by the folder: "+(t!=null ? t.toString() : "all"));
		}
		String name=getFileName(), error=null;
		IFolder folder=location.getIFolder();
		if (name.isEmpty()) error="Enter the name";
		else if (!name.matches("[\\p{L}\\p{N}_][\\p{L}\\p{N}_\\- ]*")) error="The name may hold letters, digits, '_', '-' and spaces, and starts with a letter, digit or '_'";
		else if (folder==null) error="The location has no folder";
		else if (isFolderWizard() ? folder.getFolder(name).exists() : folder.getFile(moduleFolder.extension!=null ? name+'.'+moduleFolder.extension : name).exists())
			error="'"+name+"' exists already in this location";
		// An empty name shows no message yet still leaves the page incomplete, so a fresh page
		// opens without an error.
		setErrorMessage(name.isEmpty() ? null : error);
		setPageComplete(error==null);
	}
}
