package com.zaltenex.panel;

import com.zaltenex.Preference;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.font.DesignerFontManager;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionSender;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropMgrInfoProviderAdapter;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.server.app.SystemApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.widgets.Display;

/**
 * Client side view of a panel, exchanging property transactions with a remote runtime session.
 */
class PanelViewClient implements ITransactionSender, EventListener, IPropMgrOwner, Runnable {

    private final HashMap<UIContextMenu, String>    clientMenuRefs = new HashMap<>();
    private final Display                           display = Display.getDefault();
    private final boolean                           serverSide;
    private final boolean                           designView;
    private final UIPanelBase                       panel;
    private final PropMgr                           propMgr;
    private final Worker                            worker;
    private final PropMgrInfoProviderAdapter        infoProvider;
    private final DesignerFontManager               fontManager;

    private ModuleModel                             module;
    private SessionTransMgr                         session;
    private PropCnr                                 contextMenus, rootContainer;
    private volatile ClientProps                    clientProps;
    private PanelStylesResolver                     runtimeResolver;

    private boolean                                 editable, updatePending, refreshing;
    private String                                  languageCode, themesSuffix;
    private String                                  deviceName;


    private static String defaultThemes = UIThemes.DEFAULT_DESKTOP_NAME.name + "," + UIThemes.DEFAULT_MOBILE_NAME.name;

    /**
     * @param _panel            the panel to send
     * @param _session          the {@link SessionTransMgr} with transactions to handle
     * @param _propMgr          the {@link PropMgr} to use
     * @param _worker           the {@link Worker} to use as context
     * @param _editable         <code>true</code> if _panel should be sent editable
     * @param _languageCode     the language code to use or <code>null</code>
     * @param _themesSuffix     the themes suffix to apply or <code>null</code>
     * @param _serverSide       <code>true</code> to use the system application's module root instead of the panel's module
     */
    PanelViewClient(UIPanelBase _panel, SessionTransMgr _session, PropMgr _propMgr, Worker _worker, boolean _editable, String _languageCode, String _themesSuffix, boolean _serverSide) {
        // Without an explicit language, the panel's editor container may supply one; the panel
        // must implement IEUICompCommon.
        if(_languageCode == null && _panel != null) {
            IEUICompCommon uiComp = (IEUICompCommon)_panel;
            EditorPropCnr editorPropCnr = uiComp.getEditorPropCnr(false);
            if(editorPropCnr != null) {
                String value = editorPropCnr.getString("languageCode");
                if(value != null)
                    _languageCode = value;
            }
        }
        // The server side has no module; otherwise the panel must be non-null and an
        // IPropDesigner.
        module = _serverSide ? null : ((IPropDesigner)Objects.requireNonNull(_panel, "_panel")).getDesigner().getModel();
        panel = _panel;
        session = _session;
        propMgr = _propMgr;
        worker = _worker;
        // A design view has a module or a worker; a server-side view without a worker is not one.
        designView = module != null || worker != null;
        editable = _editable;
        languageCode = _languageCode;
        themesSuffix = _themesSuffix;
        serverSide = _serverSide;
        propMgr.setOwner(this);
        // References resolve against the system module root on the server side, else the module
        // root, else the panel itself.
        rootContainer = _serverSide ? (PropCnr)SystemApp.getModuleRoot() : (module != null ? module.getRootContainer() : panel);
        fontManager = new DesignerFontManager(module, this);
        infoProvider = new PropMgrInfoProviderAdapter() {
            private double dpr;

            @Override
            public boolean shouldResolve() {
                return true;
            }

            @Override
            public String getTargetLanguageCode() {
                return languageCode;
            }

            @Override
            public GProp<?> getResolveReferenceProperty() {
                return rootContainer;
            }

            @Override
            public String getResourcePrefix() {
                return "/$";
            }

            @Override
            public double getDPR() {
                // 0.0 means not yet known; it stays 0.0 until client properties exist. A missing
                // or unparsable DPR value falls back to 1.0 and is kept.
                if(dpr == 0.0) {
                    ClientProps cp = clientProps;
                    if(cp != null) {
                        String str = cp.getClientEnv().getValue("DPR");
                        try {
                            dpr = Double.parseDouble(str);
                        } catch(Exception e) {
                            dpr = 1.0;
                        }
                    }
                }
                return dpr;
            }

            @Override
            public boolean installFonts(List<FontFiles> files) {
                // Requires the client properties, which exist only after the first start
                // transaction.
                return fontManager.installFonts(files, clientProps.getEnvironment());
            }

            @Override
            public boolean installFont(String themes) {
                return fontManager.installFont(themes, clientProps.getEnvironment());
            }

            @Override
            public IImageTarget getImageTarget(String pathName) {
                GProp<?> prop = rootContainer.getPropFromReference(pathName);
                return prop instanceof IImageTarget ? (IImageTarget)prop : null;
            }
        };
        propMgr.setProvider(infoProvider);
    }

    /**
     * @param _themesSuffix the themes to apply, kept as suffix for later themes
     */
    void setThemesSuffix(String _themesSuffix) {
        // Applied before the field is updated, so the previous suffix still replaces the last
        // entry of the given list.
        if(clientProps != null)
            applyThemes(_themesSuffix);
        themesSuffix = _themesSuffix;
    }

    /**
     * @param _uiScheme new scheme to apply
     */
    void applyUIScheme(String _uiScheme) {
        ClientProps _clientProps = clientProps;
        if(_clientProps != null)
            _clientProps.setUIScheme(_uiScheme);
    }

    /**
     * Update palette
     */
    void pushPalette() {
        ClientProps _clientProps = clientProps;
        if(_clientProps != null && !_clientProps.isDisposed())
            DesignerPalette.push(_clientProps);
    }

    /**
     * @return a description of this client's device or <code>null</code>
     */
    String getDeviceName() {
        String result = deviceName;
        if(result == null) {
            ClientProps _clientProps = clientProps;
            if(_clientProps != null) {
                EnvProps clientEnv = _clientProps.getEnvironment();
                StringMapProp smp = clientEnv.getClientEnv();
                if(smp != null) {
                    Map<String,String> sm = smp.getHashMap();
                    if(!sm.isEmpty()) {
                        String val = sm.get("izr.manufacturer");
                        String model = sm.get("izr.model");
                        if(model != null) {
                            // Example: manufacturer "Maker", model "X1", platform "Android",
                            // osversion "13" give "Maker X1 Android 13".
                            result = (val != null) ? val + " " + model : model;
                            if((val = sm.get("izr.platform")) != null)
                                result += " " + val;
                            if((val = sm.get("izr.osversion")) != null)
                                result += " " + val;
                        } else {
                            result = sm.get("navigator.userAgent");
                            // Keeps the text after the last ')', e.g. "Mozilla/5.0 (X11) Gecko/1
                            // Firefox/2" gives "Gecko/1 Firefox/2".
                            int end = result.lastIndexOf(')');
                            if(end > 0)
                                result = result.substring(end + 1).trim();
                        }
                    }
                }
                // A null result is stored too, so the name is looked up again on the next call.
                deviceName = result;
            }
        }
        return result;
    }

    /**
     * Set the UI themes of the client properties. When a themes suffix is set, it replaces the last theme.
     *
     * @param _themes   a comma separated list of themes
     */
    private void applyThemes(String _themes) {
        if(themesSuffix != null) {
            // Example: "a,b,c" with suffix "d" becomes "a,b,d"; a list without a comma is applied
            // unchanged.
            int comma = _themes.lastIndexOf(',');
            if(comma >= 0)
                _themes = _themes.substring(0, comma + 1) + themesSuffix;
        }
        clientProps.setUIThemes(_themes);
    }

    /**
     * Update connected session.
     *
     * This operation will schedule a panel update as well.
     *
     * @param _session  the new session to use
     */
    void setSession(SessionTransMgr _session) {
        session = _session;
        scheduleUpdate();
    }

    /**
     * Disposes the session, the runtime resolver and the client properties unless a panel reload is in progress.
     */
    void disposeResources() {
        // Reloading removes the panel proxy, whose dispose callback lands here; the flag keeps
        // that from tearing down the session.
        if(refreshing)  // Ignore this dispose if refreshing...
            return;
        if(session != null)
            session.dispose(true);
        PropCnr _clientProps;
        PanelStylesResolver _runtimeResolver;
        // Fields are cleared under the lock before disposing, so later readers see null rather
        // than disposed objects.
        synchronized(this) {
            _runtimeResolver = runtimeResolver;
            runtimeResolver = null;
            if(_runtimeResolver != null)
                _runtimeResolver.dispose();
            if((_clientProps = clientProps) != null) {
                clientProps = null;
                _clientProps.dispose();
            }
        }
    }

    /**
     * Log a message received from the remote side.
     *
     * @param level the JavaScript log level
     * @param msg   the message to log
     */
    void logMessage(int level, String msg) {
        level = ILog.mapJSLogLevelToJava(level);
        if(designView)
            ILog.log(level, "[DesignView]  " + msg);
        else
            ILog.log(level, "[PanelView]  " + msg);
    }

    /**
     * @param evt   a property event from the client properties
     */
    public void onEvent(GEvent evt) {
        // Remote-induced events are not scheduled, so changes are not echoed back to the sender.
        if(!evt.isRemoteInduced())    // Do not send changes originating from this endpoint
            scheduleUpdate();
    }

    /**
     * Schedule {@link #run()} on the {@link Display} or, for a design view with a worker, on the {@link Worker}.
     */
    private void scheduleUpdate() {
        synchronized(this) {
            // Requests are coalesced: once an update is pending, further calls do nothing until
            // run() clears the flag.
            if(!updatePending) {
                updatePending = true;
                // Only a design view with a worker runs updates on the worker; all others run on
                // the SWT display.
                if(!designView) {
                    display.asyncExec(this);
                } else {
                    if(worker != null)
                        worker.post(this);
                    else
                        display.asyncExec(this);
                }
            }
        }
    }

    @Override
    public void onRemoteEventQueued() {
        scheduleUpdate();
    }

    @Override
    public void run() {
        synchronized(this) {
            // Cleared before building the transaction, so changes made while sending schedule
            // another run; also while disconnected, so a reconnection schedules again.
            updatePending = false;
        }
        if(session.isConnected()) {
            try {
                PanelStylesResolver _runtimeResolver = runtimeResolver;
                if(_runtimeResolver != null)
                    clientProps.resolveRuntimeReferences(_runtimeResolver);
                SendTransaction st = propMgr.getSendTransaction(session);
                if(st != null)
                    sendTransaction(st);
            } catch(Throwable t) {
                ILog.SEVERE(PanelViewClient.class, "rootUpdater error", t);
            }
        }
    }

    @Override
    public void sendTransaction(SendTransaction st) {
        // Layout of the combined transaction: code 0, the atom data, then the original
        // transaction, read back by case 0 of handleTransaction.
        if(propMgr.areNewAtomsPresent()) {
            // Prefix the transaction with the new atoms
            SendTransaction stAtom = new SendTransaction();
            stAtom.appendByte(0);
            propMgr.appendPropMgrData(stAtom);
            stAtom.append(st);
            st = stAtom;
        }
        session.sendTransaction(st);
    }

    /**
     * Process incoming request from the client runtime side.
     *
     * @param rt    the incoming transaction
     */
    void handleTransaction(ReadTransaction rt) {
        int code = rt.readByte();
        switch(code) {
        case 3:
            // The first code-3 transaction creates the client properties; every later one is
            // applied as an update.
            if(clientProps == null) { // First start transaction - create the ClientProps...
                ModuleRootPropCnr mrpc = serverSide ? null : (ModuleRootPropCnr)panel.getRootParent();
                clientProps = propMgr.createRootContainer(rt, mrpc);
                if(serverSide)
                    clientProps.assignModuleProvider(SystemApp.getModuleRoot());
                //
                // Client system property provider - assign remote referenceable properties (i.e. panel's style list):
                //
                assert (runtimeResolver == null) : "Runtime resolver already exists!";
                runtimeResolver = new PanelStylesResolver(module, panel, clientProps);
                //
                EnvProps clientEnv = clientProps.getEnvironment();
                try {
                    clientEnv.getServerEnv().addSystemProperties();
                } catch(PropException e1) {
                    ILog.SEVERE(getClass(), "Failed to update environment", e1);
                }
                StringMapProp clientMap = clientEnv.getClientEnv();
                // Without a set language the client's own one is adopted; otherwise the chosen
                // locale is pushed to the client.
                if(languageCode == null)
                    languageCode = clientMap.getValue("languageCode");
                else
                    setLocale(LocaleInfo.getLocaleInfo(languageCode));
                contextMenus = new PropCnr(Atom.CONTEXT_MENU);
                clientProps.addProp2((IGProp)contextMenus);
                // The server side starts from the default desktop and mobile themes; a themes
                // suffix replaces the mobile one.
                applyThemes(serverSide ? defaultThemes : PanelEditor.readSavedThemes(panel));
                clientProps.setUIScheme(PanelEditor.getDefaultScheme());
                DesignerPalette.push(clientProps);
                if(module != null)
                    module.getSettings().getModuleApp().sendCustomCSS(infoProvider, session, this);
                //
                // Add our (proxied PropCnr Atom.PANEL) panel to the ClientProps:
                //
                PropCnr panelCnr = new PropCnr(Atom.PANEL);
                // When the proxied panel is disposed, all client resources go with it.
                panelCnr.addProp2((IGProp)new ProxyPropCnr(panel, editable, true, (cnr) -> disposeResources()));
                clientProps.addProp2((IGProp)panelCnr);
                //
                if(!designView) {
                    // Views that are not design views also get the designer parameters, proxied as
                    // not editable.
                    ProxyPropCnr copy = new ProxyPropCnr(Preference.getInstance().getDesignerParameters(), false, true, null);
                    clientProps.addProp2((IGProp)copy);
                }
                //
                // Copy the client environment into the module environment:
                //
                EnvProps env = (module != null) ? module.getRootContainer().getEnvironment() : new EnvProps(Atom.ENV);
                env.setCachedValue("pua", null);
                env.setCachedValue("info", null);
                env.getClientEnv().getHashMap().putAll(clientMap.getHashMap());
                //
                clientProps.addPropListener(this);
                clientProps.setString("panelReference", panel.getReferencePropName());
            } else
                propMgr.processUpdateTrans(clientProps, rt);
            break;
        // Transactions not handled by a view are skipped
        case 4:
        case 9:
        case 106:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 117:
        case 119:
        case 120:
        case 124:
        case 125:
            // The rest of the payload is skipped so the transaction is consumed without effect.
            rt.skipBytes(rt.getRemainingReadSize());
            break;
        case 1:     // Log message
            logMessage(rt.readByte(), rt.readString());
            break;
        case 5:
            ILog.SEVERE(PanelViewClient.class, "TRANS_REMOTE_REPLY received!");
            break;
        case 6:     // Remove event
            propMgr.processRemoveEvent(rt);
            break;
        case 0:     // New atoms
            propMgr.readPropMgrData(rt);
            break;
        default:
            ILog.SEVERE(PanelViewClient.class, "Unknown transaction code " + code);
            break;
        }
    }

    /**
     * Use the clientMenuRefs HashMap when constructing a ProxyPropCnr containing a ContextMenu
     * from the panel being edited.
     *
     * @param menu  the menu to look for
     * @return      the client reference name of this menu
     */
    public String getClientContextMenuReference(UIContextMenu menu) {
        String reference = clientMenuRefs.get(menu);
        if(reference == null) {
            // Example: parent "menus" and hash code 12345 give "menus 12345"; the map makes sure
            // each menu is proxied only once.
            reference = menu.getParent().getPropName() + " " + menu.hashCode();
            ProxyPropCnr proxy = new ProxyPropCnr(Atom.get(reference), menu, editable, true, (cnr) -> { });
            // contextMenus exists only after the first start transaction.
            contextMenus.addProp2((IGProp)proxy);
            clientMenuRefs.put(menu, reference);
        }
        return reference;
    }

    /**
     * Reload existing panel from module.
     *
     * @param _module           the {@link ModuleModel} containing the new panel
     * @param _panel            the panel to show
     * @param _themes           the themes to apply
     * @param _languageCode     the current language code
     * @param _editable         <code>true</code> if _panel should be sent editable
     * @return <code>true</code> if the panel was reloaded
     */
    boolean reloadPanel(ModuleModel _module, UIPanelBase _panel, String _themes, String _languageCode, boolean _editable) {
        // Only server-side or design views can reload; others keep their panel.
        if(!serverSide && !designView)
            return false;
        ClientProps _clientProps = clientProps;
        if(_clientProps == null)
            return false;
        PropCnr panelCnr = (PropCnr)_clientProps.getProp(Atom.PANEL, PropCnr.class);
        if(panelCnr == null)
            return false;
        // Set while the old panel proxies are removed, so their dispose callbacks do not dispose
        // the session.
        refreshing = true;
        try {
            panelCnr.removeAllProps();
        } catch (PropException e) {
            ILog.SEVERE(getClass(), "Failed removing all panels", e);
        }
        module = _module;
        fontManager.setModule(_module);
        editable = _editable;
        rootContainer = _module.getRootContainer();
        // From here run() resolves styles through the resolver for the new module and panel.
        PanelStylesResolver _runtimeResolver = runtimeResolver;
        runtimeResolver = new PanelStylesResolver(_module, _panel, _clientProps);
        if(_runtimeResolver != null)
            _runtimeResolver.dispose();
        _clientProps.setString("panelReference", _panel.getReferencePropName());
        applyThemes(_themes);
        _clientProps.setUIScheme(PanelEditor.getDefaultScheme());
        _module.getSettings().getModuleApp().sendCustomCSS(infoProvider, session, this);
        StringMapProp clientMap = _clientProps.getEnvironment().getClientEnv();
        // A null language keeps the one already in use.
        if(_languageCode == null)
            _languageCode = languageCode;
        if(_languageCode != null) {
            try {
                clientMap.put("languageCode", _languageCode);
                languageCode = _languageCode;
            } catch(PropTypeException e) {
                ILog.WARNING(getClass(), "Failed setting language code", e);
            }
        }
        ProxyPropCnr proxy = new ProxyPropCnr(_panel, _editable, true, (cnr) -> disposeResources());
        // The new proxy resolves against the new module's root container.
        proxy.assignRootParent(rootContainer);
        panelCnr.addProp2((IGProp)proxy);
        refreshing = false;
        return true;
    }

    void setLocale(LocaleInfo localeInfo) {
        ClientProps _clientProps = clientProps;
        if(_clientProps != null && !_clientProps.isDisposed()) {
            EnvProps env = _clientProps.getEnvironment();
            try {
                env.setLocale(localeInfo);
            } catch(PropTypeException e) {
                ILog.WARNING(getClass(),"Failed setting locale " + localeInfo);
            }
        }
    }
}
