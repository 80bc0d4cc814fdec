package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * The define button of a row: a filled dot when every edited container defines the property, a half dot when
 * some do, a ring when none does. A click on a ring defines the property (a double-click runs the row's "..."
 * action), a click on a dot removes the property from the containers.
 */
public class DefinedButton extends Canvas
{
    private MultiPropEditor item;
    private int defined, total = 1;
    private boolean defining, fixed;

    public DefinedButton(Composite parent)
    {
        super(parent, SWT.NONE);
        setBackground(ApplicationUI.getInstance().propEditorBackground);
        addPaintListener(e -> paint(e.gc));
        addListener(SWT.MouseUp, e -> {
            if (item == null || fixed || e.button != 1 || e.count > 1)
                return;
            if (defined > 0)
                item.undefine();
            else
                item.getEditor().onDefine(false);
        });
        addListener(SWT.MouseDoubleClick, e -> {
            if (item != null && !fixed && defined == 0)
                item.getEditor().onDefine(true);
        });
    }

    void setItem(MultiPropEditor item)
    {
        this.item = item;
    }

    /**
     * @param defined the number of containers defining the property
     * @param total   the number of containers
     * @param fixed   true when the user cannot define or remove the property
     */
    void setState(int defined, int total, boolean fixed)
    {
        this.defined = defined;
        this.total = total;
        this.fixed = fixed;
        this.defining = false;
        setToolTipText(fixed ? null : defined > 0 ? "Defined: click to remove the property" : "Not defined: click to define the property, double-click for more");
        redraw();
    }

    /** Show the property as being defined (the editor waits for its value). */
    public void setDefining(boolean defining)
    {
        this.defining = defining;
        if (!isDisposed())
            redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        int s = ApplicationUI.getInstance().cx(12);
        return new Point(wHint != SWT.DEFAULT ? wHint : s, hHint != SWT.DEFAULT ? hHint : s);
    }

    private void paint(GC gc)
    {
        ApplicationUI ui = ApplicationUI.getInstance();
        Point size = getSize();
        int d = Math.min(size.x, size.y) - 4, x = (size.x - d) / 2, y = (size.y - d) / 2;
        if (d <= 0)
            return;
        gc.setAntialias(SWT.ON);
        gc.setForeground(fixed ? ui.paleLine : ui.disabledForeground);
        gc.setBackground(fixed ? ui.paleLine : ui.foreground);
        if (defined >= total || defining)
            gc.fillOval(x, y, d, d);
        else if (defined > 0)
            gc.fillArc(x, y, d, d, 90, 180);
        gc.drawOval(x, y, d, d);
    }
}
