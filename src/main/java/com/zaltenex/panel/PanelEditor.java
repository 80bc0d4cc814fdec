package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.comm.PanelEditorTransactionProcessor;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.api.AnnotationType;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UISchemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Editor for a UI panel. It also serves as the local end for client-side editing sessions and can
 * cast the edited panel to connected view-only devices.
 */
public class PanelEditor extends PropEditorPart
		implements IComplexOperationSelection, IPreviewThemeProvider {

	/**
	 * Marks one request to cover the designer area with a message. The constructor is private, so
	 * only PanelEditor creates handles. There is no setter here for the released flag, so only
	 * code in PanelEditor can change it.
	 */
	public static final class DesignerCoverHandle {
		private final String message;
		private boolean released;

		private DesignerCoverHandle(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public boolean isReleased() {
			return released;
		}
	}

	private class AlignAction extends PartAction {
		private final int mode;

		/**
		 * The accelerator comes from key2; key only looks up the icon.
		 */
		private AlignAction(String name, String key, int mode, int key2) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(key), 2);
			this.mode = mode;
			setAccelerator(key2);
		}

		@Override
		public void run() {
			// alignToMarked is read on every run, so changing it affects later runs without
			// rebuilding the action.
			PanelEditor.this.alignComponents(true, mode, PanelEditor.this.getTargetComponents(PanelEditor.this.alignToMarked, true));
		}
	}

	private class LayoutModeAction extends PartAction {
		private final int mode;

		private LayoutModeAction(String name, String key, int mode, int key2) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(key));
			setAccelerator(key2);
			this.mode = mode;
		}

		@Override
		public void run() {
			PanelEditor.this.applyLayoutMode(true, this.mode);
		}
	}

	private static final boolean devMode;
	public static final String ID;
	private static final boolean external;
	private static ComponentAction activeEntry;
	private static String activeTitle;
	UIPanelBase panel;
	LocaleInfo locale;
	Browser browser;
	PropCnr panelProps;
	Composite contentComposite;
	private PropertyEditor propertyEditor;
	private String title;
	private FilteredCommonViewer viewer;
	private IzFilter componentFilter;
	IzMenu contextMenu;
	private IzMenu dropdownMenu;
	private Object[] cachedSelection;
	private Label stateLabel;
	private Button disconnectButton;
	private Button pauseButton;
	private ClientSideEditor clientEditor;
	private ClientSideEditor activeClientEditor;
	private IzMenuItem inputOutputMenuItem;
	boolean inputOutputMode;
	private final ArrayList<ViewTransactionCommListener> commListeners = new ArrayList<>();
	private final ArrayList<UIComp> markedComponents = new ArrayList<>();
	private ToolItem absoluteToolItem;
	private PartAction absoluteAction;
	private PartAction absoluteSizeAction;
	private PartAction copyAction2;
	private PartAction absoluteAlignAction;
	private PartAction absoluteDistributeAction;
	private ToolItem gridToolItem;
	private PartAction deleteAction;
	private PartAction cutAction;
	private PartAction gridAlignStartAction;
	private PartAction alignLeftAction;
	private PartAction alignRightAction;
	private PartAction alignTopAction;
	private PartAction alignBottomAction2;
	private PartAction extendOverwriteHorzAction;
	private PartAction duplicateAction2;
	private PartAction disconnectAction;
	private PartAction extendInsertVertAction;
	private PartAction alignLeftAction2;
	private PartAction alignRightAction2;
	private PartAction gridAction;
	private PartAction centerAction2;
	private IzMenuItem gridSizeItem;
	private IzMenuItem emptyCellsItem;
	private boolean alignToMarked;
	private int defaultInsertStyle = 2;
	private ToolItem dropStyleItem;
	private IzMenuItem[] insertStyleItems = new IzMenuItem[5];
	private DropdownSelectionListener dropdownListener;
	int zoomPercent = 100;
	private Composite browserParent;
	private Canvas coverCanvas;
	private Image coverSnapshot;
	private String coverText;
	private Control focusBeforeCover;
	private final ArrayList<DesignerCoverHandle> coverHandles = new ArrayList<>();
	private ImageData previewImageData;
	private String previewName;
	private int previewIndex;
	private DesignerViewState designerState;
	private DesignerCoverHandle activeCoverHandle;
	private ImageData beforeImage;
	private String beforeMethod;
	private int beforeZoom;
	private SashForm mainSash;
	private SashForm leftSash;
	private PartAction zoomInAction;
	private PartAction zoomOutAction;
	private PartAction zoomResetAction;
	private PartAction zoomFitAction;
	private PartAction refreshPreviewAction;
	private PartAction toggleCoverAction;
	private PartAction alignBottomAction;
	private PartAction duplicateAction;
	private PartAction copyAction;
	private PartAction guideCenterAction;
	private PartAction clearGuidesAction;
	private PartAction distributeHorizontalAction;
	private PartAction aboutAction;
	private boolean autoSaveFlag;
	private FlatToolbarButton includeStylesButton;
	private static GSimpleDevice defaultDevice;
	private GSimpleDevice currentDevice;
	private ToolItem deviceItem;
	private ToolItem orientationItem;
	private ToolItem castItem;
	private IzMenuItem castAllItem;
	private boolean mobileMode;
	private static String defaultDesktopTheme;
	private static String defaultMobileTheme;
	/**
	 * Copied from the static default when the editor is built. Later changes to the static default
	 * leave existing editors unchanged. The same holds for mobileThemeName, currentLabel and
	 * currentLabelValue.
	 */
	private String desktopThemeName = PanelEditor.defaultDesktopTheme;
	private String mobileThemeName = PanelEditor.defaultMobileTheme;
	private final HashMap<UIThemes.Name, IzMenuItem> themeMenuItems = new HashMap<>();
	private ToolItem themeItem;
	private IzMenuItem defaultThemeItem;
	private static String defaultFamily;
	private static String defaultMode;
	private String currentLabel = PanelEditor.defaultFamily;
	private String currentLabelValue = PanelEditor.defaultMode;
	private final HashMap<UISchemes.Family, IzMenuItem> familyItems = new HashMap<>();
	private final HashMap<UISchemes.Mode, IzMenuItem> modeItems = new HashMap<>();
	private final SchemePreview schemePreview = new SchemePreview();
	private IzMenuItem savedPreviewItem;
	private final HashMap<UISchemes.Scheme, IzMenuItem> schemeItems = new HashMap<>();
	/**
	 * Kept as one instance so the same object can be passed to register and unregister. Evaluating
	 * this::releaseListeners again would produce a different object.
	 */
	private final Runnable paletteChangedHandler = this::releaseListeners;
	private IzMenuItem chromeItem;
	private IzMenuItem actualSizeMenuItem;
	private IzMenuItem borderMenuItem;
	private IzMenuItem firefoxItem;
	private IzMenuItem labelMenuItem;
	private IzMenuItem iconMenuItem;
	private static boolean browsersDetected;
	private static String chromePath;
	private static String chromeCanaryPath;
	private static String edgePath;
	private static String firefoxPath;
	private static String defaultColorName;
	private static String safariPath;
	private ToolItem alignToolItem2;
	private String alignName;
	private ToolItem containerLayoutToolItem;
	private PartAction cropAction2;
	private PartAction refreshAction2;
	private PartAction anchorAction2;
	private PartAction offsetAction2;
	private PartAction containerAction2;
	private PartAction groupAction3;
	private PartAction containerResetAction2;
	private PartAction heightAction2;
	private static AnnotationType[] primaryAnnotations;
	private static AnnotationType[] panelAnnotationTypes;
	private PartAction[] extraActionsBefore;
	private PartAction[] extraActionsAfter;
	private boolean copyEnabled;
	private static final IELayoutMgrDND<?>[] layoutManagers;
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<>();
	private static final IEUIContainer[] containerTypes;
	private static final IEUIComp[] componentTypes;
	private static final IEUIComp[] componentPrototypes;
	private ToolItem containerToolItem;
	private IzSubMenu alignmentSubMenu;
	private IzSubMenu alignComponentsSubMenu;
	private IzSubMenu containerMenu;
	/**
	 * The static arrays are filled during class initialization, before any instance exists. Each
	 * cache therefore has one slot per entry of the array that sets its length.
	 */
	private final Object[] componentCache = new Object[PanelEditor.componentPrototypes.length];
	private final Object[] containerCache = new Object[PanelEditor.componentTypes.length];
	private final Object[] containerActions = new Object[PanelEditor.containerTypes.length];
	private final ArrayList<ComponentAction> componentActions = new ArrayList<>();
	private final ArrayList<ComponentAction> componentPopupActions = new ArrayList<>();
	private IEUICompBase selectedComponent;
	private Label componentImageLabel;
	private Label componentNameLabel;
	private PropCnr designPropCnr;
	private static final Transfer[] dragTransfers;
	private final ComponentDragListener dragListener = new ComponentDragListener();
	private GThemes themes;
	private boolean refreshPendingFlag;
	private int errorBlinkState;
	private ProgressListener loadProgressListener;
	private boolean browserStarted;
	private int browserLoadAttempts;
	private int navigationId;
	private PropCnr[] editedProps;
	private boolean savingFlag;
	private long componentsCacheTime;
	private long lastLoadTime;
	private List<UIComp> visibleComponents;
	private List<UIComp> hiddenComponents;
	private int mobileState = -1;
	/**
	 * Stored in a field for the same reason as paletteChangedHandler: the listener must be the
	 * same object when it is added and removed.
	 */
	private final EventListener propListener = event -> onPropertyEvent(event);

	private final PanelEditorTransactionProcessor transactionProcessor = new PanelEditorTransactionProcessor() {

		@Override
		public UIPanelBase getEditedPanel() {
			return PanelEditor.this.panel;
		}

		// Only one client-side editor is allowed at a time. A new external browser editor is
		// accepted only while none is active.
		@Override
		public boolean canAcceptExternalBrowserEditor() {
			if (PanelEditor.this.getClientEditor() == null) {
				return true;
			}

			return false;
		}

		@Override
		public String getEditedPanelDisplayName() {
			return PanelEditor.this.filePropCnr != null ? PanelEditor.this.filePropCnr.getReferencePropName() : null;
		}

		@Override
		public String getPanelResource() {
			String resource = PanelEditor.this.title;
			// Without a title, the resource falls back to a fixed string, so callers never receive
			// null.
			return resource != null ? resource : "editor=0";
		}

		@Override
		public ITransactionProcessor getViewOnlyConnectionListener() {
			// Without a file container there is no view-only listener, and null is returned.
			// Otherwise every call creates a new listener.
			return PanelEditor.this.filePropCnr != null
					? new ViewTransactionCommListener(PanelEditor.this, PanelEditor.this.panel)
					: null;
		}

		// A second connection while a client editor exists is disposed right away, leaving the
		// current session untouched.
		public void onConnection(SessionTransMgr mgr) {
			if (PanelEditor.this.getClientEditor() != null) {
				mgr.dispose(true);
			} else {
				clientEditor = new ClientSideEditor(PanelEditor.this, mgr, true);
				clientEditor.start();

				updateState();
			}
		}

		// Transactions arrive off the UI thread. syncExec runs the editor on the display thread
		// and blocks the caller until it finishes, so transactions are handled in the order they
		// arrive. If there is no client editor, the transaction is dropped.
		public void processTransaction(SessionTransMgr mgr, ReadTransaction transaction) {
			ClientSideEditor editor = getClientEditor();

			if (editor != null) {
				Display.getDefault().syncExec(() -> editor.processTransaction(transaction));
			}
		}

		public void onPause(SessionTransMgr mgr) {
			updateState();
		}

		// The existing editor is moved to the new manager rather than rebuilt. The state display
		// is refreshed even when there is no editor.
		public void onReconnected(SessionTransMgr mgr) {
			ClientSideEditor editor = getClientEditor();

			if (editor != null) {
				editor.reconnect(mgr);
			}

			updateState();
		}

		public void onDisposed(SessionTransMgr mgr) {
			disposeClientEditor();
		}
	};
	ToolItem alignToolItem;
	IzMenuItem cancelMenuItem;

	private PartAction alignLeft;
	private PartAction alignBottomEdgeAction;
	private PartAction alignTopEdgeAction;
	private PartAction alignRightEdgeAction;
	private PartAction alignCentersHAction;
	private PartAction alignBottom;
	private PartAction alignWidth;
	private PartAction alignHeight;
	private PartAction alignSize;
	private PartAction centerAction;
	private PartAction distributeCentersAction;
	private static final Object[] alignLabels;
	private static final Object[] alignTable;
	private ToolItem horizontalAlignItem;
	private ToolItem bottomToolItem;
	private final IzMenuItem[] dockMenuItems = new IzMenuItem[4];
	private final IzMenuItem[] alignMenuItems = new IzMenuItem[4];
	private PartAction alignHorzLeftAction;
	private PartAction alignCenterComp;
	private PartAction alignHorzRightAction;
	private PartAction alignFillComp;
	private PartAction alignTopComp;
	private PartAction alignMiddleComp;
	private PartAction alignBottomComp;
	private PartAction selectNextAction;
	private PartAction keyboardAction;
	private PartAction macroAction;
	private PartAction rectangleMarkContainersAction;
	private PartAction pathMarkComponentsAction;
	private PartAction pathMarkContainersAction;
	private PartAction rectangleMarkComponentsAction;

	private static final ArrayList<ViewTransactionCommListener> listeners;
	private final HashMap<ViewTransactionCommListener, IzMenuItem> castMenuItems = new HashMap<>();
	/**
	 * Pushes the edited panel to every known device listener and collects failures. Nothing is
	 * shown when every device succeeds or when all were skipped.
	 */
	private Listener castListener = event -> {
		int failures = 0;
		ArrayList<String> details = new ArrayList<>();

		for (ViewTransactionCommListener listener : getListeners()) {
			if (listener.getPanelBase() != panel) { // listeners already showing this panel are left out

				if (!listener.updateFromEditor(PanelEditor.this)) {
					failures++;
					String message = listener.getStatusText();

					// Keeps every failure visible in the report even when the listener gives no
					// status text.
					if (message == null) {
						message = "Unknown device";
					}

					details.add(message);
				}
			}
		}

		// Example with two failures: "Failed casting panel P to 2 devices." followed by one "\n -
		// <status>" line per device. With one failure the first line ends in "to device." instead.
		if (failures > 0) {
			StringBuilder message = new StringBuilder("Failed casting panel ").append(panel.getReferencePropName())
					.append((failures > 1) ? (" to " + failures + " devices.") : " to device.");

			for (String detail : details) {
				message.append("\n - ").append(detail);
			}

			Activator.messageBox(getShell(), "Cast to All Devices", message.toString(), SWT.ICON_ERROR | SWT.OK);
		}
	};
}
