package com.zaltenex.project;

import com.zaltenex.ImageRegistry;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The kinds of files of the module folders: the extension of their files (null: any file is an
 * item, as in the assets folder) and the icon of an item.
 */
public enum FileExtension {
	ANY(null,"asset.png"),
	IMAGE("iziimage","image_definition.png"),
	TEXT("izitext","text_table.png"),
	VIRTUAL_SPACE("izivs","virtualspace.gif"),
	STYLE("izistyle","style.png"),
	SELECTOR("iziselector","selector.gif"),
	PANEL("izipanel","panel.png");

	/** The file extension without '.', null for any file. */
	public final String extension;
	private final String imageName;

	FileExtension(String extension,String imageName) {
		this.extension=extension;
		this.imageName=imageName;
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageRegistry.getInstance().get(imageName);
	}
}
