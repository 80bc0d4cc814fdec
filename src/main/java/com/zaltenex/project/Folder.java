/*
 * Lists the fixed base folders of a module. Each constant carries a directory name, a file
 * extension, plural and singular titles, a description, an icon name, a category number, an
 * optional editor setup and the property classes that belong in the folder. ModuleFolder's
 * constructor copies these values and marks only ASSETS as the assets folder. Each constant's
 * image is loaded on first use and cached, and initialize() preloads all of them. Each constant
 * also owns a viewerFilter, which keeps registered projects and, among designer elements, roots
 * plus the folder and file containers of its own folder.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.AbstractStyles;
import com.galvedor.prop.Palette;
import com.galvedor.prop.PaletteColor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.AbstractImageDefinition;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Enum holding all the base folders of an IIZI Module.
 *
 */
public enum Folder {
	/**
	 * No property classes follow, so ASSETS has an empty propertyClassList.
	 */
	ASSETS(
			"assets",
			FileExtension.ANY,
			"Assets",
			"Asset",
			"Assets",
			"asset_package.png",
			-10,
			null),
	IMAGE(
			"image",
			FileExtension.IMAGE,
			"Images",
			"Image Definition",
			"Image definitions for bitmap/vector images and font icons",
			"image_package.png",
			-5,
			null,
			AbstractImageDefinition.class),
	TEXT(
			"text",
			FileExtension.TEXT,
			"Text tables",
			"Text Table",
			"Text tables",
			"text_table_package.png",
			-5,
			null,
			TextTable.class),
	VIRTUAL_SPACE(
			"vs",
			FileExtension.VIRTUAL_SPACE,
			"VirtualSpaces",
			"VirtualSpace",
			"VirtualSpaces",
			"virtualspace_package.gif",
			-90,
			null,
			EditorVirtualSpace.class),
	STYLE(
			"style",
			FileExtension.STYLE,
			"Styles, Fonts and Colors",
			"Style, Font or Color",
			"Style definitions, Font Faces and Palette Colors used in Panels",
			"style_package.png",
			-5,
			null,
			AbstractStyles.class,
			PaletteColor.class,
			Palette.class),
	SELECTOR(
			"selector",
			FileExtension.SELECTOR,
			"Selectors",
			"Selector",
			"Selector",
			"selectors.gif",
			-5,
			null,
			EditorSelector.class),
	/**
	 * PANEL is the only constant with a non-null folderSetup, and ModuleFolder returns it from
	 * getFolderSettingsSetup.
	 */
	PANEL(
			"panel",
			FileExtension.PANEL,
			"Panels",
			"Panel",
			"Graphical Panels and Context menus",
			"panel_package.png",
			-80,
			Activator.setupResource,
			UIPanelBase.class,
			EUIContextMenu.class);

	public final String folderName;
	public final FileExtension fileExtension;
	public final String title;
	public final String itemTitle;
	public final String description;
	/**
	 * ModuleFolder copies this number, while folders built from a PluginDescriptor get -50
	 * instead.
	 */
	public final int category;
	public final PropertyEditorSetup folderSetup;

	private final String imageName;
	/**
	 * This field is not final because it stays null until getImage first fills it.
	 */
	private Image image;
	public final List<Class<?>> propertyClassList;

	public Image getImage() {
		if (image != null)
			return image;
		// The assignment inside the return caches the image. If getImage returns null, the next
		// call loads the image again.
		return image= ApplicationUI.getInstance().getImage(imageName);
	}

	public ImageDescriptor getImageDescriptor() {
		// Unlike getImage, nothing is cached here: each call asks the registry again.
		return ImageRegistry.getInstance().get(imageName);
	}

	/**
	 * The filter accepts registered projects, root designers, and folder or file containers under
	 * the module folder of its own constant only.
	 */
	public final ViewerFilter viewerFilter= new ViewerFilter() {
		@Override
		public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
			// A project passes only if ProjectManager has registered it.
			if (element instanceof IProject) {
				return ProjectManager.getInstance().isRegistered((IProject)element);
			}
			if (element instanceof DesignerProp) {
				final DesignerProp folder= (DesignerProp)element;
				// Root designers always pass, so the top of the tree stays visible.
				if (folder.isRoot)
					return true;
				final ModuleFolder mf= folder.getFolder();
				if (mf == null)
					return false;
				// The test compares ModuleFolder names, so the IMAGE filter keeps only elements
				// whose ModuleFolder is named "image".
				if (folderName.equals(mf.name)) {
					final PropCnr cnr= folder.getPropCnr();
					// Other kinds of container inside the matching folder are hidden.
					if (cnr instanceof FolderPropCnr || cnr instanceof FilePropCnr)
						return true;
				}
			}
			return false;
		}
	};

	private Folder(final String folderName, final FileExtension fileExtension, final String title, final String itemTitle,
			final String description, final String imageName, final int category, final PropertyEditorSetup folderSetup, final Class<?>... classes) {
		this.folderName= folderName;
		this.fileExtension= fileExtension;
		this.title= title;
		this.itemTitle= itemTitle;
		this.description= description;
		this.imageName= imageName;
		this.category= category;
		// List.of returns an immutable list and throws on a null element. With no class arguments,
		// as for ASSETS, the list is empty.
		this.propertyClassList= List.of(classes);
		this.folderSetup= folderSetup;
	}

	/**
	 * Calls getImage on every constant so each image is loaded and cached before first display.
	 */
	public static void initialize() {
		for (final Folder v : values()) {
			v.getImage();
		}
	}
}
