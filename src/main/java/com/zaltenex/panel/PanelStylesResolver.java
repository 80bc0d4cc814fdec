/*
 * Tracks client copies of styles whose parent is a FilePropCnr and removes each copy when its file
 * container emits certain events. For every copy it adds, it attaches a listener to the source's
 * file container and records both in a map keyed by the source. When the copy goes away, the entry
 * is taken out of the map and the listener is detached. The map is guarded by its own monitor.
 */
package com.zaltenex.panel;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.RuntimeResolver;
import com.galvedor.prop.Styles;

import java.util.HashMap;

/**
 * Styles resolver for a {@link PanelViewClient}, removing client styles when their source file container changes.
 */
class PanelStylesResolver extends RuntimeResolver {

    private final ModuleModel                       module;
    private final HashMap<Styles, StylesEntry>      stylesEntries = new HashMap<>();

    PanelStylesResolver(ModuleModel _module, PropCnr _base, PropCnr _clientRoot) {
        // Without a module, the base container acts as the resolution root instead of the module's
        // root container.
        super(_module != null ? _module.getRootContainer() : _base, _clientRoot);
        module = _module;
    }

    @Override
    protected boolean isStylesSource(Styles prop) {
        return prop.getParent() instanceof FilePropCnr;
    }

    @Override
    protected PropCnr createStylesContainer() {
        return new EditorPropCnr(Atom.STYLES);
    }

    @Override
    protected void onClientStylesAdded(ClientStyles clientStyles) {
        // Only with a module is the client proxy re-rooted to the inherited resolver.
        if(module != null)
            clientStyles.proxy.assignRootParent(resolver);
        Styles source = clientStyles.source;
        StylesEntry entry = new StylesEntry();
        // The cast relies on isStylesSource having accepted only sources whose parent is a
        // FilePropCnr.
        entry.fileContainer = (FilePropCnr)source.getParent();
        entry.listener = new EventListener() {
            @Override
            public void onEvent(GEvent evt) {
                switch(evt.getEventID()) {
                case 5:
                    // For this event id, removal happens only when the event comes from this file
                    // container itself; the same id from any other source is ignored.
                    if(evt.getSource() == entry.fileContainer)
                        remove(source);
                    break;
                case 6:
                case 7:
                case 11:
                    remove(source);
                    break;
                case 10:
                    remove(source);
                    break;
                default:
                    break;
                }
            }
        };
        // The entry is stored before the listener is attached, so a removal fired by the listener
        // finds the entry and can detach it.
        synchronized(stylesEntries) {
            stylesEntries.put(source, entry);
        }
        entry.fileContainer.addPropListener(entry.listener);
    }

    @Override
    protected void onClientStylesRemoved(ClientStyles clientStyles) {
        StylesEntry entry;
        synchronized(stylesEntries) {
            entry = stylesEntries.remove(clientStyles.source);
        }
        // Null when the source was never added or was already removed, in which case there is no
        // listener to detach.
        if(entry != null)
            entry.fileContainer.removePropListener(entry.listener);
    }

    private static class StylesEntry {

        private EventListener           listener;
        private FilePropCnr             fileContainer;  // Parent container of the styles source
    }

}
