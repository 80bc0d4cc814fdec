/*
 * Creates a module project from the two startup pages. performFinish runs the creation in the
 * wizard container, and the public static createModuleProject lets other callers run the same
 * steps with optional feedback and no progress UI. The steps are: create and open the project,
 * give it the Java nature, the src source folder, the default JRE and the bin output, create the
 * module folders, write the settings with an app entry and optional text tables, and then
 * associate the module nature. Page 2 is visited and required only when page 1 asks for text
 * tables.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.setup.UIFeedBack;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The New Module Project wizard: a Java project (source folder src, output bin, the JRE) with the
 * module settings, optionally text tables, and the module nature. The setup wizard uses its pages
 * and {@link #createModuleProject} too.
 */
public class NewModuleProjectWizardStartup extends Wizard implements INewWizard {
	private NewModuleProjectWizardStartupPage1 page1;
	private NewModuleProjectWizardStartupPage2 page2;

	public NewModuleProjectWizardStartup() {
		setWindowTitle("New Module Project");
		setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/new_iizi_module.png"));
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench,IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		addPage(page1=new NewModuleProjectWizardStartupPage1(0,null));
		addPage(page2=new NewModuleProjectWizardStartupPage2(page1,0,"texts"));
		Activator.checkEnabledOrStarting(getShell(),this);
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// With text tables off, page 1 has no next page, so Next is disabled and page 2 is
		// skipped.
		return page==page1 && !page1.useTextTables ? null : super.getNextPage(page);
	}

	@Override
	public boolean canFinish() {
		// Page 2 must be complete only when text tables are used.
		return page1.isPageComplete() && (!page1.useTextTables || page2.isPageComplete());
	}

	@Override
	public boolean performFinish() {
		try {
			// The run is forked and cannot be cancelled. The runnable may only throw
			// InvocationTargetException or InterruptedException, so a CoreException is wrapped
			// here and unwrapped with getCause below.
			getContainer().run(true,false,m->{
				try {
					createModuleProject(null,page1,page2,m);
				}
				catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		}
		catch (InvocationTargetException e) {
			Activator.openError(getShell(),getWindowTitle(),"The module project '"+page1.getProjectName()+"' could not be created.",e.getCause());
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * Create the module project of the pages.
	 *
	 * @param feedBack tells the steps to the user, or null
	 */
	public static void createModuleProject(UIFeedBack<String> feedBack,NewModuleProjectWizardStartupPage1 page1,NewModuleProjectWizardStartupPage2 page2) throws CoreException {
		createModuleProject(feedBack,page1,page2,new NullProgressMonitor());
	}

	private static void createModuleProject(UIFeedBack<String> feedBack,NewModuleProjectWizardStartupPage1 page1,NewModuleProjectWizardStartupPage2 page2,
			IProgressMonitor monitor) throws CoreException {
		String name=page1.getProjectName();
		IWorkspace ws=ResourcesPlugin.getWorkspace();
		IProject project=ws.getRoot().getProject(name);
		// The existence check comes before any resource is made, so an existing project is never
		// changed.
		if (project.exists()) throw new CoreException(new Status(IStatus.ERROR,Activator.PLUGIN_ID,"A project '"+name+"' exists already"));
		// Six ticks, one per split(1): create, open, class path, module folders, settings file and
		// nature.
		SubMonitor sm=SubMonitor.convert(monitor,"Creating module project '"+name+"'",6);
		step(feedBack,sm,"Creating the Java project '"+name+"'...");
		project.create(ws.newProjectDescription(name),sm.split(1));
		project.open(sm.split(1));
		// natures set on an open project are configured: the Java nature adds the Java builder
		IProjectDescription d=project.getDescription();
		// Replaces the natures with only the Java nature; the module nature is added last by
		// associateNature.
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(d,null);
		IFolder src=project.getFolder("src");
		src.create(true,true,null);
		// The raw class path holds just the src source entry and the default JRE container, with
		// output to bin.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
				project.getFullPath().append("bin"),sm.split(1));
		ModuleModel.createFolders(project,null,sm.split(1));
		step(feedBack,sm,"Writing the module settings...");
		ModuleProjectSettings settings=new ModuleProjectSettings(Atom.SETTINGS);
		ModuleApp app=new ModuleApp(Atom.get("app"));
		settings.addProp2(app);
		app.addProp2(new StringProp(Atom.get("appID"),appID(name)));
		app.addProp2(new StringProp(Atom.get("version"),"1.0.0"));
		app.addProp2(new StringProp(Atom.NAME,name));
		if (page1.useTextTables) {
			String table=page2.getTableName();
			// The text tables go into the text module folder, which createFolders made above.
			IFolder texts=project.getFolder(ModuleModel.MODULE_FOLDER+"/"+Folder.TEXT.folderName);
			String ref=Folder.TEXT.folderName+"/"+table;
			writeTextTable(texts,table,page2.getLanguage(),null);
			// Each other language gets a table derived from the base, e.g. table texts with pt-BR
			// becomes texts_pt_BR referring to the text folder name plus /texts.
			for (String l : page2.getOtherLanguages()) writeTextTable(texts,table+"_"+l.replace('-','_'),l,ref);
			app.addProp2(new TextTableReference(Atom.get("defaultTextTable"),ref));
		}
		// The settings are saved after the tables are written, so the defaultTextTable reference
		// points at an existing file.
		Activator.savePropertiesFile(settings,project.getFile(ModuleModel.SETTINGS_FILE),sm.split(1));
		step(feedBack,sm,"Adding the module nature...");
		ModuleNature.associateNature(project,null,sm.split(1));
	}

	private static void step(UIFeedBack<String> feedBack,SubMonitor sm,String text) {
		sm.subTask(text);
		// Feedback is optional; the monitor always gets the subtask.
		if (feedBack!=null) feedBack.updateFeedBack(text);
	}

	/** @return the application ID of a project name: lower case letters, digits and dots, starting with a letter */
	static String appID(String name) {
		StringBuilder b=new StringBuilder();
		// Traced: "My Project 2" becomes "my project 2", which splits to my, project and 2. The
		// part 2 becomes empty once its leading digits are stripped and is skipped, giving
		// "my.project". A name with no usable part, such as "123", yields "app".
		for (String part : name.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
			part=part.replaceFirst("^[0-9]+","");
			// A part is skipped when the current length plus its own reaches 64, but a later,
			// shorter part can still be added.
			if (!part.isEmpty() && b.length()+part.length()<64) b.append(b.length()>0 ? "." : "").append(part);
		}
		return b.length()>0 ? b.toString() : "app";
	}

	private static void writeTextTable(IFolder folder,String name,String language,String baseReference) throws CoreException {
		// Each table is a data container holding its language code; a derived table also holds the
		// reference to its base table.
		TextTable t=new EditorTextTable(Atom.DATA_CONTAINER);
		t.addProp2(new StringProp(Atom.get(TextTable.LANGUAGE_CODE),language));
		if (baseReference!=null) t.addProp2(new TextTableReference(Atom.get(TextTable.BASE_TEXT_TABLE),baseReference));
		Activator.savePropertiesFile(t,folder.getFile(name+"."+Folder.TEXT.fileExtension.extension),null);
	}
}
