package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.link.PropLink;
import com.zaltenex.panel.prop.DragDropLinkAdapter;
import com.zaltenex.panel.prop.DragDropPropCnr;
import com.zaltenex.panel.prop.UICompDesignerProp;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropMgrInfoProviderAdapter;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;

/**
 * The Java end of the design view of a {@link PanelEditor}: the page {@code zalteNexDesigner.html} in the editor's
 * Browser (transactions from the page through {@code EclipseSend}, to it through {@code window.izReceive(base64)}) or
 * in an external browser (a websocket session). The page gets the edited panel as a client property tree (the
 * transactions of {@link PropMgr}; the panel proxied editable under {@link Atom#PANEL}, the designer parameters, the
 * themes, scheme and palette), and the designer commands below; it reports marks, drops and geometry back.
 *
 * <p>Transactions from the page (first byte; values as {@link SendTransaction} writes them, signed ints zigzag
 * coded in an unsigned): 0 new atoms, 1 log (byte level, string), 3 start (the client environment) then property
 * updates, 6 remove, {@value #TRANS_READY} ready (string reason), {@value #TRANS_NOOP} nothing,
 * {@value #TRANS_MARKS} marked components (unsigned count, panel-relative paths), {@value #TRANS_DROP} drop
 * ({@link DropInfo}), {@value #TRANS_CURSOR} move the mouse pointer (signed dx, dy), {@value #TRANS_PARENT_CHILD}
 * parent/child of the mouse mark exist (two booleans), {@value #TRANS_INSERT_STYLE} grid insert style (unsigned),
 * {@value #TRANS_BOUNDS} bounds (unsigned count, then per component its path and signed x, y, width, height of the
 * component and of its container's client area, in panel pixels).</p>
 *
 * <p>Commands to the page: {@value #SEND_MARKS} marks (unsigned count, paths), {@value #SEND_ZOOM} zoom (unsigned: 0
 * out, 1 in, 2 fit, above 2 percent), {@value #SEND_SIBLING} mark the next (boolean true) or previous sibling,
 * {@value #SEND_MOUSE_MARK} mark the parent (true) or child under the mouse mark, {@value #SEND_PRINT} print,
 * {@value #SEND_RELOAD} reload the page, {@value #SEND_PAUSED} the editor paused sending.</p>
 */
public class ClientSideEditor implements EventListener, IPropMgrOwner, Runnable
{
	static final int TRANS_READY = 4, TRANS_NOOP = 9, TRANS_MARKS = 106, TRANS_DROP = 108, TRANS_CURSOR = 109, TRANS_PARENT_CHILD = 110,
			TRANS_INSERT_STYLE = 111, TRANS_BOUNDS = 112;
	static final int SEND_MARKS = 100, SEND_ZOOM = 101, SEND_SIBLING = 102, SEND_MOUSE_MARK = 103, SEND_PRINT = 104, SEND_RELOAD = 105,
			SEND_PAUSED = 106;

	/** What is dragged from the component palette into a design view, null when nothing. */
	private static volatile StructuredSelection dragging;

	private final PanelEditor editor;
	private final boolean external;
	private final Display display = Display.getDefault();
	private final PropMgr propMgr;
	private final DragDropPropCnr model = new DragDropPropCnr(Atom.get("drag"));
	private final UIPanelBase panel;
	private final ModuleModel module;
	private volatile SessionTransMgr session;
	private volatile ClientProps clientProps;
	private PanelStylesResolver resolver;
	private volatile boolean started, ready, paused, disposed;
	private boolean updatePending;
	private volatile String languageCode;

	/** The page in the editor's Browser as a session: sends by running the page's receive function. */
	private final class BrowserSession extends SessionTransMgr
	{
		BrowserSession()
		{
			super(null);
		}

		@Override
		public boolean isConnected()
		{
			Browser browser = editor.browser;
			return !disposed && browser != null && !browser.isDisposed();
		}

		@Override
		public void sendTransaction(SendTransaction st)
		{
			String script = "window.izReceive&&izReceive('" + Base64.getEncoder().encodeToString(st.toByteArray()) + "')";
			display.asyncExec(() -> {
				Browser browser = editor.browser;
				if (isConnected())
					browser.execute(script);
			});
		}

		@Override
		public void dispose(boolean closeConnection)
		{
		}
	}

	/**
	 * @param mgr the session of an external browser, null for the editor's Browser
	 * @param external whether the page is in an external browser
	 */
	public ClientSideEditor(PanelEditor editor, SessionTransMgr mgr, boolean external)
	{
		this.editor = editor;
		this.external = external;
		this.panel = editor.panel;
		this.session = external ? mgr : new BrowserSession();
		this.module = panel instanceof IPropDesigner d ? d.getDesigner().getModel() : null;
		this.languageCode = editor.getCurrentLanguageCode();
		PropCnr resolveRoot = module != null ? module.getRootContainer() : panel;
		propMgr = Activator.createDesignerPropMgr();
		propMgr.setOwner(this);
		propMgr.setProvider(new PropMgrInfoProviderAdapter()
		{
			@Override
			public boolean shouldResolve()
			{
				return true;
			}

			@Override
			public String getTargetLanguageCode()
			{
				return languageCode;
			}

			@Override
			public GProp<?> getResolveReferenceProperty()
			{
				return resolveRoot;
			}

			@Override
			public String getResourcePrefix()
			{
				return "/$";
			}

			@Override
			public IImageTarget getImageTarget(String referenceName)
			{
				return resolveRoot.getPropFromReference(referenceName) instanceof IImageTarget t ? t : null;
			}
		});
	}

	/** Log a message of the page. */
	public static void log(int level, String msg)
	{
		ILog.log(ILog.mapJSLogLevelToJava(level), "[Designer]  " + msg);
	}

	/** Set what is dragged from the component palette (designers of the dragged components), null when done. */
	public static void setDragging(StructuredSelection selection)
	{
		dragging = selection;
	}

	/** The page is loaded (Browser) or connected (external): the tree is sent once the page started. */
	public void start()
	{
		started = true;
		if (clientProps != null)
			scheduleUpdate();
	}

	/** @return whether started and not disposed */
	public boolean isStarted()
	{
		return started && !disposed;
	}

	/** @return whether the page reported that it shows the panel */
	public boolean isReady()
	{
		return ready && !disposed;
	}

	/** @return whether sending is paused by the user, or the external browser's connection is lost */
	public boolean isPaused()
	{
		SessionTransMgr s = session;
		return !disposed && (paused || external && s != null && !s.isConnected());
	}

	/** Pause sending changes to the page until the session is reconnected. */
	public void suspend()
	{
		command(SEND_PAUSED);
		paused = true;
	}

	/** The external browser reconnected in a new session. */
	public void reconnect(SessionTransMgr mgr)
	{
		session = mgr;
		paused = false;
		scheduleUpdate();
	}

	/** Ask the page to reload itself. */
	public void reload()
	{
		command(SEND_RELOAD);
	}

	/** Keep the state of the design view (marks, zoom, scroll) in the editor's memento. */
	public void saveState(IMemento memento)
	{
		editor.captureViewState().save(memento);
	}

	/** Stop: the client tree is disposed, an external browser's session ended. */
	public void dispose()
	{
		if (disposed)
			return;
		disposed = true;
		started = ready = false;
		ClientProps cp = clientProps;
		clientProps = null;
		if (resolver != null)
			resolver.dispose();
		if (cp != null)
		{
			cp.removePropListener(this);
			cp.dispose();
		}
		if (external && session != null)
			session.dispose(true);
	}

	/** @return the items dragged into the page from outside, for the drop being made */
	public DragDropPropCnr getModel()
	{
		return model;
	}

	/** A transaction of the page in the editor's Browser (one char per byte). */
	public void receiveTransaction(byte[] data)
	{
		processTransaction(new ReadTransaction(data));
	}

	/** A transaction of the page, on the UI thread. */
	public void processTransaction(ReadTransaction rt)
	{
		if (disposed)
			return;
		int code = rt.readByte();
		switch (code)
		{
		case 0 -> propMgr.readPropMgrData(rt);
		case 1 -> log(rt.readByte(), rt.readString());
		case 3 -> {
			if (clientProps == null)
				createClientProps(rt);
			else
				propMgr.processUpdateTrans(clientProps, rt);
		}
		case 5 -> ILog.SEVERE(ClientSideEditor.class, "TRANS_REMOTE_REPLY received!");
		case 6 -> propMgr.processRemoveEvent(rt);
		case TRANS_READY -> {
			ready = true;
			editor.onEditorReady(this, rt.getRemainingReadSize() > 0 ? rt.readString() : "ready");
		}
		case TRANS_NOOP -> {
		}
		case TRANS_MARKS -> editor.loadMarkedComponents(rt);
		case TRANS_DROP -> {
			prepareDrop();
			editor.handleDrop(rt);
		}
		case TRANS_CURSOR -> editor.moveCursor(signed(rt.readUnsigned()), signed(rt.readUnsigned()));
		case TRANS_PARENT_CHILD -> editor.setSelectParentChildEnabled(rt.readBoolean(), rt.readBoolean());
		case TRANS_INSERT_STYLE -> editor.setInsertControlsStyle(rt.readUnsigned());
		case TRANS_BOUNDS -> readBounds(rt);
		default -> {
			ILog.WARNING(ClientSideEditor.class, "Unknown transaction code " + code + " from the design view");
			rt.skipBytes(rt.getRemainingReadSize());
		}
		}
	}

	/** @return the int of a zigzag coded unsigned */
	static int signed(int n)
	{
		return n >>> 1 ^ -(n & 1);
	}

	private void createClientProps(ReadTransaction rt)
	{
		ClientProps cp = propMgr.createRootContainer(rt, panel.getRootParent());
		resolver = new PanelStylesResolver(module, panel, cp);
		try
		{
			cp.getEnvironment().getServerEnv().addSystemProperties();
		}
		catch (PropException e)
		{
			ILog.SEVERE(ClientSideEditor.class, "Failed to update environment", e);
		}
		if (languageCode == null)
			languageCode = cp.getClientEnv().getValue("languageCode");
		else if (editor.locale != null)
			setLocale(cp, editor.locale);
		cp.setUIThemes(editor.getThemes());
		cp.setUIScheme(editor.getScheme());
		DesignerPalette.push(cp);
		PropCnr panelCnr = new PropCnr(Atom.PANEL);
		panelCnr.addProp2(new ProxyPropCnr(panel, true, true, null));
		cp.addProp2(panelCnr);
		cp.addProp2(new ProxyPropCnr(Preference.getInstance().getDesignerParameters(), false, true, null));
		cp.setString("panelReference", panel.getReferencePropName());
		clientProps = cp;
		if (module != null)
			module.getSettings().getModuleApp().sendCustomCSS((PropMgrInfoProviderAdapter) propMgr.getProvider(), session, this::send);
		cp.addPropListener(this);
		scheduleUpdate();
	}

	/** Fill the model with what is dragged from the palette or a designer's tree, for the drop's paths {@link DropInfo#DRAGGED}. */
	private void prepareDrop()
	{
		model.initializeDND();
		IStructuredSelection selection = dragging != null ? dragging
				: LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection s ? s : null;
		if (selection != null)
			for (Object o : selection.toList())
			{
				Object item = o instanceof DesignerProp d ? d.getPropCnr() : o;
				if (item instanceof UIComp comp)
					model.addDNDComp(comp);
				else if (item instanceof GProp<?> p)
					model.addProp2(new DragDropLinkAdapter(model.createUniqueAtom("link"), PropLink.of(p)));
			}
	}

	private void readBounds(ReadTransaction rt)
	{
		for (int n = rt.readUnsigned(); --n >= 0;)
		{
			String path = rt.readString();
			GRect bounds = new GRect(signed(rt.readUnsigned()), signed(rt.readUnsigned()), signed(rt.readUnsigned()), signed(rt.readUnsigned()));
			GRect client = new GRect(signed(rt.readUnsigned()), signed(rt.readUnsigned()), signed(rt.readUnsigned()), signed(rt.readUnsigned()));
			GProp<?> p = path.isEmpty() ? panel : panel.getPropFromPath(path);
			if (p instanceof IPropDesigner d && d.getDesigner() instanceof UICompDesignerProp designer)
				designer.setBounds(bounds, client);
		}
	}

	@Override
	public void onEvent(GEvent event)
	{
		if (!event.isRemoteInduced())
			scheduleUpdate();
	}

	@Override
	public void onRemoteEventQueued()
	{
		scheduleUpdate();
	}

	private synchronized void scheduleUpdate()
	{
		if (!updatePending && !disposed)
		{
			updatePending = true;
			display.asyncExec(this);
		}
	}

	/** Send the changes of the client tree. */
	@Override
	public void run()
	{
		synchronized (this)
		{
			updatePending = false;
		}
		ClientProps cp = clientProps;
		SessionTransMgr s = session;
		if (disposed || paused || cp == null || s == null || !s.isConnected())
			return;
		try
		{
			if (resolver != null)
				cp.resolveRuntimeReferences(resolver);
			SendTransaction st = propMgr.getSendTransaction(s);
			if (st != null)
				send(st);
		}
		catch (RuntimeException e)
		{
			ILog.SEVERE(ClientSideEditor.class, "Failed sending to the design view", e);
		}
	}

	/** Send a transaction, prefixed by the atoms the page does not know yet. */
	private void send(SendTransaction st)
	{
		SessionTransMgr s = session;
		if (s == null || disposed)
			return;
		if (propMgr.areNewAtomsPresent())
		{
			SendTransaction atoms = new SendTransaction();
			atoms.appendByte(0);
			propMgr.appendPropMgrData(atoms);
			atoms.append(st);
			st = atoms;
		}
		s.sendTransaction(st);
	}

	private void command(int code, Object... args)
	{
		SendTransaction st = new SendTransaction();
		st.appendByte(code);
		for (Object arg : args)
			if (arg instanceof Boolean b)
				st.appendBoolean(b);
			else if (arg instanceof Integer i)
				st.appendUnsigned(i);
			else
				st.appendString((String) arg);
		send(st);
	}

	/** Mark the components in the design view. */
	public void setMarkedComponents(List<UIComp> comps)
	{
		ArrayList<Object> args = new ArrayList<>();
		for (UIComp comp : comps)
		{
			String path = comp.isDisposed() ? null : comp.getRelativePropName(panel);
			if (path != null)
				args.add(path);
		}
		args.add(0, args.size());
		command(SEND_MARKS, args.toArray());
	}

	/** @param level 0 zoom out, 1 zoom in, 2 fit, above 2 the percentage */
	public void setZoom(int level)
	{
		command(SEND_ZOOM, Math.max(0, level));
	}

	/** @param themes "desktopTheme,mobileTheme" */
	public void setThemes(String themes)
	{
		ClientProps cp = clientProps;
		if (cp != null)
			cp.setUIThemes(themes);
	}

	/** @param scheme "family/mode" */
	public void setUIScheme(String scheme)
	{
		ClientProps cp = clientProps;
		if (cp != null)
			cp.setUIScheme(scheme);
	}

	/** Push the palette again after it changed. */
	public void pushPalette()
	{
		ClientProps cp = clientProps;
		if (cp != null && !cp.isDisposed())
			DesignerPalette.push(cp);
	}

	/** The editor's language changed: the texts are resolved and sent again. */
	public void languageChanged()
	{
		languageCode = editor.getCurrentLanguageCode();
		ClientProps cp = clientProps;
		if (cp != null)
			cp.setString("languageCode", languageCode != null ? languageCode : "");
	}

	public void setLocale(LocaleInfo locale)
	{
		ClientProps cp = clientProps;
		if (cp != null && !cp.isDisposed())
			setLocale(cp, locale);
	}

	private static void setLocale(ClientProps cp, LocaleInfo locale)
	{
		try
		{
			cp.getEnvironment().setLocale(locale);
		}
		catch (PropTypeException e)
		{
			ILog.WARNING(ClientSideEditor.class, "Failed setting locale " + locale, e);
		}
	}

	/** Mark the parent container (true) or the child component under the mouse-marked component. */
	public void selectUnderMouseMark(boolean parent)
	{
		command(SEND_MOUSE_MARK, parent);
	}

	/** Mark the next (true) or previous sibling of the marked component. */
	public void selectSibling(boolean next)
	{
		command(SEND_SIBLING, next);
	}

	/** Print the design view. */
	public void print()
	{
		command(SEND_PRINT);
	}
}
