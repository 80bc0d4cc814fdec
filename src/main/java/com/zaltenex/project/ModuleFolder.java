package com.zaltenex.project;

import com.zaltenex.ApplicationUI;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * An IIZI Module Folder under the Module nature.
 */
public class ModuleFolder {
	public final String name;
	public final String title;		// plural
	public final String description;
	public final ImageDescriptor folderImageDescriptor;
	public final String itemTitle;	// singular
	public final ImageDescriptor itemImageDescriptor;
	public final String extension;
	public final boolean isAssets;
	public final int category;

	private final ModuleModel model;
	private final IProject project;
	private final IFolder folder;
	private final String directoryPath;
	private final ModuleFolderPropCnr container;
	private final PropertyEditorSetup folderSetup;
	/**
	 * A prop is accepted when its class matches exactly or is a subclass of one of these; see
	 * isPropertyClassAccepted.
	 */
	private final HashSet<Class<? extends PropCnr>> acceptedPropertyClasses= new HashSet<>();

	private Image folderImage;
	private Image itemImage;

	/**
	 * Utility method that returns the ModuleFolder instance, if all the DesignerProps
	 * in the list belong to the same ModuleFolder, null otherwise.
	 */
	public static ModuleFolder getModuleFolder(final ArrayList<DesignerProp> selected) {
		// An empty selection gives null. So does any folder or root entry, or entries from
		// different ModuleFolders, compared by reference.
		if (selected.isEmpty())
			return null;
		final ModuleFolder folder= selected.get(0).getFolder();
		for (final DesignerProp prop : selected)
			if (prop.isFolder || prop.isRoot || prop.getFolder() != folder)
				return null;
		return folder;
	}

	/**
	 * Construct a base ModuleFolder with the base folder extension, title, description
	 * and resource type and the Module Model.
	 *
	 * @param model			the Module Model
	 * @param folder			the base folder
	 */
	ModuleFolder(final ModuleModel model, final Folder folder) {
		// Only Folder.ASSETS yields isAssets true.
		this(model, folder.folderName, folder.title, folder.itemTitle, folder.description, folder.getImageDescriptor(),
				folder.fileExtension.getImageDescriptor(), folder.fileExtension.extension, folder == Folder.ASSETS,
				folder.category, folder.folderSetup);
	}

	/**
	 * Plug-in folders are never assets, always get category -50, and have no folder settings
	 * setup.
	 */
	ModuleFolder(final ModuleModel model, final PluginDescriptor folderDescriptor) {
		this(model, folderDescriptor.directory, folderDescriptor.directoryTitle,
				folderDescriptor.fileTitle,	folderDescriptor.directoryDescription,
				folderDescriptor.directoryImageDescriptor, folderDescriptor.fileImageDescriptor,
				folderDescriptor.fileExtension, false, -50, null);
	}

	private ModuleFolder(final ModuleModel model, final String name, final String title, final String itemTitle, final String description,
			final ImageDescriptor folderImageDescriptor, final ImageDescriptor itemImageDescriptor, final String extension,
			final boolean isAssets, final int category, final PropertyEditorSetup folderSetup) {
		this.name= name;
		this.title= title;
		this.itemTitle= itemTitle;
		this.description= description;
		this.folderImageDescriptor= folderImageDescriptor;
		this.itemImageDescriptor= itemImageDescriptor;
		this.extension= extension;
		this.model= model;
		this.isAssets= isAssets;
		this.category= category;
		this.folderSetup= folderSetup;

		IProject project= null;
		IFolder folder= null;
		String directoryPath= null;
		ModuleFolderPropCnr container= null;
		if (model != null) {	// without a model there is no project, directory or container
			project= model.getProject();
			// For name "panel" the directory is "iiziModule/panel" and directoryPath is
			// "iiziModule/panel/".
			folder= project.getFolder("iiziModule/"+name);
			// The trailing slash keeps isFolderPath from matching a sibling such as
			// "iiziModule/panelx/a".
			directoryPath= folder.getProjectRelativePath().toString()+"/";
			// The container is created under the model's root container and refers back to this
			// folder.
			container= new ModuleFolderPropCnr(model.getRootContainer(), this, folder);
		}
		this.project= project;
		this.folder= folder;
		this.directoryPath= directoryPath;
		this.container= container;
	}

	public PropertyEditorSetup getFolderSettingsSetup() {
		return folderSetup;
	}

	public void addAcceptedBaseProperty(final Class<? extends PropCnr> propertyClass) {
		acceptedPropertyClasses.add(propertyClass);
	}

	public boolean isPropertyClassAccepted(final IGProp<?> prop) {
		if (!(prop instanceof PropCnr))
			return false;
		final Class<?> cls= prop.getClass();			// class of property
		// An exact class match is tried first; the loop then accepts subclasses of any accepted
		// class.
		if (acceptedPropertyClasses.contains(cls))
			return true;
		for (final Class<?> base : acceptedPropertyClasses)
			if (base.isInstance(prop))
				return true;
		return false;
	}

	public ModuleModel getModuleModel() {
		return model;
	}

	public IProject getProject() {
		return project;
	}

	public IFolder getDirectory() {
		return folder;
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public ModuleFolderPropCnr getContainer() {
		return container;
	}

	public Image getFolderImage() {
		if (folderImage == null)
			folderImage= ApplicationUI.getInstance().getImage(folderImageDescriptor);
		return folderImage;
	}

	public Image getItemImage() {
		if (itemImage == null)
			itemImage= ApplicationUI.getInstance().getImage(itemImageDescriptor);
		return itemImage;
	}

	/**
	 * This can be used only on a folder built with a model; otherwise directoryPath is null.
	 */
	public boolean isFolderPath(final String path) {
		return path.startsWith(directoryPath);
	}

	boolean directoryExists() {
		// The existence check runs only with assertions enabled; the method returns true in every
		// case.
		assert folder.exists() : "Folder directory '"+folder.getName()+"' does not exist";
		return true;
	}

	/**
	 * Return the ResourceDesignerProp associated with a resource in this ModuleFolder.
	 *
	 * @param file			the IFile, IFolder, IProject
	 * @return				null if not found, otherwise the property associated with the IResource
	 */
	public ResourceDesignerProp getPropertyFromResource(final IResource file) {
		return file != null ? findResourceProp(container, file) : null;
	}

	/**
	 * Return the designer that refers to a resource, searching the property tree recursively.
	 *
	 * @param prop			the root GProp used to search
	 * @param resource		the IResource
	 * @return				the ResourceDesignerProp, or null if not found
	 */
	private ResourceDesignerProp findResourceProp(final PropCnr prop, final IResource resource) {
		// The search is depth-first in child order, and the first matching designer wins.
		for (final GProp<?> property : prop.getProps()) {
			if (property instanceof IPropDesigner) {
				final DesignerProp designer= ((IPropDesigner)property).getDesigner();
				if (designer instanceof ResourceDesignerProp && resource.equals(designer.getIResource()))
					return (ResourceDesignerProp)designer;
				// A file container's own designer is compared, but its children are not searched.
				if ((property instanceof FilePropCnr))
					continue;
				// Every IPropDesigner that is not a FilePropCnr must be a PropCnr, or this cast
				// throws.
				final ResourceDesignerProp rd= findResourceProp((PropCnr)property, resource);
				if (rd != null)
					return rd;
			}
		}
		return null;
	}

	/**
	 * Return the designer of the folder's container as the only child.
	 */
	public Object[] getCNChildren() {
		// This needs a folder built with a model, since the container is null otherwise.
		return new Object[] { container.getDesigner() };
	}

	/**
	 * Return a viewer filter for a ModuleFolder.
	 * <p>
	 * Accepts only the IIZI projects that have this ModuleFolder and, once found the project,
	 * it will accept only the DesignerProp that belong to this ModuleFolder.
	 *
	 * @return			the ViewFilter to be used
	 */
	public ViewerFilter createFilter() {
		// Each call returns a new filter. It matches by folder name, not by instance, so it works
		// across the models of all projects.
		return new ViewerFilter() {
			@Override
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				if (element instanceof IProject) {
					final ModuleModel model= ProjectManager.getInstance().getModuleModel((IProject)element);
					// Projects with no model, or whose model lacks a folder with this name, are
					// hidden.
					if (model == null || model.getModuleFolder(name) == null)
						return false;
					return true;
				}
				if (element instanceof DesignerProp) {
					final DesignerProp folder= (DesignerProp)element;
					if (folder.isRoot)
						return true;
					final ModuleFolder m= folder.getFolder();
					if (m == null)
						return false;
					return m.name.equals(name);
				}
				return false;
			}
		};
	}
}
