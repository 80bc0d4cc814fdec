/*
 * Draws the gutter of a property tree row on a canvas: an expander image plus a line downwards
 * when expanded for expandable nodes, or connector lines for other nodes, with an elbow on the
 * last one. Either way, a warning or error decoration is added when the error level is positive.
 * Hovering swaps the expander image variant. refreshErrorLevel recomputes the level and, on
 * change, repaints and notifies the owner's refresher and the editor.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

class PropertyNodeIcon
extends Canvas
{
    final PropertyEditor.Node node;
    /**
     * -1 means no decoration; any positive level draws one, 2 as an error and other positive
     * values as a warning.
     */
    private int errorLevel = -1;
    private boolean hovered;

    PropertyNodeIcon(final PropertyEditor.Node p_node, Composite p_parent)
    {
        super(p_parent, SWT.NONE);
        node = p_node;
        final ApplicationUI ui = ApplicationUI.getInstance();
        setBackground(ui.propEditorBackground);
        final int sizeProperty = ui.cyProperty();
        // Example: a row height of 20 gives middle 10, so the expander image is drawn at (2, 2).
        final int middle = sizeProperty/2; 
        addPaintListener(new PaintListener()
        {
            @Override
            public void paintControl(PaintEvent p_e)
            {
                GC gc = p_e.gc;
                // Uses the canvas's actual height so vertical lines reach its bottom even when it
                // is taller than one row.
                int size = getSize().y;
                if (node.expandable)
                {
                    gc.drawImage(node.expanded ? (hovered?ui.imageMinusHover:ui.imageMinus):
                                (hovered?ui.imagePlusHover:ui.imagePlus), middle-8, middle-8); 
                    gc.setForeground(ApplicationUI.getInstance().propTreeLine);
                    if (node.expanded)
                        gc.drawLine(middle-1, middle+6, middle-1, size-1);
                    if (errorLevel > 0)
                        gc.drawImage(errorLevel==2 ? ui.imageErrorDecoration:ui.imageWarningDecoration, middle+1, middle-1); 
                }
                else
                {
                    gc.setForeground(ApplicationUI.getInstance().propTreeLine);
                    if (node.isLast())
                    {
                        gc.drawLine(middle-1,0, middle-1, middle);
                        gc.drawLine(middle, middle, sizeProperty, middle);
                    }
                    else
                    {
                        gc.drawLine(middle-1,0, middle-1, size-1);
                    }
                    if (errorLevel > 0)
                        gc.drawImage(errorLevel==2 ? ui.imageErrorDecoration:ui.imageWarningDecoration, 
                                ((PropertyNodeIcon)p_e.widget).getClientArea().width-(middle-1), middle-1); 
                }
            }
        });
        
        addMouseTrackListener(new MouseTrackListener()
        {
            @Override
            public void mouseHover(MouseEvent p_e)
            {
            }

            @Override
            public void mouseEnter(MouseEvent p_e)
            {
                hovered = true;
                redraw();
                // update forces the repaint at once instead of waiting for the event loop.
                update();
            }
            
            @Override
            public void mouseExit(MouseEvent p_e)
            {
                hovered = false;
                redraw();
                update();
            }
        });
    }
    
    /**
     * An expandable node takes the highest level among its non-expandable ancestors up to the next
     * expandable one, leaving out its own sources; any other node combines only its own two
     * sources. Example: intermediate ancestors at levels 1 and 2 yield 2.
     */
    void refreshErrorLevel()
    {
        int err = -1;

        if (node.expandable)
        {
            PropertyEditor.Node n = node.parent;
            while (n != null)
            {
                if (n.expandable)
                    break;
                if (n.ownErrorSource != null)
                    err = Math.max(err,  n.ownErrorSource.getErrorLevel());
                if (n.extraErrorSource != null)
                    err = Math.max(err,  n.extraErrorSource.getErrorLevel());
                n = n.parent;
            }
        }
        else
        {
            if (node.ownErrorSource != null)
                err = node.ownErrorSource.getErrorLevel();
            if (node.extraErrorSource != null)
                err = Math.max(err,  node.extraErrorSource.getErrorLevel());
        }
            
        // Repaints and notifies only on a real change, avoiding repeated refresh cascades.
        if (err != errorLevel)
        {
            errorLevel = err;
            redraw();
            if (node.owner != null)
                node.owner.refresher.refresh();
            
            node.editor.verifySeverity();   
        }
    }
    
    /**
     * Unlike refreshErrorLevel, stores the level unconditionally and neither repaints nor asks the
     * editor to verify severity.
     */
    void setErrorLevel(int severity)
    {
        errorLevel = severity;
        if (node.owner != null)
            node.owner.refresher.refresh();
    }
    
    int getErrorLevel()
    {
        return errorLevel;
    }
}
