package com.zaltenex.image;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;

import java.util.Locale;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the asset folders and the asset files whose extension is "svg" (in any case), so that an SVG file can be
 * picked.
 */
public class SVGFileFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		Object e = element instanceof DesignerProp d ? d.getPropCnr() : element;
		if (e instanceof FolderPropCnr folder)
			return folder.getDesigner().getFolder() != null && folder.getDesigner().getFolder().isAssets;
		return e instanceof FilePropCnr file && file.isAssetFile() && file.getPropName() != null
				&& file.getPropName().toLowerCase(Locale.ROOT).endsWith(".svg");
	}
}
