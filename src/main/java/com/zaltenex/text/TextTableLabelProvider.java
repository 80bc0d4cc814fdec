/*
 * Renders table or tree cells whose rows are KStringProp elements. Column 0 shows the property
 * name, and each later column shows the property of the same name looked up in one EditorTextTable
 * passed to setInput. Each such cell gets colors from an error level, an italic placeholder when
 * its value is missing, an icon chosen by string kind, and bold style ranges where the filter text
 * matches. In two-column tree mode the element's own property fills column 1, and the element's
 * parent table supplies its error state. setInput registers the provider on each table, onEvent
 * batches change events into one label refresh on the UI thread, and dispose detaches the
 * listeners.
 */
package com.zaltenex.text;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Implements EventListener so the tables given to setInput can report property changes to it.
 */
public class TextTableLabelProvider extends StyledCellLabelProvider implements EventListener {
    private final ApplicationUI appUI = ApplicationUI.getInstance();

    /**
     * Column tables in display order: outside two-column mode, column n (n ≥ 1) maps to index n -
     * 1.
     */
    private final ArrayList<EditorTextTable> editorTables = new ArrayList<>();

    private Font italicFont;

    /**
     * Per-column filters, indexed by the raw column number including column 0; columns beyond its
     * size get no highlight.
     */
    private final ArrayList<IzFilter> filters = new ArrayList<>();

    /**
     * Properties that have sent change events; as a set, it holds each property once. It is shared
     * between event threads and the UI thread and is only touched under its own monitor.
     */
    private final HashSet<Object> pendingProps = new HashSet<>();
    /**
     * True while a refresh is queued on the UI thread, so a burst of events posts only one
     * asyncExec.
     */
    private boolean flushScheduled;

    private boolean twoColumnTreeTable;

    public static Image getImage(KString kstring) {
        ApplicationUI appUI = ApplicationUI.getInstance();
        // A null string maps to the 'more' icon; otherwise the icon is chosen first by HTML versus
        // plain type and then by whether tag processing is on, giving four variants.
        return kstring == null ? appUI.imageMore16
                : kstring.getType() == KString.Type.HTML
                        ? kstring.usesTagProcessing() ? appUI.imageHTMLTag : appUI.imageHTML
                        : kstring.usesTagProcessing() ? appUI.imageTextTag : appUI.imageText;
    }

    public static Image getImage(KStringProp kstringProp) {
        // A null property yields no image, unlike a null string, which yields the 'more' icon.
        return kstringProp != null ? getImage(kstringProp.getKString()) : null;
    }

    public TextTableLabelProvider(ArrayList<IzFilter> filters) {
        // The elements are copied into this provider's own list, so later changes to the caller's
        // list don't affect highlighting.
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }

    /**
     * Makes the element itself supply column 1 and skips the column-to-table mapping; no method
     * switches back.
     */
    public void set2ColumnTreeTable() {
        twoColumnTreeTable = true;
    }

    @Override
    public void onEvent(GEvent event) {
        GProp prop = event.getSource();
        // Only string properties are queued; events from other property types are ignored.
        if (prop instanceof KStringProp) {
            synchronized (pendingProps) {
                pendingProps.add(prop);
                if (!flushScheduled) {
                    flushScheduled = true;
                    // The snapshot is taken and flushScheduled reset under the lock, so an event
                    // that arrives after the snapshot schedules a new refresh instead of being
                    // missed.
                    Display.getDefault().asyncExec(() -> {
                        Object[] elements;
                        synchronized (pendingProps) {
                            elements = pendingProps.toArray();
                            flushScheduled = false;
                        }
                        // Fired outside the lock, so viewer listeners run without holding
                        // pendingProps.
                        fireLabelProviderChanged(new LabelProviderChangedEvent(TextTableLabelProvider.this, elements));
                    });
                }
            }
        }
    }

    @Override
    public void update(ViewerCell cell) {
        Image image = null;
        Color fg = null;
        Color bg = null;
        Font  font = null;
        String text = null;
        ArrayList<StyleRange> styleRangeList = null;
        ArrayList styleRangeList1 = null;
        Object element = cell.getElement();
        int columnIndex = cell.getColumnIndex();
        // Non-string elements, and columns past the last table outside two-column mode, fall
        // through with every attribute null, which clears the cell.
        if (element instanceof KStringProp && (twoColumnTreeTable || columnIndex <= editorTables.size())) {
            KStringProp kstringProp = (KStringProp) element;
            if (columnIndex == 0) {
                text = kstringProp.getPropName();
            } else {
                // Replaces the row's property with the one from this column's table, or with null
                // when that table has no property of this name.
                kstringProp = getColumnTextProp((KStringProp) element, columnIndex);
                // Set colors according to state
                switch (getErrorLevel(element, columnIndex)) {
                case 0:
                    fg = appUI.infoForeground;
                    bg = appUI.infoBackground;
                    break;
                case 1:
                    fg = appUI.warningForeground;
                    bg = appUI.warningBackground;
                    break;
                case 2:
                    fg = appUI.errorForeground;
                    bg = appUI.errorBackground;
            }
                if (kstringProp == null) {
                    // columnIndex - 1 is a valid index here because the guard above keeps
                    // columnIndex between 1 and editorTables.size().
                    if (!twoColumnTreeTable && editorTables.get(columnIndex - 1).mustDefineDerivedEntries()) {
                        text = "<undefined>";
                        font = italicFont;
                    }
                    image = appUI.imageMore16;
                } else {
                    KString   kstring = kstringProp.getKString();
                    IPropErrorItem errorItem = kstringProp.getPropError(null);
                    // A value that failed validation shows the rejected input the user typed
                    // instead of the stored string, and no icon is set in that case.
                    if (errorItem instanceof PropErrorItemValue) {
                        text = ((PropErrorItemValue) errorItem).getInput();
                    } else if (kstring != null) {
                        text  = kstring.getRawString();
                        image = TextTableLabelProvider.getImage(kstring);
                    } else {
                        if (!twoColumnTreeTable && editorTables.get(columnIndex - 1).mustDefineDerivedEntries()) {
                            text = "<undefined>";
                            font = italicFont;
                        }
                        image = appUI.imageMore16;
                    }
                    // Style ranges are parsed from the shown text, which may be the rejected
                    // input; a parse error is ignored, so the cell still renders with no string
                    // styling.
                    if (kstring != null) {
                        styleRangeList1 = new ArrayList<>();
                        try {
                            KStringEditorKind.parse(KStringEditorKind.of(kstring), kstring.getType(), text, kstring.usesTagProcessing(), styleRangeList1);
                        } catch (KStringException ex) {}
                    }
                }
            }
        }
        
        cell.setImage(image);
        cell.setText(text);
        cell.setFont(font);
        cell.setForeground(fg);
        cell.setBackground(bg);
        
        // Highlight the filter match in bold
        StyleRange r = null;
        // filters is indexed by the raw column number, so with two filters only columns 0 and 1
        // can be highlighted.
        if (text != null && columnIndex < filters.size()) {
            IzFilter filter = filters.get(columnIndex);
            String filterText = filter.getText();
            if (!filterText.isEmpty()) {
                int pos = Utilities.relaxedSearchIndexOf(text, filterText);
                // end is clamped to the text length; e.g. pos 1, filter length 4 and text length 3
                // give end min(5, 3) = 3, a range of 2 characters. A negative pos fails the check
                // below.
                int end = Math.min(pos + filterText.length(), text.length());
                if (pos >= 0 && end > pos) {
                    r = new StyleRange();
                    r.font = ApplicationUI.getInstance().getBoldFont();
                    r.start = pos;
                    r.length = end - pos;
                }
            }
        }

        // When the string produced style ranges, the filter highlight is appended after them;
        // otherwise the highlight is used alone below.
        if (styleRangeList1 != null && !styleRangeList1.isEmpty()) {
            styleRangeList = KStringStyledText.buildStyleRanges(styleRangeList1);
            if (r != null) {
                styleRangeList.add(r);
            }
        }

        cell.setStyleRanges(styleRangeList != null ? styleRangeList.toArray(new StyleRange[styleRangeList.size()])
                                                   : r != null ? new StyleRange[] { r } : null);
        // The base class applies the text and style ranges set on the cell above.
        super.update(cell);
    }

    public void setInput(ArrayList<EditorTextTable> editorTables) {
        // Old listeners are removed first, so a table present in both lists isn't registered twice
        // and dropped tables stop sending events.
        for (EditorTextTable ett : this.editorTables)
            ett.removePropListener(this);
        this.editorTables.clear();
        this.editorTables.addAll(editorTables);
        for (EditorTextTable ett : editorTables)
            ett.addPropListener(this);
    }

    @Override
    public void dispose() {
        // Detaches from every table so none keeps calling back into a disposed provider.
        for (EditorTextTable ett : editorTables)
            ett.removePropListener(this);
        super.dispose();
    }

    public void setItalicFont(Font font) {
        italicFont = font;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        // Column 0 and two-column mode yield no image. Otherwise the string is read by name from
        // the column's table with no range check, so columnIndex must lie within
        // 1..editorTables.size().
        if (columnIndex != 0 && !twoColumnTreeTable && element instanceof KStringProp) {
            String propName = ((KStringProp) element).getPropName();
            EditorTextTable updateForm = editorTables.get(columnIndex - 1);
            KString kstring = updateForm.getText(propName);
            return kstring != null ? TextTableLabelProvider.getImage(kstring) : ApplicationUI.getInstance().imageMore16;
        }
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        if (!(element instanceof KStringProp))
            return null;
        KStringProp kstringProp = (KStringProp) element;
        String propName = kstringProp.getPropName();
        if (columnIndex == 0)
            return propName;
        kstringProp = getColumnTextProp(kstringProp, columnIndex);
        if (kstringProp != null) {
            IPropErrorItem errorItem = kstringProp.getPropError(null);
            if (errorItem instanceof PropErrorItemValue)
                return ((PropErrorItemValue) errorItem).getInput();
            KString kstring = kstringProp.getKString();
            if (kstring != null)
                return kstring.getRawString();
        }
        // The pre-decrement turns the column number into a table index. This is reached when the
        // column has no property, no rejected input or no string.
        if (!twoColumnTreeTable && --columnIndex < editorTables.size())
                return editorTables.get(columnIndex).mustDefineDerivedEntries() ? "<undefined>" : null;
        return null;
    }

    public KStringProp getColumnTextProp(Object element, int columnIndex) {
        if (!(element instanceof KStringProp))
            return null;
        KStringProp kstringProp = (KStringProp) element;
        return getColumnTextProp(kstringProp, columnIndex);
    }
            
    public KStringProp getColumnTextProp(KStringProp kstringProp, int columnIndex) {
        // Column 0 and two-column mode return the given property unchanged.
        if (columnIndex > 0 && !twoColumnTreeTable) {
            --columnIndex;
            if (columnIndex >= editorTables.size())
                return null;
            EditorTextTable updateForm = editorTables.get(columnIndex);
            PropCnr cnr = kstringProp.getParent();
            // A property already owned by this column's table is returned as is; otherwise the
            // same name is looked up there, giving null when it is absent.
            if (cnr != updateForm) {
                GProp prop = updateForm.getProp(kstringProp.getPropName(), KStringProp.class);
                kstringProp = (KStringProp) prop;
            }
        }
        return kstringProp;
    }

    public Image getImage(Object element) {
        // getColumnImage returns null for column 0 in every case, so this always returns null.
        return getColumnImage(element, 0);
    }

    public String getText(Object element) {
        // Gives the property name, or null for a non-string element.
        return getColumnText(element, 0);
    }

    public Color getForeground(Object element, int columnIndex) {
        // Uses the same level-to-color mapping as update, with no color for level -1.
        switch (getErrorLevel(element, columnIndex)) {
        case 0:
            return ApplicationUI.getInstance().infoForeground;
        case 1:
            return ApplicationUI.getInstance().warningForeground;
        case 2:
            return ApplicationUI.getInstance().errorForeground;
        default:
            return null;
        }
    }

    public Color getBackground(Object element, int columnIndex) {
        switch (getErrorLevel(element, columnIndex)) {
        case 0:
            return ApplicationUI.getInstance().infoBackground;
        case 1:
            return ApplicationUI.getInstance().warningBackground;
        case 2:
            return ApplicationUI.getInstance().errorBackground;
        default:
            return null;
        }
    }

    public Font getFont(Object element, int columnIndex) {
        // Italic marks a column whose table has no such property, or whose property has no string.
        // Nothing is italic until setItalicFont supplies a font.
        if (columnIndex != 0 && !twoColumnTreeTable && italicFont != null && element instanceof KStringProp) {
            KStringProp kstringProp = getColumnTextProp(element, columnIndex);
            return kstringProp == null || kstringProp.getKString() == null ? italicFont : null;
        }
        return null;
    }

    /**
     * Returns 2 for a property error, and 1 for a name missing from a table that must define
     * derived entries. It returns 0 for a column past the last table, or for an unvalidated
     * property in a table with entry verification on. Otherwise it returns -1, including for
     * non-string elements and for column 0 outside two-column mode.
     */
    public int getErrorLevel(Object element, int columnIndex) {
        if (!(element instanceof KStringProp))
            return -1;

        KStringProp enProp = (KStringProp) element;
        EditorTextTable updateForm;
        if (twoColumnTreeTable) {
            PropCnr cnr = enProp.getParent();
            if (!(cnr instanceof EditorTextTable))
                return -1;
            updateForm = (EditorTextTable) cnr;
        } else {
            if (columnIndex == 0)
                return -1;
            --columnIndex;
            // Columns past the last table report 0, the info level, rather than -1.
            if (columnIndex >= editorTables.size())
                return 0;
            updateForm = editorTables.get(columnIndex);
            PropCnr cnr = enProp.getParent();
            if (cnr != updateForm) {
                GProp prop = updateForm.getProp(enProp.getPropName(), KStringProp.class);
                enProp = (KStringProp) prop;
                if (enProp == null)
                    return updateForm.mustDefineDerivedEntries() ? 1 : -1;
            }
        }
        // An error outranks validation state; e.g. an unvalidated property that also has an error
        // returns 2, not 0.
        return enProp.hasPropError() ? 2
                                     : updateForm.isEntryVerificationEnabled() && !enProp.isUserValidated() ? 0 : -1;
    }
}
