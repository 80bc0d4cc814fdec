package com.zaltenex.panel.prop;

import com.zaltenex.link.LinkData;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Container for the dragged items of a drag-and-drop operation. It provides the LinkData of the
 * dragged links and holds working copies of dragged components, mapped back to their originals.
 */
@SuppressWarnings("serial")
public class DragDropPropCnr extends PropCnr {
	
	/**
	 * This map is used for connecting a working copy to the corresponding original object 
	 */
	private HashMap<UIComp, UIComp> dndSourceMap = new HashMap<>();
	
	/**
	 * Creates an empty container; dragged items are added through addDNDComp.
	 */
	public DragDropPropCnr() {
		super();
	}
	
	public DragDropPropCnr(Atom clas) {
		super(clas);
	}

	@Override
	protected void logPropNotFound(String warning) {
		// No-op: missing properties are not logged
	}

	
	/**
	 * Builds the link data from the link-capable objects of the dragged link adapters.
	 */
	@Override
	public LinkData getLinkData(UIContainer uiPrev) {
		
		ArrayList<ILinkCapable> linkList = new ArrayList<>(); 
		// Only link adapters contribute; dragged components are skipped, so the list is empty when
		// no links were dragged.
		for (GProp<?> prop: getProps())
			if (prop instanceof DragDropLinkAdapter) {
				ILinkCapable linkCapable = ((DragDropLinkAdapter)prop).getLinkCapable();
				linkList.add(linkCapable);
			}
		
		return new LinkData((IAdaptable) uiPrev, linkList);
	}

	
	/**
	 * A drag-drop operation is about to start.
	 * Removes all previously dragged items and their source mappings.
	 */
	public void initializeDND() {
		
		try {
			removeAllProps();
		} catch (PropException e) {
			// Clearing this container is not expected to fail, so a failure is treated as an
			// internal error.
			throw new InternalError("Shouldn't be", e);
		}
		
		dndSourceMap.clear();
	}

	
	/**
	 * Add a dragged component. It is first cloned, and then added to this container.
	 * @param drag The component being dragged.
	 */
	public void addDNDComp(UIComp drag) {
		
		UIPanelBase panelSource = drag.getUIPanel();

		// The clone, not the dragged component, is added here, so the dragged component keeps its
		// own parent.
		UIComp clone = (UIComp) drag.clone();
		// The palette's drag marker is not inserted with the component.
		clone.removeProp2("dragging");
		// Every working copy gets layout data, even when the original has none.
		if (clone.getLayout() == null)
			clone.addProp2(new LayoutProp(Atom.LAYOUT));

		String name = clone.getPropName();
		if (containsProp(name)) {
			// Pick a different internal name of this container
			Atom uniqueName = createUniqueAtom(name);
			clone.renameProp2(uniqueName);
		}
		
		addProp2(clone);
		
		// Only components that belong to a panel are mapped; others are later returned as the
		// working copy itself.
		if (panelSource != null) {
			// Connect the working copy to the source component.
			dndSourceMap.put(clone, drag);
		}
	}
	
	
	/**
	 * When dropping an UIComp you should call this method to retrieve the component and references.
	 */
	public UIComp getDNDComp(String propPath, int index) throws Exception {

		// Only the last path segment is used. For "a/b/c" that is "c"; a path without '/' is used
		// whole.
		int pos = propPath.lastIndexOf('/');
		String propName = propPath.substring(pos + 1);
		GProp<?> prop = getProp(propName);
		if (prop instanceof UIComp) {
			UIComp uiCompWork = (UIComp) prop;
			UIComp uiCompSource = dndSourceMap.get(uiCompWork);
			// Prefer the original component when one is mapped.
			return uiCompSource != null ? uiCompSource : uiCompWork;
			
		} else
			throw new Exception("Drop component '" + propPath + "' (index " + index + ") is not UIComp: " + prop);
	}
	
}
