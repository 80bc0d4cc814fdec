package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal selection of a property of a module (or below a container) in a tree of its containers (their designers
 * where they have one, so a filter sees the elements of the navigator), a file showing the children of its content.
 * Only properties of the given classes (or files whose content is of them) can be chosen; {@link #open()} returns
 * the reference name of the chosen property, null when cancelled.
 */
public class SelectPropDialog extends Dialog
{
    private final Image image;
    private final PropCnr root;
    private final ViewerFilter filter;
    private final Class<?>[] classes;
    private final String current;
    private final int expandLevel;
    private Shell shell;
    private TreeViewer viewer;
    private Button okButton;
    private String result;

    /**
     * @param model         the module whose root is shown when selectionRoot is null
     * @param selectionRoot the container whose tree is shown, or null
     * @param filter        the filter of the tree, or null
     * @param classes       the classes a chosen property may have
     * @param current       the reference name of the property selected at first, or null
     * @param expandLevel   the levels expanded at first, -1 for all
     */
    public SelectPropDialog(Shell parent, String title, Image image, ModuleModel model, PropCnr selectionRoot, ViewerFilter filter, Class<?>[] classes, String current, int expandLevel)
    {
        super(parent, SWT.NONE);
        setText(title);
        this.image = image;
        this.root = selectionRoot != null ? selectionRoot : model != null ? model.getRootContainer() : null;
        this.filter = filter;
        this.classes = classes != null ? classes : new Class<?>[] { PropCnr.class };
        this.current = current;
        this.expandLevel = expandLevel < 0 ? AbstractTreeViewer.ALL_LEVELS : expandLevel;
    }

    public String open()
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.RESIZE | SWT.DIALOG_TRIM);
        shell.setText(getText());
        shell.setImage(image);
        shell.setLayout(new GridLayout(1, false));
        ui.center(shell, getClass().getName() + "-" + getText(), 450, 600);

        viewer = new TreeViewer(shell, SWT.SINGLE | SWT.BORDER);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element)
            {
                return DesignerProp.getCNText(propOf(element), 0);
            }

            @Override
            public Image getImage(Object element)
            {
                return element instanceof DesignerProp d ? d.getCNImage(0) : null;
            }
        });
        if (filter != null)
            viewer.setFilters(filter);
        viewer.addSelectionChangedListener(e -> okButton.setEnabled(getReference() != null));
        viewer.addDoubleClickListener(e -> ok());

        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        buttons.setLayout(new GridLayout(2, true));
        okButton = new Button(buttons, SWT.PUSH);
        okButton.setText("OK");
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = ui.cx(80);
        okButton.setLayoutData(gd);
        okButton.setEnabled(false);
        okButton.addListener(SWT.Selection, e -> ok());
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cancel.addListener(SWT.Selection, e -> shell.dispose());
        shell.setDefaultButton(okButton);

        if (root != null) {
            viewer.setInput(root);
            viewer.expandToLevel(expandLevel);
            GProp<?> selected = current != null && !current.isEmpty() ? root.getPropFromReference(current) : null;
            if (selected != null && selected.getPropAtom() == Atom.DATA_CONTAINER)
                selected = selected.getParent();
            if (selected != null)
                viewer.setSelection(new StructuredSelection(element(selected)), true);
        }
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed())
            if (!display.readAndDispatch())
                display.sleep();
        return result;
    }

    private void ok()
    {
        String r = getReference();
        if (r != null) {
            result = r;
            shell.dispose();
        }
    }

    /** @return the reference name of the selected property, null when it cannot be chosen */
    private String getReference()
    {
        GProp<?> prop = propOf(viewer.getStructuredSelection().getFirstElement());
        if (prop == null)
            return null;
        for (Class<?> c : classes)
            if (c.isInstance(prop) || prop instanceof FilePropCnr f && c.isInstance(f.getDataContainer()))
                return prop.getReferencePropName();
        return null;
    }

    private static final class ContentProvider implements ITreeContentProvider
    {
        @Override
        public Object[] getElements(Object input)
        {
            return getChildren(input);
        }

        @Override
        public Object[] getChildren(Object element)
        {
            GProp<?> prop = propOf(element);
            PropCnr cnr = prop instanceof FilePropCnr f ? f.getDataContainer() : prop instanceof PropCnr c ? c : null;
            List<Object> l = new ArrayList<>();
            if (cnr != null)
                for (GProp<?> p : cnr.getProps())
                    if (p instanceof PropCnr c && !c.isPropForEditor() && c.getPropAtom() != Atom.DATA_CONTAINER)
                        l.add(element(c));
            return l.toArray();
        }

        @Override
        public Object getParent(Object element)
        {
            PropCnr p = propOf(element).getParent();
            return element(p != null && p.getPropAtom() == Atom.DATA_CONTAINER ? p.getParent() : p);
        }

        @Override
        public boolean hasChildren(Object element)
        {
            return getChildren(element).length > 0;
        }
    }

    /** @return the tree element of a property: its designer when it has one */
    private static Object element(GProp<?> prop)
    {
        return prop instanceof IPropDesigner d && d.getDesigner() != null ? d.getDesigner() : prop;
    }

    private static GProp<?> propOf(Object element)
    {
        return element instanceof DesignerProp d ? d.getPropCnr() : element instanceof GProp<?> g ? g : null;
    }
}
