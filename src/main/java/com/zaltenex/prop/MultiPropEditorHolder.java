package com.zaltenex.prop;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a property sheet, refreshed and disposed together.
 */
public class MultiPropEditorHolder
{
    private final List<MultiPropEditor> items = new ArrayList<>();

    public void add(MultiPropEditor item)
    {
        items.add(item);
    }

    public List<MultiPropEditor> getItems()
    {
        return items;
    }

    public void refreshAll()
    {
        for (MultiPropEditor i : items)
            i.refresh();
    }

    /** Dispose the editors of the rows (their controls go with the sheet's). */
    public void disposeAll()
    {
        for (MultiPropEditor i : items)
            i.getEditor().dispose();
        items.clear();
    }
}
