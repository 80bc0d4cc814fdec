/*
 * A navigator tree whose content and label providers turn designer properties, property containers
 * and workspace projects into tree nodes. Both providers read the viewer's providerFlags and pass
 * them to the designer's navigator methods, so changing the flags and refreshing re-shapes the
 * whole tree. Every live instance is kept in a static weak set, so trees can be found and
 * refreshed from outside while disposed ones drop out.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * A navigator tree of the designer: it shows designer properties ({@link DesignerProp}) and the
 * property containers below them, presented with the viewer's provider flags. Drag and drop is
 * added by the editor that registers the viewer.
 */
public class CommonViewerEx extends CommonViewer {
	/** The navigator viewer id of the designer's trees. */
	public static final String VIEWER_ID = "com.zaltenex.navigator.viewer";
	/**
	 * A weakly keyed, synchronized set: instances are added on construction and removed on
	 * dispose. A collected viewer also disappears without an explicit remove.
	 */
	private static final Set<CommonViewerEx> viewers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private int providerFlags;

	public CommonViewerEx(Composite parent, int style) {
		super(VIEWER_ID, parent, style | SWT.V_SCROLL | SWT.H_SCROLL);
		// Hash lookup speeds up finding the items of elements; it relies on the elements' equals
		// and hashCode.
		setUseHashlookup(true);
		setContentProvider(new ContentProvider());
		setLabelProvider(new Presentation());
		// Registration pairs with the dispose listener below, so the set holds only trees whose
		// control is live.
		viewers.add(this);
		getControl().addDisposeListener(e -> viewers.remove(this));
	}

	@Override
	protected void initDragAndDrop() {
		// added by PropEditorPart.registerViewer
	}

	/** @return the flags that select what the elements show (passed to their navigator methods) */
	public int getProviderFlags() {
		return providerFlags;
	}

	public void setProviderFlags(int providerFlags) {
		this.providerFlags = providerFlags;
		// Refreshes only once an input is set, since a tree with no input has nothing to rebuild.
		if (getInput() != null)
			refresh();
	}

	/** @return the designer's trees that are shown */
	static CommonViewerEx[] getViewers() {
		// The lock spans both size and toArray, so no change can happen between the two calls.
		synchronized (viewers) {
			return viewers.toArray(new CommonViewerEx[viewers.size()]);
		}
	}

	/** @return the child containers of a plain container, as designers where they have one */
	static Object[] getChildContainers(PropCnr cnr, int flags) {
		List<Object> l = new ArrayList<>();
		for (GProp<?> p : cnr.getProps()) {
			// A property with a designer appears as that designer, and only when the flags make it
			// visible; a hidden designer is skipped entirely, together with its subtree.
			if (p instanceof IPropDesigner d && d.getDesigner() != null) {
				if (d.getDesigner().isCNVisible(flags))
					l.add(d.getDesigner());
			} else if (p instanceof PropCnr c && !c.isPropForEditor())
				l.add(c);
		}
		return l.toArray();
	}

	private class ContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			// An array input is shown as it is, as the top-level elements.
			if (input instanceof Object[] a)
				return a;
			// The workspace root shows only open projects that have a module model.
			if (input instanceof IWorkspaceRoot root) {
				List<IProject> l = new ArrayList<>();
				for (IProject p : root.getProjects())
					if (p.isOpen() && ProjectManager.getInstance().getModuleModel(p) != null)
						l.add(p);
				return l.toArray();
			}
			return getChildren(input);
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof DesignerProp d)
				return d.getCNChildren(providerFlags);
			if (element instanceof PropCnr c)
				return getChildContainers(c, providerFlags);
			if (element instanceof IProject p) {
				ModuleModel model = ProjectManager.getInstance().getModuleModel(p);
				PropCnr root = model != null ? model.getRootContainer() : null;
				// A project's children are those of its model's root container, taken through the
				// root's designer when it has one. A project without a model or root gets no
				// children.
				return root == null ? new Object[0] : root instanceof IPropDesigner d ? d.getDesigner().getCNChildren(providerFlags) : getChildContainers(root, providerFlags);
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof DesignerProp d)
				return d.getCNParent(providerFlags);
			if (element instanceof PropCnr c) {
				PropCnr p = c.getParent();
				// Maps the parent back to its designer when it has one, mirroring how getChildren
				// presents containers, so the tree can find the path to an element.
				return p instanceof IPropDesigner d ? d.getDesigner() : p;
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Designers answer this themselves rather than by building their child array.
			if (element instanceof DesignerProp d)
				return d.hasCNChildren(providerFlags);
			// Every other element answers by building its child list and checking whether it is
			// empty.
			return getChildren(element).length > 0;
		}
	}

	private class Presentation extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof DesignerProp d)
				return d.getCNText(providerFlags);
			if (element instanceof GProp<?> p)
				return DesignerProp.getCNText(p, providerFlags);
			if (element instanceof IProject p)
				return p.getName();
			return String.valueOf(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof DesignerProp d) {
				// The image from the data of the designer's file wins; the designer's own image is
				// used only when that gives null.
				Image image = Activator.fileToData(d).getCNImage(providerFlags);
				return image != null ? image : d.getCNImage(providerFlags);
			}
			if (element instanceof IProject)
				return PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ide.IDE.SharedImages.IMG_OBJ_PROJECT);
			if (element instanceof PropCnr)
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
			return null;
		}

		/** Column 0 is the element, the others show its content's values (kernelDesc = the column). */
		@Override
		public String getColumnText(Object element, int column) {
			// Columns after the first show only for designers; other elements get null there.
			return column == 0 ? getText(element) : element instanceof DesignerProp d ? Activator.fileToData(d).getCNText(column, 0) : null;
		}

		@Override
		public Image getColumnImage(Object element, int column) {
			// Follows the same column rule as the text: column 0 is the element's image, and later
			// columns have images only for designers.
			return column == 0 ? getImage(element) : element instanceof DesignerProp d ? Activator.fileToData(d).getCNImage(column, 0) : null;
		}
	}
}
