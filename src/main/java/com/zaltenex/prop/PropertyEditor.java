package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.PropertyEditorInfo.CreateItem;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The property sheet: one row per property of the edited containers, grouped under expandable headers, built
 * from the rows of the containers ({@link PropCnrEditorProperties}) and the definitions of a setup. Each row shows
 * its prompt, a define button and the editor of its definition, and an error or warning decoration; when several
 * containers are edited, only the rows they share (and that allow it) are shown, and a value set goes to all.
 */
public class PropertyEditor extends Composite
{
    /** A source of an error level: 2 error, 1 warning, 0 none. */
    public interface ErrorSource
    {
        int getErrorLevel();
    }

    /** Recomputes a group header (error decoration and summary). */
    public interface Refresher
    {
        void refresh();
    }

    /**
     * A row (or a group header, which is expandable) of the sheet. For the error decoration of a header, the
     * {@link #parent} links run from the header to its last row and from each row to the node above it, the first
     * row pointing back at the header.
     */
    public static final class Node
    {
        public final PropertyEditor editor;
        public IEditedPropertyEntry<?, ?> editedEntry;
        public boolean expandable, expanded;
        public Node parent;
        /** The header of the group of a row, null for a header or an ungrouped row. */
        public Node owner;
        /** Set for a header. */
        public Refresher refresher;
        public ErrorSource ownErrorSource, extraErrorSource;
        PropertyNodeIcon icon;
        PropertyEditorInfo info;
        PropertyEditorGroupInfo group;
        final List<Control> controls = new ArrayList<>();
        final List<Node> rows = new ArrayList<>();
        private boolean last;

        Node(PropertyEditor editor)
        {
            this.editor = editor;
        }

        /** @return true for the last row of its group */
        public boolean isLast()
        {
            return last;
        }
    }

    private final IPropertyEditorController controller;
    private final PropertyEditorSetup setup;
    private final boolean multiEdit;
    private final ScrolledComposite scroller;
    private final Composite content;
    private final CLabel titleLabel;
    private Image titleImage;
    private Label description;
    private boolean noWindowVisibleChecking;
    private PropCnr[] edited = new PropCnr[0];
    private final MultiPropEditorHolder holder = new MultiPropEditorHolder();
    private final List<Node> nodes = new ArrayList<>();
    private final Map<Composite, Node> clients = new HashMap<>();
    private final LinkedHashSet<MultiPropEditor> pending = new LinkedHashSet<>();
    private Node focused;
    private int severity;

    public PropertyEditor(IPropertyEditorController controller, Composite parent, PropertyEditorSetup setup)
    {
        this(controller, parent, setup, false, true, null);
    }

    /**
     * @param multiEdit true to edit the rows shared by several containers
     * @param scrolled  true to scroll the rows vertically
     * @param title     the title above the rows, or null
     */
    public PropertyEditor(IPropertyEditorController controller, Composite parent, PropertyEditorSetup setup, boolean multiEdit, boolean scrolled, String title)
    {
        this(controller, parent, setup, multiEdit, scrolled, title, SWT.NONE, 0);
    }

    /**
     * @param style  the style of the sheet (SWT.BORDER)
     * @param indent the left margin of the rows in pixels
     */
    public PropertyEditor(IPropertyEditorController controller, Composite parent, PropertyEditorSetup setup, boolean multiEdit, boolean scrolled, String title, int style, int indent)
    {
        super(parent, style);
        this.controller = controller;
        this.setup = setup;
        this.multiEdit = multiEdit;
        ApplicationUI ui = ApplicationUI.getInstance();
        setBackground(ui.propEditorBackground);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
        setLayout(layout);

        titleLabel = new CLabel(this, SWT.NONE);
        titleLabel.setFont(ui.getBoldFont());
        titleLabel.setBackground(ui.propEditorBackground);
        titleLabel.setLayoutData(gridData(SWT.FILL, SWT.CENTER, true, false, 1, title == null));
        titleLabel.setText(title != null ? title : "");
        titleLabel.setVisible(title != null);

        if (scrolled) {
            scroller = new ScrolledComposite(this, SWT.V_SCROLL);
            scroller.setExpandHorizontal(true);
            scroller.setExpandVertical(true);
            scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            content = new Composite(scroller, SWT.NONE);
            scroller.setContent(content);
            scroller.addListener(SWT.Resize, e -> updateScroller());
        }
        else {
            scroller = null;
            content = new Composite(this, SWT.NONE);
            content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        content.setBackground(ui.propEditorBackground);
        GridLayout rows = new GridLayout(4, false);
        rows.marginWidth = ui.s2();
        rows.marginLeft = indent;
        rows.marginHeight = ui.s2();
        rows.verticalSpacing = 1;
        rows.horizontalSpacing = ui.s4();
        content.setLayout(rows);
        content.addListener(SWT.Paint, e -> flushPending());
        addListener(SWT.Dispose, e -> clear());
    }

    public IPropertyEditorController getController()
    {
        return controller;
    }

    public PropertyEditorSetup getSetup()
    {
        return setup;
    }

    /** Show the tooltip of the focused row in a fixed area below the rows instead of the prompts' tooltips. */
    public void setFixedTooltips()
    {
        if (description != null)
            return;
        description = new Label(this, SWT.WRAP);
        description.setBackground(ApplicationUI.getInstance().widgetBackground);
        GridData gd = new GridData(SWT.FILL, SWT.END, true, false);
        gd.heightHint = description.computeSize(SWT.DEFAULT, SWT.DEFAULT).y * 3;
        description.setLayoutData(gd);
        rebuild();
    }

    /** Refresh the rows at once on changes, also while the sheet is not visible. */
    public void setNoWindowVisibleChecking()
    {
        noWindowVisibleChecking = true;
        flushPending();
    }

    public void setTitle(Image image, String title)
    {
        titleImage = image;
        titleLabel.setImage(severityImage() != null ? severityImage() : image);
        titleLabel.setText(title != null ? title : "");
        titleLabel.setVisible(title != null);
        ((GridData) titleLabel.getLayoutData()).exclude = title == null && image == null;
        titleLabel.setVisible(title != null || image != null);
        layout(true);
    }

    /** Edit containers; the rows are rebuilt unless the same containers are edited already. */
    public void setEditedProperties(PropCnr[] cnrs)
    {
        if (cnrs == null)
            cnrs = new PropCnr[0];
        if (Arrays.equals(cnrs, edited)) {
            holder.refreshAll();
            return;
        }
        edited = cnrs.clone();
        rebuild();
    }

    /** Edit the containers of a property page shown in a dialog: rows are refreshed at once and sized to fit. */
    public void setEditedPropertiesForPopupWindows(PropCnr[] cnrs)
    {
        setNoWindowVisibleChecking();
        setEditedProperties(cnrs);
        getShell().layout(true, true);
    }

    /**
     * Edit the containers selected in a viewer (designers stand for their containers).
     *
     * @return the edited containers
     */
    public PropCnr[] setViewerEditedProperties(StructuredViewer viewer)
    {
        List<PropCnr> l = new ArrayList<>();
        for (Object o : viewer.getStructuredSelection().toList()) {
            PropCnr c = o instanceof DesignerProp d ? d.getPropCnr() : o instanceof PropCnr p ? p : null;
            if (c != null && !c.isDisposed() && !l.contains(c))
                l.add(c);
        }
        PropCnr[] cnrs = l.toArray(new PropCnr[0]);
        setEditedProperties(cnrs);
        return cnrs;
    }

    public PropCnr[] getEditedProperties()
    {
        return edited.clone();
    }

    /**
     * Focus the row of a property.
     *
     * @param cnr          the container (edited from now on if it is not)
     * @param caret        the caret position in the row's text, -1 to select it all
     * @param propertyName the name of the row's property (with the path of its container below cnr, if any)
     */
    public void setFocus(GProp<?> cnr, int caret, String propertyName)
    {
        if (cnr instanceof PropCnr c && !Arrays.asList(edited).contains(c))
            setEditedProperties(new PropCnr[] { c });
        for (Node n : nodes) {
            if (n.info == null || !(n.editedEntry instanceof BaseEditor<?, ?> e) || !n.info.propertyName.equals(propertyName)
                && !(n.info.getParentPropertyName() + "/" + n.info.propertyName).equals(propertyName))
                continue;
            if (n.owner != null && !n.owner.expanded)
                toggle(n.owner);
            e.focus(caret);
            focused = n;
            showDescription(n);
            if (scroller != null && !n.controls.isEmpty())
                scroller.showControl(n.controls.get(n.controls.size() - 1));
            return;
        }
    }

    /** @return the editor of the row that has (or last had) the focus, or null */
    public Object getFocusedBaseEditor()
    {
        return focused != null ? focused.editedEntry : null;
    }

    /** Make a control of a row mark the row as focused when it gets the focus. */
    public void addFocusInfo(Control control)
    {
        control.addListener(SWT.FocusIn, e -> {
            for (Control c = control; c != null && c != content; c = c.getParent()) {
                Node n = clients.get(c);
                if (n != null) {
                    focused = n;
                    showDescription(n);
                    return;
                }
            }
        });
    }

    /** Recompute the highest error level of the rows and show it in the title. */
    public void verifySeverity()
    {
        int s = 0;
        for (Node n : nodes)
            if (n.icon != null && !n.icon.isDisposed())
                s = Math.max(s, n.icon.getErrorLevel());
        if (s != severity) {
            severity = s;
            Image i = severityImage();
            titleLabel.setImage(i != null ? i : titleImage);
        }
    }

    /** @return the highest error level of the rows */
    public int getSeverity()
    {
        return severity;
    }

    /** Refresh a row, or keep it for when the sheet is visible. */
    void refresh(MultiPropEditor item)
    {
        if (isDisposed())
            return;
        if (!noWindowVisibleChecking && !isVisible())
            pending.add(item);
        else
            item.refresh();
    }

    private void flushPending()
    {
        if (pending.isEmpty())
            return;
        List<MultiPropEditor> l = new ArrayList<>(pending);
        pending.clear();
        for (MultiPropEditor i : l)
            i.refresh();
    }

    private Image severityImage()
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        return severity >= 2 ? ui.imageError : severity > 0 ? ui.imageWarning : null;
    }

    // ---------------------------------------------------------------- rows

    private void clear()
    {
        holder.disposeAll();
        pending.clear();
        for (Node n : nodes)
            for (Control c : n.controls)
                if (!c.isDisposed())
                    c.dispose();
        nodes.clear();
        clients.clear();
        focused = null;
    }

    private void rebuild()
    {
        if (isDisposed())
            return;
        setRedraw(false);
        try {
            clear();
            build();
            content.layout(true, true);
            updateScroller();
            verifySeverity();
            showDescription((Node) null);
        }
        finally {
            setRedraw(true);
        }
    }

    @SuppressWarnings("unchecked")
    private List<CreateItem> createItems()
    {
        if (edited.length == 0)
            return List.of();
        if (edited.length == 1 || !multiEdit) {
            PropCnrEditorProperties p = propertiesOf(edited[0]);
            return p != null ? PropertyEditorInfo.getCombinedPropertyEditorInfos(edited[0], p.getInfos()) : List.of();
        }
        ArrayList<PropertyEditorInfo>[] lists = new ArrayList[edited.length];
        for (int i = 0; i < edited.length; i++) {
            PropCnrEditorProperties p = propertiesOf(edited[i]);
            if (p == null)
                return List.of();
            lists[i] = p.getInfos();
        }
        return PropertyEditorInfo.getCombinedPropertyEditorInfos(edited, lists);
    }

    private PropCnrEditorProperties propertiesOf(PropCnr cnr)
    {
        return cnr instanceof IPropDesigner d && d.getDesigner() != null ? d.getDesigner().getEditProperties(setup) : PropCnrEditorProperties.get(cnr, setup);
    }

    private void build()
    {
        Map<String, List<CreateItem>> groups = new LinkedHashMap<>();
        for (CreateItem item : createItems())
            groups.computeIfAbsent(item.info.group != null ? item.info.group : "", g -> new ArrayList<>()).add(item);
        List<CreateItem> ungrouped = groups.remove("");
        if (ungrouped != null) {
            Node row = null;
            for (CreateItem item : ungrouped)
                row = createRow(item, null, row);
            row.last = true;
            row.icon.redraw();
        }
        for (List<CreateItem> items : groups.values()) {
            Node header = createHeader(items);
            Node previous = header;
            for (CreateItem item : items) {
                Node row = createRow(item, header, previous);
                header.rows.add(row);
                previous = row;
            }
            header.parent = previous;
            previous.last = true;
            for (Node row : header.rows)
                setVisible(row, header.expanded);
            header.refresher.refresh();
        }
    }

    private Node createHeader(List<CreateItem> items)
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        PropertyEditorInfo info = items.get(0).info;
        Node header = new Node(this);
        header.expandable = true;
        header.group = info.getGroupInfo();
        header.expanded = header.group == null || header.group.isExpanded();
        nodes.add(header);
        PropertyNodeIcon icon = new PropertyNodeIcon(header, content);
        icon.setLayoutData(iconData());
        icon.addListener(SWT.MouseUp, e -> toggle(header));
        header.icon = icon;
        CLabel label = new CLabel(content, SWT.NONE);
        label.setFont(ui.getBoldFont());
        label.setBackground(ui.propEditorBackground);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        label.addListener(SWT.MouseDoubleClick, e -> toggle(header));
        header.controls.add(icon);
        header.controls.add(label);
        PropCnr[] containers = items.get(0).containers;
        header.refresher = () -> {
            if (label.isDisposed())
                return;
            String text = info.groupTextPrompt != null ? info.groupTextPrompt : info.group;
            String tt = info.groupToolTipText;
            if (info.groupFormatter != null) {
                StringBuilder html = new StringBuilder();
                String summary = info.groupFormatter.getGroupText(containers, html, new boolean[1]);
                if (summary != null && !summary.isEmpty())
                    text += ":  " + summary;
            }
            label.setText(text.replace("&", "&&"));
            label.setToolTipText(tt);
            icon.refreshErrorLevel();
        };
        return header;
    }

    private Node createRow(CreateItem item, Node header, Node previous)
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        Node node = new Node(this);
        node.info = item.info;
        node.owner = header;
        node.parent = previous;
        nodes.add(node);
        node.icon = new PropertyNodeIcon(node, content);
        node.icon.setLayoutData(iconData());
        MultiPropLabel label = new MultiPropLabel(content, item.info, description != null);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        DefinedButton button = new DefinedButton(content);
        button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        Composite client = new Composite(content, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.heightHint = ui.cyProperty();
        client.setLayoutData(gd);
        client.setLayout(new GridLayout(1, false));
        clients.put(client, node);
        node.controls.addAll(List.of(node.icon, label, button, client));
        addFocusInfo(button);
        item.info.createControls(this, client, holder, label, button, node, item.containers);
        return node;
    }

    private GridData iconData()
    {
        int s = ApplicationUI.getInstance().cyProperty();
        GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
        gd.widthHint = s;
        gd.heightHint = s;
        return gd;
    }

    private void toggle(Node header)
    {
        header.expanded = !header.expanded;
        if (header.group != null)
            header.group.setExpanded(header.expanded);
        for (Node row : header.rows)
            setVisible(row, header.expanded);
        header.icon.redraw();
        content.layout(true, true);
        updateScroller();
    }

    private static void setVisible(Node row, boolean visible)
    {
        for (Control c : row.controls) {
            ((GridData) c.getLayoutData()).exclude = !visible;
            c.setVisible(visible);
        }
    }

    private void updateScroller()
    {
        if (scroller == null || scroller.isDisposed())
            return;
        int width = scroller.getClientArea().width;
        Point size = content.computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT);
        scroller.setMinSize(size);
    }

    /** Show the description of a row again if it is the focused one (its error changed). */
    void showDescription(BaseEditor<?, ?> entry)
    {
        if (focused != null && focused.editedEntry == entry)
            showDescription(focused);
    }

    private void showDescription(Node n)
    {
        if (description == null || description.isDisposed())
            return;
        String text = "";
        if (n != null && n.info != null) {
            text = n.info.toolTipText != null ? n.info.toolTipText : n.info.textPrompt;
            String errors = n.editedEntry instanceof BaseEditor<?, ?> e ? e.propController.getErrorText() : null;
            if (errors != null)
                text += "\n" + errors;
        }
        description.setText(text.replace("&", "&&"));
    }

    private static GridData gridData(int h, int v, boolean gh, boolean gv, int span, boolean exclude)
    {
        GridData gd = new GridData(h, v, gh, gv, span, 1);
        gd.exclude = exclude;
        return gd;
    }
}
