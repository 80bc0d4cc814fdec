/*
 * Connects a session's transaction stream to a PanelViewClient that is built when the session
 * connects. The first constructor makes an editor-linked view, which handles transactions on the
 * display thread. The second makes a server-mode view, which in cast mode works on a clone of the
 * panel. Pause, reconnect and dispose register or unregister this listener with PanelEditor and
 * end the client's lifetime. updateFromEditor reloads the shown panel from an editor and resets
 * the cached status text.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.selector.LanguageMatch;

import org.eclipse.swt.widgets.Display;

/**
 * Transaction processor that connects a panel view session to a client side {@link PanelViewClient}.
 */
public class ViewTransactionCommListener implements ITransactionProcessor {

    private final PanelEditor   editor;
    private final boolean       serverMode;
    private final Worker        worker;
    private final String        title;
    /**
     * Set from the constructor argument and cleared by updateFromEditor whenever a client exists.
     */
    private boolean             castMode;

    private PanelViewClient     client;
    private UIPanelBase         panelBase;
    private String              languageCode, themes;
    /**
     * Caches the text built by getStatusText; updateFromEditor resets it to null so the next call
     * rebuilds it.
     */
    private String              statusText;

    /**
     * @param _editor       the editor to link to - can be <code>null</code>.
     * @param _panelBase    the {@link UIPanelBase} to display
     */
    public ViewTransactionCommListener(PanelEditor _editor, UIPanelBase _panelBase) {
        editor = _editor;
        panelBase = _panelBase;
        worker = null;
        languageCode = null;
        themes = null;
        title = "Panel View " + _panelBase.getReferencePropName();
        serverMode = false;
        castMode = false;
        // languageCode was just set to null, so the language can come only from the editor's
        // locale.
        if((languageCode == null) && (_editor != null)) {
            LocaleInfo locale = _editor.locale;
            if(locale != null)
                languageCode = locale.getLanguageCode();
        }
    }

    public ViewTransactionCommListener(PanelEditor _editor, UIPanelBase _panelBase, Worker _worker, String _languageCode, String _themes) {
        this(_editor, _panelBase, _worker, _languageCode, _themes, false);
    }

    public ViewTransactionCommListener(PanelEditor _editor, UIPanelBase _panelBase, Worker _worker, String _languageCode, String _themes, boolean castMode) {
        editor = _editor;
        // Cast mode keeps its own clone rather than the passed panel instance.
        panelBase = castMode ? _panelBase.clone() : _panelBase;
        worker = _worker;
        languageCode = _languageCode;
        themes = _themes;
        serverMode = true;
        this.castMode = castMode;
        title = castMode ? "Waiting for Cast to Device" : "Design Viewer " + _panelBase.getReferencePropName();
    }

    /**
     * @return  a status text when in server mode or <code>null</code>
     */
    String getStatusText() {
        if(!serverMode && !castMode)
            return null;
        String status;
        PanelViewClient _client = client;
        if(_client == null)
            return null;
        // The text is built once and cached. For example, a device name "D 5", a panel reference
        // "Main" and a language code "fr" without a description give "D 5 - Main, fr".
        if((status = statusText) == null) {
            status = _client.getDeviceName();
            if(castMode)
                status += " - ready!";
            else {
                UIPanelBase _panelBase = panelBase;
                if(_panelBase != null) {
                    status += " - " + _panelBase.getReferencePropName();
                    String _languageCode = languageCode;
                    if(_languageCode != null) {
                        String description = LanguageMatch.getDescription(_languageCode);
                        if(description != null)
                            _languageCode = description;
                        status += ", " + _languageCode;
                    }
                }
            }
            statusText = status;
        }
        return status;
    }

    @Override
    public void onConnection(SessionTransMgr stm) {
        boolean inputOutputMode = false;
        if(editor != null) {
            editor.addViewListener(this);
            inputOutputMode = editor.inputOutputMode;
        }
        // Server mode uses a server PropMgr, and the other modes use a designer PropMgr.
        PropMgr propMgr = serverMode ? Activator.createServerPropMgr(true) : Activator.createDesignerPropMgr();
        if(propMgr != null) {
            try {
                // castMode is passed as the serverSide argument, so only cast mode uses the system
                // module root. The editor's inputOutputMode becomes the editable flag.
                client = new PanelViewClient(panelBase, stm, propMgr, worker, inputOutputMode, languageCode, themes, castMode);
                if (castMode || serverMode)
                    PanelEditor.registerListener(this);
                // Returning here on success skips the cleanup below.
                return;
            } catch(Throwable t) {
                ILog.SEVERE(getClass(),  "Failed creating client side view", t);
            }
        }
        // Reached when no PropMgr was created or building the client threw; the session and any
        // registrations are released.
        stm.dispose(true);
        dispose();     // Cast mode: Remove listener to PanelEditor
    }

    void setThemes(String _themes) {
        PanelViewClient _client = client;
        if(_client != null)
            _client.setThemesSuffix(_themes);
    }

    void setUIScheme(String _uiScheme) {
        PanelViewClient _client = client;
        if(_client != null)
            _client.applyUIScheme(_uiScheme);
    }

    void pushPalette() {
        PanelViewClient _client = client;
        if(_client != null)
            _client.pushPalette();
    }


    @Override
    public void processTransaction(SessionTransMgr stm, ReadTransaction rt) {
        if(castMode || serverMode) {
            PanelViewClient _client = client;
            if(_client != null)
                _client.handleTransaction(rt);
        } else {
            // The editor-linked view handles each transaction on the display thread, and syncExec
            // blocks the session thread until it finishes.
            Display.getDefault().syncExec(() -> {
                PanelViewClient _client = client;
                if(_client != null)
                    _client.handleTransaction(rt);
            });
        }
    }

    @Override   // ITransactionProcessor
    public void onPause(SessionTransMgr stm) {
        // While paused, this listener is unregistered so editor changes are not pushed;
        // onReconnected registers it again.
        if(castMode || serverMode)
            PanelEditor.unregisterListener(this);
    }

    @Override   // ITransactionProcessor
    public void onReconnected(SessionTransMgr stm) {
        PanelViewClient _client = client;
        if(_client == null)
            return;
        // setSession also schedules an update on the client.
        _client.setSession(stm);
        if(castMode || serverMode)
            PanelEditor.registerListener(this);
    }

    @Override   // ITransactionProcessor
    public void onDisposed(SessionTransMgr stm) {
        dispose();
    }

    /**
     * Disconnect from {@link PanelEditor} and dispose all client side resources.
     */
    public void dispose() {
        PanelViewClient _client = client;
        if(_client != null) {
            if(castMode || serverMode)
                PanelEditor.unregisterListener(this);
            // The field is cleared before disposing, so concurrent readers of client see null
            // instead of a disposed client.
            client = null;
            _client.disposeResources();
        }
        if(editor != null)
            editor.removeViewListener(this);
    }

    /**
     * @return the current {@link UIPanelBase} or <code>null</code>
     */
    UIPanelBase getPanelBase() {
        return panelBase;
    }

    /**
     * @param requestFor    the {@link UIPanelBase} the client is interested in or <code>null</code>
     * @return  the corresponding client when available and the panel matches the one shown or <code>null</code>
     */
    PanelViewClient getClient(UIPanelBase requestFor) {
        PanelViewClient _client;
        // A null request matches whatever panel is shown.
        return (requestFor == null || requestFor == panelBase) ? (_client = client) : null;
    }

    /**
     * Update this listener to reflect connected editor's current state.
     *
     * @param _editor   the {@link PanelEditor} to update properties from
     * @return <code>true</code> if the client reloaded the panel
     */
    boolean updateFromEditor(PanelEditor _editor) {
        boolean result = false;
        PanelViewClient _client = client;
        if(_client != null) {
            UIPanelBase newPanel = _editor.panel;
            String newThemes = _editor.getThemes();
            String newLC = _editor.getCurrentLanguageCode();
            // The fields below are updated whether or not the reload succeeded.
            result = _client.reloadPanel(_editor.getModuleModel(), newPanel, newThemes, newLC, _editor.inputOutputMode);
            themes = newThemes;
            panelBase = newPanel;
            languageCode = newLC;
            // Once cast mode is cleared, getStatusText shows the panel reference and language
            // instead of "ready!".
            castMode = false;
            statusText = null;
        }
        return result;
    }
}
