package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.comm.PanelEditorTransactionProcessor;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.java.IShowJavaSource;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EGridLayout;
import com.zaltenex.panel.prop.EMUIHeading;
import com.zaltenex.panel.prop.EMUISwitch;
import com.zaltenex.panel.prop.EMUITabBar;
import com.zaltenex.panel.prop.EUIAccordion;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUICalendar;
import com.zaltenex.panel.prop.EUICheckBox;
import com.zaltenex.panel.prop.EUICheckedMenuItem;
import com.zaltenex.panel.prop.EUIComboBox;
import com.zaltenex.panel.prop.EUIContainer;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIDateTime;
import com.zaltenex.panel.prop.EUIFileUpload;
import com.zaltenex.panel.prop.EUIFloat;
import com.zaltenex.panel.prop.EUIGauge;
import com.zaltenex.panel.prop.EUIImage;
import com.zaltenex.panel.prop.EUIImage2;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIMedia;
import com.zaltenex.panel.prop.EUIMenu;
import com.zaltenex.panel.prop.EUIMenuBar;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIMenuSeparator;
import com.zaltenex.panel.prop.EUIOutput;
import com.zaltenex.panel.prop.EUIPanelPart;
import com.zaltenex.panel.prop.EUIPanelPartCnr;
import com.zaltenex.panel.prop.EUIProgress;
import com.zaltenex.panel.prop.EUIRadioButton;
import com.zaltenex.panel.prop.EUIRadioMenuItem;
import com.zaltenex.panel.prop.EUISlider;
import com.zaltenex.panel.prop.EUISpinner;
import com.zaltenex.panel.prop.EUISwapContainer;
import com.zaltenex.panel.prop.EUITabContainer;
import com.zaltenex.panel.prop.EUIText;
import com.zaltenex.panel.prop.EUITextArea;
import com.zaltenex.panel.prop.EUIThemeChooser;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.IEUIPanel;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.panel.prop.chart.EUIChart;
import com.zaltenex.panel.prop.map.EMapMarkerProp;
import com.zaltenex.panel.prop.map.EMapMarkers;
import com.zaltenex.panel.prop.map.EUIMap;
import com.zaltenex.panel.prop.mlist.EMLGroup;
import com.zaltenex.panel.prop.mlist.EMLItemProp;
import com.zaltenex.panel.prop.mlist.EMList;
import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.panel.prop.table.EUITableColumn;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.ReferencePropEditor;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.ExternalizeTextsDialog;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.webserver.InternalWebServer;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.ReadTransaction;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.api.AnnotationType;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.Styles;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.ILayoutDataAlignX;
import com.galvedor.prop.ui.ILayoutDataAlignY;
import com.galvedor.prop.ui.IUIComp;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UISchemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.mlist.MLItemType;
import com.galvedor.prop.vs.VSActionReference;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSFocusReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

import swing2swt.layout.FlowLayout;

/**
 * Besides the editor part, implements IComplexOperationSelection (doComplexOperationSelection
 * moves the tree selection to the props an operation touched) and IPreviewThemeProvider (getThemes
 * and getScheme give the theme and scheme currently previewed).
 */
public class PanelEditor extends PropEditorPart
		implements IComplexOperationSelection, IPreviewThemeProvider {

	/**
	 * A token for one request to hide the designer. coverDesigner creates it, and either
	 * uncoverDesigner or the timeout timer sets released, so each handle counts only once toward
	 * the covers that are open.
	 */
	public static final class DesignerCoverHandle {
		private final String message;
		/**
		 * Set to true at most once, by uncoverDesigner or releaseAllCovers. coverDesigner also
		 * sets it at creation when no cover can be shown, which makes a later uncoverDesigner call
		 * with that handle do nothing.
		 */
		private boolean released;

		/**
		 * Private, so only PanelEditor creates handles, always through coverDesigner.
		 */
		private DesignerCoverHandle(String message) {
			this.message = message;
		}

		/** Message displayed on the cover */
		public String getMessage() {
			return message;
		}

		/** True if the cover was removed (by uncoverDesigner or a timeout) */
		public boolean isReleased() {
			return released;
		}
	}

	/**
	 * Menu action that sets how components align inside their cell or area (alignX or alignY in
	 * their layout data). It calls the three-argument alignComponents with its negative mode, and
	 * updateAlignmentActions sets its checked and enabled state.
	 */
	private class AlignAction extends PartAction {
		private final int mode;

		private AlignAction(String name, String key, int mode, int key2) {
			super(PanelEditor.this, name, PanelEditor.this.ir.get(key), 2);
			this.mode = mode;
			setAccelerator(key2);
		}

		@Override
		public void run() {
			// The mode only picks an entry of alignmentSpecs by its absolute value. The targets
			// are fetched here, marks or tree selection as alignToMarked says, with the cache
			// allowed, so alignComponents does not gather them again.
			PanelEditor.this.alignComponents(true, mode, PanelEditor.this.getTargetComponents(PanelEditor.this.alignToMarked, true));
		}
	}

	/**
	 * Part action that calls alignComponents with the given mode.
	 */
	private class LayoutModeAction extends PartAction {
		private final int mode;

		private LayoutModeAction(String text, String image, int mode, int shortcut) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(image));
			setAccelerator(shortcut);
			this.mode = mode;
		}

		@Override
		public void run() {
			// The modes passed are negative, so the two-argument alignComponents takes marks or
			// selection according to alignToMarked instead of always using the marks.
			PanelEditor.this.alignComponents(true, mode);
		}
	}

	/**
	 * Editor id, the fully qualified class name.
	 */
	public static final String ID = PanelEditor.class.getName();
	/**
	 * Read once when the class loads. When true the editor shows createLaunchPanel instead of an
	 * embedded browser, so the browser functions, the cover and the load retries are not used.
	 */
	private static final boolean external = Boolean.parseBoolean(System.getProperty("com.zaltenex.externalBrowser"));
	/**
	 * Shared by all editors. When it is non-null, restoreLastComponent selects this entry before
	 * it looks at the stored preference.
	 */
	private static ComponentAction activeEntry;
	/** Last browser user agent that was logged. */
	private static String activeTitle;
	/**
	 * The component.
	 */
	UIPanelBase panel;
	/**
	 * Locale for the language chosen for editing; initLanguage and setLanguageCode set it from the
	 * language code.
	 */
	LocaleInfo locale;
	/**
	 * The embedded browser. It stays null in external mode or when SWTHelper could not create a
	 * browser.
	 */
	Browser browser;
	/**
	 * The shared designer parameters from Preference. propListener is added to it in
	 * createEditorComposite and removed in dispose, and most toggle actions store their state
	 * here.
	 */
	PropCnr panelProps;
	/**
	 * The launch panel, the browser, or the placeholder composite SWTHelper returns when the
	 * browser fails; ensureBrowserComposite swaps the placeholder for a browser once one can be
	 * made.
	 */
	Composite contentComposite;
	private PropertyEditor propertyEditor;
	/**
	 * The resource string that WebSocketServer.registerTransactionProcessor returns. When it is
	 * null, registration failed: the editor then shows the web server failure text instead of the
	 * designer, and dispose skips unregistering.
	 */
	private String title;
	private FilteredCommonViewer viewer;
	private IzFilter componentFilter;
	IzMenu contextMenu;
	private IzMenu dropdownMenu;
	/**
	 * Submenus and actions placed at the top of both the designer's context menu and the structure
	 * tree's context menu; the null entries sit where separators fall.
	 */
	private Object[] cachedSelection;
	private Label stateLabel;
	private Button disconnectButton;
	private Button pauseButton;
	/**
	 * The ClientSideEditor of the connected designer session, used by every operation that talks
	 * to the designer. disposeClientEditor sets it to null.
	 */
	private ClientSideEditor clientEditor;
	/**
	 * The ClientSideEditor created for the page load in progress. It is copied into clientEditor
	 * when the page calls EclipseStarted or EclipseSend.
	 */
	private ClientSideEditor activeClientEditor;
	private IzMenuItem inputOutputMenuItem;
	/**
	 * Mirrors the preference "client.view.inputOutput" and the check item in the theme dropdown.
	 */
	boolean inputOutputMode;
	/**
	 * View listeners of this editor; every access locks the list, and callers get a copy of it.
	 */
	private final ArrayList<ViewTransactionCommListener> commListeners = new ArrayList<>();
	/**
	 * Components marked in the designer, in order: the first is the reference for the two-argument
	 * alignComponents and for distributeComponents, and the first and last are the anchors for
	 * paste before and after.
	 */
	private final ArrayList<UIComp> markedComponents = new ArrayList<>();
	private ToolItem absoluteToolItem;
	private PartAction absoluteAction;
	private PartAction absoluteSizeAction;
	private PartAction copyAction2;
	private PartAction absoluteAlignAction;
	private PartAction absoluteDistributeAction;
	private ToolItem gridToolItem;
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
	/** Flag passed on when collecting the target components of the actions. */
	private boolean alignToMarked;
	private int defaultInsertStyle = 2; // 0-horzInsert, 1-vertInsert, 2-horzOverwrite, 3-horzWrap, 4-vertOverwrite
	private ToolItem dropStyleItem;
	private IzMenuItem[] insertStyleItems = new IzMenuItem[5];
	private DropdownSelectionListener dropdownListener;  // for drop mode menu
	/**
	 * Design zoom in percent. It is saved per panel as "zoomLevel", and a saved value is only
	 * restored when it lies between 5 and 1000.
	 */
	int zoomPercent = 100;
	/** Composite grouping the browser and the cover, null for an external browser */
	private Composite browserParent;
	/** Cover hiding the browser while the designer refreshes */
	private Canvas coverCanvas;
	/**
	 * Snapshot painted under the dim layer of the cover. This class owns it, and removeCover
	 * disposes it.
	 */
	private Image coverSnapshot;
	/**
	 * Text painted on the cover: always the message of the most recently opened handle that is
	 * still open.
	 */
	private String coverText;
	/**
	 * Control that had focus before showCover took it; removeCover gives focus back to it.
	 */
	private Control focusBeforeCover;
	/** Open covers, the cover stays visible while at least one is registered */
	private final ArrayList<DesignerCoverHandle> coverHandles = new ArrayList<>();
	/** ImageData of the last captured snapshot - development mode only, pixel check */
	private ImageData previewImageData;
	/**
	 * Name of the capture method ("print" or "copyArea") of the last snapshot, with previewIndex
	 * holding the monitor zoom it was taken at; both are only set in development mode.
	 */
	private String previewName;
	private int previewIndex;
	/** View state applied after the next editor load, then null */
	private DesignerViewState designerState;
	/** Only the cover registered by refreshDesigner removes itself on the next editor load */
	private DesignerCoverHandle activeCoverHandle;
	/** BEFORE capture for the refresh pixel check (development mode only) */
	private ImageData beforeImage;
	/**
	 * Copies of previewName and previewIndex taken by refreshDesigner. checkRefreshPixels does not
	 * compare images taken by another method or at another zoom.
	 */
	private String beforeMethod;
	private int beforeZoom;
	/**
	 * The outer and the left sash forms; their weights are saved in the memento as "sash.main" and
	 * "sash.left".
	 */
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
	private PartAction guideCenterAction;
	private PartAction clearGuidesAction;
	private PartAction distributeHorizontalAction;
	private PartAction aboutAction;
	/**
	 * Whether style containers appear in the structure tree. stylesFilter reads it, and
	 * setIncludeStyles stores it under "panel.editor.includeStyles".
	 */
	private boolean autoSaveFlag;
	private FlatToolbarButton includeStylesButton;
	/**
	 * Shared device. loadDefaults reads it once from "client.device", and applyDevice replaces it,
	 * so newly opened editors start on the device chosen last.
	 */
	private static GSimpleDevice defaultDevice;
	private GSimpleDevice currentDevice;
	private ToolItem deviceItem;
	private ToolItem orientationItem;
	private ToolItem castItem;
	private IzMenuItem castAllItem;
	private boolean mobileMode;
	/**
	 * Shared theme defaults. loadDefaults reads them from the preferences, and the theme menu
	 * handlers write them back.
	 */
	private static String defaultDesktopTheme = UIThemes.DEFAULT_DESKTOP_NAME.name;
	private static String defaultMobileTheme = UIThemes.DEFAULT_MOBILE_NAME.name;
	private String desktopThemeName = PanelEditor.defaultDesktopTheme;
	private String mobileThemeName = PanelEditor.defaultMobileTheme;
	private final HashMap<UIThemes.Name, IzMenuItem> themeMenuItems = new HashMap<>();
	private ToolItem themeItem;
	private IzMenuItem defaultThemeItem;
	/**
	 * Shared scheme defaults: a family name and a mode name, checked by loadDefaults against
	 * UISchemes.
	 */
	private static String defaultFamily = UISchemes.DEFAULT_FAMILY.name;
	private static String defaultMode = UISchemes.Mode.LIGHT.name;
	/**
	 * currentLabel holds the family name and currentLabelValue the mode name of the saved scheme;
	 * getScheme combines them with any active preview.
	 */
	private String currentLabel = PanelEditor.defaultFamily;
	private String currentLabelValue = PanelEditor.defaultMode;
	private final HashMap<UISchemes.Family, IzMenuItem> familyItems = new HashMap<>();
	private final HashMap<UISchemes.Mode, IzMenuItem> modeItems = new HashMap<>();
	/**
	 * Holds a previewed scheme that overrides the saved family and mode without storing them;
	 * setPreview and getScheme use it.
	 */
	private final SchemePreview schemePreview = new SchemePreview();
	private IzMenuItem savedPreviewItem;
	private final HashMap<UISchemes.Scheme, IzMenuItem> schemeItems = new HashMap<>();
	/**
	 * Kept in a field so that dispose can remove the same Runnable instance from DesignerPalette;
	 * it calls releaseListeners.
	 */
	private final Runnable paletteChangedHandler = this::releaseListeners;
	private IzMenuItem chromeItem;
	private IzMenuItem actualSizeMenuItem;
	private IzMenuItem borderMenuItem;
	private IzMenuItem firefoxItem;
	private IzMenuItem labelMenuItem;
	private IzMenuItem iconMenuItem;
	/**
	 * Set by the first detectBrowsers call; the browser path fields below are filled only then.
	 */
	private static boolean browsersDetected;
	private static String chromePath;
	private static String chromeCanaryPath;
	private static String edgePath;
	private static String firefoxPath;
	/**
	 * The launcher path (Windows) or application name (macOS) that detectBrowsers checks last; the
	 * last browser launch item uses it.
	 */
	private static String defaultColorName;
	private static String safariPath;
	private ToolItem alignToolItem2;
	/**
	 * Language code of the text table being edited, or null for the panel's default text table.
	 */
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
	/**
	 * Annotation types offered in the Show submenu. Index 0 is the type-level annotation, used for
	 * the "connected Java class" action, and the rest are event annotations; panelAnnotationTypes
	 * follows the same layout.
	 */
	private static AnnotationType[] primaryAnnotations = { AnnotationType.VS, AnnotationType.OnVSCreate,
			AnnotationType.OnVSDestroy, AnnotationType.OnVSAction, AnnotationType.OnVSField, AnnotationType.OnVSChange,
			AnnotationType.OnVSFocus, AnnotationType.OnVSState };
	private static AnnotationType[] panelAnnotationTypes = { AnnotationType.UI, AnnotationType.OnUIConnect,
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, AnnotationType.OnUIAction,
			AnnotationType.OnUIBack, AnnotationType.OnUITextChange, AnnotationType.OnUIValueChange,
			AnnotationType.OnUISelection, AnnotationType.OnUIUpload };
	/**
	 * Built by createJavaActions from primaryAnnotations and panelAnnotationTypes, with the same
	 * indexes, which updateEnablement relies on.
	 */
	private PartAction[] extraActionsBefore;
	private PartAction[] extraActionsAfter;
	private boolean copyEnabled; // true when the viewer selection holds only UI components
	/**
	 * Prototypes of the layout managers offered in the container layout dropdown; assignLayout
	 * clones one before it assigns it.
	 */
	private static final IELayoutMgrDND<?>[] layoutManagers;
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<>();
	private static final IEUIContainer[] containerTypes;
	private static final IEUIComp[] componentTypes;
	private ToolItem containerToolItem;
	private IzSubMenu alignmentSubMenu;
	private IzSubMenu alignComponentsSubMenu;
	private IzSubMenu containerMenu;
	/**
	 * Popup actions for the component and container dropdowns. componentCache has one slot per
	 * mobile component type and containerCache one per desktop component type; null slots stay
	 * null.
	 */
	private final Object[] componentCache = new Object[PanelEditor.mobileComponentTypes.length];
	private final Object[] containerCache = new Object[PanelEditor.componentTypes.length];
	private final Object[] containerActions = new Object[PanelEditor.containerTypes.length];
	/**
	 * componentActions are the actions placed in the add submenus, and componentPopupActions are
	 * their clones, which only select the component to add.
	 */
	private final ArrayList<ComponentAction> componentActions = new ArrayList<>();
	private final ArrayList<ComponentAction> componentPopupActions = new ArrayList<>();
	/**
	 * Registered prototype currently chosen for adding; the component labels, the copy item, the
	 * default properties dialog and dragging all use it.
	 */
	private IEUICompBase selectedComponent;
	private Label componentImageLabel;
	private Label componentNameLabel;
	/**
	 * Clone made by the last drag start; dragSetData hands it to PropertiesTransfer.
	 */
	private PropCnr designPropCnr;
	private static final Transfer[] dragTransfers;
	private final ComponentDragListener dragListener = new ComponentDragListener();
	private GThemes themes;
	/**
	 * True while a selected theme item has been disabled. The blink timer of refreshThemes keeps
	 * running only while this stays true.
	 */
	private boolean refreshPendingFlag;
	/**
	 * 0 when no blink runs; 1 and 2 alternate every 400 ms while the theme icon blinks.
	 */
	private int errorBlinkState;
	private ProgressListener loadProgressListener;
	/**
	 * Set when the page calls EclipseStarted; navigateTo and its retry timer stop once it is true.
	 */
	private boolean browserStarted;
	private int browserLoadAttempts;
	/**
	 * Incremented by each openEditorPage. A retry timer whose id no longer matches belongs to an
	 * older load and does nothing.
	 */
	private int navigationId;
	/**
	 * Property containers that the property editor showed last; selectionChangedEx compares them
	 * to see whether the selection really changed.
	 */
	private PropCnr[] editedProps;
	/**
	 * Set while this class changes the tree selection to match the designer's marks, so that
	 * selectionChangedEx does not rebuild the marks and send them back.
	 */
	private boolean savingFlag;
	/**
	 * Caches of getTargetComponents: componentsCacheTime with visibleComponents for the marks, and
	 * lastLoadTime with hiddenComponents for the tree selection.
	 */
	private long componentsCacheTime;
	private long lastLoadTime;
	private List<UIComp> visibleComponents;
	private List<UIComp> hiddenComponents;
	/**
	 * Last mobile mode that updateStatesEx saw: -1 before the first call, then 0 or 1.
	 */
	private int mobileState = -1;
	private final EventListener propListener = event -> onGridPropsChanged(event);

	/**
	 * Registered with the WebSocketServer, which calls it when a designer page or a view connects,
	 * sends data, pauses, reconnects or goes away.
	 */
	private final PanelEditorTransactionProcessor transactionProcessor = new PanelEditorTransactionProcessor() {

		@Override
		public UIPanelBase getEditedPanel() {
			return PanelEditor.this.panel;
		}

		@Override
		public boolean canAcceptExternalBrowserEditor() {
			// Only one designer session per editor: an external browser may attach only while no
			// client editor exists.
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
			// Falls back to "editor=0" when registration returned no title.
			String resource = PanelEditor.this.title;
			return resource != null ? resource : "editor=0";
		}

		@Override
		public ITransactionProcessor getViewOnlyConnectionListener() {
			// Each call creates a new view listener for this editor and panel, but only once the
			// panel belongs to a file.
			return PanelEditor.this.filePropCnr != null
					? new ViewTransactionCommListener(PanelEditor.this, PanelEditor.this.panel)
					: null;
		}

		// A second connection is refused by disposing its session manager; otherwise a
		// ClientSideEditor is built on the session and started.
		public void onConnection(SessionTransMgr mgr) {
			if (PanelEditor.this.getClientEditor() != null) {
				mgr.dispose(true);
			} else {
				clientEditor = new ClientSideEditor(PanelEditor.this, mgr, true);
				clientEditor.start();

				updateState();
			}
		}

		public void processTransaction(SessionTransMgr mgr, ReadTransaction transaction) {
			ClientSideEditor editor = getClientEditor();

			if (editor != null) {
				// syncExec blocks the calling thread until the UI thread has handled the
				// transaction, so transactions are handled one at a time in the order they arrive.
				Display.getDefault().syncExec(() -> editor.processTransaction(transaction));
			}
		}

		public void onPause(SessionTransMgr mgr) {
			updateState();
		}

		public void onReconnected(SessionTransMgr mgr) {
			ClientSideEditor editor = getClientEditor();

			if (editor != null) {
				editor.reconnect(mgr);
			}

			updateState();
		}

		// The session ended, so the client editor is dropped and the state label and buttons are
		// updated.
		public void onDisposed(SessionTransMgr mgr) {
			disposeClientEditor();
		}
	};
	ToolItem alignToolItem;
	/**
	 * The cascade item "Distribute" inside the align dropdown; it holds the two distribute
	 * actions.
	 */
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
	private ToolItem horizontalAlignItem;
	private ToolItem bottomToolItem;
	/**
	 * Horizontal component alignment items in the order left, center, right, fill, so index is
	 * position minus one; updateAlignmentActions copies the image of the checked item onto the
	 * tool item. alignMenuItems does the same for vertical alignment.
	 */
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

	/**
	 * Check items of the cast dropdown, one for each shared listener that has status text;
	 * buildCastMenu fills it again each time the menu opens.
	 */
	private final HashMap<ViewTransactionCommListener, IzMenuItem> castMenuItems = new HashMap<>();
	/**
	 * Sends this panel to every connected view that does not show it yet and collects the status
	 * text of each view that fails.
	 */
	private Listener castListener = event -> {
		int failures = 0;
		ArrayList<String> details = new ArrayList<>();

		for (ViewTransactionCommListener listener : getSharedCommListeners()) {
			if (listener.getPanelBase() != panel) { // listeners already showing this panel are left out

				if (!listener.updateFromEditor(PanelEditor.this)) {
					failures++;
					String message = listener.getStatusText();

					if (message == null) {
						message = "Unknown device";
					}

					details.add(message);
				}
			}
		}

		// With two failures the message reads "Failed casting panel X to 2 devices." followed by
		// one "\n - " line per failed device.
		if (failures > 0) {
			StringBuilder message = new StringBuilder("Failed casting panel ").append(panel.getReferencePropName())
					.append((failures > 1) ? (" to " + failures + " devices.") : " to device.");

			for (String detail : details) {
				message.append("\n - ").append(detail);
			}

			Activator.messageBox(getShell(), "Cast to All Devices", message.toString(), SWT.ICON_ERROR | SWT.OK);
		}
	};
	/**
	 * True only in development mode with the system property set; openEditorPage then adds "?Dev"
	 * to the designer URL.
	 */
	private static final boolean devBrowser = SystemConfig.isDevelopmentMode && "true".equals(System.getProperty("com.galvedor.browser.Dev"));
	private PartAction refreshAction;
	private static final IEUIComp[] mobileComponentTypes;
	// Pairs of alignment code and label.
	private static final Object[] alignmentLabels;
	// Groups of alignment code, vertical flag, position and label.
	private static final Object[] alignmentSpecs;
	/**
	 * Shared by all editors and guarded by locking the list; each listener reports through
	 * getPanelBase the panel it shows, which this editor compares with its own.
	 */
	private static final ArrayList<ViewTransactionCommListener> sharedCommListeners;
	private PartAction alignLeftAction3;
	private PartAction alignRightAction3;
	private PartAction centerAction3;
	private PartAction bringForwardAction;
	private PartAction dragModeAction;
	private PartAction groupAction;
	private PartAction behindAction;
	private PartAction mouseAction;
	private PartAction copyAction1;
	private PartAction anchorAction, containerAction, containerResetAction;
	private PartAction toolbarAction;
	private PartAction centerHorzAction;

	private PartAction lockRatioAction;
	private ToolItem lockRatioItem;
	private PartAction dropStyleAction;
	private PartAction alignCenterAction;
	private PartAction alignMiddleAction;

	private PartAction groupAction2;

	private PartAction autoHideScrollbarsAction;
	private PartAction showGridAction;
	private PartAction gridAlignAction;
	private PartAction gridColorAction;
	private PartAction showBindingsAction;
	private PartAction alignToMarkedAction;
	private PartAction gridDeleteAction;
	private PartAction gridCutAction;
	private PartAction layoutAction;
	private PartAction cropAction;
	private PartAction offsetAction;
	private PartAction heightAction;
	private PartAction alignVFillComp;
	private PartAction alignRight;

	private PartAction actionX;
	private PartAction actionM;
	private PartAction actionN;
	private PartAction actionO;
	private PartAction actionP;
	private PartAction actionQ;
	private PartAction actionR;
	private PartAction actionS;
	private PartAction actionT;


	private PartAction selectParentAction, selectChildAction;

	/**
	 * Sets the move or size attribute on all absolute components in the selection.
	 */
	private class AbsoluteMoveSizeAction extends PartAction {
		private final boolean moveEnabled;
		private final boolean isMove;

		/**
		 * @param text
		 *            the caption
		 * @param image
		 *            the icon
		 * @param isMove
		 *            <code>true</code> to set the move attribute; or false to set the size
		 *            attribute
		 * @param enabled
		 *            <code>true</code> for the horizontal attribute; otherwise the vertical one
		 */
		private AbsoluteMoveSizeAction(String text, String image, boolean isMove, boolean enabled) {
			super(PanelEditor.this, text, ir.get(image), IAction.AS_CHECK_BOX);
			this.isMove = isMove;
			this.moveEnabled = enabled;
		}

		@Override
		public void run() {
			// Targets are the marks or the tree selection, as alignToMarked says, with the cache
			// allowed.
			final List<UIComp> targets = getTargetComponents(alignToMarked, true);
			// 1 stands for the move attribute and 2 for the size attribute, the same codes that
			// updateAbsoluteActions reads from getMoveSizeX and getMoveSizeY.
			int moveSize = isMove ? 1 : 2;

			final ComplexOperation operation = new ComplexOperation(
					"Absolute move/size attributes", null, PanelEditor.this);
			for (final UIComp comp : targets) {
				final LayoutProp info = comp.getLayout();
				// Components outside an absolute layout are skipped.
				if (info instanceof AbsoluteData) {
					((AbsoluteData) info).setMoveSize(moveEnabled, moveSize, operation);
				}
			}
			// The operation is executed only when at least one component was changed.
			if (operation.hasPerformedAnOperation()) {
				PropHelper.executeOperation(getShell(), operation);
			}
		}
	}

	static {
		// Layout managers offered in the container layout dropdown; the grid prototype is given
		// one column by createGridLayout.
		layoutManagers = new IELayoutMgrDND[] { new EAbsoluteLayout(Atom.LAYOUT_MANAGER), new EBorderLayout(Atom.LAYOUT_MANAGER),
				new EFlexLayout(Atom.LAYOUT_MANAGER), createGridLayout() };
		// The arrays below leave some slots null; buildMenus adds a separator for each null slot,
		// so the indexes group the entries into sections.
		IEUIContainer[] containers;
		if(SystemConfig.isDevelopmentMode) {
			containers = new IEUIContainer[21];
			containers[0] = new EUIContainer();
			containers[2] = new EUISwapContainer();
			containers[3] = new EUITabContainer();
			containers[4] = new EUIAccordion();
			containers[6] = new EMUITabBar();
			containers[7] = new EMUIHeading();
			containers[9] = new EMList();
			containers[10] = new EMLGroup();
			containers[11] = new EUITable();
			containers[13] = new EUIMap();
			containers[14] = new EMapMarkers();
			containers[16] = new EUIMenuBar();
			containers[17] = new EUIContextMenu();
			containers[18] = new EUIMenu();
			containers[20] = new EUIPanelPartCnr();
		} else {
			containers = new IEUIContainer[21];
			containers[0] = new EUIContainer();
			containers[2] = new EUISwapContainer();
			containers[3] = new EUITabContainer();
			containers[4] = new EUIAccordion();
			containers[6] = new EMUITabBar();
			containers[7] = new EMUIHeading();
			containers[9] = new EMList();
			containers[10] = new EMLGroup();
			containers[11] = new EUITable();
			containers[13] = new EUIMap();
			containers[14] = new EMapMarkers();
			containers[16] = new EUIMenuBar();
			containers[17] = new EUIContextMenu();
			containers[18] = new EUIMenu();
			containers[20] = new EUIPanelPartCnr();
		}
		containerTypes = containers;
		// Desktop component types, 33 slots including the separator gaps.
		IEUIComp[] comps;
		if(SystemConfig.isDevelopmentMode) {
			comps = new IEUIComp[33];
			comps[0] = new EUILabel();
			comps[1] = new EUIOutput();
			comps[3] = new EUIText();
			comps[4] = new EUITextArea();
			comps[5] = new EUISpinner();
			comps[6] = new EUIDateTime();
			comps[7] = new EUIComboBox();
			comps[9] = new EUIButton();
			comps[10] = new EUICheckBox();
			comps[11] = new EUIRadioButton();
			comps[13] = new EUITableColumn();
			comps[15] = new EUICalendar();
			comps[16] = new EUIGauge();
			comps[17] = new EUIProgress();
			comps[18] = new EUISlider();
			comps[20] = new EUIImage();
			comps[21] = new EUIImage2();
			comps[22] = new EUIFileUpload();
			comps[23] = new EUIThemeChooser();
			comps[24] = new EUIMedia();
			comps[25] = new EUIChart();
			comps[27] = new EMapMarkerProp();
			comps[29] = new EUIMenuItem();
			comps[30] = new EUICheckedMenuItem();
			comps[31] = new EUIRadioMenuItem();
			comps[32] = new EUIMenuSeparator();
		} else {
			comps = new IEUIComp[33];
			comps[0] = new EUILabel();
			comps[1] = new EUIOutput();
			comps[3] = new EUIText();
			comps[4] = new EUITextArea();
			comps[5] = new EUISpinner();
			comps[6] = new EUIDateTime();
			comps[7] = new EUIComboBox();
			comps[9] = new EUIButton();
			comps[10] = new EUICheckBox();
			comps[11] = new EUIRadioButton();
			comps[13] = new EUITableColumn();
			comps[15] = new EUICalendar();
			comps[16] = new EUIGauge();
			comps[17] = new EUIProgress();
			comps[18] = new EUISlider();
			comps[20] = new EUIImage();
			comps[21] = new EUIImage2();
			comps[22] = new EUIFileUpload();
			comps[23] = new EUIThemeChooser();
			comps[24] = new EUIMedia();
			comps[25] = new EUIChart();
			comps[27] = new EMapMarkerProp();
			comps[29] = new EUIMenuItem();
			comps[30] = new EUICheckedMenuItem();
			comps[31] = new EUIRadioMenuItem();
			comps[32] = new EUIMenuSeparator();
		}
		componentTypes = comps;
		// Mobile component types, 40 slots including the separator gaps; list item variants are
		// told apart by their MLItemType.
		IEUIComp[] mobileComps;
		if(SystemConfig.isDevelopmentMode) {
			mobileComps = new IEUIComp[40];
			mobileComps[0] = new EUILabel();
			mobileComps[1] = new EUIOutput();
			mobileComps[3] = new EUIText();
			mobileComps[4] = new EUITextArea();
			mobileComps[5] = new EUISpinner();
			mobileComps[6] = new EUIDateTime();
			mobileComps[7] = new EUIComboBox();
			mobileComps[9] = new EUIButton();
			mobileComps[10] = new EUICheckBox();
			mobileComps[11] = new EMUISwitch();
			mobileComps[12] = new EUIRadioButton();
			mobileComps[14] = new EMLItemProp();
			mobileComps[15] = new EMLItemProp(MLItemType.CHECKBOX);
			mobileComps[16] = new EMLItemProp(MLItemType.SWITCH);
			mobileComps[17] = new EMLItemProp(MLItemType.RADIO_BUTTON);
			mobileComps[19] = new EMLItemProp(MLItemType.TEXT_ENTRY);
			mobileComps[20] = new EMLItemProp(MLItemType.COMBOBOX);
			mobileComps[21] = new EMLItemProp(MLItemType.DATE_TIME);
			mobileComps[23] = new EMLItemProp(MLItemType.SLIDER);
			mobileComps[25] = new EUITableColumn();
			mobileComps[27] = new EUICalendar();
			mobileComps[28] = new EUIGauge();
			mobileComps[29] = new EUIProgress();
			mobileComps[30] = new EUISlider();
			mobileComps[32] = new EUIImage();
			mobileComps[33] = new EUIImage2();
			mobileComps[34] = new EUIFileUpload();
			mobileComps[35] = new EUIThemeChooser();
			mobileComps[36] = new EUIMedia();
			mobileComps[37] = new EUIChart();
			mobileComps[39] = new EMapMarkerProp();
		} else {
			mobileComps = new IEUIComp[40];
			mobileComps[0] = new EUILabel();
			mobileComps[1] = new EUIOutput();
			mobileComps[3] = new EUIText();
			mobileComps[4] = new EUITextArea();
			mobileComps[5] = new EUISpinner();
			mobileComps[6] = new EUIDateTime();
			mobileComps[7] = new EUIComboBox();
			mobileComps[9] = new EUIButton();
			mobileComps[10] = new EUICheckBox();
			mobileComps[11] = new EMUISwitch();
			mobileComps[12] = new EUIRadioButton();
			mobileComps[14] = new EMLItemProp();
			mobileComps[15] = new EMLItemProp(MLItemType.CHECKBOX);
			mobileComps[16] = new EMLItemProp(MLItemType.SWITCH);
			mobileComps[17] = new EMLItemProp(MLItemType.RADIO_BUTTON);
			mobileComps[19] = new EMLItemProp(MLItemType.TEXT_ENTRY);
			mobileComps[20] = new EMLItemProp(MLItemType.COMBOBOX);
			mobileComps[21] = new EMLItemProp(MLItemType.DATE_TIME);
			mobileComps[23] = new EMLItemProp(MLItemType.SLIDER);
			mobileComps[25] = new EUITableColumn();
			mobileComps[27] = new EUICalendar();
			mobileComps[28] = new EUIGauge();
			mobileComps[29] = new EUIProgress();
			mobileComps[30] = new EUISlider();
			mobileComps[32] = new EUIImage();
			mobileComps[33] = new EUIImage2();
			mobileComps[34] = new EUIFileUpload();
			mobileComps[35] = new EUIThemeChooser();
			mobileComps[36] = new EUIMedia();
			mobileComps[37] = new EUIChart();
			mobileComps[39] = new EMapMarkerProp();
		}
		mobileComponentTypes = mobileComps;
		// Transfers offered when a component label is dragged; ComponentDragListener.dragSetData
		// fills in the data for each of them.
		dragTransfers = new Transfer[] { LocalSelectionTransfer.getTransfer(), PropertiesTransfer.getInstance(),
				TextTransfer.getInstance() };
		// Mode and label pairs for the two-argument alignComponents; for example, mode 44 gives
		// the label "horizontal center".
		alignmentLabels = new Object[] { 4, "left", 44, "horizontal center", 6, "right", 8, "top", 88, "vertical middle", 2, "bottom",
				66, "width", 22, "height", 5, "size" };
		// Groups of four for the three-argument alignComponents: mode, vertical flag, position and
		// label. Mode 66, for example, gives horizontal, position 4, "horizontal fill".
		alignmentSpecs = new Object[] { 4, false, 1, "left", 44, false, 2, "horizontal center", 6, false, 3, "right", 66, false, 4,
				"horizontal fill", 8, true, 1, "top", 88, true, 2, "vertical middle", 2, true, 3, "bottom", 22, true, 4,
				"vertical fill" };
		sharedCommListeners = new ArrayList<>();
	}

	/**
	 * Reads the device, theme and scheme defaults from the preferences. It does this only while
	 * defaultDevice is null, and every path sets it, so later calls return at once.
	 */
	private static void loadDefaults() {
		if(defaultDevice == null) {
			IPreferenceStore preferenceStore = Activator.getInstance().getPreferenceStore();
			String deviceName = preferenceStore.getString("client.device");
			try {
				// Any exception while parsing the stored device name, such as a name that was
				// never stored, falls back to the plain browser device.
				defaultDevice = new GSimpleDevice(deviceName);
			} catch(Exception ex) {
				defaultDevice = GSimpleDevice.BROWSER;
			}
			// Setting defaults first makes getString return the built-in theme names when nothing
			// has been stored.
			preferenceStore.setDefault("client.theme.desktop", UIThemes.DEFAULT_DESKTOP_NAME.name);
			preferenceStore.setDefault("client.theme.mobile", UIThemes.DEFAULT_MOBILE_NAME.name);
			defaultDesktopTheme = preferenceStore.getString("client.theme.desktop");
			defaultMobileTheme = preferenceStore.getString("client.theme.mobile");
			preferenceStore.setDefault("client.theme.family", UISchemes.DEFAULT_FAMILY.name);
			preferenceStore.setDefault("client.theme.mode", UISchemes.Mode.LIGHT.name);
			defaultFamily = preferenceStore.getString("client.theme.family");
			defaultMode = preferenceStore.getString("client.theme.mode");
			// A stored family or mode name that UISchemes does not know is replaced by the
			// built-in default.
			if(UISchemes.Family.get(defaultFamily) == null) {
				defaultFamily = UISchemes.DEFAULT_FAMILY.name;
			}
			if(UISchemes.Mode.get(defaultMode) == null) {
				defaultMode = UISchemes.Mode.LIGHT.name;
			}
		}
	}

	public PanelEditor() {
		super(UIPanelBase.class);
	}

	@Override
	protected void initEditor(PropCnr cnr) throws PartInitException {
		// The container this editor part opened is the panel, so it is kept as the edited
		// UIPanelBase.
		panel = (UIPanelBase) cnr;
	}

	@Override
	public void onClose() {
		// Saves the tree's expansion and selection state into the panel file's resource, but only
		// while the resource is still accessible.
		if(fileResource != null && fileResource.isAccessible() && viewer != null)
			PropHelper.saveViewer(fileResource, viewer);
	}

	@Override
	protected void saveStateImpl(IMemento memento) {
		ClientSideEditor clientEditor = getClientEditor();
		if(clientEditor != null) {
			clientEditor.saveState(memento);
		} else {
			captureViewState().save(memento);
		}
		PropHelper.saveViewer(memento, "treeSelection", viewer);
		saveSashWeights(memento);
	}

	ClientSideEditor getClientEditor() {
		return clientEditor;
	}

	public UIPanelBase getEditedPanel() {
		return panel;
	}

	@Override
	public void dispose() {
		// Order: stop palette and prop events first, release the covers while the browser still
		// exists, then end the client session and the view listeners, and free the drag image
		// before the base class disposes the widgets.
		DesignerPalette.removeListener(paletteChangedHandler);
		if(title != null) {
			WebSocketServer.unregisterTransactionProcessor(transactionProcessor);
		}
		if(panelProps != null) {
			panelProps.removePropListener(propListener);
		}
		releaseAllCovers();
		disposeClientEditor();
		disposeViewListeners();
		dragListener.disposeDragImage();
		super.dispose();
	}

	private void disposeClientEditor() {
		// The field is cleared before dispose, so a nested call (for example through the
		// processor's onDisposed) finds no editor and only updates the state.
		ClientSideEditor clientEditor = this.clientEditor;
		if(clientEditor != null) {
			this.clientEditor = null;
			activeClientEditor = null;
			clientEditor.dispose();	
		}
		updateState();
	}

	private void suspendClientEditor() {
		ClientSideEditor clientEditor = this.clientEditor;
		// Pausing keeps the session, so the state label then shows "Paused".
		if(clientEditor != null)
			clientEditor.suspend();	
	}

	private void disposeViewListeners() {
		ViewTransactionCommListener[] listeners;
		// The listeners are copied while the lock is held and disposed outside it, so a listener
		// that removes itself during dispose does not disturb the loop.
		synchronized(commListeners) {
			if(commListeners.isEmpty())
				return;
			listeners = commListeners.toArray(new ViewTransactionCommListener[commListeners.size()]);
		}
		for(ViewTransactionCommListener listener : listeners)
			listener.dispose();
	}

	private ViewTransactionCommListener[] getCommListeners() {
		synchronized(commListeners) {
			return commListeners.toArray(new ViewTransactionCommListener[commListeners.size()]);
		}
	}

	void addViewListener(ViewTransactionCommListener listener) {
		synchronized(commListeners) {
			commListeners.add(listener);
		}
	}

	void removeViewListener(ViewTransactionCommListener listener) {
		synchronized(commListeners) {
			commListeners.remove(listener);
		}
	}

	@Override
	protected void onUpdateStates() {
		// Every state update starts from fresh target lists instead of the half-second cache.
		resetComponentCache();
	}

	@Override
	public void onSetFocus() {
		// Focus goes to the browser so keyboard input reaches the designer.
		resetComponentCache();
		if(browser != null)
			browser.setFocus();
		updateStates();
	}

	@Override
	protected boolean usePasteBeforeAfter() {
		return true;
	}

	@Override
	protected void updateStatesPasteBeforeAfter() {
		// Asks for the check only (execute false); the paste anchor comes from the marks when
		// alignToMarked is set, or from the tree selection otherwise.
		pasteBeforeAction.setEnabled(pasteElements(alignToMarked, true, false));
		pasteAfterAction.setEnabled(pasteElements(alignToMarked, false, false));
	}

	@Override
	public void performPasteBefore() {
		// Checked first so that the paste runs only when an anchor and clipboard properties exist.
		if(pasteElements(alignToMarked, true, false)) {
			pasteElements(alignToMarked, true, true);
		}
	}

	@Override
	public void performPasteAfter() {
		if(pasteElements(alignToMarked, false, false)) {
			pasteElements(alignToMarked, false, true);
		}
	}

	/** Lays out all children on top of each other, each filling the client area. */
	private final static class OverlayLayout extends Layout {

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed) {
			// Hints act as minimums, and each child can only enlarge the size. With no hints, a
			// browser preferring 400x300 and a canvas preferring 64x64 give 400x300.
			int w = wHint == SWT.DEFAULT ? 0 : wHint;
			int h = hHint == SWT.DEFAULT ? 0 : hHint;
			for (Control child : composite.getChildren()) {
				Point childSize = child.computeSize(wHint, hHint, changed);
				w = Math.max(w, childSize.x);
				h = Math.max(h, childSize.y);
			}
			return new Point(w, h);
		}

		@Override
		protected void layout(Composite composite, boolean changed) {
			// Every child gets the whole client area, so the cover canvas lies exactly over the
			// browser; which one is visible depends on the z-order set by moveAbove.
			Rectangle rect = composite.getClientArea();
			for (Control child : composite.getChildren()) {
				child.setBounds(rect);
			}
		}

	}

	private boolean pasteElements(boolean toParent, boolean atStart, boolean execute) {
		GProp nearestSelection = null;
		if (toParent) {
			int l = markedComponents.size();
			if (l == 0) return false;
			// Pasting before uses the first mark and pasting after uses the last, so the paste
			// lands at the edge of the marked group.
			nearestSelection = atStart ? markedComponents.get(0) : markedComponents.get(l - 1);
			assert nearestSelection instanceof IPropDesigner : "Selected paste-before-after component(s) is not OK: " + nearestSelection;
		}
		else {
			// From the tree selection, the first property with a designer is used for pasting
			// before and the last for pasting after.
			GProp[] sels = Activator.getSelectedGProps(viewer.getSelection());
			if (atStart) {
				for (GProp prop : sels) {
					if (prop instanceof IPropDesigner) {
						nearestSelection = prop;
						break;
					}
				}
			}
			else {
				// Walks the selection backwards to find the last entry that has a designer.
				for (int i = sels.length; --i >= 0;) {
					if (sels[i] instanceof IPropDesigner) {
						nearestSelection = sels[i];
						break;
					}
				}
			}
			if (nearestSelection == null) return false;
		}
		// Nothing to paste: both the check and the execution report false.
		if (ClipboardHelper.getClipboardProps() == null) return false;
		if (execute)
			setTargetViewer(viewer);
		// An offset of -1 inserts before the anchor's designer and 1 after it; the same call does
		// either the check or the paste, depending on execute.
		PasteFeedback co = DropAdapterAssistant.paste(execute, ((IPropDesigner) nearestSelection).getDesigner(), atStart ? -1 : 1, this);
		// Errors are shown only when pasting; in check mode a failed feedback only disables the
		// action.
		if (execute && !co.isOK())
			Activator.openError(getShell(), "Paste Elements", co.getStatus());
		return co.isOK();
	}

	@Override
	protected boolean supportsCopyReference() {
		return true;
	}

	@Override
	protected boolean supportsCopyFullPath() {
		return true;
	}

	@Override
	protected boolean performCopyReference(boolean command) {
		return copySelectedPaths(command, true);
	}

	/**
	 * Checks, and optionally copies, the paths of the selected components. Copying is allowed only
	 * when every selected property is a UI component whose reference can be built; the result is
	 * also kept in copyEnabled.
	 */
	private boolean copySelectedPaths(boolean command, boolean refPath) {
		boolean result = false;
		GProp[] sels = null;
		if (viewer != null && !isDisposed()) try {
			sels = Activator.getSelectedGProps(viewer.getSelection());
			if (sels.length > 0) {
				result = true;
				for (GProp selObj : sels) {
					// getUIRef is called only to see whether it fails; an exception from it
					// reaches the catch below and turns copying off.
					if (selObj instanceof IUIComp)
						((IUIComp) selObj).getUIRef();
					else { 
						result = false;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			result = false;
		}
		// Kept so performCopyFullPath can reuse the outcome of the last check.
		copyEnabled = result;
		if (command && result && sels != null) {
			final StringBuilder sb = new StringBuilder();
			for (GProp selObj : sels) {
				IUIComp uic = (IUIComp) selObj;
				if (sb.length() > 0)
					sb.append('\n');
				// One path per line: the UI reference for Copy Reference, the full property name
				// for Copy Full Path.
				sb.append(refPath ? uic.getUIRef() : uic.getFullPropName());
			}
			ClipboardHelper.setClipboard(sb.toString());
		}
		return result;
	}

	@Override
	protected boolean performCopyFullPath(boolean command) {
		// Relies on the latest copySelectedPaths check; when that failed, the full path action is
		// off as well.
		if (!copyEnabled) return false;
		return copySelectedPaths(command, false);
	}

	/**
	 * Grid layout prototype for the layout dropdown, given a single column.
	 */
	private static EGridLayout createGridLayout() {
		EGridLayout result = new EGridLayout(Atom.LAYOUT_MANAGER);
		result.setColumnCount(1);
		return result;
	}

	/**
	 * With execute false, only reports whether externalizing is possible. With execute true it
	 * first makes sure the panel has a default text table, guiding the user through creating or
	 * choosing one, and then opens the dialog.
	 */
	private boolean externalizeTexts(boolean execute) {
		if (viewer == null) return false;
		TextTable tt = panel.getDefaultTextTable();
		if (tt == null) {
			// Only panels of the IEUIPanel kind can get a default text table through this dialog
			// flow.
			if (!(panel instanceof IEUIPanel)) return false;
			// In check mode a missing default table still enables the action, because executing
			// offers to set one up.
			if (!execute) return true;
			// No text table exists in the module yet, so one has to be created first.
			if (((EditorTextTable[]) getModuleModel().getTextTableModuleFolder().getContainer().getAllProps(EditorTextTable.class)).length == 0) {
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "In order to externalize texts, you must first create a text table.\n\nDo you wish to create one now?"))
					return false;
				NewTextTableWizard ntp = new NewTextTableWizard(false);
				WizardDialog wd = new WizardDialog(getShell(), ntp);
				// Anything other than 0 (the dialog's OK result) means the wizard was cancelled.
				if (wd.open() != 0) return false;
				TextTable newPropRef = ntp.getTextTable();
				if (newPropRef == null) return false;
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "Do you wish to set the text table \"" + newPropRef.getReferencePropName() + "\" as default text table?"))
					return false;
				ComplexOperation co = new ComplexOperation("Assign default text table", null, this);
				// An existing defaultTextTable reference gets its value replaced; otherwise a new
				// reference property is added to the panel, in both cases as one undoable
				// operation.
				TextTableReference ttRef = (TextTableReference) panel.getProp("defaultTextTable", TextTableReference.class);
				if (ttRef != null)
					co.setPropValue(ttRef, new ReferenceString(newPropRef.getReferencePropName()));
				else
					co.addProp(panel, (GProp) new TextTableReference(Atom.get("defaultTextTable"), newPropRef.getReferencePropName()));
				PropHelper.executeOperation(getShell(), co);
				tt = panel.getDefaultTextTable();
				if (tt == null) return false;
			}
			else {
				// Text tables exist but none is the panel's default, so the user picks one through
				// the property editor.
				if (!MessageDialog.openQuestion(getShell(), "Externalize texts", "In order to externalize texts, you must first defined a Default text table.\n\nDo you wish to define it now?"))
					return false;
				ITreeSelection saved = viewer.getStructuredSelection();
				PropHelper.setSelection(viewer, ((IPropDesigner) panel).getDesigner());
				// Selects the panel in the tree and focuses its defaultTextTable property, so the
				// reference editor for that row can be opened.
				propertyEditor.setFocus((GProp) panel, -1, "defaultTextTable");
				Object editor = propertyEditor.getFocusedBaseEditor();
				if (!(editor instanceof ReferencePropEditor)) return false;
				// onList(true) opens the reference chooser; false means nothing was chosen.
				if (!((ReferencePropEditor) editor).onList(true)) return false;
				tt = panel.getDefaultTextTable();
				if (tt == null) return false;
				// Puts back the tree selection that was replaced to reach the panel's property.
				viewer.setSelection(saved);
			}
		}
		List al;
		// With marks active, the dialog gets the designers of the marked components; an empty mark
		// list disables the action. Otherwise it uses the tree selection.
		if (alignToMarked) {
			al = getTargetComponents(true, true);
			if (al.isEmpty()) return false;
			ArrayList<Object> temp = new ArrayList<Object>();
			for (Object comp : al)
				temp.add(((IPropDesigner) comp).getDesigner());
			al = temp;
		}
		else al = Activator.getSelectedProps(viewer.getSelection());
		// In check mode the dialog decides whether the gathered elements hold any texts it can
		// externalize.
		if (!execute)
			return ExternalizeTextsDialog.canExternalizeTexts(al);
		ExternalizeTextsDialog dialog = new ExternalizeTextsDialog(getShell(), (EditorTextTable) tt, al, this);
		dialog.open();
		return true;
	}

	/**
	 * Builds the first toolbar. It needs the move/size, grid and toggle actions already created,
	 * which createEditorComposite does before calling it.
	 */
	private void addToolbarItems() {
		addToolbarSeparator();
		buildMenus();
		createComponentAlignActions();
		addToolbarSeparator();
		createAlignActions();
		addToolbarSeparator();
		absoluteToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		absoluteToolItem.setToolTipText("Absolute layout actions");
		absoluteToolItem.setImage(appUI.getImage("absolute_edit.png"));
		absoluteToolItem.setDisabledImage(appUI.getImage("absolute_edit_disabled.png"));
		DropdownSelectionListener dwl = new DropdownSelectionListener(absoluteToolItem, false);
		dwl.getMenu().omitDisabled();
		// The initializer runs as the menu opens, so the check and enabled states match the
		// current targets.
		dwl.addInitializer(listener -> updateAbsoluteActions(), 0xFFFFFFFF);
		dwl.add(absoluteAction);
		dwl.add(copyAction2);
		dwl.addSeparator();
		dwl.add(absoluteSizeAction);
		dwl.add(absoluteAlignAction);
		dwl.addSeparator();
		dwl.add(absoluteDistributeAction);
		// Grid dropdown. Its actions ask the grid API on each open and are hidden while disabled.
		gridToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		gridToolItem.setToolTipText("Grid layout actions");
		gridToolItem.setImage(appUI.getImage("grid_edit.gif"));
		gridToolItem.setDisabledImage(appUI.getImage("grid_edit_disabled.gif"));
		dwl = new DropdownSelectionListener(gridToolItem, false);
		dwl.getMenu().omitDisabled();
		dwl.addInitializer(listener -> updateGridActions(), 0xFFFFFFFF);
		dwl.add(alignBottomAction2);
		dwl.addSeparator();
		dwl.add(gridDeleteAction);
		dwl.add(gridCutAction);
		dwl.addSeparator();
		dwl.add(gridAlignStartAction);
		dwl.add(alignLeftAction);
		dwl.addSeparator();
		dwl.add(alignRightAction);
		dwl.add(alignTopAction);
		dwl.addSeparator();
		dwl.add(extendOverwriteHorzAction);
		dwl.add(disconnectAction);
		dwl.addSeparator();
		dwl.add(duplicateAction2);
		dwl.add(extendInsertVertAction);
		dwl.addSeparator();
		dwl.add(alignLeftAction2);
		dwl.add(gridAction);
		dwl.addSeparator();
		dwl.add(alignRightAction2);
		dwl.add(centerAction2);
		dwl.addSeparator();
		// Both check items write the designer parameters at once and start from the stored values.
		gridSizeItem = dwl.add("Sizing cell changes the cell span", SWT.CHECK, e -> saveGridSizeMode());
		gridSizeItem.setSelection(panelProps.getInt("gridSizeMode", 0) != 0);
		dwl.addSeparator();
		emptyCellsItem = dwl.add("Show empty cells", SWT.CHECK, e -> saveEmptyCellsDisplayed());
		emptyCellsItem.setSelection(panelProps.getBool("areEmptyCellsDisplayed", true));
		addToolbarSeparator();
		// Mouse options: drag/drop and move toggles, snap lines, and the Guides and Grid submenus.
		ToolItem ti = new ToolItem(toolBar, SWT.DROP_DOWN);
		ti.setToolTipText("Mouse options");
		ti.setImage(appUI.getImage("mousePointer.png"));
		dwl = new DropdownSelectionListener(ti, false);
		dwl.add(alignLeftAction3).setToolTipText("Use the Shift key to invert or toggle this state during a drag-drop or move operation");
		dwl.add(groupAction2).setToolTipText("Enables Responsive processing in Absolute layout containers,\ni.e. to move or size components with Responive horizontal or vertial settings");
		dwl.addSeparator();
		dwl.add(bringForwardAction);
		dwl.addSeparator();
		dwl.add(autoHideScrollbarsAction);
		dwl.addSeparator();
		dwl.add(duplicateAction).setToolTipText("Snap lines are snapped to while they are shown");
		// Clear all guides is enabled only when the panel has guides.
		dwl.addMenuListener(() -> clearGuidesAction.setEnabled(panel != null && !panel.isDisposed() && DesignerGuides.hasGuides(panel)));
		IzMenuItem mi = new IzMenuItem(dwl.getMenu(), SWT.CASCADE, "Guides");
		IzMenu menu = new IzMenu(mi);
		mi.setMenu(menu);
		new IzMenuItem(menu, copyAction1);
		new IzMenuItem(menu, guideCenterAction);
		menu.addSeparator();
		new IzMenuItem(menu, clearGuidesAction);
		mi = new IzMenuItem(dwl.getMenu(), SWT.CASCADE, "Grid");
		menu = new IzMenu(mi);
		mi.setMenu(menu);
		new IzMenuItem(menu, distributeHorizontalAction);
		new IzMenuItem(menu, aboutAction);
		addToolbarSeparator();
		dropStyleItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		dropdownListener = new DropdownSelectionListener(dropStyleItem, false);
		dropdownListener.getMenu().omitDisabled();
		// Each time the menu opens, the radio items are synced with defaultInsertStyle and the
		// tooltip with the selected item.
		dropdownListener.addMenuListener(() -> {
			int i = 0;
			for (IzMenuItem insertStyleItem : insertStyleItems) {
				boolean sel = defaultInsertStyle == i++;
				insertStyleItem.setSelection(sel);
				if (sel) updateDropTooltip(i - 1);
			}
		});
		// The mode passed here is both the index into insertStyleItems and the value stored in
		// "gridInsertControlsStyle".
		addInsertStyleItem("&Horizontal insert\tCtrl+Right (when moving)", "grid_insert_horz.png", 0);
		addInsertStyleItem("&Vertical insert\tCtrl+Down (when moving)", "grid_insert_vert.png", 1);
		dropdownListener.addSeparator();
		addInsertStyleItem("H&orizontal overwrite\tCtrl+Shift+Right (when moving)", "grid_overwrite_horz.png", 2);
		addInsertStyleItem("Ho&rizontal overwrite &wrapping\tCtrl+Shift+Left (when moving)", "grid_overwrite_horz_wrap.png", 3);
		addInsertStyleItem("V&ertical overwrite\tCtrl+Shift+Down (when moving)", "grid_overwrite_vert.png", 4);
		updateDropTooltip(defaultInsertStyle);
		addToolbarSeparator();
		createSelectionActions();
		addToolbarSeparator();
		containerLayoutToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		containerLayoutToolItem.setToolTipText("Container layout");
		containerLayoutToolItem.setImage(appUI.imageUILayouts);
		dwl = new DropdownSelectionListener(containerLayoutToolItem, false);
		dwl.getMenu().omitDisabled();
		dwl.addMenuListener(this::updateLayoutMenu);
		for (final IELayoutMgrDND<?> lm : layoutManagers) {
			// Only a selection event assigns a layout; unchecking an item does nothing, and
			// updateLayoutMenu resets the checks the next time the menu opens.
			mi = dwl.add(lm.getCNDescriptionType(), lm.getCNImage(mobileMode), SWT.CHECK, e -> {
				boolean sel = IzMenuItem.fromEvent(e).getSelection();
				if (sel)
					assignLayout(lm);
			});
			layoutMenuItems.put(lm, mi);
		}
		addToolbarSeparator();
		ToolItem ciTool = new ToolItem(toolBar, SWT.DROP_DOWN);
		ciTool.setToolTipText("Containers");
		ciTool.setImage(appUI.imageUIContainer);
		dwl = new DropdownSelectionListener(ciTool, false);
		dwl.getMenu().omitDisabled();
		// The container actions are added on each open after their enabled states have been
		// computed for the current target.
		dwl.addInitializer(listener -> {
			updateComponentEnablement();
			listener.getMenu().addItems(containerActions);
		}, 0);
		addToolbarSeparator();
		containerToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		dwl = new DropdownSelectionListener(containerToolItem, false);
		dwl.getMenu().omitDisabled();
		dwl.addInitializer(listener -> {
			updateComponentEnablement();
			// Mobile panels get the mobile component list (componentCache) and desktop panels the
			// desktop list (containerCache).
			listener.getMenu().addItems(mobileMode ? componentCache : containerCache);
		}, 0);
	}

	/**
	 * Gives the component dropdown a tooltip and icon that match the panel kind.
	 */
	private void updateContainerToolItem() {
		if (containerToolItem != null) {
			String toolTip = "", image = "";
			if (mobileMode) {
				toolTip = "Mobile components";
				image = "device_mobile.gif";
			}
			else {
				toolTip = "Desktop components";
				image = "device_desktop.gif";
			}
			containerToolItem.setToolTipText(toolTip);
			containerToolItem.setImage(appUI.getImage(image));
		}
	}

    /**
     * Builds the add component and add container submenus.
     */
    private void buildMenus() {
        int componentIx = 0;
        
        alignmentSubMenu = new IzSubMenu("Add component", appUI.imageUIComponent);
        // componentIx also counts the null slots, so each cache slot has the same index as its
        // prototype.
        for (IEUIComp proto : mobileComponentTypes) {
            if (proto == null)
            	alignmentSubMenu.addSeparator();
            else
            	alignmentSubMenu.add(addComponentAction(proto, true, componentCache, componentIx));
            componentIx++;
        }
        
        componentIx = 0;
        alignComponentsSubMenu = new IzSubMenu("Add component", appUI.imageUIComponent);
        for (IEUIComp container : componentTypes) {
            if (container == null)
            	alignComponentsSubMenu.addSeparator();
            else
            	alignComponentsSubMenu.add(addComponentAction(container, false, containerCache, componentIx));
            componentIx++;
        }
        
        componentIx = 0;
        containerMenu = new IzSubMenu("Add container", appUI.imageUIContainer);
        for (IEUIContainer container : containerTypes) {
            if (container == null)
            	containerMenu.addSeparator();
            else
            	containerMenu.add(addComponentAction(container, false, containerActions, componentIx));
            componentIx++;
        }
    }

    /**
     * Create and add a component action. Both created actions operate on the
     * registered default property set of the component prototype.
     * @param proto the component prototype.
     * @param desktopOnlyFlag flag passed on to both actions.
     * @param array the array to place the selecting action in.
     * @param index the index in <code>array</code>.
     * @return the action for the submenu.
     */
    private ComponentAction addComponentAction(final IEUICompBase proto,
			final boolean desktopOnlyFlag, final Object[] array, final int index)
    {
		// Both actions wrap the registered prototype, not the array entry, so edits to the default
		// properties reach them.
		IEUICompBase prop = findOrRegisterComponent(proto);

		ComponentAction action = new ComponentAction(this, prop, desktopOnlyFlag);
		// The clone only chooses the component to add, through selectComponent; it goes into the
		// dropdown cache, and the plain action goes into the submenu.
		ComponentAction clone = new ComponentAction(this, prop, desktopOnlyFlag) {
			@Override
			public void run() {
				PanelEditor.this.selectComponent(this);
			}
		};
			
		array[index] = clone;
		componentActions.add(action);
		componentPopupActions.add(clone);
		
		return action;
    }

    /**
     * Find the default property for the given component creation type or
     * register the component if the default property is not available.
     * @param proto the prototype for a component creation type.
     * @return the default property set.
     */
    IEUICompBase findOrRegisterComponent(IEUICompBase proto) {
    	// Default property sets live in the workspace container for IEUICompBase under an atom
    	// built from the class name.
    	PropCnr propCnr = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
    	
    	PropCnr pc = (PropCnr) proto;
    	Class<?> cls = pc.getClass();
    	String className = cls.getName();
    	String name = className;
    	
    	if (pc instanceof IEUIComponentCreationType) {
    		IEUIComponentCreationType propName = (IEUIComponentCreationType)pc;
    		// Types that create several variants add "-" and the variant name, so that, for
    		// example, each EMLItemProp variant has its own entry "…EMLItemProp-<variant>".
    		name += ("-" + propName.getCreationTypeName());
    	}
    	
    	Atom atom = Atom.get(name);
    	PropCnr oldProto = (PropCnr) propCnr.getProp(atom, cls);
    	 
    	// An entry found under the atom whose own creation type would give another name is treated
    	// as missing and is replaced.
    	if (oldProto instanceof IEUIComponentCreationType) {
    		IEUIComponentCreationType propName = (IEUIComponentCreationType)oldProto;
    		String name2 = className + "-" + propName.getCreationTypeName();
    		if (!name2.equals(name))
    			oldProto = null;
    	}
    	
     	// Nothing usable is registered, so the prototype itself is renamed to the atom, filled
     	// with sample data for the menu, and stored after whatever was under that atom has been
     	// removed.
     	if (oldProto == null) {
    		oldProto = pc;
    		oldProto.renameProp2(atom);
    		
    		// let component initialize with sample data for menu display
        	if (oldProto instanceof IInitializeSampleData)
        		((IInitializeSampleData)oldProto).initializeSampleData(0);
        	
     		propCnr.removeProp2(atom);
    		propCnr.addProp2((IGProp) oldProto);
    	} else {
    		// let component initialize with sample data for menu display
        	if (oldProto instanceof IInitializeSampleData)
        		((IInitializeSampleData)oldProto).initializeSampleData(0);
    	}
    		
    	return (IEUICompBase)oldProto;
    }

    /**
     * Return the container corresponding to the selection state. The container
     * may be the selected container resolving from container selected directly
     * or indirectly.
     * @return the selected container or <code>null</code> if none.
     */
    private UIContainer findContainerForSelection() {
  		// Starts from the target of the selection enabler; no target means no container.
  		DesignerProp container = selectionEnabler.target;
    		
   		if (container == null)
   			return null;
   		
   		PropCnr propCnr = container.getPropCnr();
   		// Climbs the parents but stops at the file container, so a container is never looked up
   		// outside the edited file.
   		while (propCnr != null && !propCnr.isPropFile()) {
   			if (propCnr instanceof UIContainer)
    			return (UIContainer) propCnr;
    		else if (propCnr instanceof UIComp) {
    			// A component's container is the parent of its UIComps holder; a component placed
    			// elsewhere has none.
    			PropCnr parent = propCnr.getParent();
    			if (parent instanceof UIComps) {
    				PropCnr parent2 = parent.getParent();
    				if (parent2 instanceof UIContainer)
    					return (UIContainer) parent2;
    			}
    			return null;
    		} else if (propCnr instanceof LayoutMgr) {
   				// A selected layout manager stands for the container it belongs to.
   				LayoutMgr layoutMgr = (LayoutMgr) propCnr;
   				return layoutMgr.getUIContainer();
   			}
     		propCnr = propCnr.getParent();
    	}
   		
   		return null;
   }

   /**
    * Update the layout menu items, and the tool item's image and enablement accordingly.
    */
   private void updateLayoutMenu() {
       // find the current layout manager of the container selected or the
       // enclosing container of the selected component
       Image image = appUI.imageUILayouts;
       
       // The tool item stays disabled unless the container's layout is replaceable or it accepts
       // at least one of the offered layouts.
       boolean enablement = false;
       UIContainer container = findContainerForSelection();
       if (container != null) {
    	   LayoutMgr layoutMgr = container.getLayoutMgr();
    	   if (layoutMgr instanceof IELayoutMgr) {
    		   IELayoutMgr uiLayoutMgr = (IELayoutMgr) layoutMgr;

    		   // check the layout manager(s) that are "checked"
    		   if (uiLayoutMgr.isReplaceable()) {
	    		   // Checks exactly the items whose prototype is an instance of the current layout
	    		   // manager's class, and shows that layout's icon on the tool item.
	    		   enablement = true;
	    		   image = uiLayoutMgr.getCNImage(this.mobileMode);
	    		   Class<?> clazz = layoutMgr.getClass();
	    		   for (Map.Entry<IELayoutMgrDND<?>, IzMenuItem> entry : this.layoutMenuItems.entrySet()) {
	    			   boolean checked = clazz.isInstance(entry.getKey());
	    			   IzMenuItem item = entry.getValue();
	    			   if (item.getSelection() != checked)
	    				   item.setSelection(checked);
	    		   }
    		   }
    		   
    		   // enable/disable accordingly
    		   for (Map.Entry<IELayoutMgrDND<?>, IzMenuItem> entry : this.layoutMenuItems.entrySet()) {

    			   // An item is enabled when the container lists a class that its prototype is an
    			   // instance of.
    			   boolean supported = false;
    			   IELayoutMgrDND<?> item = entry.getKey();
    			   for (Class<?> itemClazz : ((IEUIContainer) container).getAcceptedLayoutMgrs()) {
    				   if (itemClazz.isInstance(item)) {
    					   supported = true;
    					   enablement = true;
    					   break;
    				   }
    			   }
    			   
    			   entry.getValue().setEnabled(supported);
    		   }
    	   }
       }
       
       // The image is set only when it changed, which avoids redrawing the tool item on every
       // open.
       if (this.containerLayoutToolItem.getImage() != image)
    	   this.containerLayoutToolItem.setImage(image);
       
       this.containerLayoutToolItem.setEnabled(enablement);
   }

   /**
    * Assign the layout manager item to the selected container unless the same type
    * of layout manager is already assigned.
    * @param layoutMgrItem the new layout manager.
    */
   private void assignLayout(IELayoutMgrDND<?> layoutMgrItem) {
       UIContainer container = findContainerForSelection();
       if (container != null) {
    	   LayoutMgr current = container.getLayoutMgr();
    	   // Choosing the layout class the container already has only shows a notice.
    	   if (current != null && layoutMgrItem.getClass().equals(current.getClass())) {
	   	        MessageDialog.openInformation(getShell(),
	   	        	"Assign layout",
	   	        	"The " + layoutMgrItem.getCNDescriptionType() + " is already assigned to the selected container.");
	   	        
    		   return;
    	   }
    	   
    	   if (MessageDialog.openQuestion(getShell(),
   	    		"Assign layout",
   	    		"Do you wish to assign the " + layoutMgrItem.getCNDescriptionType() + " to the selected container?"))
   	    {
    		   // The prototype is cloned so that it stays free for later assignments.
    		   LayoutMgr layoutMgr = ((LayoutMgr) layoutMgrItem).clone();
 
			   UIContainerDesignerProp design = (UIContainerDesignerProp) ((IPropDesigner) container).getDesigner();
			   
		       // replaceLayout returns an error text, or null when it succeeded.
		       String err = design.replaceLayout((IELayoutMgrDND<?>) layoutMgr, this);
		       
			   if (err != null) {
				   MessageDialog.openError(getShell(), "Assign layout", "Failed assigning layout.\n\nCause: " + err);
			   } else {
			   	   // After a successful change the tree is refreshed and the container's designer
			   	   // is selected and focused.
			   	   viewer.refresh();
				   viewer.setSelection(new StructuredSelection(design), true);
				   viewer.getControl().setFocus();
			   }
    	   }
       }
    }

    /**
     * Selects the given component as the one to add and stores its key in the
     * preferences.
     * @param entry the component action.
     */
    private void selectComponent(ComponentAction entry) {
    	IEUICompBase component =  entry.getComponent();
    	this.selectedComponent = component;
    	this.componentImageLabel.setImage(component.getCNImage(this.mobileMode));
		// A single '&' in an SWT label marks a mnemonic, so it is doubled to show it literally.
		this.componentNameLabel.setText(component.getCNDescriptionType().replace("&", "&&"));
		
		// Stores the entry's key so restoreLastComponent can choose it again in the next editor.
		Activator.getInstance().getPreferenceStore().setValue(
			"panel.editor.lastComponentOrContainer",
			entry.getKey());
    }

    /**
     * Updates components and menus to indicate for desktop or mobile.
     */
    private void updateComponentEnablement() {
    	// Greys out the component labels when the chosen component does not fit the panel kind,
    	// and sets the enabled state of the add submenus and actions.
    	if (this.selectedComponent == null)
    		return;
    	
    	int deviceType = ((UIComp)this.selectedComponent).getDeviceType();
    	// A device type of 0 fits both kinds: for example, -1 is allowed only on mobile panels and
    	// 1 only on desktop panels.
    	boolean desktopEnablement = this.mobileMode ? deviceType <= 0 : deviceType >= 0;
    	this.componentImageLabel.setEnabled(desktopEnablement);
    	this.componentNameLabel.setEnabled(desktopEnablement);

		this.alignmentSubMenu.setEnabled(this.mobileMode);
		this.alignComponentsSubMenu.setEnabled(!this.mobileMode);

		// Submenu actions take the current selection target into account; popup actions depend
		// only on the mode.
		for (ComponentAction action : this.componentActions)
			action.updateForTarget(selectionEnabler.target, this.mobileMode);

		for (ComponentAction action : this.componentPopupActions)
			action.updateForMode(this.mobileMode);
    }

    /**
     * Adds the context menu and the drag source to a component label.
     * @param label the label to initialize.
     */
    private void initComponentLabel(Label label) {
    	// Each label gets its own context menu (copy the component, edit its default properties)
    	// and becomes a drag source for adding the component.
    	new IzMenu(label)
    		.setMenu(label, false)
    			.omitDisabled()
    			.add("&Copy", appUI.getWorkBenchImage(ISharedImages.IMG_TOOL_COPY), event -> {copyComponentToClipboard();})
    			.addSeparator()
    			.add("&Edit default properties...", appUI.imageEditProperties, event -> {editDefaultProperties();});

    	// Dragging offers copy only, with the transfers in dragTransfers.
    	DragSource dragSource = new DragSource(label, DND.DROP_COPY | DND.DROP_DEFAULT);
        dragSource.setTransfer(PanelEditor.dragTransfers);
        dragSource.addDragListener(this.dragListener);
        // The effect reports a copy, which matches the only operation this source offers.
        dragSource.setDragSourceEffect(new DragSourceEffect(label) {

			public void dragSetData(DragSourceEvent event) {
				event.detail = DND.DROP_COPY;
			}
        });
    }

    /**
     * Creates the separators and the labels showing the selected component
     * next to the tool bar.
     */
    private void createComponentLabels() {
        // Four controls are added next to the toolbar, so the parent grid gets four more columns;
        // each control is moved below the one before to keep the order.
        Composite parent = toolBar.getParent();
        ((GridLayout) parent.getLayout()).numColumns += 4;
        int marginSize = appUI.s4();
        
        GridData gridData = new GridData(SWT.CENTER, SWT.FILL, false, true);
        gridData.horizontalIndent = 4;
        LineWidget lineWidget = new LineWidget(parent, false, 0, 1);
        lineWidget.moveBelow(toolBar);
        lineWidget.setLayoutData(gridData);

        gridData = new GridData(SWT.CENTER, SWT.FILL, false, true);
        gridData.horizontalIndent = marginSize / 2;
        LineWidget lineWidget2 = new LineWidget(parent, false, 0, 1);
        lineWidget2.moveBelow(lineWidget);
        lineWidget2.setLayoutData(gridData);
        
        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.horizontalIndent = marginSize;
        componentImageLabel = new Label(parent, SWT.NONE);
        componentImageLabel.setLayoutData(gridData);
        componentImageLabel.moveBelow(lineWidget2);
        
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalIndent = appUI.s5();
        componentNameLabel = new Label(parent, SWT.NONE);
        componentNameLabel.setLayoutData(gridData);
        componentNameLabel.moveBelow(componentImageLabel);

        initComponentLabel(componentImageLabel);
        initComponentLabel(componentNameLabel);
    }

    /**
     * Selects the component to add: the active entry, else the one last stored
     * in the preferences, else the first one.
     */
	private void restoreLastComponent() {
		// The shared activeEntry wins over the preference; when neither finds an entry, the first
		// action is used.
		ComponentAction lastComponentEntry = activeEntry;
		if (lastComponentEntry == null) {
			String lastKey = Activator.getInstance().getPreferenceStore().getString(
					"panel.editor.lastComponentOrContainer");
			
			if (lastKey != null && !lastKey.isEmpty()) {
				for (ComponentAction action : this.componentActions) {
					if (action.getKey().equals(lastKey)) {
						lastComponentEntry = action;
						break;
					}
				}
			}
			
			// buildMenus has always added at least one action, so index 0 exists.
			if (lastComponentEntry == null)
				lastComponentEntry = this.componentActions.get(0);
		}
		
		selectComponent(lastComponentEntry);
	}

	/**
	 * Clones the selected component. 
	 * @return the property set
	 */
	private PropCnr cloneSelectedComponent() {
		try {
			// Returns null when no component is chosen, and also when cloning fails.
			PropCnr component = (PropCnr) this.selectedComponent;
			if (component != null) {
				// If a default property set of the same type is registered,
				// then clone that instead.
				PropCnr propCnr = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
		    	Class<?> cls = component.getClass();
		    	String className = cls.getName();
		    	String name = className;
		    	
		    	if (component instanceof IEUIComponentCreationType) {
		    		IEUIComponentCreationType propName = (IEUIComponentCreationType)component;
		    		name += ("-" + propName.getCreationTypeName());
		    	}

				// The registered default property set, if any, is cloned so its edited defaults
				// are used.
				PropCnr designer = (PropCnr) propCnr.getProp(name, cls);
				if (designer != null)
					component = designer;
				else if (component.getPropAtom() == null)
					component.renameProp2(Atom.get(name));

				// Clones whichever set was chosen; an unnamed prototype was given the registry
				// name just before.
				component = component.clone();
			}

			return component;
		} catch (CloneNotSupportedException ex) {
			ILog.SEVERE(this.getClass(), "Failed cloning property", ex);
		}
		return null;
	}

    private void copyComponentToClipboard() {
    	try {
			PropCnr component = cloneSelectedComponent();
			if (component != null) {
				// The clone is named after the component description before it goes to the
				// clipboard.
				component.renameProp(Atom.get(this.selectedComponent.getCNDescriptionType()));
				DesignerProp designer = ((IEUICompBase)component).getDesigner();
				// The clipboard holds both the property and its designer selection, so either kind
				// of paste target can take it.
				ClipboardHelper.setClipboard(
					new GProp[] {(GProp) component},
					new StructuredSelection(designer),
					true);
	        }
    	} catch (PropException ex) {
			ILog.SEVERE(this.getClass(), "Failed setting clipboard data", ex);
	    }
    }

    private void editDefaultProperties() {
        PropCnr component = cloneSelectedComponent();
        if (component != null) {
			// Opens the dialog on a clone, so the registered defaults only change when the dialog
			// saves them.
			new DefaultPropertiesDialog(
				getShell(),
				getModuleModel(),
				component,
				this.selectedComponent.getCNImage(this.mobileMode),
				this.selectedComponent.getCNDescriptionType())
					.open();
        }
    }

	private void saveGridSizeMode() {
		// Stored as 1 or 0 in "gridSizeMode".
		panelProps.setInt("gridSizeMode", gridSizeItem.getSelection() == true ? 1 : 0);
	}

	private void saveEmptyCellsDisplayed() {
		panelProps.setBool("areEmptyCellsDisplayed", emptyCellsItem.getSelection() == true);
	}

    @Override
	protected void onEditedPropertyChangedForVerify(GEvent event) {
		// Reacts only to changes of the themes property.
		if (Atom.THEMES.equals(event.getEventTarget().getPropAtom())) {
			GThemes themes = panel.getThemes(); 
			// Compares in a way that tolerates null, so a change from null to a value or back also
			// counts.
			if (themes != null ? !themes.equals(this.themes) : this.themes != null) {
				this.themes = themes;
				refreshThemes();
			}
		}		
	}

	public void onFolderSettingsChanged() {
    	refreshThemes();
	}

	private void refreshThemes() {
    	// A disposed editor has no menu items left to update.
    	if (isDisposed())
    		return;
    	
    	final Display display = Display.getDefault();
    	// Calls from other threads are sent again through asyncExec, so menu items are only
    	// touched on the UI thread.
    	if (display.getThread() != Thread.currentThread()) {
    		display.asyncExec(() -> refreshThemes());
    		return;
    	}
    	
		boolean modified = false;
		String mobileThemeBefore = this.mobileThemeName;
		// The panel kind can change, so the mode is read again on each refresh.
		this.mobileMode = this.panel.isMobileType();
		
		// Mobile panels always preview the default desktop and mobile themes: the DBootstrap
		// desktop item is disabled and the default items are checked.
		if (this.mobileMode) {
			this.desktopThemeName = UIThemes.DEFAULT_DESKTOP_NAME.name;
			this.mobileThemeName = UIThemes.DEFAULT_MOBILE_NAME.name;
			this.themes = GThemes.DEFAULT_MOBILE;
			
			IzMenuItem dbs = this.themeMenuItems.get(UIThemes.Name.DESKTOP_DBOOTSTRAP);
			dbs.setEnabled(false);
			if (dbs.getSelection())
				dbs.setSelection(false);
			IzMenuItem dfd = this.themeMenuItems.get(UIThemes.DEFAULT_DESKTOP_NAME);
			dfd.setEnabled(false);
			if (!dfd.getSelection())
				dfd.setSelection(true);
			if (this.defaultThemeItem.getSelection())
				this.defaultThemeItem.setSelection(false);
			IzMenuItem dfm = this.themeMenuItems.get(UIThemes.DEFAULT_MOBILE_NAME);
			if (!dfm.getSelection())
				dfm.setSelection(true);
		}
		
		// A desktop panel whose own themes contain no mobile theme gets the "(None)" mobile item
		// checked and the mobile theme name cleared.
		if (!this.mobileMode && this.themes != null && !this.themes.isMobile()) {
			if (!this.defaultThemeItem.getSelection()) {
				for (Map.Entry<UIThemes.Name, IzMenuItem> entry : this.themeMenuItems.entrySet()) {
					if (entry.getKey().isMobile)
						entry.getValue().setSelection(false);
				}
				this.defaultThemeItem.setSelection(true);
				if (!this.mobileThemeName.isEmpty())
					this.mobileThemeName = "";
			}
		}

		boolean mobileOnly = this.mobileMode && this.mobileThemeName.isEmpty();
		
		// The folder combines the panel's themes with its own settings; a null result means no
		// limit.
		FolderPropCnr folder = (FolderPropCnr) this.filePropCnr.getParent();
		GThemes mergedThemes = folder.getThemesMask(this.themes);
		// The list widens to all themes when there is no mask or the mask allows mobile.
		boolean mobile = mergedThemes == null || mergedThemes.isMobile();
		
		// The non-short-circuit | makes setThemeSelection run even when mobileOnly is already
		// true.
		modified |= mobileOnly | setThemeSelection(
			false,
			mergedThemes != null ? mergedThemes.getDesktopThemes() : null,
			mobile);
				
		IzMenuItem defaultItem = this.defaultThemeItem;
		// The "(None)" mobile item is only offered for desktop panels whose mask allows mobile
		// themes.
		defaultItem.setEnabled(mobile && !this.mobileMode);

		modified |= setThemeSelection(
			true,
			mergedThemes != null ? mergedThemes.getMobileThemes() : null,
			mobile);

		// modified is true when a checked theme item was disabled, so the user has to pick
		// another; the icon blinks until then.
		this.refreshPendingFlag = modified;
		if (modified) {
			// Starts at most one blink timer; while it runs, errorBlinkState is 1 or 2.
			if (this.errorBlinkState == 0) {
				this.errorBlinkState = 1;
				this.themeItem.setImage(appUI.imageThemesError);
				
				// The timer schedules itself again every 400 ms while a refresh is still needed
				// and the tool item exists, and otherwise sets the state back to 0.
				display.timerExec(400, new Runnable() {
	
					@Override
					public void run() {
						if (PanelEditor.this.errorBlinkState > 0 && PanelEditor.this.refreshPendingFlag  && !PanelEditor.this.themeItem.isDisposed()) {
							display.timerExec(400, this);
							PanelEditor.this.themeItem.setImage(PanelEditor.this.errorBlinkState == 1 ? PanelEditor.this.appUI.imageThemes : PanelEditor.this.appUI.imageThemesError);
							// Toggles the state between 1 and 2 (3 - 1 = 2, 3 - 2 = 1; only 1 and 2
							// get here), so the icon alternates every
							// 400 ms.
							PanelEditor.this.errorBlinkState = 3 - PanelEditor.this.errorBlinkState;
						} else
							PanelEditor.this.errorBlinkState = 0;
					}
		        });
			}
		} else
			this.themeItem.setImage(appUI.imageThemes);
		
		// A changed mobile theme is stored as the shared default and in the preferences, and then
		// sent to the designer and the views.
		if (!mobileThemeBefore.equals(this.mobileThemeName)) {
			defaultMobileTheme = this.mobileThemeName;
			Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", defaultMobileTheme);
			applyThemes();
		}
	}

  private boolean setThemeSelection(boolean bMobile, UIThemes.Name[] names, boolean widenOptions) {
    // Without widening, no allowed list means nothing is allowed, so all items of that kind are
    // disabled.
    if (!widenOptions && null == names) {
      names = UIThemes.NONE;
    }

    boolean bRefreshNeeded = false;

    // Widening with no list enables every item of the requested kind.
    if (null == names) {
      for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
        UIThemes.Name name = entry.getKey();
        if (name.isMobile == bMobile) {
            entry.getValue().setEnabled(true);
        }
      }
    } else {
      for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
        UIThemes.Name name = entry.getKey();

        if (name.isMobile == bMobile) {
          boolean found = false;

          for (UIThemes.Name n : names) {
            if (n.equals(name)) {
              found = true;
              break;
            }
          }

          IzMenuItem mi = entry.getValue();
          mi.setEnabled(found);

          // A checked item that just became disabled makes the caller ask for a new choice.
          if (!found && mi.getSelection()) {
            bRefreshNeeded = true;
          }
        }
      }
    }

    return bRefreshNeeded;
  }

  private IzMenuItem addDesktopThemeItem(DropdownSelectionListener dsl, UIThemes.Name n) {
    // Acts like one radio group among the desktop theme items; deselect events are ignored.
    IzMenuItem mi = dsl.add(n.description, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
            UIThemes.Name n1 = entry.getKey();
            if (!n1.isMobile) {
              IzMenuItem mi2 = entry.getValue();
              if (mi2 != mi1) {
                mi2.setSelection(false);
              }
            }
          }
          // Only a real change is stored and pushed to the designer; refreshThemes runs in either
          // case to check the rest of the menu.
          if (!n.name.equals(desktopThemeName)) {
            desktopThemeName = n.name;
            defaultDesktopTheme = desktopThemeName;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.desktop", defaultDesktopTheme);
            applyThemes();
          }
          refreshThemes();
        });
    // The item that matches the current desktop theme starts checked.
    if (n.name.equals(desktopThemeName)) {
      mi.setSelection(true);
    }
    themeMenuItems.put(n, mi);
    return mi;
  }

  private IzMenuItem addMobileThemeItem(DropdownSelectionListener dsl, UIThemes.Name n) {
    // A null name gives the "(None)" item with value "", which is stored as defaultThemeItem
    // instead of in themeMenuItems.
    String desc = (null != n) ? n.description : "(None)";
    String value = (null != n) ? n.name : "";

    IzMenuItem mi = dsl.add(desc, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          // Choosing any real mobile theme unchecks "(None)"; the loop below unchecks the other
          // mobile items.
          if (mi1 != defaultThemeItem) {
            defaultThemeItem.setSelection(false);
          }
          for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
            UIThemes.Name n1 = entry.getKey();
            if (n1.isMobile) {
              IzMenuItem mi2 = entry.getValue();
              if (mi2 != mi1) {
                mi2.setSelection(false);
              }
            }
          }
          // The empty value of "(None)" is stored like any name, so an empty mobile theme is saved
          // as well.
          if (!value.equals(mobileThemeName)) {
            mobileThemeName = value;
            defaultMobileTheme = mobileThemeName;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", defaultMobileTheme);
            applyThemes();
          }
          refreshThemes();
        });
    if (value.equals(mobileThemeName)) {
      mi.setSelection(true);
    }
    if (null != n) {
      themeMenuItems.put(n, mi);
    } else {
      defaultThemeItem = mi;
    }
    return mi;
  }

  private IzMenuItem addFamilyItem(DropdownSelectionListener dsl, UISchemes.Family f) {
    // The family items form one radio group; choosing one stores it as the saved family.
    IzMenuItem mi = dsl.add(f.description, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          for (Map.Entry<UISchemes.Family, IzMenuItem> entry : familyItems.entrySet()) {
            IzMenuItem mi2 = entry.getValue();
            if (mi2 != mi1) {
              mi2.setSelection(false);
            }
          }
          if (!f.name.equals(currentLabel)) {
            currentLabel = f.name;
            defaultFamily = currentLabel;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.family", defaultFamily);
            // When the new saved family changes what the preview shows, the preview items are
            // re-synced before the themes are applied.
            if (schemePreview.savedChoiceChanged()) {
              refreshPreviewItems();
            }
            applyThemes();
          }
        });
    if (f.name.equals(currentLabel)) {
      mi.setSelection(true);
    }
    familyItems.put(f, mi);
    return mi;
  }

  private IzMenuItem addModeItem(DropdownSelectionListener dsl, UISchemes.Mode m) {
    // Same pattern as the family items, for the light/dark mode.
    IzMenuItem mi = dsl.add(m.description, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          for (Map.Entry<UISchemes.Mode, IzMenuItem> entry : modeItems.entrySet()) {
            IzMenuItem mi2 = entry.getValue();
            if (mi2 != mi1) {
              mi2.setSelection(false);
            }
          }
          if (!m.name.equals(currentLabelValue)) {
            currentLabelValue = m.name;
            defaultMode = currentLabelValue;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.mode", defaultMode);
            if (schemePreview.savedChoiceChanged()) {
              refreshPreviewItems();
            }
            applyThemes();
          }
        });
    if (m.name.equals(currentLabelValue)) {
      mi.setSelection(true);
    }
    modeItems.put(m, mi);
    return mi;
  }

  public String getScheme() {
    // The preview, if one is active, overrides the saved family and mode.
    return schemePreview.effective(currentLabel, currentLabelValue);
  }

  private void addPreviewItems(DropdownSelectionListener dsl) {
    // "the saved theme" ends any preview; the other items preview each family in light and in
    // dark.
    savedPreviewItem = dsl.add("Preview: the saved theme", 16,
        e -> {
          if (IzMenuItem.fromEvent(e).getSelection()) {
            setPreview((UISchemes.Family) null, (UISchemes.Mode) null);
          }
        });
    savedPreviewItem.setSelection(true);

    for (UISchemes.Family f : UISchemes.Family.values()) {
      for (UISchemes.Mode m : new UISchemes.Mode[] { UISchemes.Mode.LIGHT, UISchemes.Mode.DARK }) {
        IzMenuItem mi = dsl.add("Preview: " + f.description + ", " + m.description, 16,
            e -> {
              if (IzMenuItem.fromEvent(e).getSelection()) {
                setPreview(f, m);
              }
            });
        // Keyed by family and mode so refreshPreviewItems can check exactly the previewed pair.
        schemeItems.put(new UISchemes.Scheme(f, m), mi);
      }
    }
  }

  private void setPreview(UISchemes.Family family, UISchemes.Mode mode) {
    // Clearing or setting the preview reports whether the scheme in effect changed; only then are
    // the themes pushed again.
    boolean changed = (family == null)
        ? schemePreview.clear(currentLabel, currentLabelValue)
        : schemePreview.set(family, mode, currentLabel, currentLabelValue);
    refreshPreviewItems();
    if (changed) {
      applyThemes();
    }
  }

  private void refreshPreviewItems() {
    // The saved item is checked exactly when no preview is active.
    if (savedPreviewItem != null) {
      savedPreviewItem.setSelection(!schemePreview.isPreviewing());
    }
    for (Map.Entry<UISchemes.Scheme, IzMenuItem> entry : schemeItems.entrySet()) {
      entry.getValue().setSelection(
          schemePreview.isPreviewing(entry.getKey().family(), entry.getKey().mode()));
    }
  }

  void releaseListeners() {
    // Runs when the designer palette changes: sends the palette to the designer and to every view
    // showing this panel.
    if (isDisposed()) {
      return;
    }

    {
      ClientSideEditor clientEditor = getClientEditor();
      if (null != clientEditor) {
        clientEditor.pushPalette();
      }
    }

    for (ViewTransactionCommListener listener : getCommListeners()) {
      listener.pushPalette();
    }

    // Shared views showing another panel are left alone.
    for (ViewTransactionCommListener listener : getSharedCommListeners()) {
      if (listener.getPanelBase() == panel) {
        listener.pushPalette();
      }
    }
  }

  static String getDefaultScheme() {
    // Returns "family/mode" from the stored defaults, loading them first if needed.
    loadDefaults();
    return defaultFamily + "/" + defaultMode;
  }

  @Override
  public String getThemes() {
    // The desktop and mobile theme names joined by a comma; with no mobile theme it ends in a bare
    // comma, as in "name,".
    return desktopThemeName + "," + mobileThemeName;
  }

  void applyThemes() {
    // Saves both names per panel and then sends themes and scheme to the designer, this editor's
    // views and shared views showing this panel.
    EditorPropCnr propCnr = ((IEUICompCommon)panel).getEditorPropCnr(true);
    propCnr.setString("desktopTheme", desktopThemeName);
    propCnr.setString("mobileTheme", mobileThemeName);

    final String themes = getThemes();
    final String scheme = getScheme();

    {
      ClientSideEditor clientEditor = getClientEditor();
      if (null != clientEditor) {
        clientEditor.setThemes(themes);
        clientEditor.setUIScheme(scheme);
      }
    }

    for (ViewTransactionCommListener listener : getCommListeners()) {
      listener.setThemes(themes);
      listener.setUIScheme(scheme);
    }

    for (ViewTransactionCommListener listener : getSharedCommListeners()) {
      if (listener.getPanelBase() == panel) {
        listener.setThemes(themes);
        listener.setUIScheme(scheme);
      }
    }
  }

  public static String initialDesktopTheme(GThemes t, String state, String global) {
    // A theme saved for the panel always wins.
    if (null != state) {
      return state;
    }

    // With no desktop theme limits, the global default is used.
    UIThemes.Name[] dt = (null != t) ? t.getDesktopThemes() : null;
    if (null == dt || 0 == dt.length) {
      return global;
    }

    // The global default is kept when it is allowed; otherwise the prioritized allowed theme is
    // taken, or the global one if there is none.
    for (UIThemes.Name n : dt) {
      if (n.name.equals(global)) {
        return global;
      }
    }
    UIThemes.Name n = UIThemes.getPrioritized(false, dt);
    return (null != n) ? n.name : global;
  }

  static String readSavedThemes(UIPanelBase panel) {
    // Reads the panel's saved themes, falling back to the shared defaults, as "desktop,mobile".
    loadDefaults();
    EditorPropCnr propCnr = ((IEUICompCommon)panel).getEditorPropCnr(true);
    return propCnr.getString("desktopTheme", defaultDesktopTheme)
      + "," + propCnr.getString("mobileTheme", defaultMobileTheme);
  }

  private IzMenuItem addDeviceItem(DropdownSelectionListener dsl, final GSimpleDevice device, IzMenuItem mi0) {
    // Returns the item to check: an exact device match replaces any earlier choice, while a match
    // that ignores orientation is only taken when nothing has been found yet.
    IzMenuItem mi = dsl.add(device.getName(), 16,
        e -> applyDevice(device, true));
    // Device items other than the plain browser show a portrait or landscape icon.
    if (device != GSimpleDevice.BROWSER) {
      mi.setImage(device.isPortrait() ? appUI.imageDevicePortrait : appUI.imageDeviceLandscape);
    }

    if (device.equals(currentDevice)) {
      mi0 = mi;
    } else if (null == mi0 && device.equalsNoOrientation(currentDevice)) {
      mi0 = mi;
    }
    return mi0;
  }

  public void setDevice(GSimpleDevice device) {
    // Called from outside or from setup, so the panel property is written directly and not as an
    // undoable edit.
    applyDevice(device, false);
  }

  private void applyDevice(final GSimpleDevice device, boolean updateProp) {
    if (null != device) {
      // Each choice becomes the stored and shared default for new editors.
      Activator.getInstance().getPreferenceStore().setValue("client.device", device.dataToString());
      currentDevice = device;
      defaultDevice = device;

      // A choice from the menu becomes an undoable property edit; it reuses an existing device
      // property or creates one.
      if (updateProp) {
        DeviceProp prop0 = (DeviceProp)panel.getProp(Atom.DEVICE, DeviceProp.class);
        if (null == prop0) {
          prop0 = new DeviceProp(Atom.DEVICE, device);
        }
        setPropertyValue(panel, (GProp)prop0, device);
      } else {
        // Without undo, a fresh device property replaces the stored one.
        DeviceProp prop0 = new DeviceProp(Atom.DEVICE, device);
        panel.setProp2((IGProp)prop0);
      }

      updateOrientationItem();
    }
  }

  private void toggleOrientation(final GSimpleDevice device) {
    // changeOrientation returns another device; the same instance means the device has no other
    // orientation, so nothing is applied.
    if (null != device) {
      final GSimpleDevice device2 = device.changeOrientation();
      if (device2 != currentDevice) {
        applyDevice(device2, true);
      }
    }
  }

  private void updateOrientationItem() {
    final GSimpleDevice device = currentDevice;

    // Without a device, orientation cannot change and the landscape image is shown.
    boolean canChangeOrientation = (null != device && device.canChangeOrientation());

    final int orientation = (null != device && device.isPortrait()) ? 0 : 1;
    orientationItem.setEnabled(canChangeOrientation);
    orientationItem.setImage(appUI.getImage((0 == orientation) ? "device_portrait.gif" : "device_landscape.gif"));
    orientationItem.setToolTipText(!canChangeOrientation
        ? "Selects device orientation\n(Cannot change orientation)"
        : 0 == orientation
            ? "Portrait orientation\nClick for Landscape"
            : "Landscape orientation\nClick for Portrait");
  }

    /**
     * Build Toolbar
     */
    private void buildToolbar2()
    {
        // Builds the second toolbar: reload, device, orientation, cast, theme and client, language
        // and zoom. It also restores the panel's themes and device first.
        final EditorPropCnr panelEditorProps = ((IEUICompCommon)panel).getEditorPropCnr(true);
        // The panel's saved desktop theme wins; otherwise initialDesktopTheme checks the current
        // name against the panel's allowed themes.
        desktopThemeName = initialDesktopTheme(panel.getThemes(), panelEditorProps.getString("desktopTheme"), desktopThemeName);
        final String loadedMobileTheme = panelEditorProps.getString("mobileTheme");
        if (loadedMobileTheme != null) {
            mobileThemeName = loadedMobileTheme;
        }
        // Mobile panels saved without a mobile theme get the default mobile theme, and it is saved
        // back to the panel.
        if (panel.isMobileType() && mobileThemeName.isEmpty()) {
            mobileThemeName = UIThemes.DEFAULT_MOBILE_NAME.name;  // Retroactive update
            panelEditorProps.setString("mobileTheme", mobileThemeName);
        } 
        
        
        /// ---------------------------------------------------------------------------------------
        /// Reloading ...
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        ToolItem reload = new ToolItem(toolBar2, SWT.DROP_DOWN);
        reload.setToolTipText("Reload and Refresh Panel Designer");
        Image reloadIcon = appUI.getImage("refresh.gif");
        reload.setImage(reloadIcon);                
        // One entry reloads the JavaScript designer through refreshDesigner, which covers the
        // browser while it reloads.
        DropdownSelectionListener browser = new DropdownSelectionListener(reload, false);
        browser.add("&Reload JavaScript Panel Designer", reloadIcon, event -> {
            refreshDesigner();
        });
        
        
        /// ---------------------------------------------------------------------------------------
        /// Device
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        
        deviceItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        deviceItem.setToolTipText("Device");
        deviceItem.setImage(appUI.getImage("devices.gif"));
          
        DropdownSelectionListener listener = new DropdownSelectionListener(deviceItem, false);
        
        // The device menu is rebuilt each time it opens, so edits to the device list show up.
        listener.addInitializer(menu -> {
            // Panel parts and floats have a fixed device, so only that device is shown, checked
            // and disabled.
            if ((panel instanceof EUIPanelPart) || (panel instanceof EUIFloat)) {
                final GSimpleDevice selection = currentDevice;
                menu.add(selection.getName(), null).setSelection(true).setEnabled(false);
            }
            else {
                IzMenuItem lastItem = addDeviceItem(menu, GSimpleDevice.BROWSER, null);
                menu.addSeparator();
                boolean landscape = false;
                // Landscape devices are listed first, then portrait ones, each group closed by a
                // separator.
                List<GSimpleDevice> devices = UIDevices.getSortedSelectedDevices(mobileMode);
                for (GSimpleDevice device : devices) {
                    if (!device.isPortrait()) {
                        lastItem = addDeviceItem(menu, device, lastItem);
                        landscape = true;
                    }
                }
                if (landscape) {
                    menu.addSeparator();
                }
                boolean portrait = false;
                for (GSimpleDevice device : devices) {
                    if (device.isPortrait()) {
                        lastItem = addDeviceItem(menu, device, lastItem);
                        portrait = true;
                    }
                }
                // The chosen item loses its icon and gets the check mark in its place.
                if (lastItem != null) {
                    lastItem.setImage(null);
                    lastItem.setSelection(true);
                }
                if (portrait) {
                    menu.addSeparator(); 
                }
                // Opens the device list dialog; the next time the menu opens it shows the new
                // list.
                menu.add("Edit device list...", event -> {
                    new DeviceDialog(getShell()).open();
                });
            }
        }, 0);

        // Orientation
        orientationItem = addToolbar2PushButton("Orientation", appUI.getImage("device_portrait.gif"), event -> {
            toggleOrientation(currentDevice);
        });
        
        // Cast to browser(mobile)
        castItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        // The dropdown's default entry sends the panel to every connected view.
        castItem.setToolTipText("Cast to Device");
        castItem.setImage(appUI.deviceCast);
        castItem.setDisabledImage(appUI.deviceCastDisabled);
        DropdownSelectionListener listener2 = new DropdownSelectionListener(castItem, true);
        castAllItem = listener2.add("Cast to All Devices", appUI.deviceCast, castListener);
        listener2.setDefaultSelected(castAllItem, true);
        listener2.add(Activator.setupPanel.getString("castQR.menu"), event -> {
            CastQRWindow.open(getShell());
            // After the QR window opens, the dropdown's default entry is set back to Cast to All
            // Devices.
            getShell().getDisplay().asyncExec(() -> {
                if (!castItem.isDisposed()) {
                    listener2.setDefaultSelected(castAllItem, true);
                }   
            });
        });
        listener2.addSeparator();
        // The device items are added each time the menu opens, from the current shared listeners.
        listener2.addInitializer(menu -> {
            buildCastMenu(menu);
        }, 3);
        
        // Needed before defaultDevice is read below.
        loadDefaults();
        
        // Set the device from the panel
        GSimpleDevice panelDevice;
        // Panel parts and floats get their fixed device written to the panel when the stored one
        // differs, and the device dropdown is disabled.
        if ((panel instanceof EUIPanelPart) || (panel instanceof EUIFloat)) {
            // Panel parts and floats always use their own fixed device
            panelDevice = (panel instanceof EUIFloat) ? GSimpleDevice.FLOAT : GSimpleDevice.PANEL_PART;
            if (!panelDevice.equals(currentDevice = (GSimpleDevice)panel.getPropValue(Atom.DEVICE, GSimpleDevice.class))) {
                panel.setProp2((IGProp)new DeviceProp(Atom.DEVICE, currentDevice = panelDevice));
            }
            panelDevice = currentDevice;
            deviceItem.setEnabled(false);
        }
        else {
            // Other panels use the stored device, else the shared default; a browser device on a
            // mobile panel becomes the landscape tablet device.
            panelDevice = currentDevice = (GSimpleDevice)panel.getPropValue(Atom.DEVICE, GSimpleDevice.class);
            if (currentDevice == null) {
                currentDevice = defaultDevice;
            }
            if (currentDevice.isBrowser() && panel.isMobileType()) {
                currentDevice = GSimpleDevice.IPAD_LANDSCAPE;
            }    
        }

        // Runs before the device is possibly written back, so the orientation tool item matches
        // currentDevice.
        updateOrientationItem();
        
        addToolbar2Separator();
        
        // The instances are compared, not equal values: whenever the device was replaced above, it
        // is written to the panel without undo.
        if (currentDevice != panelDevice) {
            setDevice(currentDevice);
        }

        // Starting value for the comparison in onEditedPropertyChangedForVerify.
        themes = panel.getThemes();
        
        themeItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        themeItem.setToolTipText("Theme and Client");
        themeItem.setImage(appUI.imageThemes);
        
        // Dropdown Menu
        DropdownSelectionListener listener1 = new DropdownSelectionListener(themeItem, false);
        // Menu order: desktop themes, "(None)" and the mobile themes, families, modes, previews,
        // then client options.
        for (UIThemes.Name theme : UIThemes.getAllDesktopThemes()) {
            addDesktopThemeItem(listener1, theme);
        }
        listener1.addSeparator();
        addMobileThemeItem(listener1, null);
        for (UIThemes.Name theme : UIThemes.getAllMobileThemes()) {
            addMobileThemeItem(listener1, theme);
        }

        listener1.addSeparator();
        for (UISchemes.Family scheme : UISchemes.Family.values()) {
            addFamilyItem(listener1, scheme);
        }
        listener1.addSeparator();
        for (UISchemes.Mode mode : UISchemes.Mode.values()) {
            addModeItem(listener1, mode);
        }
        listener1.addSeparator();
        addPreviewItems(listener1);

        listener1.addSeparator();
        
        // Removed again in dispose through the same field.
        DesignerPalette.addListener(paletteChangedHandler);
        
        // Needs the theme items built above; it enables, disables and checks them for this panel.
        refreshThemes();
        
        // View Only Current Preference
        inputOutputMode = Activator.getInstance().getPreferenceStore().getBoolean("client.view.inputOutput");
        // The check item stores the mode in the preferences through toggleInputOutputMode.
        inputOutputMenuItem = listener1.add("Enable input/output View mode", SWT.CHECK, event -> {
            toggleInputOutputMode();
        });
        inputOutputMenuItem.setSelection(inputOutputMode);
        listener1.addSeparator();

        // Browser
        listener1.add("Launch Design Viewer in default browser", event -> {
            // Opens the design viewer URL with the desktop's default browser and reports any
            // failure in a dialog.
            try {
                Desktop.getDesktop().browse(new URI(getDesignViewerUrl()));
            } catch (Exception ex) {
                Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", ex);
            }
        });
        // Launch items below are only added for browsers found on this machine.
        detectBrowsers();
        updateBrowserMenuItems();
        
        if (safariPath != null) {
            iconMenuItem = listener1.add("Launch Design Viewer in Safari", event -> {
                launchBrowser(safariPath, getDesignViewerUrl());
            });
        }
        
        if (chromePath != null) {
            chromeItem = listener1.add("Launch Design Viewer in Chrome", event -> {
                launchBrowser(chromePath, getDesignViewerUrl());
            }); 
        }
        
        if (chromeCanaryPath != null) {
            actualSizeMenuItem = listener1.add("Launch Design Viewer in Chrome Canary", event -> {
                launchBrowser(chromeCanaryPath, getDesignViewerUrl());
            });
        }
        
        if (edgePath != null) {
        	borderMenuItem = listener1.add("Launch Design Viewer in Edge", event -> {
                launchEdge(getDesignViewerUrl());
            });
        }
        
        if (firefoxPath != null) { 
        	firefoxItem = listener1.add("Launch Design Viewer in Firefox", event -> {
                launchBrowser(firefoxPath, getDesignViewerUrl());
            });
        }
        
        if (defaultColorName != null) {
        	labelMenuItem = listener1.add("Launch Design Viewer in Opera", event -> {
                launchBrowser(defaultColorName, getDesignViewerUrl());
            });    
        }
        // Calls detectBrowsers each time the menu opens; after the first call it returns at once.
        listener1.getMenu().addMenuListener(() -> detectBrowsers());
        
        listener1.addSeparator();
        
        listener1.add("Copy Design Viewer URL to clipboard", event -> {
            Utilities.setClipboard(getDesignViewerUrl());
        });
        
        
        /// ---------------------------------------------------------------------------------------
        /// Language 
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        // The language dropdown is disabled while the panel has no derived text tables, as
        // updateLanguageTables decides.
        alignToolItem2 = new ToolItem(toolBar2, SWT.DROP_DOWN);
        alignToolItem2.setToolTipText("Select language for panel editing");
        alignToolItem2.setImage(appUI.imageTranslate);
        alignToolItem2.setDisabledImage(appUI.getImage("translate_disabled.gif"));

        // Dropdown Menu
        new DropdownSelectionListener(alignToolItem2, false).addInitializer(listener6 -> {
                // Language items are added each time the menu opens, from the current text tables.
                addLanguageItems(listener6.getMenu());
            }, 0);
       
       
        /// ---------------------------------------------------------------------------------------
        /// Zoom
        /// ---------------------------------------------------------------------------------------
        
        addToolbar2Separator();
        
        // The first three zoom items send signal codes 2, 1 and 0 (fit, in, out); the rest pass
        // real percentages.
        ToolItem zoomItem = new ToolItem(toolBar2, SWT.DROP_DOWN);
        zoomItem.setToolTipText("Zoom");
        zoomItem.setImage(appUI.getImage("zoom.png"));
        DropdownSelectionListener listener5 = new DropdownSelectionListener(zoomItem, false);
        addZoomItem(listener5, "Fit now", "zoom-reset.png", 2);
        listener5.addSeparator();
        addZoomItem(listener5, "Zoom &in\tCtrl +", "zoom-in.png", 1);
        addZoomItem(listener5, "Zoom &out\tCtrl -", "zoom-out.png", 0);
        listener5.addSeparator();
        addZoomItem(listener5, "50%", null, 50);
        addZoomItem(listener5, "75%", null, 75);
        addZoomItem(listener5, "100%", null, 100);
        addZoomItem(listener5, "125%", null, 125);
        addZoomItem(listener5, "150%", null, 150);
        addZoomItem(listener5, "200%", null, 200);
        addZoomItem(listener5, "300%", null, 300);
        addZoomItem(listener5, "400%", null, 400);
        addZoomItem(listener5, "600%", null, 600);
    }

    /**
     * @param level zoom setting
     */
    void setZoomLevel(int level) {
        // Stores the level per panel as "zoomLevel" and keeps it in zoomPercent; the caller sends
        // it to the designer.
        EditorPropCnr updater = ((IEUICompCommon)this.panel).getEditorPropCnr(true);
        zoomPercent = level;
        updater.setInt("zoomLevel", level);
    }

    /**
     * Analyse browser installations.
     */
    private static void detectBrowsers() {
        // Runs once per session; paths not found stay null and their launch items are not offered.
        if (browsersDetected) {
            return;
        }
        browsersDetected = true;
        // On Windows each browser is looked up at its usual install location under the program
        // folders or the user's home, and kept only if the file can be run.
        if (SystemConfig.isWindows) {
            try {
                File file = new File(System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe");
                chromePath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                chromePath = null;
            }
            try {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Google\\Chrome SxS\\Application\\chrome.exe");
                chromeCanaryPath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                chromeCanaryPath = null;
            }

            // The 64-bit program folder from the environment is used for the next browser lookups.
            String programs = System.getenv("ProgramW6432");
            try {
                // The edge launch goes through the Windows command shell, so edgePath holds the
                // path of cmd.exe; launchEdge uses it.
                File file = new File(System.getenv("windir") + "\\system32\\cmd.exe");
                edgePath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                edgePath = null;
            }
            try {
                File file = new File(programs + "\\Mozilla Firefox\\firefox.exe");
                firefoxPath = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                firefoxPath = null;
            }
            try {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Opera\\launcher.exe");
                defaultColorName = file.canExecute() ? file.getCanonicalPath() : null;
            }
            catch (Exception e) {
                defaultColorName = null;
            }
        }
        
        else if (SystemConfig.isMac) {
        	// On macOS an installed application bundle is detected by its folder, and its
        	// application name is stored for "open -a".
        	edgePath = 	new File("/Applications/Microsoft Edge.app").isDirectory()? "Microsoft Edge" : null;
            safariPath = new File("/Applications/Safari.app").isDirectory()? "Safari" : null;
            chromePath = new File("/Applications/Google Chrome.app").isDirectory()? "Google Chrome" : null;            
            chromeCanaryPath = new File("/Applications/Google Chrome Canary.app").isDirectory()? "Google Chrome Canary" : null;
            firefoxPath = new File("/Applications/Firefox.app").isDirectory()? "Firefox" : null;
            defaultColorName = new File("/Applications/Opera.app").isDirectory()? "Opera" : null;
        }
    }

    private void updateBrowserMenuItems() {
    	// Each launch item is enabled only when its browser was found.
    	if (borderMenuItem != null) {
        	borderMenuItem.setEnabled(edgePath != null);
        }
        if (iconMenuItem != null) {
            iconMenuItem.setEnabled(safariPath != null);
        }
        if (chromeItem != null) {
            chromeItem.setEnabled(chromePath != null);
        }
        if (actualSizeMenuItem != null) {
            actualSizeMenuItem.setEnabled(chromeCanaryPath != null);
        }
        if (firefoxItem != null) {
            firefoxItem.setEnabled(firefoxPath != null);
        }
        if (labelMenuItem != null) {
            labelMenuItem.setEnabled(defaultColorName != null);
        }        
    }

    /**
     * Build a detailed message about a web server failure.
     * @return a detailed message about a web server failure
     */
    private String reportWebServerFailure() {
    	InternalWebServer webServer = InternalWebServer.getInstance();
        // Port 0 means the server did not start: either there is no server instance, or it reports
        // no port.
        int port = webServer != null ? webServer.getWebServerPort() : 0;
        String message;

        // A running server means only the registration failed, so reopening the editor may help.
        if (port != 0) {
            message = "The Panel Designer could not register with the internal web server on port " + port + ". Close and open the editor again.";
        }
        else {
        	String startFailure = webServer != null ? webServer.getStartFailure() : null;
        	
            String description = startFailure != null ? startFailure : "The internal web server is not running";
            // The start failure text is made to end with a period so the advice sentence can
            // follow.
            if (!description.endsWith(".")) {
                description += ".";
            }
            message = description + " The Panel Designer cannot start until it runs: see the Console, or start it from Preferences > IIZI > Web Server (Apply and Restart web server).";
        }

        // Logs the message with the editor name and the time truncated to whole seconds.
        ILog.SEVERE(PanelEditor.class, "Panel Editor \"" + getPartName() + "\" at " + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + ": " + message);
        return message;
    }

    /**
     * Build a Design Viewer URL for the current panel.
     * @return the design-viewer URL
     */
    private String getDesignViewerUrl() {
        // The design viewer URL on the internal web server's HTTP port, with the panel reference
        // name URI-encoded as the panel parameter.
        return "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesignViewer.html?panel=" + Utilities.encodeURIComponent(panel.getReferencePropName());
    }

    /**
     * Store the input/output view mode from its menu item in the preferences.
     */
    private void toggleInputOutputMode() {
        // Reads the new state from the check item and stores it in the preferences.
        inputOutputMode = inputOutputMenuItem.getSelection();
        Activator.getInstance().getPreferenceStore().setValue("client.view.inputOutput", inputOutputMode);
    }


    /// ---------------------------------------------------------------------------------------
    /// Zoom
    /// ---------------------------------------------------------------------------------------
     
    /**
     * Add a zoom menu item.
     * @param level zoom level
     */
    private void addZoomItem(DropdownSelectionListener listener, String label, String image, int level) {
        listener.add(label, image != null ? appUI.getImage(image) : null, event -> {
            // Level codes 0..2 are not actual values but signals
            if (level > 2) {
                // Real levels are stored per panel; every level, signal or real, is passed to the
                // designer.
                setZoomLevel(level);
            }
            final ClientSideEditor editor = getClientEditor();
            if (editor != null) {
                editor.setZoom(level);
            }
        });
    }

    /**
     * Wait for the client side editor to become ready.
     */
    public void waitForClientSideEditor() {
        // In embedded mode, polls up to 40 times with 500 ms sleeps, about 20 seconds, until a
        // ready client editor exists. An interrupt only ends one sleep early.
        if (!external) {
            for (int wait = 40; --wait >= 0;) {
                final ClientSideEditor editor = getClientEditor();
                if (editor != null && editor.isReady()) {
                    break;
                }
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /** 
     * Client side zoom
     */
    public void setFitNow() {
        // Sends zoom code 2, which the designer takes as fit.
        final ClientSideEditor editor = getClientEditor();
        if (editor != null) {
            editor.setZoom(2);
        }        
    }

    private void addInsertStyleItem(String label, String icon, int mode) {
        // Stores each radio item at the index of its mode, so updateDropTooltip can read its text
        // back.
        IzMenuItem item = insertStyleItems[mode] = dropdownListener.add(label, appUI.getImage(icon), SWT.RADIO, event -> {
            setInsertStyle(mode);
        });
        // The item of the current default is the one the dropdown starts with.
        if (mode == defaultInsertStyle) {
            dropdownListener.setDefaultSelected(item);
        }
    }

    private void setInsertStyle(int mode) {
        // Writes the style to the designer parameters; defaultInsertStyle itself is updated in
        // onGridPropsChanged when panelProps reports the change.
        panelProps.setInt("gridInsertControlsStyle", mode);
        updateDropTooltip(mode);
    }

    private void updateDropTooltip(int mode) {
        String tip = "Distribute dropped controls";
        // Adds the item's text to the tooltip, as in "Distribute dropped controls - Vertical
        // insert …".
        if (mode >= 0 && mode < insertStyleItems.length) {
            tip += " - " + insertStyleItems[mode].getText();
        }
        dropStyleItem.setToolTipText(tip);
    }

    /**
     * @return the insert style for dropped controls
     */
    public int getDropMode() {
        return defaultInsertStyle;
    }

    private Composite createLaunchPanel(Composite parent) {
        // Builds the external-browser panel: URLs with launch buttons, the connection state and
        // the Disconnect and Pause buttons.
        detectBrowsers();

        GridLayout compLayout = new GridLayout(2, false);
        compLayout.marginHeight = 20;
        compLayout.marginWidth = 20;
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        comp.setLayout(compLayout);

        // Without a registration title no URL can be built, so only the bold failure text is
        // shown.
        if (title == null) {
            Label noWebServer = new Label(comp, SWT.WRAP);
            noWebServer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            noWebServer.setText(reportWebServerFailure());
            noWebServer.setFont(appUI.getBoldFont());
            return comp;
        }

        // Logs the connection resource so the URL can also be found in the log.
        ILog.WARNING(getClass(), "External browser URL:\n*****\n***** " + title + "\n*****");

        Label urlLabel = new Label(comp, SWT.NONE);
        urlLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        urlLabel.setText("&Normal:");
        int port = InternalWebServer.getInstance().getWebServerPort();
        Text url = new Text(comp, SWT.READ_ONLY | SWT.BORDER);
        url.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The title is appended as the query string of the designer page URL on the HTTP port.
        url.setText("http://localhost:" + port + "/zalteNexDesigner.html?" + title);

        new Label(comp, SWT.NONE);
        Composite buttonPanel = new Composite(comp, SWT.NONE);
        buttonPanel.setLayout(new FlowLayout(2));
        Button launchDefaultBrowser = new Button(buttonPanel, SWT.NONE);
        launchDefaultBrowser.setText("  &Launch Default  ");
        // Opens the URL in the desktop's default browser and reports any failure in a dialog.
        launchDefaultBrowser.addListener(SWT.Selection, e -> {
            try {
                Desktop.getDesktop().browse(new URI(url.getText()));
            } catch (Exception e1) {
                Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e1);
            }
        });
        // Each detected browser gets a button that launches it with the URL as the field shows it.
        if (chromePath != null) {
            Button chrome = new Button(buttonPanel, SWT.NONE);
            chrome.setText("  C&hrome  ");
            chrome.addListener(SWT.Selection, e -> launchBrowser(chromePath, url.getText()));
        }
        if (chromeCanaryPath != null) {
            Button chromeCanary = new Button(buttonPanel, SWT.NONE);
            chromeCanary.setText("  Chrome C&anary  ");
            chromeCanary.addListener(SWT.Selection, e -> launchBrowser(chromeCanaryPath, url.getText()));
        }
        if (edgePath != null) {
            Button edge = new Button(buttonPanel, SWT.NONE);
            edge.setText("  &Edge  ");
            edge.addListener(SWT.Selection, e -> launchEdge(url.getText()));
        }
        if (firefoxPath != null) {
            Button firefox = new Button(buttonPanel, SWT.NONE);
            firefox.setText("  &Firefox  ");
            firefox.addListener(SWT.Selection, e -> launchBrowser(firefoxPath, url.getText()));
        }
        if (safariPath != null) {
            Button safari = new Button(buttonPanel, SWT.NONE);
            safari.setText("  &Safari  ");
            safari.addListener(SWT.Selection, e -> launchBrowser(safariPath, url.getText()));
        }
        Button copyUrl = new Button(buttonPanel, SWT.NONE);
        copyUrl.setText("  &Copy link  ");
        copyUrl.addListener(SWT.Selection, e -> Utilities.setClipboard(url.getText()));

        // A second row with the same buttons appears only when a secure port is configured.
        int securePort = InternalWebServer.getInstance().getSecureWebServerPort();
        if (securePort > 0) {
            GridData secureLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            secureLabelData.verticalIndent = 20;
            Label secureUrlLabel = new Label(comp, SWT.NONE);
            secureUrlLabel.setLayoutData(secureLabelData);
            secureUrlLabel.setText("&Secure:");
            GridData secureTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            secureTextData.verticalIndent = 20;
            Text secureUrl = new Text(comp, SWT.READ_ONLY | SWT.BORDER);
            secureUrl.setLayoutData(secureTextData);
            secureUrl.setText("https://localhost:" + securePort + "/zalteNexDesigner.html?" + title);

            new Label(comp, SWT.NONE);
            Composite secureButtonPanel = new Composite(comp, SWT.NONE);
            secureButtonPanel.setLayout(new FlowLayout(2));
            Button launchDefaultBrowser2 = new Button(secureButtonPanel, SWT.NONE);
            launchDefaultBrowser2.setText("  &Launch Default  ");
            launchDefaultBrowser2.addListener(SWT.Selection, e -> {
                try {
                    Desktop.getDesktop().browse(new URI(secureUrl.getText()));
                } catch (Exception e1) {
                    Activator.openError(getShell(), "Launch Default Browser", "Failed to launch browser", e1);
                }
            });
            if (chromePath != null) {
                Button chrome2 = new Button(secureButtonPanel, SWT.NONE);
                chrome2.setText("  C&hrome  ");
                chrome2.addListener(SWT.Selection, e -> launchBrowser(chromePath, secureUrl.getText()));
            }
            if (chromeCanaryPath != null) {
                Button chromeCanary2 = new Button(secureButtonPanel, SWT.NONE);
                chromeCanary2.setText("  Chrome C&anary  ");
                chromeCanary2.addListener(SWT.Selection, e -> launchBrowser(chromeCanaryPath, secureUrl.getText()));
            }
            if (edgePath != null) {
                Button edge2 = new Button(secureButtonPanel, SWT.NONE);
                edge2.setText("  &Edge  ");
                edge2.addListener(SWT.Selection, e -> launchEdge(secureUrl.getText()));
            }
            if (firefoxPath != null) {
                Button firefox2 = new Button(secureButtonPanel, SWT.NONE);
                firefox2.setText("  &Firefox  ");
                firefox2.addListener(SWT.Selection, e -> launchBrowser(firefoxPath, secureUrl.getText()));
            }
            if (safariPath != null) {
                Button safari2 = new Button(secureButtonPanel, SWT.NONE);
                safari2.setText("  &Safari  ");
                safari2.addListener(SWT.Selection, e -> launchBrowser(safariPath, secureUrl.getText()));
            }
            Button copy2 = new Button(secureButtonPanel, SWT.NONE);
            copy2.setText("  C&opy link  ");
            copy2.addListener(SWT.Selection, e -> Utilities.setClipboard(secureUrl.getText()));
        }

        // The state row is filled by updateState.
        GridData stateLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        stateLabelData.verticalIndent = 20;
        Label label1 = new Label(comp, SWT.NONE);
        label1.setLayoutData(stateLabelData);
        label1.setText("State:");
        stateLabel = new Label(comp, SWT.NONE);
        GridData stateData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        stateData.verticalIndent = 20;
        stateLabel.setLayoutData(stateData);

        new Label(comp, SWT.NONE);

        GridData disconnectButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // Both buttons share a width scaled for the display.
        int buttonWidth = disconnectButtonData.widthHint = appUI.cx(100);

        disconnectButton = new Button(comp, SWT.NONE);
        disconnectButton.setLayoutData(disconnectButtonData);
        disconnectButton.setText("&Disconnect");
        // Disconnecting ends the session completely; updateState then shows "Not connected".
        disconnectButton.addListener(SWT.Selection, e -> {
            disposeClientEditor();
            updateState();
        });

        new Label(comp, SWT.NONE);
        GridData pauseButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        pauseButtonData.widthHint = buttonWidth;

        pauseButton = new Button(comp, SWT.NONE);
        pauseButton.setLayoutData(pauseButtonData);
        pauseButton.setText("&Pause");
        // Pausing keeps the session; updateState disables Pause and shows "Paused".
        pauseButton.addListener(SWT.Selection, e -> {
            suspendClientEditor();
            updateState();
        });

        updateState();

        return comp;
    }

    private void launchBrowser(String exePath, String url) {
        try {
            // On Windows the executable is started with the URL as its argument; on macOS "open
            // -a" starts the named application. On other systems an IOException is thrown and
            // shown like any other launch failure.
            if (SystemConfig.isWindows) {
                new ProcessBuilder(exePath, url).start();
            } else if (SystemConfig.isMac) {
                new ProcessBuilder("open", "-a", exePath, url).start();
            } else {
                throw new IOException("Cannot launch browser under Linux yet");
            }
        } catch (IOException e) {
            Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
        }
    }

    private void launchEdge(String url) {
        if (SystemConfig.isWindows) {
            try {
                // In the 'cmd.exe' shell these characters have special meaning and must be escaped:
                //   &  | Compound    | Run first command, and then the second command
                //   |  | Pipe        | The output of the first command becomes the input of the second
                //   *  | Wildcard    | Any string in file names, extensions
                //   ^  | Escape      | The character following ^ is output without being specially interpreted
                url = url.replace("&", "^&").replace("|", "^|").replace("*", "^*");
                // The shell's start command opens the protocol-prefixed URL; for example
                // "a?x=1&y=2" is passed as "a?x=1^&y=2" so the shell does not split it at the
                // ampersand.
                new ProcessBuilder(edgePath, "/c", "start", "microsoft-edge:" + url).start();
            } catch (IOException e) {
                Activator.openError(getShell(), "Error launching browser", "Failed to launch browser.", e);
            }
        } else {
            // Outside Windows the stored edge name is launched like the other browsers.
            launchBrowser(edgePath, url);
        }
    }

    private void updateState() {
        Display display = Display.getDefault();
        // Calls from other threads are sent again through asyncExec.
        if (display.getThread() != Thread.currentThread()) {
            display.asyncExec(() -> updateState());
            return;
        }
        // Only the launch panel has these controls; in embedded mode, or after disposal, there is
        // nothing to update.
        if (disconnectButton == null || disconnectButton.isDisposed()) return;
        ClientSideEditor c = getClientEditor();
        boolean clientConnected = (c != null);
        // Pause is only possible for a connected session that is not already paused.
        boolean clientPaused = (clientConnected && c.isPaused());
        disconnectButton.setEnabled(clientConnected);
        pauseButton.setEnabled(clientConnected && !clientPaused);
        stateLabel.setText(clientPaused ? "Paused" : clientConnected ? "Connected" : "Not connected");
    }

    /**
     * Create preview panel
     *
     * @param parent
     *            the parent
     * @return the composite
     */
    private Composite createBrowserPanel(Composite parent) {
        // The overlay composite holds the browser and, later, the cover canvas on top of each
        // other.
        Composite overlay = browserParent = new Composite(parent, SWT.NONE);
        overlay.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        overlay.setLayout(new OverlayLayout());

        // May return a placeholder composite when no browser can be created; the browser functions
        // are then not bound.
        Composite browserComposite = SWTHelper.createBrowserOrCompositeForFailure(overlay, appUI.widgetBackground);
        bindBrowserFunctions(browserComposite);
        return browserComposite;
    }

    private void bindBrowserFunctions(Composite browserComposite) {
        // Registers the JavaScript callbacks the designer page uses, then loads the page.
        if (browserComposite instanceof Browser) {
            final Display display = browserComposite.getDisplay();
            browser = (Browser) browserComposite;

            // Allow JavaScript to invoke Eclipse service functions

            new BrowserFunction(browser, "EclipseLog") {
                @Override
                public Object function(Object[] args) {
                    // JavaScript numbers arrive as Double, so the level is checked as a Double and
                    // turned into an int.
                    if ((args.length == 2) && (args[0] instanceof Double) && (args[1] instanceof String)) {
                        Double level = (Double) (args[0]);
                        String msg = (String) (args[1]);
                        ClientSideEditor.log(level.intValue(), msg);
                    } else {
                        ILog.WARNING(PanelEditor.class, "Invalid parameters to EclipseLog function");
                    }
                    return null;
                }
            };

            // Receives one transaction from the page as a string and passes it to the client
            // editor.
            new BrowserFunction(browser, "EclipseSend") {
                @Override
                public Object function(Object[] args) {
                    if ((args.length == 1) && (args[0] instanceof String)) {
                        String tx = (String) (args[0]);
                        if (!Workbench.getInstance().isClosing()) {
                            // The page sends only after starting, so the current load's editor
                            // becomes the session editor.
                            clientEditor = activeClientEditor;
                            try {
                                byte[] tx_bytes;
                                int tx_len = tx.length();
                                // An empty transaction is logged and dropped.
                                if (tx_len != 0) {
                                    // Each char carries one byte of the transaction
                                    tx_bytes = new byte[tx_len];
                                    // Each character keeps only its low 8 bits, so for example 'A'
                                    // (65) becomes byte 65.
                                    for (int x = tx_len; x-- > 0;)
                                        tx_bytes[x] = (byte) (tx.charAt(x));
                                    ClientSideEditor c = getClientEditor();
                                    if (c != null) c.receiveTransaction(tx_bytes);
                                } else {
                                    ILog.SEVERE(getClass(), "Received a zero-length transaction from JavaScript in 'EclipseSend'");
                                }
                            } catch (Throwable e) {
                                ILog.SEVERE(PanelEditor.class, "Failed EclipseSend", e);
                            }
                        }
                    } else {
                        ILog.WARNING(PanelEditor.class, "Invalid parameters to EclipseSend function");
                    }
                    return null;
                }
            };

            // Moves the screen cursor by the offsets the page passes, checked as two Doubles.
            new BrowserFunction(browser, "EclipseOffsetCursor") {
                @Override
                public Object function(Object[] args) {
                    if ((args.length == 2) && (args[0] instanceof Double) && (args[1] instanceof Double)) {
                        Double xOffset = (Double) (args[0]);
                        Double yOffset = (Double) (args[1]);
                        try {
                            if (!display.isDisposed() && !Workbench.getInstance().isClosing()) {
                                Point cursor = display.getCursorLocation();
                                display.setCursorLocation(cursor.x + xOffset.intValue(), cursor.y + yOffset.intValue());
                            }
                        } catch (Throwable e) {
                            ILog.SEVERE(PanelEditor.class, "Failed EclipseOffsetCursor", e);
                        }
                    } else {
                        ILog.WARNING(PanelEditor.class, "Invalid parameters to EclipseOffsetCursor function");
                    }
                    return null;
                }
            };

            new BrowserFunction(browser, "EclipseStarted") {
                @Override
                public Object function(Object[] args) {
                    // Ignored while the workbench is closing.
                    if (!Workbench.getInstance().isClosing()) {
                        try {
                            // The first argument is the document mode and the optional second one
                            // the user agent.
                            if (args.length > 0 && args[0] instanceof String) {
                                String documentMode = (String) args[0];
                                String userAgent = (args.length > 1 && args[1] instanceof String) ? (String) args[1] : "<unknown>";
                                if (SWTHelper.isUsingMSIE()) {
                                    try {
                                        int last = documentMode.length() - 1;
                                        // Strips quotes, so "\"11\"" parses as 11; an unparsable
                                        // mode is left out silently.
                                        if (last > 1 && documentMode.charAt(0) == '"' && documentMode.charAt(last) == '"')
                                            documentMode = documentMode.substring(1, last);
                                        int mode = Integer.parseInt(documentMode);
                                        if (mode < 11)
                                            ILog.SEVERE(PanelEditor.class, "MSIE document mode = " + mode + ", less than Microsoft Internet Explorer 11!");
                                        else userAgent += ", MSIE document mode = " + mode;
                                    } catch (Throwable e) { /* no numeric document mode */ }
                                } else {
                                    String browserType;
                                    // Labels the browser type code from SWTHelper for the log
                                    // line.
                                    switch (SWTHelper.getBrowserType()) {
                                        case 0:
                                            browserType = "not tested yet";
                                            break;
                                        case 1:
                                            browserType = "Default";
                                            break;
                                        case 2:
                                            browserType = "Microsoft Edge";
                                            break;
                                        case 3:
                                            browserType = "WebKit";
                                            break;
                                        default:
                                            browserType = "UNKNOWN";
                                            break;
                                    }
                                    userAgent = "[type=" + browserType + "] : " + userAgent;
                                }

                                // The user agent is logged only when it differs from the last one
                                // logged by any editor.
                                if (!userAgent.equals(activeTitle)) {
                                    activeTitle = userAgent;
                                    ILog.INFO(PanelEditor.class, "Browser user agent = " + userAgent);
                                }
                            }

                            // Stops the load retries in navigateTo.
                            browserStarted = true;

                            // The page now runs in this load, so its editor becomes the session
                            // editor.
                            clientEditor = activeClientEditor;

                            if (browserLoadAttempts > 1)
                                ILog.WARNING(PanelEditor.class, "EclipseStarted invoked successfully from JS: browserLoadAttempt = " + browserLoadAttempts);
                        } catch (Throwable e) {
                            ILog.SEVERE(PanelEditor.class, "Failed EclipseStarted", e);
                        }
                    }
                    return null;
                }
            };

            openEditorPage();
        }
    }

    private void openEditorPage() {
        // Nothing to load without an embedded browser.
        if (browser == null) return;
        // Any previous session is disposed before a new load starts.
        if (clientEditor != null) clientEditor.dispose();
        // The new editor only becomes activeClientEditor here; it is promoted when the page loads
        // or calls back.
        final ClientSideEditor newEditor = activeClientEditor = new ClientSideEditor(this, null, false);
        if (title == null) {
            // No web server registration, so the failure text is shown as HTML and the new editor
            // is installed at once.
            browser.setText("<html><body><p style='font:bold 20px sans-serif'>" + HTMLUtilities.escapeString(reportWebServerFailure(), false));
            clientEditor = newEditor;
            activeClientEditor = newEditor;
            return;
        }
        // When the page finishes loading, the listener removes itself and starts the new editor,
        // unless a started editor is already in place.
        loadProgressListener = new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                browser.removeProgressListener(this);
                if (clientEditor != null && clientEditor.isStarted()) return;
                clientEditor = newEditor;
                newEditor.start();
                if (browserLoadAttempts > 1)
                    ILog.WARNING(PanelEditor.class, "Browser client has connected: browserStarted = " + browserStarted + ", browserLoadAttempt = " + browserLoadAttempts);
            }
        };

        // The designer page on the internal web server's HTTP port.
        String url = "http://localhost:" + InternalWebServer.getInstance().getWebServerPort() + "/zalteNexDesigner.html";
        if (devBrowser)
            url += "?Dev";

        // A new load resets the started flag and the attempt count, and a new navigation id makes
        // the timers of older loads stop.
        browserStarted = false;
        browserLoadAttempts = 0;
        navigateTo(url, ++navigationId);
    }

    /**
     * Loads the URL and retries every 6 seconds, up to 10 attempts, until the page signals EclipseStarted.
     */
    private void navigateTo(final String url, final int id) {
        // Stops when the browser is gone, the load is outdated, or the page has started.
        if (browser == null || browser.isDisposed() || id != navigationId || browserStarted) return;
        // Removing before adding keeps exactly one registration of the progress listener.
        if (loadProgressListener != null) browser.removeProgressListener(loadProgressListener);
        browser.addProgressListener(loadProgressListener);
        browser.setUrl(url);
        // The tenth attempt is the last: attempts run 6 seconds apart, so the last setUrl happens
        // about 54 seconds after the first.
        if (++browserLoadAttempts >= 10) {
            ILog.WARNING(PanelEditor.class, "Browser did not signal EclipseStarted after 10 setUrl attempt(s): " + url);
            return;
        }
        if (browserLoadAttempts > 1)
            ILog.WARNING(PanelEditor.class, "Browser load URL (" + url + "): browserLoadAttempt = " + browserLoadAttempts);
        // Tries again after 6 seconds unless, by then, the page has started or a newer load began.
        browser.getDisplay().timerExec(6000, () -> {
            if (browser == null || browser.isDisposed() || id != navigationId || browserStarted) return;
            ILog.WARNING(PanelEditor.class, "Browser EclipseStarted not seen in 6000ms - retrying setUrl (attempt " + (browserLoadAttempts + 1) + ")");
            navigateTo(url, id);
        });
    }

	private void refreshDesigner() {
		// Captures marks, zoom and scroll first; onEditorReady applies them again after the
		// reload.
		designerState = captureViewState();
		// An external browser is only told to reload; no cover can be shown there.
		if (external) {
			ClientSideEditor editor = getClientEditor();
			if (editor != null) {
				ILog.FINE(PanelEditor.class, "Refresh of an external Browser: no cover");
				editor.reload();
			}
		} else {
			// A cover left from an earlier refresh is released before the new one is opened.
			uncoverDesigner(activeCoverHandle);
			beforeImage = null;
			previewImageData = null;
			// The cover falls off after 5 seconds at the latest, even if the designer never
			// reports ready.
			activeCoverHandle = coverDesigner("Refreshing Panel Designer...", 5000);
			// In development mode the snapshot just taken by showCover becomes the BEFORE image;
			// it stays null when another cover was already open.
			if (SystemConfig.isDevelopmentMode) {
				beforeImage = previewImageData;
				beforeMethod = previewName;
				beforeZoom = previewIndex;
			}
			openEditorPage();
			// Without registration no page loads, so the cover and the pending state are dropped
			// at once.
			if (title == null) {
				uncoverDesigner(activeCoverHandle);
				activeCoverHandle = null;
				designerState = null;
			}
		}
	}

	public DesignerCoverHandle coverDesigner(String message, int timeout) {
		DesignerCoverHandle handle = new DesignerCoverHandle(message);
		Browser browser = this.browser;
		Composite browserParent = this.browserParent;
		// A cover needs the embedded browser and its overlay; otherwise the handle comes back
		// already released.
		if (browser != null && !browser.isDisposed() && browserParent != null && !browserParent.isDisposed()) {
			// Only the first open handle builds the cover; later ones only change the text.
			if (coverHandles.isEmpty()) {
				showCover(browser, browserParent);
			}
			// The newest handle's message is shown.
			coverHandles.add(handle);
			this.coverText = message;
			Canvas coverCanvas = this.coverCanvas;
			if (coverCanvas != null && !coverCanvas.isDisposed()) {
				coverCanvas.redraw();
			}
			// the cover removes itself if nobody releases it in time
			browser.getDisplay().timerExec(Math.max(1, timeout), () -> {
				// The timer only acts on a handle that is still open after timeout milliseconds,
				// with a minimum of 1 ms.
				if (!handle.released) {
					ILog.WARNING(PanelEditor.class,
							"Designer cover timed out after " + timeout + " ms and is removed: " + message);
					uncoverDesigner(handle);
				}
			});
			return handle;
		}
		ILog.FINE(PanelEditor.class, "Designer cover not available (external or no Browser), ignored: " + message);
		handle.released = true;
		return handle;
	}

	public void uncoverDesigner(DesignerCoverHandle handle) {
		if (handle != null && !handle.released) {
			handle.released = true;
			// When other handles remain, the cover stays and shows the message of the newest
			// remaining one.
			coverHandles.remove(handle);
			if (!coverHandles.isEmpty()) {
				// show the message of the most recent cover still open
				coverText = coverHandles.get(coverHandles.size() - 1).message;
				Canvas coverCanvas = this.coverCanvas;
				if (coverCanvas != null && !coverCanvas.isDisposed()) {
					coverCanvas.redraw();
				}
				return;
			}
			// The last handle is gone, so the cover is removed.
			removeCover();
		}
	}

	private void releaseAllCovers() {
		// Marks every handle released so their timers and later uncover calls do nothing.
		Iterator iterator = coverHandles.iterator();
		while (iterator.hasNext()) {
			((DesignerCoverHandle) iterator.next()).released = true;
		}
		coverHandles.clear();
		activeCoverHandle = null;
		beforeImage = null;
		previewImageData = null;
		// Also drops the pending refresh handle and the development-mode images.
		removeCover();
	}

	private void showCover(Browser browser, Composite composite) {
		StringBuilder builder = new StringBuilder();
		// The snapshot is taken before the canvas covers the browser.
		Image image = coverSnapshot = captureSnapshot(browser, builder);
		// Development mode keeps the pixels, the capture method and the monitor zoom for the
		// refresh check.
		if (SystemConfig.isDevelopmentMode) {
			previewImageData = image != null ? image.getImageData(browser.getMonitor().getZoom()) : null;
			previewName = builder.toString();
			previewIndex = browser.getMonitor().getZoom();
		}
		// The focus owner is remembered so removeCover can give focus back to it.
		focusBeforeCover = browser.getDisplay().getFocusControl();
		Canvas canvas = coverCanvas = new Canvas(composite, 537133056);
		canvas.setBackground(appUI.widgetBackground);
		// Paints the cover through paintCover.
		canvas.addListener(9, event -> paintCover(event.gc));
		// swallow the mouse and key input while covered
		Listener listener = event -> event.doit = false;
		// The listeners set doit to false, so the covered designer receives none of these events.
		canvas.addListener(1, listener);
		canvas.addListener(2, listener);
		canvas.addListener(31, listener);
		// Puts the canvas above the browser in the overlay, where both share the same bounds.
		canvas.moveAbove(browser);
		composite.layout();
		// forceFocus takes keyboard focus away from the browser while it is covered.
		canvas.forceFocus();
		ILog.FINE(PanelEditor.class,
				"Designer covered, snapshot: " + String.valueOf(image != null ? (Object) builder : "none, plain cover"));
	}

	private void removeCover() {
		// Fields are cleared before the widgets are disposed, so paintCover and other callers see
		// no cover.
		Canvas coverCanvas = this.coverCanvas;
		this.coverCanvas = null;
		coverText = null;
		if (coverCanvas != null && !coverCanvas.isDisposed()) {
			coverCanvas.dispose();
		}
		Image coverSnapshot = this.coverSnapshot;
		this.coverSnapshot = null;
		if (coverSnapshot != null && !coverSnapshot.isDisposed()) {
			coverSnapshot.dispose();
		}
		Control focusBeforeCover = this.focusBeforeCover;
		this.focusBeforeCover = null;
		// Focus is only given back while both the control and the editor still exist.
		if (focusBeforeCover != null && !focusBeforeCover.isDisposed() && !isDisposed()) {
			focusBeforeCover.setFocus();
		}
	}

	private void paintCover(GC gc) {
		Canvas coverCanvas = this.coverCanvas;
		if (coverCanvas != null && !coverCanvas.isDisposed()) {
			Rectangle clientArea = coverCanvas.getClientArea();
			// The background fill shows when there is no snapshot.
			gc.setBackground(appUI.widgetBackground);
			gc.fillRectangle(clientArea);
			Image coverSnapshot = this.coverSnapshot;
			if (coverSnapshot != null && !coverSnapshot.isDisposed()) {
				// dimmed snapshot of the browser content
				gc.drawImage(coverSnapshot, 0, 0);
				// An alpha of 160 out of 255 lays the background color over the snapshot, so the
				// page stays faintly visible behind the message.
				gc.setAlpha(160);
				gc.fillRectangle(clientArea);
				gc.setAlpha(255);
			}
			String coverText = this.coverText;
			if (coverText != null && !coverText.isEmpty()) {
				gc.setForeground(appUI.foreground);
				Point point = gc.textExtent(coverText);
				// The text is centered: in an 800x600 area a 200x20 text starts at (300, 290).
				gc.drawText(coverText, (clientArea.width - point.x) / 2, (clientArea.height - point.y) / 2, 1);
			}
		}
	}

	private Image captureSnapshot(Browser browser, StringBuilder builder) {
		Rectangle bounds = browser.getBounds();
		// A browser with no size gives no snapshot.
		if (bounds.width > 0 && bounds.height > 0) {
			Display display = browser.getDisplay();
			Image image = null;
			try {
				image = new Image(display, bounds.width, bounds.height);
				GC gc = new GC(image);
				boolean print;
				try {
					// The browser first tries to paint itself into the image.
					print = browser.print(gc);
				} finally {
					gc.dispose();
				}
				// A uniform image, such as an empty page, counts as a failed capture.
				if (print && !DesignerSnapshotCompare.isUniform(image.getImageData(browser.getMonitor().getZoom()))) {
					builder.append("print");
					return image;
				}
				image.dispose();
				image = null;
			} catch (Throwable e1) {
				ILog.FINE(PanelEditor.class, "Browser.print capture failed: " + e1);
				if (image != null && !image.isDisposed()) {
					image.dispose();
				}
				image = null;
			}
			// On Windows the screen area of the browser is copied instead.
			if (SystemConfig.isWindows) {
				// fall back to copying the screen area of the browser
				try {
					Point point = browser.toDisplay(0, 0);
					image = new Image(display, bounds.width, bounds.height);
					GC gc = new GC(display);
					try {
						gc.copyArea(image, point.x, point.y);
					} finally {
						gc.dispose();
					}
					if (!DesignerSnapshotCompare.isUniform(image.getImageData(browser.getMonitor().getZoom()))) {
						builder.append("copyArea");
						return image;
					}
					image.dispose();
					image = null;
				} catch (Throwable e1) {
					ILog.FINE(PanelEditor.class, "Display copyArea capture failed: " + e1);
					if (image != null && !image.isDisposed()) {
						image.dispose();
					}
					image = null;
				}
			}
			// A null result means the cover is painted plain.
			ILog.FINE(PanelEditor.class, "Designer snapshot capture failed: using the plain cover");
			return null;
		}
		return null;
	}

	DesignerViewState captureViewState() {
		// Marks are saved as paths relative to the panel, so they survive a reload that builds new
		// objects.
		DesignerViewState state = new DesignerViewState();
		ArrayList list = new ArrayList<>(markedComponents.size());
		for (UIComp comp : markedComponents) {
			if (!comp.isDisposed()) {
				String relativePropName = comp.getRelativePropName(panel);
				if (relativePropName != null) {
					list.add(relativePropName);
				}
			}
		}
		state.setMarks(list);
		// Records whether actions were working on the marks.
		state.setSelectionFromComponents(alignToMarked);
		state.setZoom(zoomPercent);
		Browser browser = this.browser;
		ClientSideEditor editor = getClientEditor();
		if (browser == null) {
			ILog.FINE(PanelEditor.class, "Scroll offsets not captured: external Browser");
		} else if (!browser.isDisposed() && !Workbench.getInstance().isClosing()) {
			// Scroll offsets can only be read from a started designer page.
			if (editor != null && editor.isStarted()) {
				ArrayList skips = new ArrayList<>();
				try {
					// reads the scroll offsets of the design view and of its scrolled containers
					state.readScrollArray(browser.evaluate("(function(){var z=window.izDesigner;if(!z||!z.designDiv)return null;var d=z.designDiv,p=z.getPanel(),a=[d.scrollLeft,d.scrollTop];function w(c){var e=c.client;if(c.isUIContainer&&e&&(e.scrollLeft||e.scrollTop))a.push(c===p?'':c.getFullPropName(p),e.scrollLeft,e.scrollTop);var k=c.isUIContainer?c.getUIComps():null;if(k)for(var i=0;i<k.length;i++)w(k[i]);}if(p)w(p);return a;})()") instanceof Object[] values
							? values : null, skips);
				} catch (Throwable e1) {
					// A failed evaluate only drops the scroll offsets; marks and zoom are kept.
					skips.add("scroll offsets skipped: " + e1);
				}
				// Logs what was skipped while capturing.
				DesignerViewState.logSkips(PanelEditor.class, "capture", skips);
			} else {
				ILog.FINE(PanelEditor.class, "Scroll offsets not captured: design view not started");
			}
		} else {
			ILog.FINE(PanelEditor.class, "Scroll offsets not captured: Browser disposed or workbench closing");
		}
		ILog.FINE(PanelEditor.class, "Captured " + state);
		return state;
	}

	void loadViewState(IMemento memento) {
		DesignerViewState state = DesignerViewState.load(memento);
		// A memento without view state leaves designerState unchanged.
		if (state != null) {
			designerState = state;
			ILog.FINE(PanelEditor.class, "Pending view state from memento: " + state);
		}
	}

	void applyViewState(DesignerViewState state) {
		ClientSideEditor editor = getClientEditor();
		// Needs a started designer; otherwise the state is only logged as not applied.
		if (state != null && editor != null && editor.isStarted() && !isDisposed()) {
			ArrayList skips = new ArrayList<>();
			// The resolver returns the property, null for a missing path, or a text that gives the
			// reason an entry is skipped; the empty path stands for the panel itself.
			List marks = DesignerViewState.resolve(state.getMarks(), UIComp.class, s -> {
				GProp prop = s.isEmpty() ? (GProp) panel : panel.getPropFromPath(s);
				if (prop == null) {
					return null;
				}
				if (!(prop instanceof UIComp)) {
					return "not a component";
				}
				if (prop instanceof IEUICompCommon common && !common.canMark()) {
					return "cannot be marked";
				}
				return prop;
			}, "mark", skips);
			// An empty saved mark list keeps the current marks.
			if (!state.getMarks().isEmpty()) {
				markedComponents.clear();
				markedComponents.addAll(marks);
				// Actions work on the marks again only if they did before and at least one mark
				// was restored.
				alignToMarked = state.isSelectionFromComponents() && !markedComponents.isEmpty();
				editor.setMarkedComponents(markedComponents);
			}
			int zoom = state.getZoom();
			// Zoom is restored only within 5 to 1000 and only when it differs from the current
			// value.
			if (zoom >= 5 && zoom <= 1000 && zoom != zoomPercent) {
				setZoomLevel(zoom);
				editor.setZoom(zoom);
			}
			if (state.hasScroll()) {
				Browser browser = this.browser;
				if (browser != null && !browser.isDisposed()) {
					// The script sets the design view's scroll and that of each named container,
					// and returns the values actually set, with -1 for containers not found;
					// verifyScrollResult checks them.
					try {
						// restores the scroll offsets and returns the ones actually set
						state.verifyScrollResult(browser.evaluate("(function(a){var z=window.izDesigner;if(!z||!z.designDiv)return null;var d=z.designDiv,p=z.getPanel(),r=[];d.scrollLeft=a[0];d.scrollTop=a[1];r.push(d.scrollLeft,d.scrollTop);for(var i=2;i+2<a.length;i+=3){var c=(a[i]==='')?p:(p?p.getPropFromPath(a[i]):null),e=c?c.client:null;if(e){e.scrollLeft=a[i+1];e.scrollTop=a[i+2];r.push(a[i],e.scrollLeft,e.scrollTop);}else r.push(a[i],-1,-1);}if(z.onDesignScroll)z.onDesignScroll();if(z.updateDisplay)z.updateDisplay();return r;})("
								+ state.toScrollArrayLiteral() + ")") instanceof Object[] values ? values : null, skips);
					} catch (Throwable e1) {
						skips.add("scroll offsets skipped: " + e1);
					}
				} else {
					skips.add("scroll offsets skipped: external or disposed Browser");
				}
			}
			DesignerViewState.logSkips(PanelEditor.class, "apply", skips);
			// Action states are updated for the restored marks.
			updateStatesEx();
			return;
		}
		ILog.FINE(PanelEditor.class, "View state not applied: " + (state == null ? "none" : "design view not started"));
	}

	void onEditorReady(ClientSideEditor editor, String reason) {
		Display display = Display.getDefault();
		// Runs on the UI thread, and only if this editor still exists and the ready editor is
		// still the current session.
		display.asyncExec(() -> {
			if (!isDisposed() && editor == getClientEditor()) {
				ILog.FINE(PanelEditor.class, "Panel Designer ready (" + reason + ")");
				// The pending state is taken and cleared, so it is applied only once.
				DesignerViewState designerState = this.designerState;
				this.designerState = null;
				if (designerState != null) {
					applyViewState(designerState);
				}
				DesignerCoverHandle activeCoverHandle = this.activeCoverHandle;
				this.activeCoverHandle = null;
				if (activeCoverHandle != null) {
					// The cover stays 200 ms longer; in development mode the pixel check follows
					// 250 ms after it is removed.
					display.timerExec(200, () -> {
						uncoverDesigner(activeCoverHandle);
						if (SystemConfig.isDevelopmentMode && !isDisposed()) {
							display.timerExec(250, () -> checkRefreshPixels());
						}
					});
				}
			}
		});
	}

	private void checkRefreshPixels() {
		ImageData beforeImage = this.beforeImage;
		String beforeMethod = this.beforeMethod;
		int beforeZoom = this.beforeZoom;
		// The BEFORE image is used up here, so each refresh is compared at most once.
		this.beforeImage = null;
		Browser browser = this.browser;
		if (beforeImage != null && browser != null && !browser.isDisposed() && !isDisposed()) {
			// A new cover would be captured instead of the page, so no comparison is made.
			if (!coverHandles.isEmpty()) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: the designer is covered again");
				return;
			}
			// Pixels taken at different monitor zooms are not comparable.
			if (browser.getMonitor().getZoom() != beforeZoom) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: monitor zoom changed");
				return;
			}
			StringBuilder builder = new StringBuilder();
			Image image = captureSnapshot(browser, builder);
			if (image == null) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: AFTER capture failed");
				return;
			}
			ImageData imageData;
			try {
				imageData = image.getImageData(browser.getMonitor().getZoom());
			} finally {
				image.dispose();
			}
			// Images from different capture methods are not compared either.
			if (!builder.toString().equals(beforeMethod)) {
				ILog.FINE(PanelEditor.class,
						"Refresh pixel check not compared: capture methods differ (" + beforeMethod + " and " + builder + ")");
				return;
			}
			DesignerSnapshotCompare.Result result = DesignerSnapshotCompare.compare(beforeImage, imageData, true);
			if (!result.isComparable) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: " + result.reason);
				return;
			}
			// Up to 100 differing pixels count as equal.
			if (result.differing <= 100) {
				ILog.FINE(PanelEditor.class,
						"Refresh pixel check: " + result + (result.differing > 0 ? " (within threshold 100)" : ""));
				return;
			}
			// Above the threshold the images are saved and the differing box is logged.
			File file = saveCheckImages(beforeImage, imageData, result.mask);
			ILog.WARNING(PanelEditor.class,
					"Refresh pixel check: " + result.differing + " pixels differ, box " + describeBox(result.box, beforeZoom, browser)
					+ (file != null ? ", images in " + file : ""));
			return;
		}
		ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: no BEFORE capture");
	}

	private String describeBox(Rectangle rectangle, int monitorZoom, Browser browser) {
		if (rectangle == null) {
			return "none";
		}
		// The box is always given in image pixels; design view coordinates are added when the page
		// answers.
		String s = rectangle.x + "," + rectangle.y + " " + rectangle.width + "x" + rectangle.height + " (image pixels)";
		try {
			// converts the image pixels to design view coordinates using the ruler size and the designer zoom
			if (browser.evaluate("(function(){var z=window.izDesigner;return z?[z.RULER_SIZE||0,window.izParams?izParams.zoom:100]:null;})()") instanceof Object[] values
					&& values.length == 2 && values[0] instanceof Number rulerSize && values[1] instanceof Number designZoom) {
				// Example: monitor zoom 200, ruler 20 and design zoom 150 turn image x 240 into
				// 240 × 0.5 = 120, minus 20 = 100, divided by 1.5 gives 67.
				double scale = 100.0 / Math.max(1, monitorZoom);
				double ruler = rulerSize.doubleValue();
				double zoomFactor = Math.max(1.0, designZoom.doubleValue()) / 100.0;
				double x = (rectangle.x * scale - ruler) / zoomFactor;
				double y = (rectangle.y * scale - ruler) / zoomFactor;
				double width = rectangle.width * scale / zoomFactor;
				double height = rectangle.height * scale / zoomFactor;
				s = s + ", design view " + Math.round(x) + "," + Math.round(y) + " " + Math.round(width) + "x"
						+ Math.round(height) + " at zoom " + designZoom + "%";
			}
		} catch (Throwable e1) {
			ILog.FINE(PanelEditor.class, "Design view geometry not available: " + e1);
		}
		return s;
	}

	private File saveCheckImages(ImageData before, ImageData after, ImageData diff) {
		// Without a state location nothing is saved, and the log line shows no folder.
		File stateLocationFile = Activator.getStateLocationFile("designer-refresh-check");
		if (stateLocationFile == null) {
			return null;
		}
		try {
			stateLocationFile.mkdirs();
			// All images of one check share the prefix "check-" plus the time in milliseconds.
			String s = "check-" + System.currentTimeMillis();
			savePng(new File(stateLocationFile, s + "-before.png"), before);
			savePng(new File(stateLocationFile, s + "-after.png"), after);
			if (diff != null) {
				savePng(new File(stateLocationFile, s + "-diff.png"), diff);
			}
			// keep only the 5 most recent checks
			File[] files = stateLocationFile.listFiles(file -> file.getName().startsWith("check-")
					&& file.getName().endsWith("-before.png"));
			// Names sort by time, so with 7 checks the first 2 are the oldest and lose their three
			// files each.
			if (files != null && files.length > 5) {
				Arrays.sort(files);
				int count = files.length - 5;
				for (int i = 0; i < count; i++) {
					String name = files[i].getName();
					String prefix = name.substring(0, name.length() - "-before.png".length());
					for (String suffix : new String[]{"-before.png", "-after.png", "-diff.png"}) {
						new File(stateLocationFile, prefix + suffix).delete();
					}
				}
				return stateLocationFile;
			}
			return stateLocationFile;
		} catch (Throwable e1) {
			ILog.WARNING(PanelEditor.class, "Failed saving the refresh pixel check images in " + stateLocationFile, e1);
			return null;
		}
	}

	private static void savePng(File file, ImageData data) {
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[]{data};
		// Writes the single image with SWT's ImageLoader.
		loader.save(file.getPath(), 5);
	}

	private void saveSashWeights(IMemento memento) {
		SashForm mainSash = this.mainSash;
		// Each sash is saved only while it still exists.
		if (mainSash != null && !mainSash.isDisposed()) {
			memento.putString("sash.main", weightsToString(mainSash.getWeights()));
		}
		SashForm leftSash = this.leftSash;
		if (leftSash != null && !leftSash.isDisposed()) {
			memento.putString("sash.left", weightsToString(leftSash.getWeights()));
		}
	}

	private void restoreSashWeights(final IMemento memento) {
		if (memento == null) {
			return;
		}
		final int[] mainWeights = parseSashWeights(memento.getString("sash.main"));
		// Weights are restored only when their count matches the sash's current children.
		if (mainWeights != null && this.mainSash != null && mainWeights.length == this.mainSash.getWeights().length) {
			this.mainSash.setWeights(mainWeights);
		}
		final int[] leftWeights = parseSashWeights(memento.getString("sash.left"));
		if (leftWeights != null && this.leftSash != null && leftWeights.length == this.leftSash.getWeights().length) {
			this.leftSash.setWeights(leftWeights);
		}
	}

	private static String weightsToString(final int[] weights) {
		// Comma-separated, as in "2,5".
		final StringBuilder builder = new StringBuilder();
		for (final int weight : weights) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(weight);
		}
		return builder.toString();
	}

	private static int[] parseSashWeights(final String value) {
		// "2,5" parses to [2, 5]; spaces are trimmed, while "2,0" or "a,b" give null.
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			final String[] parts = value.split(",");
			final int[] weights = new int[parts.length];
			for (int i = 0; i < parts.length; ++i) {
				weights[i] = Integer.parseInt(parts[i].trim());
				if (weights[i] <= 0) {
					return null;
				}
			}
			return weights;
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	protected void createEditorComposite(final Composite parent) {
		// Fresh theme and scheme defaults are loaded before the toolbars read them.
		loadDefaults();
		this.desktopThemeName = defaultDesktopTheme;
		this.mobileThemeName = defaultMobileTheme;
		this.currentLabel = defaultFamily;
		this.currentLabelValue = defaultMode;
		// A saved mobile theme resets the desktop theme to the default; buildToolbar2 then applies
		// the panel's own saved names.
		if (this.mobileThemeName != null && !this.mobileThemeName.isEmpty()) {
			this.desktopThemeName = UIThemes.DEFAULT_DESKTOP_NAME.name;
		}
		// A null title means registration failed; the page and launch panel then show the failure
		// text.
		this.title = WebSocketServer.registerTransactionProcessor(this.transactionProcessor);
		this.panelProps = Preference.getInstance().getDesignerParameters();
		// propListener follows later changes of the designer parameters, such as the insert style.
		this.panelProps.addPropListener(this.propListener);
		this.defaultInsertStyle = this.panelProps.getInt("gridInsertControlsStyle", 2);
		// Actions must exist before addToolbarItems and buildToolbar2 put them into menus.
		this.createMoveSizeActions();
		this.createGridActions();
		this.initActions();
		this.addToolbarItems();
		this.buildToolbar2();
		this.createComponentLabels();
		parent.setLayout(new FillLayout());
		// The outer sash splits the tree side from the designer side.
		final SashForm sash = new SashForm(parent, 65792);
		this.mainSash = sash;
		final Composite treeSide = new Composite(sash, 0);
		final GridLayout treeLayout = new GridLayout(2, false);
		treeLayout.horizontalSpacing = 0;
		treeLayout.marginHeight = 0;
		treeLayout.marginWidth = 0;
		treeSide.setLayout(treeLayout);
		final SashForm innerSash = new SashForm(treeSide, 66048);
		this.leftSash = innerSash;
		innerSash.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		final LineWidget verticalLine = new LineWidget(treeSide, false, 0, -1);
		verticalLine.setLayoutData(new GridData(16777216, GridData.FILL, false, true));
		final GridLayout structureLayout = new GridLayout(1, false);
		structureLayout.verticalSpacing = 0;
		structureLayout.marginHeight = 0;
		structureLayout.marginWidth = 0;
		final Composite treeSection = new Composite(innerSash, 0);
		treeSection.setLayout(structureLayout);
		this.createStructureHeader(treeSection);
		final LineWidget firstHorizontal = new LineWidget(treeSection, true, 0, -1);
		firstHorizontal.setLayoutData(new GridData(GridData.FILL, 16777216, true, false));
		final GridLayout propsLayout = new GridLayout(1, false);
		propsLayout.marginHeight = 0;
		propsLayout.marginWidth = 0;
		propsLayout.verticalSpacing = 0;
		final Composite propsSection = new Composite(innerSash, 0);
		propsSection.setLayout(propsLayout);
		final LineWidget secondHorizontal = new LineWidget(propsSection, true, 0, -1);
		secondHorizontal.setLayoutData(new GridData(GridData.FILL, 16777216, true, false));
		final Composite propertiesArea = new Composite(propsSection, 0);
		propertiesArea.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		propertiesArea.setLayout(new FillLayout());
		// Without a property editor the editor cannot work, so this fails hard.
		try {
			this.propertyEditor = new PropertyEditor(this, propertiesArea, Activator.setupPanel, true, true, null);
		} catch (final Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}
		this.propertyEditor.setFixedTooltips();
		innerSash.setWeights(new int[] { 5, 5 });
		final Composite contentSide = new Composite(sash, 0);
		final GridLayout contentLayout = new GridLayout(2, false);
		contentLayout.horizontalSpacing = 0;
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentSide.setLayout(contentLayout);
		final LineWidget contentVertical = new LineWidget(contentSide, false, 0, -1);
		contentVertical.setLayoutData(new GridData(16777216, GridData.FILL, false, true));
		// The saved zoom is taken only within 5 to 1000; otherwise the default of 100 stays.
		final int savedZoom = ((IEUICompCommon) this.panel).getEditorPropCnr(true).getInt("zoomLevel");
		if (savedZoom >= 5 && savedZoom <= 1000) {
			this.zoomPercent = savedZoom;
		}
		// Either the launch panel or the embedded browser fills the content side.
		if (PanelEditor.external) {
			this.contentComposite = this.createLaunchPanel(contentSide);
		} else {
			this.contentComposite = this.createBrowserPanel(contentSide);
		}
		final IzSubMenu componentAlignMenu = new IzSubMenu("Component alignment",
				this.appUI.getImage("comp_align_left.gif"));
		final IzSubMenu alignMenu = new IzSubMenu("Align components", this.appUI.getImage("alignleft.png"));
		final IzSubMenu distributeMenu = new IzSubMenu("Distribute components",
				this.appUI.getImage("distribute_horizontal_centers.gif"));
		final IzSubMenu absoluteMenu = new IzSubMenu("Absolute layout", this.appUI.getImage("absolute_edit.png"));
		final IzSubMenu gridMenu = new IzSubMenu("Grid", this.appUI.getImage("grid_edit.gif"));
		final IzSubMenu showMenu = new IzSubMenu("Show", this.appUI.getImage("show.gif"));
		// Shared menu head: the add submenus, selection actions and the submenus filled below.
		this.cachedSelection = new Object[] { this.alignmentSubMenu, this.alignComponentsSubMenu, this.containerMenu,
				null, this.selectNextAction, this.keyboardAction, null, this.selectParentAction, this.selectChildAction,
				null, showMenu, null, componentAlignMenu, alignMenu, distributeMenu, null, absoluteMenu, gridMenu };
		// Built after cachedSelection, which it uses.
		this.createContextMenu();
		showMenu.add(this.cropAction, null, this.refreshAction, this.anchorAction, this.offsetAction,
				this.containerAction, this.groupAction, this.containerResetAction, this.heightAction, null);
		for (final PartAction action : this.extraActionsBefore) {
			showMenu.add(action);
		}
		showMenu.addSeparator();
		for (final PartAction action : this.extraActionsAfter) {
			showMenu.add(action);
		}
		gridMenu.add(this.alignBottomAction2, null, this.gridDeleteAction, this.gridCutAction, null,
				this.gridAlignStartAction, this.alignLeftAction, null, this.alignRightAction, this.alignTopAction, null,
				this.extendOverwriteHorzAction, this.disconnectAction, null, this.duplicateAction2,
				this.extendInsertVertAction, null, this.alignLeftAction2, this.gridAction, null, this.alignRightAction2,
				this.centerAction2);
		absoluteMenu.add(this.absoluteAction, this.copyAction2, null, this.absoluteSizeAction, this.absoluteAlignAction,
				null, this.absoluteDistributeAction);
		componentAlignMenu.add(this.alignHorzLeftAction, this.alignCenterComp, this.alignHorzRightAction,
				this.alignFillComp, null, this.alignTopComp, this.alignMiddleComp, this.alignBottomComp,
				this.alignVFillComp);
		alignMenu.add(this.alignLeft, this.alignBottomEdgeAction, this.alignRight, null,
				this.alignRightEdgeAction, this.alignCentersHAction, this.alignBottom, null, this.alignWidth,
				this.alignHeight, this.alignSize);
		distributeMenu.add(this.centerAction, this.distributeCentersAction);
		// Default split of 2 to 5, replaced by the saved weights if there are any.
		this.mainSash.setWeights(new int[] { 2, 5 });
		this.restoreSashWeights(this.restoreMemento);
		// Loads the saved view state, which onEditorReady applies once the designer is ready.
		this.loadViewState(this.restoreMemento);
		// Restores the tree's expansion and selection from the memento.
		PropHelper.restoreTree(this.fileResource, this.restoreMemento, "treeSelection", this.viewer, this.panel);
		this.restoreLastComponent();
		this.initLanguage();
		// Last, so a browser made on the retry gets its functions and the context menu.
		this.ensureBrowserComposite();
	}

	private void createContextMenu() {
		// The menu is attached to the current content composite; ensureBrowserComposite builds it
		// again for a new browser.
		this.contextMenu = new IzMenu(this.contentComposite);
		this.contextMenu.setMenu(this.contentComposite, false).omitDisabled()
				.addMenuListener(() -> this.prepareContextMenu()).addItems(this.cachedSelection, null, this.cutAction,
						this.copyAction, this.pasteBeforeAction, this.pasteAction, this.pasteAfterAction, null,
						this.deleteAction, null, this.alignBottomAction);
	}

	private void ensureBrowserComposite() {
		// The retry only applies to the embedded browser.
		if (PanelEditor.external) {
			return;
		}
		if (this.contentComposite != null && !(this.contentComposite instanceof Browser)) {
			// On success the browser is bound, becomes the content composite, and gets its context
			// menu.
			SWTHelper.retryBrowserOnce(this.contentComposite, this.appUI.widgetBackground, browser -> {
				this.bindBrowserFunctions(browser);
				this.contentComposite = browser;
				this.createContextMenu();
			});
		}
	}

	private void prepareContextMenu() {
		// Brings every action state shown in the context menus up to date before they open.
		this.updateComponentEnablement();
		this.refreshActionStates();
		this.updateGridActions();
		this.updateEnablement();
	}

	public void setIncludeStyles(final boolean enabled) {
		// Only a real change updates the button and the preference and refreshes the tree so the
		// filter applies.
		if (enabled != this.autoSaveFlag) {
			this.autoSaveFlag = enabled;
			this.includeStylesButton.setSelection(enabled);
			Activator.getInstance().getPreferenceStore().setValue("panel.editor.includeStyles", enabled);
			this.viewer.refresh();
		}
	}

	public boolean areStylesIncluded() {
		return this.autoSaveFlag;
	}

	public FilteredCommonViewer getTreeViewer() {
		return this.viewer;
	}

	private void createStructureHeader(final Composite parent) {
		// Builds the structure header (title, filter field, styles button) above the tree, then
		// the tree itself.
		final GridData headerLayout = new GridData(GridData.FILL, GridData.FILL, true, false);
		headerLayout.heightHint = this.appUI.cyProperty() + 6;
		final GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = this.appUI.s4();
		layout.marginWidth = layout.horizontalSpacing / 2;
		layout.marginHeight = 0;
		final Composite header = new Composite(parent, 0);
		header.setLayoutData(headerLayout);
		header.setLayout(layout);
		this.appUI.applyHeaderGradient(header);
		final CLabel label = new CLabel(header, 0);
		label.setLayoutData(new GridData(16384, GridData.FILL, false, true));
		label.setImage(this.appUI.getImage("panel_structure.gif"));
		label.setText("Structure      ");
		label.setToolTipText("Right-click to show the Structure context menu");
		this.appUI.applyHeaderGradient(label);
		// Right-clicking the Structure label opens the expand and collapse menu.
		this.dropdownMenu = new IzMenu(label);
		this.dropdownMenu.setMenu(label, false);
		this.componentFilter = new IzFilter(header);
		this.componentFilter.setLayoutData(new GridData(GridData.FILL, 16777216, true, true));
		this.autoSaveFlag = Activator.getInstance().getPreferenceStore().getBoolean("panel.editor.includeStyles");
		// Hides designers of style containers unless styles are included.
		final ViewerFilter stylesFilter = new ViewerFilter() {
			@Override
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				if (element instanceof DesignerProp
						&& ((DesignerProp) element).getPropCnr() instanceof EditorStyles) {
					return PanelEditor.this.autoSaveFlag;
				}
				return true;
			}
		};
		final GridData buttonLayout = new GridData(16384, 16777216, false, true);
		// The button handler passes the negation of the button's selection to setIncludeStyles.
		this.includeStylesButton = new FlatToolbarButton(header, this.appUI.imageStyles,
				button -> this.setIncludeStyles(!button.getSelection()));
		this.includeStylesButton.setToolTipText("Include Styles");
		this.includeStylesButton.setLayoutData(buttonLayout);
		this.includeStylesButton.setSelection(this.autoSaveFlag);
		final LineWidget horizontal = new LineWidget(parent, true, 0, -1);
		horizontal.setLayoutData(new GridData(GridData.FILL, 16777216, true, false));
		// The tree is filtered by the text in componentFilter.
		this.viewer = this.createFilteredCommonViewer(parent, this.componentFilter);
		this.viewer.addFilter(stylesFilter);
		this.getMultiSelectionProvider().setDefaultProvider(this.viewer);
		ViewerToolTipSupport.enableFor(this.viewer);
		// The tree's context menu starts with the shared head and ends with the externalize texts
		// action.
		this.registerViewer(this.viewer, 0, new ContextMenuContributorAdapter() {
			@Override
			public void prependMenuItems(final Viewer viewer, final IzMenu menu, final DesignerProp element) {
				PanelEditor.this.prepareContextMenu();
				menu.addItems(PanelEditor.this.cachedSelection);
			}

			@Override
			public void appendMenuItems(final Viewer viewer, final IzMenu menu, final DesignerProp element) {
				menu.addSeparator().add(PanelEditor.this.alignBottomAction);
			}
		});
		this.viewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		this.dropdownMenu.add(new ExpandAllAction(this, this.viewer));
		this.dropdownMenu.add(new CollapseAllAction(this, this.viewer));
		final DesignerProp designer = ((IPropDesigner) this.panel).getDesigner();
		this.viewer.setComparator(new ViewerComparator());
		// The panel's designer stays visible whatever the filter text.
		this.viewer.getFilterInstance().addUnfiltered(designer);
		// The tree's single root is the panel's designer.
		this.viewer.setInput(new Object[] { designer });
		this.viewer.expandAll();
	}

	@Override
	protected void selectionChangedEx(final SelectionChangedEvent event) {
		if (this.propertyEditor != null && this.viewer != null) {
			// Shows the selection in the property editor and gets the containers it now edits.
			final PropCnr[] propCnrs = this.propertyEditor.setViewerEditedProperties(this.viewer);
			final ClientSideEditor clientEditor = this.getClientEditor();
			// Without a designer session, actions fall back to the tree selection.
			if (clientEditor == null) {
				this.alignToMarked = false;
			} else if (!this.savingFlag && !Arrays.equals(propCnrs, this.editedProps)) {
				// A user-made selection change rebuilds the marks from the selected components and
				// turns mark mode off.
				this.alignToMarked = false;
				this.markedComponents.clear();
				for (PropCnr propCnr : propCnrs) {
					// A selected style container stands for the component that owns it.
					if (propCnr instanceof Styles) {
						propCnr = propCnr.getParent();
					}
					if (propCnr instanceof IEUICompCommon && ((IEUICompCommon) propCnr).canMark()) {
						this.markedComponents.add((UIComp) propCnr);
					}
				}
				// Sends the new marks to the designer.
				clientEditor.setMarkedComponents(this.markedComponents);
			}
			// Remembered so the next event can tell whether the selection really changed.
			this.editedProps = propCnrs;
		}
	}

	public ArrayList<DesignerProp> getMarkedComponents() {
		// Returns the designers of the marks that still exist, in mark order.
		final ArrayList<DesignerProp> result = new ArrayList<>();
		for (final UIComp component : this.markedComponents) {
			if (!component.isDisposed()) {
				result.add(((IPropDesigner) component).getDesigner());
			}
		}
		return result;
	}

	private void resetComponentCache() {
		// Zero times make the next getTargetComponents build fresh lists.
		this.lastLoadTime = 0L;
		this.componentsCacheTime = 0L;
		this.hiddenComponents = null;
		this.visibleComponents = null;
	}

	List<UIComp> getTargetComponents(final boolean marked, final boolean useCache) {
		// Returns the marks or the tree selection as an unmodifiable list. With useCache, a list
		// built less than 500,000,000 ns (half a second) ago is reused, one cache for the marks
		// and one for the selection.
		final long now = System.nanoTime();
		if (useCache) {
			if (marked) {
				if (now - this.componentsCacheTime < 500000000L && this.visibleComponents != null) {
					return this.visibleComponents;
				}
			} else if (now - this.lastLoadTime < 500000000L && this.hiddenComponents != null) {
				return this.hiddenComponents;
			}
		}
		final List<UIComp> result = new ArrayList<>();
		UIComp firstComponent = null;
		if (marked) {
			for (final UIComp component : this.markedComponents) {
				if (!component.isDisposed()) {
					result.add(component);
				}
			}
		} else if (this.viewer != null) {
			// The selection counts only if it holds nothing but components; any other entry
			// empties the list.
			for (final GProp selected : Activator.getSelectedGProps(this.viewer.getSelection())) {
				if (!(selected instanceof UIComp)) {
					result.clear();
					break;
				}
				if (firstComponent == null) {
					firstComponent = (UIComp) selected;
				}
				result.add((UIComp) selected);
			}
		}
		// Unmodifiable, because the same list is handed to every caller during the cache period.
		final List<UIComp> unmodifiableResult = Collections.unmodifiableList(result);
		if (marked) {
			this.componentsCacheTime = now;
			this.visibleComponents = unmodifiableResult;
		} else {
			this.lastLoadTime = now;
			this.hiddenComponents = unmodifiableResult;
		}
		return unmodifiableResult;
	}

    void loadMarkedComponents(final ReadTransaction tx) {
        // Reads a count, then one key per mark sent by the designer.
        markedComponents.clear();
        for (int i = tx.readUnsigned(); --i >= 0;) {
            String key = tx.readString();
            // Keys are cut from the first occurrence of the components atom name onward, giving a
            // path relative to the panel; a key without it stands for the panel.
            final int p = key.indexOf(Atom.COMPONENTS.getAtomName());
            final GProp prop;
            if (p < 0) {
                prop = panel;
            } else {
                key = key.substring(p);
                prop = panel.getPropFromPath(key);
            }
            if (prop instanceof UIComp) {
                final UIComp comp = (UIComp) prop;
                markedComponents.add(comp);
            } else {
                // Keys that do not resolve to a component are logged and skipped.
                ILog.SEVERE("Marked component '" + key + "' is not UIComp: " + prop);
            }
        }
        // Marks sent by the designer switch actions to work on the marks.
        alignToMarked = !markedComponents.isEmpty();

        // Selecting the marked designers in the tree must not make selectionChangedEx rebuild the
        // marks and send them back.
        savingFlag = true;
        final ArrayList props = new ArrayList<>();
        for (final UIComp comp : markedComponents) {
            if (comp instanceof IPropDesigner) {
                final IPropDesigner iPropDesigner = (IPropDesigner) comp;
                props.add(iPropDesigner.getDesigner());
            }
        }
        final int setCount = PropHelper.setSelection(viewer, props);
        savingFlag = false;
        updateStatesEx();
        // Checked only when assertions are enabled: every mark should have been selected in the
        // tree.
        assert setCount == props.size() : "Failed setting selection, got " + setCount + " items instead of " + props.size()
                + " marks: " + Arrays.toString(markedComponents.toArray());
    }

    void moveCursor(final int x, final int y) {
        final Display display = Display.getCurrent();
        if (display.getThread() != Thread.currentThread()) {
            display.syncExec(() -> moveCursor(x, y)); // call recursively...
        } else {
            final Point pos = display.getCursorLocation();
            // Shifts the screen cursor by x and y pixels from where it is.
            display.setCursorLocation(pos.x + x, pos.y + y);
        }
    }

    @Override
    public void doComplexOperationSelection(final GProp<?>[] props) {
        // Selects in the tree the designers of the properties an operation touched.
        PropHelper.setSelection(viewer, PropHelper.getDesignerProps(props));
    }

    void handleDrop(final ReadTransaction tx) {
        final DropInfo drop;
        try {
            // A drop that cannot be read is logged and ignored.
            drop = new DropInfo(tx, this, panel);
        } catch (final Exception ex) {
            ILog.SEVERE(getClass(), ex.getMessage());
            return;
        }
        // A link drop opens the link dialog for the target container after the editor and the tree
        // get focus.
        if (drop.isLink) {
            final ClientSideEditor clientEditor = getClientEditor();
            if (clientEditor != null) {
                getSite().getPage().activate(PanelEditor.this);
                viewer.getControl().setFocus();
                clientEditor.getModel().getLinkData(drop.getTargetContainer()).doLink(true, getShell(), true);
            }
        } else {
            // Dropped components become the marks and the tree selection, and actions switch to
            // working on the marks.
            final UIComp[] comps = drop.getDroppedComponents();
            if (comps != null) {
                viewer.refresh();
                alignToMarked = true;
                markedComponents.clear();
                markedComponents.addAll(List.of(comps));

                // Same guard as in loadMarkedComponents, so the selection change does not echo
                // back to the designer.
                savingFlag = true;
                final ArrayList props = new ArrayList<>();
                for (final UIComp comp : markedComponents) {
                    props.add(((IPropDesigner) comp).getDesigner());
                }
                final int setCount = PropHelper.setSelection(viewer, props);
                savingFlag = false;
                updateStatesEx();
                // Kept so the next selection event can tell a real change apart.
                editedProps = propertyEditor.setViewerEditedProperties(viewer);
                final ClientSideEditor clientEditor = getClientEditor();
                if (clientEditor != null) {
                    // With a session, editedProps holds the dropped components and the designer
                    // gets the new marks.
                    editedProps = comps.clone();
                    clientEditor.setMarkedComponents(markedComponents);
                }
                assert setCount == props.size() : "Failed setting selection, got " + setCount + " items instead of "
                        + props.size() + " marks: " + Arrays.toString(markedComponents.toArray());
            }
        }
    }

    @Override
    protected void updateStatesEx() {
        updateSelectionActionsEnabled();

        // The panel kind is read again because it can change.
        mobileMode = panel.isMobileType();
        // The component tool item is only updated when the mode changes; for example, a value
        // going from 0 to 1 flips it to mobile.
        if (mobileState < 0 || (mobileState != 0) != mobileMode) {
            mobileState = mobileMode ? 1 : 0;
            updateContainerToolItem();
        }
        updateLayoutMenu();
        updateLanguageTables();
        updateAlignmentActions();
        updateAlignActionStates();
        updateCastMenu();
    }

    @Override
    public boolean doOpen(final GProp<?>[] props) {
        // Focuses the tree and selects and reveals the given properties.
        viewer.getControl().setFocus();
        PropHelper.selectPropsAndFocusTreeViewer(props, viewer);
        return true;
    }

    @Override
    public boolean doOpen(final GProp<?> prop, final int mode, final String hint) {
        // setFocus returns a negative value when the property could not be focused.
        if (setFocus(panel, viewer, componentFilter, propertyEditor, prop, mode, hint) >= 0) {
            return true;
        }
        return false;
    }

    void setInsertControlsStyle(final int style) {
        // Stored by other code; the radio item and tooltip follow.
        defaultInsertStyle = style;
        dropdownListener.setDefaultSelected(insertStyleItems[defaultInsertStyle = style]);
        updateDropTooltip(style);
    }

    private void onGridPropsChanged(final GEvent e) {
        final int style = panelProps.getInt("gridInsertControlsStyle");
        // Reacts to designer parameter changes: the insert style, the selection settings, the grid
        // size mode and the toggles are re-read.
        if (style != defaultInsertStyle) {
            defaultInsertStyle = style;
            dropdownListener.setDefaultSelected(insertStyleItems[defaultInsertStyle = style]);
        }
        loadSelectionSettings();
        gridSizeItem.setSelection(panelProps.getInt("gridSizeMode", 0) != 0);
        updateToggleStates();
    }

    @Override
    protected void performPrint() {
        final ClientSideEditor clientEditor = getClientEditor();
        if (clientEditor != null) {
            clientEditor.print();
        }
    }

    private void createAlignActions() {
        // Modes are negative, so alignComponents uses marks or selection as alignToMarked says.
        alignLeft = new LayoutModeAction("&Left", "alignleft.png", -4, SWT.MOD1 | SWT.ARROW_LEFT);
        alignBottomEdgeAction = new LayoutModeAction("&Center", "aligncenter.png", -44, SWT.MOD1 | SWT.SHIFT
                | SWT.ARROW_LEFT);
        alignRight = new LayoutModeAction("&Right", "alignright.png", -6, SWT.MOD1 | SWT.ARROW_RIGHT);
        alignRightEdgeAction = new LayoutModeAction("&Top", "aligntop.png", -8, SWT.MOD1 | SWT.ARROW_UP);
        alignCentersHAction = new LayoutModeAction("&Middle", "alignmid.png", -88, SWT.MOD1 | SWT.SHIFT
                | SWT.ARROW_UP);
        alignBottom = new LayoutModeAction("&Bottom", "alignbottom.png", -2, SWT.MOD1 | SWT.ARROW_DOWN);
        alignWidth = new LayoutModeAction("&Width", "alignwidth.gif", -66, SWT.MOD1 | SWT.SHIFT | SWT.ARROW_RIGHT);
        alignHeight = new LayoutModeAction("&Height", "alignheight.gif", -22, SWT.MOD1 | SWT.SHIFT | SWT.ARROW_DOWN);
        alignSize = new LayoutModeAction("&Size", "alignsize.gif", -5, SWT.MOD2 | SWT.ARROW_RIGHT);
        alignToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        alignToolItem.setToolTipText("Align components");
        final DropdownSelectionListener dropdownSelectionListener = new DropdownSelectionListener(alignToolItem, true);
        dropdownSelectionListener.getMenu().omitDisabled();
        // Left is the entry the dropdown starts with.
        dropdownSelectionListener.setDefaultSelected(dropdownSelectionListener.add(alignLeft));
        dropdownSelectionListener.add(alignBottomEdgeAction);
        dropdownSelectionListener.add(alignRight);
        dropdownSelectionListener.addSeparator();
        dropdownSelectionListener.add(alignRightEdgeAction);
        dropdownSelectionListener.add(alignCentersHAction);
        dropdownSelectionListener.add(alignBottom);
        dropdownSelectionListener.addSeparator();
        dropdownSelectionListener.add(alignWidth);
        dropdownSelectionListener.add(alignHeight);
        dropdownSelectionListener.add(alignSize);
        dropdownSelectionListener.addSeparator();
        // Distribution places the components one after another with the gap from the designer
        // parameters.
        centerAction = new PartAction(this, "Distribute horizontally", ir.get("distribute_horizontal_spacing.gif"))
                .with(() -> distributeComponents(true, true));
        distributeCentersAction = new PartAction(this, "Distribute vertically", ir.get("distribute_vertical_spacing.gif"))
                .with(() -> distributeComponents(true, false));
        cancelMenuItem = new IzMenuItem(dropdownSelectionListener.getMenu(), SWT.CASCADE, "Distribute",
                appUI.getImage("distribute_horizontal_centers.gif"));
        final IzMenu cancelMenu = new IzMenu(cancelMenuItem);
        cancelMenuItem.setMenu(cancelMenu);
        new IzMenuItem(cancelMenu, centerAction);
        new IzMenuItem(cancelMenu, distributeCentersAction);
    }

    private void updateAlignActionStates() {
        // Each open or update checks every mode without changing anything.
        final List<UIComp> comps = getTargetComponents(alignToMarked, false);
        // At least two components are needed, none may be a panel, and each must have bounds.
        boolean alignedOK = comps.size() >= 2, canDistribute = true;
        if (alignedOK) {
            for (final Iterator<UIComp> it = comps.iterator(); it.hasNext();) {
                final UIComp comp = it.next();
                if (comp instanceof UIPanelBase || !(comp instanceof IEUICompCommon)
                        || (((IEUICompCommon) comp).getBounds() == null)) {
                    alignedOK = false;
                }
                // Distributing also needs every layout to accept a position.
                canDistribute &= comp.getLayout() != null && comp.getLayout().canSetPosition();
            }
        }
        final boolean en1, en2, en3, en4, en5, en6, en7, en8, en9, en10, en11;
        alignLeft.setEnabled(en1 = alignedOK && alignComponents(false, -4));
        alignBottomEdgeAction.setEnabled(en2 = alignedOK && alignComponents(false, -44));
        alignRight.setEnabled(en3 = alignedOK && alignComponents(false, -6));
        alignRightEdgeAction.setEnabled(en4 = alignedOK && alignComponents(false, -8));
        alignCentersHAction.setEnabled(en5 = alignedOK && alignComponents(false, -88));
        alignBottom.setEnabled(en6 = alignedOK && alignComponents(false, -2));
        alignWidth.setEnabled(en7 = alignedOK && alignComponents(false, -66));
        alignHeight.setEnabled(en8 = alignedOK && alignComponents(false, -22));
        alignSize.setEnabled(en9 = alignedOK && alignComponents(false, -5));
        centerAction.setEnabled(en10 = canDistribute && alignedOK && distributeComponents(false, true));
        distributeCentersAction.setEnabled(en11 = canDistribute && alignedOK && distributeComponents(false, false));
        // The tool item is enabled only if some action in it is enabled.
        alignToolItem.setEnabled(alignedOK
                && (en1 || en2 || en3 || en4 || en5 || en6 || en7 || en8 || en9 || en10 || en11));
    }

    /**
     * Aligns the target components to the first one in the list. It returns false for fewer than
     * two components, for an unknown mode, or if any component is a panel, is not IEUICompCommon,
     * or lacks layout data, bounds or parent client bounds.
     */
    boolean alignComponents(final boolean execute, final int mode) {
        // Positive modes always use the marks; the negative modes of the actions follow
        // alignToMarked. The cache is used only when executing.
        final List<UIComp> comps = getTargetComponents(mode > 0 || alignToMarked, execute);
        if (comps.size() < 2) {
            return false;
        }
        for (final Iterator<UIComp> it = comps.iterator(); it.hasNext();) {
            final UIComp comp = it.next();
            // Every component needs layout data, its bounds and its parent's client bounds, and
            // none may be a panel.
            if (comp instanceof UIPanelBase || !(comp instanceof IEUICompCommon) || comp.getLayout() == null
                    || (((IEUICompCommon) comp).getBounds() == null)
                    || (((IEUICompCommon) comp).getParentClientBounds() == null)) {
                return false; // not standard display component, not in unit' screen coordinates
            }
        }
        // Example: mode -44 gives n = 44; index 0 holds 4 and does not match, so the loop steps to
        // index 2, which holds 44, and the label at index 3 is "horizontal center".
        String lab = null;
        // alignmentLabels alternates an Integer mode and its String label, so the loop advances i
        // twice per pass. The mode is matched by absolute value, which is why the actions can pass
        // negative modes.
        for (int i = 0, n = Math.abs(mode); i < alignmentLabels.length; i++) {
            if (((Integer) alignmentLabels[i++]).intValue() == n) {
                lab = (String) alignmentLabels[i];
                break;
            }
        }
        // Modes not listed in alignmentLabels cannot be aligned.
        if (lab == null) {
            return false; // mode was not recognized
        }

        // The first component is the reference for all the others.
        final GRect r0 = ((IEUICompCommon) comps.get(0)).getBounds();
        if (r0 == null) {
            return false;
        }

        // Checks build no operation; executing collects all changes into one operation.
        final ComplexOperation op = execute ? new ComplexOperation("Align components " + lab, null, this) : null;
        boolean bOK = false;
        for (int i = comps.size(); --i > 0;) { // r0 is listed first in the list
            final IEUICompCommon comp = (IEUICompCommon) comps.get(i);
            final GRect ro = comp.getBounds();
            final GRect pr = comp.getParentClientBounds();
            if (ro == null || pr == null) {
                continue;
            }

            // Requested positions are made relative to the parent's client area.
            final int px = pr.getX(), py = pr.getY();

            Integer reqX = null, reqY = null, reqW = null, reqH = null;
            // Example for right (6): with the reference at x=100 and width 80, a component 50 wide
            // in a parent whose client area starts at x=20 gets 100+80-50-20 = 110.
            switch (Math.abs(mode)) {
            case 4: // align left edges
                reqX = r0.getX() - px;
                break;
            case 6:
                reqX = r0.getX() + r0.getCX() - ro.getCX() - px;
                break;
            case 8:
                reqY = r0.getY() - py;
                break;
            case 2:
                reqY = r0.getY() + r0.getCY() - ro.getCY() - py;
                break;
            case 44:
                // Center (44) with the same numbers gives 100 + (80-50)/2 - 20 = 95.
                reqX = r0.getX() + ((r0.getCX() - ro.getCX()) / 2) - px;
                break;
            case 88:
                reqY = r0.getY() + ((r0.getCY() - ro.getCY()) / 2) - py;
                break;
            // Size (5) copies both width and height; width (66) and height (22) copy only one.
            case 5:
                reqW = r0.getCX();
                reqH = r0.getCY();
                break;
            case 66:
                reqW = r0.getCX();
                break;
            case 22:
                reqH = r0.getCY();
                break;
            default:
            }
            boolean b = false;
            LayoutProp layoutProp = comp.getLayout();
            if (reqX != null || reqY != null) { // caller may want only size set
                if (layoutProp.canSetPosition()) {
                    final GUnit x = reqX == null ? null : new GUnit(reqX);
                    final GUnit y = reqY == null ? null : new GUnit(reqY);
                    // Checks only ask whether the layout accepts a position; executing applies it.
                    b = !execute || layoutProp.setPosition(x, y, op);
                }
            }
            // Size is set only when the layout accepts the requested width or height.
            if (reqW != null && layoutProp.canSetWidth()
                    || reqH != null && layoutProp.canSetHeight()) {
                final GUnit w = reqW == null ? null : new GUnit(reqW);
                final GUnit h = reqH == null ? null : new GUnit(reqH);
                b = !execute || layoutProp.setSize(w, h, op);
            }
            // True if any component could be aligned.
            bOK |= b;
        }
        // The operation is executed as soon as one was created, that is, whenever executing.
        if (op != null) {
            PropHelper.executeOperation(getShell(), op);
        }
        return bOK;
    }

    private boolean distributeComponents(final boolean execute, final boolean horizontally) {
        // Same target choice as the align actions.
        final List<UIComp> comps = getTargetComponents(alignToMarked, execute);
        if (comps.size() < 2) {
            return false;
        }
        for (final Iterator<UIComp> it = comps.iterator(); it.hasNext();) {
            final UIComp comp = it.next();
            // Every component must accept a position, have bounds and parent bounds, and not be a
            // panel.
            if (!comp.getLayout().canSetPosition() || (comp instanceof UIPanelBase)
                    || !(comp instanceof IEUICompCommon)
                    || (((IEUICompCommon) comp).getBounds() == null)
                    || (((IEUICompCommon) comp).getParentClientBounds() == null)) {
                return false; // not standard display component, not in unit' screen coordinates
            }
        }
        if (!execute) {
            return true;
        }

        final PropCnr options = Preference.getInstance().getDesignerParameters();
        // Gaps come from the designer parameters, 5 by default.
        final int dx = options.getInt("cxDistribute", 5), dy = options.getInt("cyDistribute", 5);

        final GRect r0 = ((IEUICompCommon) comps.get(0)).getBounds();
        // Example: a first component at x=10, 100 wide, with a gap of 5, puts the next one at 115;
        // a 40-wide component there moves the next position to 160.
        int x = r0.getX() + r0.getCX() + dx, y = r0.getY() + r0.getCY() + dy;

        GUnit reqX = null, reqY = null;
        final ComplexOperation op = new ComplexOperation("Distribute components "
                + (horizontally ? "horizontally" : "vertically"), null, this);
        // Components are placed in list order, not by their current position.
        for (int i = 1, n = comps.size(); i < n; i++) {
            final IEUICompCommon comp = (IEUICompCommon) comps.get(i);
            final GRect ro = comp.getBounds();
            final GRect pr = comp.getParentClientBounds();
            if (horizontally) {
                reqX = new GUnit(x - pr.getX());
                x += ro.getCX() + dx;
            } else {
                reqY = new GUnit(y - pr.getY());
                y += ro.getCY() + dy;
            }
            // Only the distribution direction is set; the other coordinate stays null.
            comp.getLayout().setPosition(reqX, reqY, op);
        }
        PropHelper.executeOperation(getShell(), op);
        return true;
    }

    private void createComponentAlignActions() {
        // Modes negative as for AlignAction; the absolute value picks horizontal (4, 44, 6, 66) or
        // vertical (8, 88, 2, 22) specs.
        alignHorzLeftAction = new AlignAction("&Left", "comp_align_left.gif", -4, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_LEFT);
        alignCenterComp = new AlignAction("&Center", "comp_align_hcenter.gif", -44, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_LEFT);
        alignHorzRightAction = new AlignAction("&Right", "comp_align_right.gif", -6, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_RIGHT);
        alignFillComp = new AlignAction("&Fill", "comp_align_hfill.gif", -66, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_RIGHT);
        alignTopComp = new AlignAction("&Top", "comp_align_top.gif", -8, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_UP);
        alignMiddleComp = new AlignAction("&Middle", "comp_align_vcenter.gif", -88, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_UP);
        alignBottomComp = new AlignAction("&Bottom", "comp_align_bottom.gif", -2, SWT.MOD3 | SWT.MOD1 | SWT.ARROW_DOWN);
        alignVFillComp = new AlignAction("F&ill", "comp_align_vfill.gif", -22, SWT.MOD3 | SWT.SHIFT | SWT.ARROW_DOWN);

        // The tool item's image follows the checked alignment, or shows a multi image for mixed
        // values.
        horizontalAlignItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        horizontalAlignItem.setImage(appUI.getImage("comp_align_left.gif"));
        horizontalAlignItem.setToolTipText("Horizontal component alignment");
        final DropdownSelectionListener dropdown = new DropdownSelectionListener(horizontalAlignItem, false);
        dropdown.getMenu().omitDisabled();
        // Indexes match the positions 1 to 4 minus one.
        dockMenuItems[0] = dropdown.add(alignHorzLeftAction);
        dockMenuItems[1] = dropdown.add(alignCenterComp);
        dockMenuItems[2] = dropdown.add(alignHorzRightAction);
        dropdown.addSeparator();
        dockMenuItems[3] = dropdown.add(alignFillComp);

        bottomToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        bottomToolItem.setImage(appUI.getImage("comp_align_top.gif"));
        bottomToolItem.setToolTipText("Vertical component alignment");
        final DropdownSelectionListener dropdownBottom = new DropdownSelectionListener(bottomToolItem, false);
        dropdownBottom.getMenu().omitDisabled();
        alignMenuItems[0] = dropdownBottom.add(alignTopComp);
        alignMenuItems[1] = dropdownBottom.add(alignMiddleComp);
        alignMenuItems[2] = dropdownBottom.add(alignBottomComp);
        dropdownBottom.addSeparator();
        alignMenuItems[3] = dropdownBottom.add(alignVFillComp);
    }

	private void updateAlignmentActions() {
		// Queries the horizontal and vertical alignment of the targets to set checks, enabled
		// states and the tool item images.
		List<UIComp> targets = this.getTargetComponents(alignToMarked, false);
		boolean canFillX = true;
		boolean canFillY = true;
		// Fill is offered only when every target can fill in that direction.
		for (UIComp uiComp : targets) {
			if (uiComp.canFillX() == false) {
				canFillX = false;
			}
			if (uiComp.canFillY() == false) {
				canFillY = false;
			}
		}
		// Example: all targets centered gives 2, so Center is checked and the actions are enabled;
		// -2 (forced values only) keeps Center checked but disables them; 0 (mixed) checks nothing
		// and shows the multi image.
		int i = this.alignComponents(false, 4, targets);
		final int k = Math.abs(i);
		final boolean b = i >= 0;
		alignHorzLeftAction.setChecked(k == 1);
		alignHorzLeftAction.setEnabled(b);
		alignCenterComp.setChecked(k == 2);
		alignCenterComp.setEnabled(b);
		alignHorzRightAction.setChecked(k == 3);
		alignHorzRightAction.setEnabled(b);
		alignFillComp.setChecked(k == 4);
		alignFillComp.setEnabled(b && canFillX);

		horizontalAlignItem.setEnabled(b);
		// For -1, k is 1, so the image of the first item is shown.
		horizontalAlignItem.setImage(0 == i
				? appUI.getImage("comp_align_hmulti.gif")
				: dockMenuItems[k > 0 ? k - 1 : 0].getImage());

		i = this.alignComponents(false, 8, targets);

		final int l = Math.abs(i);
		final boolean b2 = i >= 0;

		alignTopComp.setChecked(l == 1);
		alignTopComp.setEnabled(b2);
		alignMiddleComp.setChecked(l == 2);
		alignMiddleComp.setEnabled(b2);
		alignBottomComp.setChecked(l == 3);
		alignBottomComp.setEnabled(b2);
		alignVFillComp.setChecked(l == 4);
		alignVFillComp.setEnabled(b2 && canFillY);

		bottomToolItem.setEnabled(b2);
		bottomToolItem.setImage(0 == i
				? appUI.getImage("comp_align_vmulti.gif")
				: alignMenuItems[l > 0 ? l - 1 : 0].getImage());
	}

	/**
	 * Queries or applies an alignment mode on the given components.
	 * 
	 * @param cond
	 *            <code>true</code> to apply the alignment; <code>false</code> to only query it
	 * @param trigger
	 *            the align mode, looked up in {@link #alignmentSpecs}
	 * @param targets
	 *            the components, or {@code null} to collect them
	 * @return the shared alignment value, 0 when the values differ and -1 when the components
	 *         cannot be aligned; a positive value is negated when no component reported an
	 *         alignment through its layout data
	 */
	int alignComponents(boolean cond, int trigger, List<UIComp> targets) {
		// Without given targets, a positive trigger uses the marks.
		if (targets == null) {
			targets = this.getTargetComponents(trigger > 0, cond);
		}
		if (targets.isEmpty()) {
			return -1;
		}

		ComplexOperation operation = null;
		boolean yFlag = false;

		// only common components can be aligned
		for (UIComp uiComp : targets) {
			// Components that are not common components make the whole group unalignable.
			if (!(uiComp instanceof IEUICompCommon)) {
				return -1;
			}
		}

		// Example: trigger -66 gives 66, which the specs map to horizontal, position 4 and
		// "horizontal fill".
		int alignValue = Math.abs(trigger);
		String actionString = null;
		for (int i = 0; i < alignmentSpecs.length; i += 4) {
			if (((Integer) alignmentSpecs[i]).intValue() == alignValue) {
				yFlag = ((Boolean) alignmentSpecs[i + 1]).booleanValue();
				alignValue = ((Integer) alignmentSpecs[i + 2]).intValue();
				actionString = (String) alignmentSpecs[i + 3];
				break;
			}
		}
		if (actionString == null) {
			return -1;
		}

		// Only a real change builds an operation.
		if (cond) {
			operation = new ComplexOperation("Set component alignment to " + actionString, null,
					this);
		}

		int result = 0;
		// canForce2 records whether any component reported its alignment through layout data
		// instead of a forced value.
		boolean firstIter = true, canForce2 = false;
		for (UIComp uiComp : targets) {
			int i = 0;
			// A component that cannot change its alignment reports the value it is forced to.
			if (yFlag && uiComp.canAlignY() == false) {
				i = uiComp.getForcedAlignY();
			} else if (yFlag == false && uiComp.canAlignX() == false) {
				i = uiComp.getForcedAlignX();
			} else {
				final LayoutProp info = uiComp.getLayout();
				if (yFlag) {
					if (info instanceof ILayoutDataAlignY) {
						// When querying, a missing alignY reads as the trigger's own position;
						// when executing, setAlignY returns the value set.
						i = !cond ? info.getInt(Atom.get("alignY"), alignValue)
								: ((ILayoutDataAlignY) info).setAlignY(alignValue, operation);
					} else {
						i = -1;
					}
				} else {
					if (info instanceof ILayoutDataAlignX) {
						i = !cond ? info.getInt(Atom.get("alignX"), alignValue)
								: ((ILayoutDataAlignX) info).setAlignX(alignValue, operation);
					} else {
						i = -1;
					}
				}

				// A value from layout data, as opposed to a forced one.
				if (i > 0) {
					canForce2 = true;
				}
			}

			// failures do not mix with other results
			if (i < 0) {
				result = -1;
				break;
			} else if (firstIter) {
				firstIter = false;
				result = i;
			} else if (result != i) {
				// Different values give 0, meaning mixed.
				result = 0;
			}
		}

		if (operation != null) {
			// An operation that changed nothing only shows a notice.
			if (operation.hasPerformedAnOperation()) {
				PropHelper.executeOperation(this.getShell(), operation);
			} else {
				MessageDialog.openInformation(this.getShell(), "Align Operation",
						"The align operation did not produce changes.");
			}
			// The menu states are queried again after executing.
			this.updateAlignmentActions();
		} else if (result > 0 && canForce2 == false) {
			// A shared value coming only from forced alignments is returned negated, so callers
			// check it but disable the actions.
			result = -result;
		}

		return result;
	}

	private void createSelectionActions() {
		selectNextAction = new PartAction(this, "Select &next\tTab",
				ir.getWorkbenchShared("IMG_TOOL_FORWARD")).with(() -> selectSibling(true));
		keyboardAction = new PartAction(this, "Select &previous\tShift+Tab",
				ir.getWorkbenchShared("IMG_TOOL_BACK")).with(() -> selectSibling(false));
		selectParentAction = new PartAction(this, "Select parent &container under mouse-marked component\tAlt+PageUp",
				ir.get("selectParentUnderMouseMark.png")).with(() -> selectUnderMouseMark(true));
		selectChildAction = new PartAction(this, "Select child co&mponent under mouse-marked container\tAlt+PageDown",
				ir.get("selectChildUnderMouseMark.png")).with(() -> selectUnderMouseMark(false));
		// The four marking options are stored as booleans in the designer parameters.
		rectangleMarkComponentsAction = new PartAction(this, "&Rectangle marking intersection for components", IAction.AS_CHECK_BOX).with(() -> panelProps
				.setBool("isRectangleMarkIntersectionSufficient", rectangleMarkComponentsAction.isChecked()));
		rectangleMarkContainersAction = new PartAction(this, "R&ectangle marking intersection for containers", IAction.AS_CHECK_BOX).with(
				() -> panelProps.setBool("isRectangleMarkIntersectionSufficientC", rectangleMarkContainersAction.isChecked()));
		pathMarkComponentsAction = new PartAction(this, "P&ath marking intersection for components", IAction.AS_CHECK_BOX).with(
				() -> panelProps.setBool("isPathMarkIntersectionSufficient", pathMarkComponentsAction.isChecked()));
		pathMarkContainersAction = new PartAction(this, "Path &marking intersection for containers", IAction.AS_CHECK_BOX).with(
				() -> panelProps.setBool("isPathMarkIntersectionSufficientC", pathMarkContainersAction.isChecked()));
		// The checks start from the stored values.
		loadSelectionSettings();

		// create the drop down for the tool bar
		final ToolItem tool = new ToolItem(toolBar, SWT.DROP_DOWN);
		tool.setToolTipText("Selection tools and options");
		tool.setImage(appUI.getImage("select_control.gif"));
		DropdownSelectionListener listener = new DropdownSelectionListener(tool, false);
		listener.add(selectNextAction);
		listener.add(keyboardAction);
		listener.addSeparator();
		listener.add(rectangleMarkComponentsAction);
		listener.add(rectangleMarkContainersAction);
		listener.addSeparator();
		listener.add(pathMarkComponentsAction);
		listener.add(pathMarkContainersAction);
	}

	private void loadSelectionSettings() {
		// The options are off when nothing is stored.
		this.rectangleMarkComponentsAction.setChecked(panelProps.getBool("isRectangleMarkIntersectionSufficient", false));
		this.rectangleMarkContainersAction.setChecked(panelProps.getBool("isRectangleMarkIntersectionSufficientC", false));
		this.pathMarkComponentsAction.setChecked(panelProps.getBool("isPathMarkIntersectionSufficient", false));
		this.pathMarkContainersAction.setChecked(panelProps.getBool("isPathMarkIntersectionSufficientC", false));
	}

	/**
	 * Enables the actions selecting the parent and the child under the mouse mark.
	 */
	void setSelectParentChildEnabled(boolean parent, boolean child) {
		// The designer decides whether a parent or child lies under the mouse mark.
		this.selectParentAction.setEnabled(parent);
		this.selectChildAction.setEnabled(child);
	}

	private void selectUnderMouseMark(boolean parent) {
		// Without a session the action does nothing.
		final ClientSideEditor clientEditor = this.getClientEditor();
		if (clientEditor != null) {
			clientEditor.selectUnderMouseMark(parent);
		}
	}

	private void updateSelectionActionsEnabled() {
		// Next and previous need a designer session.
		final boolean b = this.getClientEditor() != null;
		this.selectNextAction.setEnabled(b);
		this.keyboardAction.setEnabled(b);
	}

	private void selectSibling(boolean next) {
		final ClientSideEditor clientEditor = this.getClientEditor();
		if (clientEditor != null) {
			clientEditor.selectSibling(next);
		}
	}

	private void createMoveSizeActions() {
		// The four checkbox actions set the horizontal and vertical move or size attribute; the
		// last one resets all of them.
		this.absoluteAction = new AbsoluteMoveSizeAction("Move &horizontally", "move_x.png", true,
				true);
		this.copyAction2 = new AbsoluteMoveSizeAction("Size h&orizontally", "size_x.png", false,
				true);
		this.absoluteSizeAction = new AbsoluteMoveSizeAction("Move &vertically", "move_y.png", true,
				false);
		this.absoluteAlignAction = new AbsoluteMoveSizeAction("Size v&ertically", "size_y.png",
				false, false);
		this.absoluteDistributeAction = new PartAction(this, "&Reset move/size attributes").with(
				() -> resetMoveSize(true, getTargetComponents(alignToMarked, true)));
	}

	private void updateAbsoluteActions() {
		// Each flag counts the absolute components with the attribute, then becomes 0 when none has
		// it, 1 when all have it and -1 for a mixed state. atLeastOneAbsolute stays -1 once a
		// non-absolute component is seen.
		int alignedMoveX = 0, alignedMoveY = 0, alignedSizeX = 0, alignedSizeY = 0,
				atLeastOneAbsolute = 0, absoluteCount = 0;
		// Targets without the cache, so the menu shows the current state.
		final List<UIComp> targets = getTargetComponents(alignToMarked, false);
		for (final UIComp comp : targets) {
			final LayoutProp o = comp.getLayout();
			if (o instanceof AbsoluteData) {
				if (atLeastOneAbsolute == 0) {
					atLeastOneAbsolute = 1;
				}
				absoluteCount++;
				final AbsoluteData absData = (AbsoluteData) o;
				switch (absData.getMoveSizeX()) {
				case 1:
					alignedMoveX++;
					break;
				case 2:
					alignedSizeX++;
					break;
				default:
					break;
				}
				switch (absData.getMoveSizeY()) {
				case 1:
					alignedMoveY++;
					break;
				case 2:
					alignedSizeY++;
					break;
				default:
					break;
				}
			} else {
				// A component outside an absolute layout disables the whole dropdown.
				atLeastOneAbsolute = -1;
			}
		}
		// Example: 3 absolute components of which 2 move horizontally give 2, not 3, so -1: the
		// action is unchecked and disabled.
		alignedMoveX = alignedMoveX == 0 ? 0 : alignedMoveX == absoluteCount ? 1 : -1;
		alignedMoveY = alignedMoveY == 0 ? 0 : alignedMoveY == absoluteCount ? 1 : -1;
		alignedSizeX = alignedSizeX == 0 ? 0 : alignedSizeX == absoluteCount ? 1 : -1;
		alignedSizeY = alignedSizeY == 0 ? 0 : alignedSizeY == absoluteCount ? 1 : -1;

		// disable the toolbar item unless all elements are absolute
		this.absoluteToolItem.setEnabled(atLeastOneAbsolute == 1);
		this.absoluteAction.setChecked(alignedMoveX > 0);
		this.absoluteSizeAction.setChecked(alignedMoveY > 0);
		this.copyAction2.setChecked(alignedSizeX > 0);
		this.absoluteAlignAction.setChecked(alignedSizeY > 0);

		// An action whose attribute only some of the components hold (mixed state) is disabled.
		this.absoluteAction.setEnabled(alignedMoveX >= 0);
		// A value of 0 (no component has the attribute) keeps the action enabled to set it.
		this.absoluteSizeAction.setEnabled(alignedMoveY >= 0);
		this.copyAction2.setEnabled(alignedSizeX >= 0);
		this.absoluteAlignAction.setEnabled(alignedSizeY >= 0);

		// Reset is offered only when some component has an attribute set.
		this.absoluteDistributeAction.setEnabled(resetMoveSize(false, targets));

		// The tooltip lists the attributes all components share, for example "Absolute layout
		// actions:\n - Move horizontally".
		StringBuilder builder = new StringBuilder("Absolute layout actions");
		if (alignedMoveX > 0 || alignedMoveY > 0 || alignedSizeX > 0 || alignedSizeY > 0) {
			builder.append(':');

			if (alignedMoveX > 0) {
				builder.append("\n - Move horizontally");
			} else if (alignedSizeX > 0) {
				builder.append("\n - Size horizontally");
			}

			if (alignedMoveY > 0) {
				builder.append("\n - Move vertically");
			} else if (alignedSizeY > 0) {
				builder.append("\n - Size vertically");
			}
		}
		this.absoluteToolItem.setToolTipText(builder.toString());
	}

	/**
	 * Resets the move/size attributes of the given absolute components, or only checks whether any
	 * of them has such an attribute set.
	 * 
	 * @param cond
	 *            <code>true</code> to reset the attributes; false to only check
	 * @param targets
	 *            the components
	 * @return true if any component has a move/size attribute set
	 */
	private boolean resetMoveSize(boolean cond, final List<UIComp> targets) {
		
		boolean result = false;

		// Only the real reset builds an operation.
		ComplexOperation operation = cond ? new ComplexOperation("Absolute move/size attributes",
				null, PanelEditor.this) : null;
		for (final UIComp comp : targets) {
			final LayoutProp layout = comp.getLayout();

			if (layout instanceof AbsoluteData) {
				final AbsoluteData absData = ((AbsoluteData) layout);
				// Any move or size attribute, in either direction, counts.
				if (absData.getMoveSizeX() > 0 || absData.getMoveSizeY() > 0) {
					result = true;
					if (cond) {
						// Sets both directions back to 0.
						absData.setMoveSize(true, 0, operation);
						absData.setMoveSize(false, 0, operation);
					} else {
						// One hit is enough for the check.
						break;
					}
				}
			}
		}
		
		if (operation != null) {
			PropHelper.executeOperation(this.getShell(), operation);
		}

		return result;
	}

	private void createGridActions() {

		// Each grid action runs one of the grid methods below with alignToMarked as the second
		// argument and true as the third, and updateGridActions calls the same methods with false.
		this.gridDeleteAction = new PartAction(this, "Insert row &before",
				ir.get("grid_insert_row_before.gif"))
						.with(() -> performInsertRow(false, alignToMarked, true));
		this.gridCutAction = new PartAction(this, "Insert row &after",
				ir.get("grid_insert_row_after.gif"))
						.with(() -> performInsertRow(true, alignToMarked, true));
		this.gridAlignStartAction = new PartAction(this, "&Insert column before",
				ir.get("grid_insert_column_before.gif"))
						.with(() -> performInsertColumn(false, alignToMarked, true));
		this.alignLeftAction = new PartAction(this, "I&nsert column after",
				ir.get("grid_insert_column_after.gif"))
						.with(() -> performInsertColumn(true, alignToMarked, true));
		this.alignRightAction = new PartAction(this, "Delete &row", ir.get("grid_delete_row.gif"))
				.with(() -> performDeleteRow(alignToMarked, true));
		this.alignTopAction = new PartAction(this, "Delete &column",
				ir.get("grid_delete_column.gif"))
						.with(() -> performDeleteColumn(alignToMarked, true));
		this.alignBottomAction2 = new PartAction(this, "C&lear", ir.get("grid_clear.gif"))
				.with(() -> performClearCells(alignToMarked, true));
		this.extendOverwriteHorzAction = new PartAction(this, "&Extend overwrite horizontally",
				ir.get("grid_extend_overwrite_horz.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, +1, 0));
		this.duplicateAction2 = new PartAction(this, "E&xtend overwrite vertically",
				ir.get("grid_extend_overwrite_vert.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, 0, +1));
		this.disconnectAction = new PartAction(this, "Ex&tend insert horizontally",
				ir.get("grid_extend_insert_horz.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, +1, 0));
		this.extendInsertVertAction = new PartAction(this, "Exten&d insert vertically",
				ir.get("grid_extend_insert_vert.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, 0, +1));
		this.alignLeftAction2 = new PartAction(this, "&Shrink horizontally",
				ir.get("grid_shrink_horz.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, -1, 0));
		this.gridAction = new PartAction(this, "S&hrink compact horizontally",
				ir.get("grid_shrink_compact_horz.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, -1, 0));
		this.alignRightAction2 = new PartAction(this, "Shrin&k vertically",
				ir.get("grid_shrink_vert.gif"))
						.with(() -> performShrinkExtendOverwrite(alignToMarked, true, 0, -1));
		this.centerAction2 = new PartAction(this, "Shrink c&ompact vertically",
				ir.get("grid_shrink_compact_vert.gif"))
						.with(() -> performShrinkExtendInsert(alignToMarked, true, 0, -1));
	}

	private void updateGridActions() {
		// With false as the last argument each grid method only reports whether it could run.
		gridDeleteAction.setEnabled(performInsertRow(false, alignToMarked, false));
		gridCutAction.setEnabled(performInsertRow(true, alignToMarked, false));
		gridAlignStartAction.setEnabled(performInsertColumn(false, alignToMarked, false));
		alignLeftAction.setEnabled(performInsertColumn(true, alignToMarked, false));
		alignRightAction.setEnabled(performDeleteRow(alignToMarked, false));
		alignTopAction.setEnabled(performDeleteColumn(alignToMarked, false));
		alignBottomAction2.setEnabled(performClearCells(alignToMarked, false));
		extendOverwriteHorzAction
				.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, +1, 0));
		duplicateAction2.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, 0, +1));
		disconnectAction.setEnabled(performShrinkExtendInsert(alignToMarked, false, +1, 0));
		extendInsertVertAction.setEnabled(performShrinkExtendInsert(alignToMarked, false, 0, +1));
		alignLeftAction2.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, -1, 0));
		gridAction.setEnabled(performShrinkExtendInsert(alignToMarked, false, -1, 0));
		alignRightAction2.setEnabled(performShrinkExtendOverwrite(alignToMarked, false, 0, -1));
		centerAction2.setEnabled(performShrinkExtendInsert(alignToMarked, false, 0, -1));
	}

  /**
   * Used for the grouping of a element-collection into a matrix using an {@link EGridLayout}.
   */
  public static class GridInfo {
    /**
     * The components in the grid.
     */
    public HashSet<UIComp> comps;

    /**
     * The row or column values used to group elements.
     */
    public HashSet<Integer> values;

    /**
     * The grid layout holding the components.
     */
    public EGridLayout layoutManager;
  }

	/** --------------------------= begin(grid API) */

	private ComplexOperation groupCellsByGrid(String baseName, boolean async, ArrayList<GridInfo> grids, boolean alignToMarked)
	{
		// The second argument is passed on as the marked flag of getTargetComponents and the
		// fourth as its cache flag; the performXxx methods pass alignToMarked and their execute
		// flag here.
		final List<UIComp> targetComponents = getTargetComponents(async, alignToMarked);
		HashMap<EGridLayout,GridInfo> mgrMap = new HashMap<EGridLayout, GridInfo>();
		// The operation is created up front and returned only when grids were found.
		ComplexOperation complexOp = new ComplexOperation(baseName, async ? this : null, this);

		for (UIComp uiComp : targetComponents)
		{
			final UIComp targ = uiComp.getUIParent();
			// A component without a UI parent makes the whole action unavailable.
			if( targ == null )
			{
				return null;
			}

			final EGridLayout layoutManager;
			// Every component's parent must use a grid layout.
			if (targ.getLayoutMgr() instanceof EGridLayout) {
				layoutManager = (EGridLayout) targ.getLayoutMgr();
			} else {
				return null;
			}

			// Components are grouped by their grid, so each grid is changed once.
			GridInfo gridInfo = mgrMap.get(layoutManager);
			if( gridInfo == null )
			{
				gridInfo = new GridInfo();
				gridInfo.layoutManager = layoutManager;
				gridInfo.comps = new HashSet<UIComp>();
				mgrMap.put(layoutManager, gridInfo);
				grids.add(gridInfo);
			}
			gridInfo.comps.add(uiComp);
		}

		// No targets means nothing to do.
		return grids.isEmpty() ? null : complexOp;
	}

	public boolean performInsertRow(boolean below, boolean cond, boolean alignToMarked)
	{
		ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
		// The third argument is passed to groupCellsByGrid as the marked flag and the last as the
		// cache flag; only the last decides whether the rows are inserted.
		ComplexOperation complexOp = groupCellsByGrid("Insert row", cond, grids, alignToMarked);

		if (complexOp == null)
		{
			return false;
		}

		// Check mode stops here once grouping worked.
		if (alignToMarked)
		{
			for (GridInfo grid : grids)
			{
				HashSet<Integer> insertAt = new HashSet<Integer>();
				final EGridLayout.Grid grid2 = grid.layoutManager.getGrid();

				for (UIComp comp : grid.comps)
				{
					int row = grid2.getRow(comp);
					if (below)
					{
						// Inserting below skips all rows the component spans: row 2 with spanY 3
						// inserts at 5.
						row += Math.max(1, comp.getLayout().getInt("spanY", 1));
					}

					insertAt.add(row);
				}

				ArrayList<Integer> rows = new ArrayList<Integer>(insertAt);

				// insert from down upwards
				Collections.sort(rows);
				// Rows are inserted from the bottom up, so a higher insert does not move the lower
				// positions still to come.
				Collections.reverse(rows);
				for( Integer row : rows )
				{
					grid2.insertRow(complexOp, row.intValue());
				}

				// Tidies the grid after all inserts, within the same operation.
				grid2.consolidateGrid(complexOp);
			}

			PropHelper.executeOperation(this.getShell(), complexOp);
		}

		return true;
	}

  /**
   * Insert a new column beside the selected components.
   *
   * @param after
   *            is <code>true</code> to insert the new column after the cells spanned by the component
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performInsertColumn(boolean after, boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    // Same argument roles as performInsertRow: overwrite is the marked flag and performIt both the
    // cache flag and the execute flag.
    ComplexOperation complexOperation = groupCellsByGrid("Insert column", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (GridInfo info : grids) {
        HashSet<Integer> columnSet = new HashSet<Integer>();
        EGridLayout.Grid grid = info.layoutManager.getGrid();

        for (Iterator<UIComp> j = info.comps.iterator(); j.hasNext();) {
          UIComp comp = j.next();
          int column = grid.getColumn(comp);
          if (after) {
            // Inserting after skips all columns the component spans.
            int spanX = Math.max(1, comp.getLayout().getInt("spanX", 1));
            column += spanX;
          }
          columnSet.add(Integer.valueOf(column));
        }

        // Insert from the highest column down so lower indexes stay valid
        ArrayList<Integer> columns = new ArrayList<Integer>(columnSet);
        java.util.Collections.sort(columns);
        java.util.Collections.reverse(columns);
        for (Iterator<Integer> k = columns.iterator(); k.hasNext();) {
          Integer column = k.next();
          grid.insertColumn(complexOperation, column.intValue());
        }

        grid.consolidateGrid(complexOperation);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);

      return true;
    } else {
      return true;
    }
  }

  /**
   * Delete the rows spanned by the currently selected components.
   *
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performDeleteRow(boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    // Same argument roles as performInsertColumn.
    ComplexOperation complexOperation = groupCellsByGrid("Delete row", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        HashSet<Integer> rowSet = new HashSet<Integer>();
        EGridLayout.Grid grid = info.layoutManager.getGrid();

        for (Iterator<UIComp> j = info.comps.iterator(); j.hasNext();) {
          UIComp comp = j.next();
          int row = grid.getRow(comp);
          // Every spanned row is deleted: row 2 with spanY 3 adds rows 2, 3 and 4, deleted as 4,
          // 3, 2.
          int spanY = Math.max(1, comp.getLayout().getInt("spanY", 1));
          while (--spanY >= 0) {
            rowSet.add(Integer.valueOf(row++));
          }
        }

        ArrayList<Integer> rows = new ArrayList<Integer>(rowSet);
        java.util.Collections.sort(rows);
        java.util.Collections.reverse(rows);
        for (Iterator<Integer> k = rows.iterator(); k.hasNext();) {
          Integer row = k.next();
          grid.deleteRow(complexOperation, row.intValue());
        }

        grid.consolidateGrid(complexOperation);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);

      return true;
    } else {
      return true;
    }
  }

  /**
   * Delete the columns spanned by the currently selected components.
   *
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performDeleteColumn(boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    // Same as performDeleteRow, for the spanned columns.
    ComplexOperation complexOperation = groupCellsByGrid("Delete column", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        HashSet<Integer> colSet = new HashSet<Integer>();
        EGridLayout.Grid grid = info.layoutManager.getGrid();

        for (Iterator<UIComp> j = info.comps.iterator(); j.hasNext();) {
          UIComp comp = j.next();
          int col = grid.getColumn(comp);
          int spanX = Math.max(1, comp.getLayout().getInt("spanX", 1));
          while (--spanX >= 0) {
            colSet.add(Integer.valueOf(col++));
          }
        }

        ArrayList<Integer> cols = new ArrayList<Integer>(colSet);
        java.util.Collections.sort(cols);
        java.util.Collections.reverse(cols);
        for (Iterator<Integer> k = cols.iterator(); k.hasNext();) {
          Integer col = k.next();
          grid.deleteColumn(complexOperation, col.intValue());
        }

        grid.consolidateGrid(complexOperation);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
      return true;
    } else {
      return true;
    }
  }

  /**
   * Clear the content of the currently selected cells.
   *
   * @param overwrite
   *            the overwrite mode used when grouping the cells
   * @param performIt
   *            is <code>true</code> to execute the operation
   * @return <code>false</code> when the operation cannot be created
   */
  public boolean performClearCells(boolean overwrite, boolean performIt) {
    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    // Same argument roles as performInsertColumn.
    ComplexOperation complexOperation = groupCellsByGrid("Clear grid", overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    } else if (performIt) {

      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        EGridLayout.Grid grid = info.layoutManager.getGrid();
        // Each grid clears the cells of its own components.
        grid.clearCells(complexOperation, info);
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
      return true;
    } else {
      return true;
    }
  }

  private boolean performShrinkExtendOverwrite(boolean overwrite, boolean performIt, int xPlus, int yPlus) {
    String name;
    // The sign of xPlus or yPlus picks the direction, and only one may be non-zero; both 0 means
    // no action.
    if (xPlus > 0) {
      name = "Extend overwrite cell horizontally";
    } else if (xPlus < 0) {
      name = "Shrink cell horizontally";
    } else if (yPlus > 0) {
      name = "Extend overwrite cell vertically";
    } else if (yPlus < 0) {
      name = "Shrink cell vertically";
    } else {
      return false;
    }

    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid(name, overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    }

    // First pass only checks whether every grid allows the change
    for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
      GridInfo info = i.next();
      EGridLayout.Grid grid = info.layoutManager.getGrid();
      // The first pass only checks; one grid that refuses makes the whole action unavailable.
      if (!grid.shrinkExtendOverwrite(false, complexOperation, info, xPlus, yPlus)) {
        return false;
      }
    }

    // The second pass applies the change to every grid within one operation.
    if (performIt) {
      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        EGridLayout.Grid grid = info.layoutManager.getGrid();
        if (!grid.shrinkExtendOverwrite(true, complexOperation, info, xPlus, yPlus)) {
          return false;
        }
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
    }

    return true;
  }

  private boolean performShrinkExtendInsert(boolean overwrite, boolean performIt, int xPlus, int yPlus) {
    // Same pattern as performShrinkExtendOverwrite, using the insert variant.
    String name;
    if (xPlus > 0) {
      name = "Extend insert cell horizontally";
    } else if (xPlus < 0) {
      name = "Shrink compact cell overwrite horizontally";
    } else if (yPlus > 0) {
      name = "Extend insert cell vertically";
    } else if (yPlus < 0) {
      name = "Shrink compact cell overwrite vertically";
    } else {
      return false;
    }

    ArrayList<GridInfo> grids = new ArrayList<GridInfo>();
    ComplexOperation complexOperation = groupCellsByGrid(name, overwrite, grids, performIt);
    if (complexOperation == null) {
      return false;
    }

    // First pass only checks whether every grid allows the change
    for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
      GridInfo info = i.next();
      EGridLayout.Grid grid = info.layoutManager.getGrid();
      if (!grid.shrinkExtendInsert(false, complexOperation, info, xPlus, yPlus)) {
        return false;
      }
    }

    if (performIt) {
      for (Iterator<GridInfo> i = grids.iterator(); i.hasNext();) {
        GridInfo info = i.next();
        EGridLayout.Grid grid = info.layoutManager.getGrid();
        if (!grid.shrinkExtendInsert(true, complexOperation, info, xPlus, yPlus)) {
          return false;
        }
      }

      com.zaltenex.editor.PropHelper.executeOperation(getShell(), complexOperation);
    }

    return true;
  }

  public static void doFlash(Composite container, UIComp comp) {
  }

  private void initActions() {
    // Each toggle writes its designer parameter when clicked; updateToggleStates reads them back.
    bringForwardAction = new PartAction(this, "Enable drag-drop between Panel Editors", 2)
        .with(() -> {
          dragDropEnabled(true, bringForwardAction.isChecked());
        });
    alignLeftAction3 = new PartAction(this, "Lock moved components to container", 2)
        .with(() -> {
          moveLockedToContainer(true, alignLeftAction3.isChecked());
        });
    groupAction2 = new PartAction(this, "Enable responsive absolute layouts", 2)
        .with(() -> {
          absoluteResponsive(true, groupAction2.isChecked());
        });
    autoHideScrollbarsAction = new PartAction(this, "Auto-hide scrollbars", 2)
        .with(() -> {
          autoHideScrollbars(true, autoHideScrollbarsAction.isChecked());
        });
    // boolProperty also saves the preference store right away.
    duplicateAction = new PartAction(this, "Show snap lines", 2)
        .with(() -> {
          boolProperty("isSnapActivated", true, duplicateAction.isChecked());
        });

    // Guides
    copyAction1 = new PartAction(this, "Show guides", 2)
        .with(() -> {
          boolProperty("areGuidesDisplayed", true, copyAction1.isChecked());
        });
    guideCenterAction = new PartAction(this, "Lock guides", 2)
        .with(() -> {
          boolProperty("areGuidesLocked", true, guideCenterAction.isChecked());
        });
    // Clears the panel's guides.
    clearGuidesAction = new PartAction(this, "Clear all guides")
        .with(() -> {
          clearDesignerGuides();
        });

    // Grids
    distributeHorizontalAction = new PartAction(this, "Show grid", 2)
        .with(() -> {
          boolProperty("isPanelGridDisplayed", true, distributeHorizontalAction.isChecked());
        });
    // Snap to grid is stored under "snapToGrid".
    aboutAction = new PartAction(this, "Snap to grid", 2)
        .with(() -> {
          boolProperty("snapToGrid", true, aboutAction.isChecked());
        });
    // The checks start from the stored values.
    updateToggleStates();

    // Text externalization
    alignBottomAction = new PartAction(this, "E&xternalize texts...", ir.get("externalize_texts.gif"))
        .with(() -> {
          // alignBottomAction is the Externalize texts action.
          externalizeTexts(true);
        });

    // Containers
    cropAction = new PartAction(this, "Show in container", ir.get("goto_input.gif"))
        .with(() -> {
          // Selects the tabs that make the selected component visible.
          showSwapContainerTabs(true, null);
        });

    // Virtual relations
    refreshAction = new PartAction(this, "Show VirtualSpace", ir.get("virtualspace.gif"))
        .with(() -> {
          // The Show actions move to the VirtualSpace element linked to the selection.
          openVirtualSpaceFor(true, null);
        });
    anchorAction = new PartAction(this, "Show VS state and focus", ir.get("vs_group.gif"))
        .with(() -> {
          openVsStateTarget(true, null);
        });
    offsetAction = new PartAction(this, "Show VS focus action", ir.get("set_focus.gif"))
        .with(() -> {
          openVsFocusTarget(true, null);
        });
    containerAction = new PartAction(this, "Show VS action", ir.get("vs_action.png"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSActionReference.class);
        });
    groupAction = new PartAction(this, "Show VS field", ir.get("vs_field.gif"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSFieldReference.class);
        });
    containerResetAction = new PartAction(this, "Show VS table", ir.get("vs_table.gif"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSTableReference.class);
        });
    heightAction = new PartAction(this, "Show VS table column", ir.get("vs_column.gif"))
        .with(() -> {
          openRelativeReferenceTarget(true, null, VSTableColumnReference.class);
        });

    // Java references
    extraActionsBefore = createJavaActions("VirtualSpace", primaryAnnotations);
    extraActionsAfter = createJavaActions("Panel", panelAnnotationTypes);
  }

  /**
   * Update the toggle state for all boolean actions.
   */
  private void updateToggleStates() {
    // Each check shows the value currently stored.
    bringForwardAction.setChecked(dragDropEnabled(false, false));
    alignLeftAction3.setChecked(moveLockedToContainer(false, false));
    groupAction2.setChecked(absoluteResponsive(false, false));
    autoHideScrollbarsAction.setChecked(autoHideScrollbars(false, false));

    // Snap lines
    duplicateAction.setChecked(boolProperty("isSnapActivated", false, false));

    // Guides
    copyAction1.setChecked(boolProperty("areGuidesDisplayed", false, false));
    guideCenterAction.setChecked(boolProperty("areGuidesLocked", false, false));

    // Grids
    distributeHorizontalAction.setChecked(boolProperty("isPanelGridDisplayed", false, false));
    aboutAction.setChecked(boolProperty("snapToGrid", false, false));
  }

  /**
   * Compute the action enablement based on the selection.
   */
  private void updateEnablement() {
    // Text externalization
    alignBottomAction.setEnabled(externalizeTexts(false));

    // Action enablement
    GProp<?>[] props = Activator.getSelectedGProps(viewer.getSelection());
    // Each Show action is checked against the current tree selection.
    cropAction.setEnabled(showSwapContainerTabs(false, props));
    refreshAction.setEnabled(openVirtualSpaceFor(false, props));
    anchorAction.setEnabled(openVsStateTarget(false, props));
    offsetAction.setEnabled(openVsFocusTarget(false, props));
    containerAction.setEnabled(openRelativeReferenceTarget(false, props, VSActionReference.class));
    groupAction.setEnabled(openRelativeReferenceTarget(false, props, VSFieldReference.class));
    containerResetAction.setEnabled(openRelativeReferenceTarget(false, props, VSTableReference.class));
    heightAction.setEnabled(openRelativeReferenceTarget(false, props, VSTableColumnReference.class));
    // Indexes match because the actions were built from these same arrays.
    for (int i = primaryAnnotations.length; --i >= 0;) {
      extraActionsBefore[i].setEnabled(showJavaForEvent(false, props, primaryAnnotations[i]));
    }
    for (int i = panelAnnotationTypes.length; --i >= 0;) {
      extraActionsAfter[i].setEnabled(showJavaForEvent(false, props, panelAnnotationTypes[i]));
    }
  }

  /**
   * Show the selected components by selecting the matching tabs of their swap containers.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @param props
   *            is the structured input or <code>null</code>
   * @return <code>true</code> when a tab selection has to change
   */
  private boolean showSwapContainerTabs(boolean show, GProp<?>[] props) {
    // Climbs from each selected property to the panel, selecting in every swap container the tab
    // that holds the path; it returns after the first property that needed a change.
    boolean result = false;
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      // propCnr holds the nearest container below the ancestor being looked at, which is the tab
      // content inside a swap container.
      GProp<?> propCnr = null;
      GProp<?> parent = prop;
      do {
        // The panel ends the climb.
        if (parent instanceof UIPanelBase) {
          break;
        } else if (parent instanceof EUISwapContainer) {
          EUISwapContainer cnrTabs = (EUISwapContainer) parent;
          if (propCnr != null) {
            // The tab index is the position of that child container among the swap container's
            // components.
            int index = cnrTabs.getCompsCnr().getPropIndex(propCnr);
            if (index >= 0) {
              if (cnrTabs.getSelectedIndex() != index) {
                result = true;
                if (show) {
                  cnrTabs.setSelection(index);
                }
              }
            }
          }
        }

        // Remember the closest container below the next swap container
        if (parent instanceof UIContainer) {
          // Updated after the swap container check, so a swap container looks up the container
          // below it before it becomes propCnr itself.
          propCnr = parent;
        }

        // Move upwards in the structure
        parent = (GProp<?>) parent.getParent();
      } while (parent != null);

      // Stops after the first property that needed a tab change.
      if (result) {
        return result;
      }
    }

    return result;
  }

  /**
   * Navigate to the VirtualSpace for the closest panel.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @return <code>true</code> when navigating is possible
   */
  private boolean openVirtualSpaceFor(boolean show, GProp<?>[] props) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    // The first component that belongs to a panel decides the result.
    for (GProp<?> prop : props) {
      if (prop instanceof UIComp) {
        UIComp comps = (UIComp) prop;
        UIPanelBase parent = comps.getUIPanel();
        if (parent != null) {
          // The panel's participant gives the VirtualSpace it is connected to.
          VSParticipant vsParent = parent.getVSParticipant();
          if (vsParent != null) {
            VirtualSpace virtualSpace = vsParent.getVirtualSpace();
            if (virtualSpace != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) virtualSpace, -1);
            }
          }
          // A panel without a VirtualSpace ends the search with false.
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Navigate to the VS component reference for the closest container.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @return <code>true</code> when navigating is possible
   */
  private boolean openVsStateTarget(boolean show, GProp<?>[] props) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      GProp<?> parent = prop;
      do {
        // The nearest container with a "vsSF" reference to an existing target decides; the climb
        // stops at a folder.
        if (parent instanceof UIContainer) {
          UIContainer uiComp = (UIContainer) parent;
          VSComponentReference vsStateRef = (VSComponentReference) uiComp.getProp("vsSF",
              VSComponentReference.class);
          if (vsStateRef != null) {
            VSComponent vsComponent = vsStateRef.getVSTarget();
            if (vsComponent != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) vsComponent, -1);
            }
          }
        }

        parent = (GProp<?>) parent.getParent();
      } while ((parent != null) && !parent.isPropFolder());
    }

    return false;
  }

  /**
   * Navigate to the VS focus reference for the closest component.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @return <code>true</code> when navigating is possible
   */
  private boolean openVsFocusTarget(boolean show, GProp<?>[] props) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      GProp<?> parent = prop;
      do {
        // Same climb, looking for the VS focus reference on components.
        if (parent instanceof UIComp) {
          UIComp uiComp = (UIComp) parent;
          VSFocusReference vsFocusRef = (VSFocusReference) uiComp.getProp(AbstractUIAction.VS_FOCUS_ATOM,
              VSFocusReference.class);
          if (vsFocusRef != null) {
            VSComponent vsComponent = vsFocusRef.getVSTarget();
            if (vsComponent != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) vsComponent, -1);
            }
          }
        }

        parent = (GProp<?>) parent.getParent();
      } while ((parent != null) && !parent.isPropFolder());
    }

    return false;
  }

  /**
   * Navigate to the target of the first reference of the requested type.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @param props
   *            is the structured input or <code>null</code>
   * @param refClass
   *            is the class of the reference to locate
   * @return <code>true</code> when navigating is possible
   */
  private boolean openRelativeReferenceTarget(boolean show, GProp<?>[] props,
      Class<? extends VSRelativeReference<?>> refClass) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    for (GProp<?> prop : props) {
      if (prop instanceof UIComp) {
        UIComp uiComp = (UIComp) prop;

        // Locate a reference of the requested type
        for (GProp<?> action : uiComp.getProps()) {
          // The first reference of the requested class with a target decides.
          if (refClass.isInstance(action)) {
            VSRelativeReference<?> ref = (VSRelativeReference<?>) action;
            VSComponent vsTarget = ref.getVSTarget();
            if (vsTarget != null) {
              return com.zaltenex.editor.PropHelper.doOpenAndFocus(show, (GProp) vsTarget, -1);
            }
          }
        }
      }
    }

    return false;
  }

  private PartAction[] createJavaActions(String container, AnnotationType[] annotationTypes) {
    PartAction[] result = new PartAction[annotationTypes.length];

    // Java reference based on type
    result[0] = new PartAction(this, "Go to " + container + " connected Java class",
        ir.get("class.gif"))
            .with(() -> {
              showJavaForEvent(true, null, annotationTypes[0]);
            });

    // Java events references
    ImageDescriptor icon = ir.get("java_listener_method.gif");
    // Fills indexes from last to 1; index 0 is the class action above.
    for (int i = result.length; --i > 0;) {
      AnnotationType annotationType = annotationTypes[i];
      // Each action keeps its own annotation type.
      result[i] = new PartAction(this, "Go to Java method for event " + annotationType,
          icon)
              .with(() -> {
                showJavaForEvent(true, null, annotationType);
              });
    }

    return result;
  }

  /**
   * Show the Java source for the requested event.
   *
   * @param show
   *            is <code>true</code> to execute the operation
   * @param props
   *            is the structured input or <code>null</code>
   * @return <code>true</code> when navigating is possible
   */
  private boolean showJavaForEvent(boolean show, GProp<?>[] props, AnnotationType annotationType) {
    if (props == null) {
      props = Activator.getSelectedGProps(viewer.getSelection());
    }

    // The first selected property that can show Java source decides the result.
    for (GProp<?> prop : props) {
      if (prop instanceof IShowJavaSource) {
        IShowJavaSource source = (IShowJavaSource) prop;
        // A shell is passed only when actually showing.
        return source.showJava(show, annotationType, (show) ? getShell() : null);
      }
    }

    return false;
  }

    private boolean dragDropEnabled(boolean set, boolean value) {
        // Writes the value when set is true, otherwise reads the stored one; the same pattern
        // follows for the other toggles.
        if (set)
            panelProps.setBool("isDragDropEnabled", value);
        else
            value = panelProps.getBool("isDragDropEnabled");
        return value;
    }

    private boolean moveLockedToContainer(boolean set, boolean value) {
        if (set)
            panelProps.setBool("isMoveLockedToContainer", value);
        else
            value = panelProps.getBool("isMoveLockedToContainer");
        return value;
    }

    private boolean absoluteResponsive(boolean set, boolean value) {
        if (set)
            panelProps.setBool("absoluteResponsive", value);
        else
            value = panelProps.getBool("absoluteResponsive");
        return value;
    }

    private boolean autoHideScrollbars(boolean set, boolean value) {
        if (set)
            panelProps.setBool("autoHideScrollbars", value);
        else
            value = panelProps.getBool("autoHideScrollbars");
        return value;
    }

    private boolean boolProperty(String propName, boolean set, boolean value) {
        if (set) {
            panelProps.setBool(propName, value);
            // Unlike the toggles above, these options are saved to the preference store at once.
            Preference.getInstance().saveToStore(1);
        } else {
            value = panelProps.getBool(propName);
        }
        return value;
    }

    private void clearDesignerGuides() {
        // Only an existing panel is cleared.
        if (panel != null && !panel.isDisposed()) {
            DesignerGuides.clearGuides(panel);
        }
    }

    public boolean setTreeSelection(GProp<?> p) {
        DesignerProp d = PropHelper.getDesignerProp(p);
        // Selects only designers inside this editor's file; the method returns false in every
        // case.
        if (d != null && d.getPropCnr().isPropChildOf(filePropCnr)) {
            PropHelper.setSelection(viewer, d);
        }
        return false;
    }

    public EditorVirtualSpace getVirtualSpace() {
        EditorVirtualSpace vs = (EditorVirtualSpace) panel.getVirtualSpace();
        // Without a connection the user may connect an existing VirtualSpace, create a new one,
        // skip, or cancel.
        if (vs == null) {
            Shell shell = getShell();
            MessageDialog dlg = new MessageDialog(shell, "Create/Connect VirtualSpace", appUI.imageVirtualSpace, "The VirtualSpace connection is not set for the " + ((IPropDesigner) panel).getDesigner().getCNDescriptionType() + ".\n\nDo you wish to Connect to an existing VirtualSpace or to Create and connect to a New VirtualSpace?", MessageDialog.QUESTION, new String[]{"Connect", "Create", "Skip", "Cancel"}, 0);
            // Button indexes: 0 Connect, 1 Create, 2 Skip; 3 or a closed dialog returns null.
            int option = dlg.open();
            if (option == 0) {
                // Offers only VirtualSpace elements of the module.
                SelectPropDialog selDlg = new SelectPropDialog(shell, "Select VirtualSpace for Connection", appUI.imageVirtualSpace, getModuleModel(), null,
                        new SelectPropViewerFilter(new Class[]{EditorVirtualSpace.class}), new Class[]{EditorVirtualSpace.class}, "", 4);

                String selName = selDlg.open();
                if (selName != null) {
                    // A chosen name that does not resolve to a VirtualSpace is logged and ends
                    // with null.
                    if (!(panel.getPropFromReference(selName) instanceof EditorVirtualSpace selected)) {
                        ILog.WARNING(VSRelativeReference.class, "Selected VirtualSpace " + selName + " not found!");
                        return null;
                    }
                    vs = selected;
                } else
                    return null;
            } else if (option == 1) {
                NewVirtualSpaceWizard newVsWizard = new NewVirtualSpaceWizard(false);
                WizardDialog vsWizDlg = new WizardDialog(shell, newVsWizard);
                // 0 is the wizard's finish result.
                if (vsWizDlg.open() == 0) {
                    vs = newVsWizard.getVirtualSpace();
                } else
                    return null;
            } else if (option == 2)
                return EditorVirtualSpace.NONE;
            else
                return null;

            // Connecting is one undoable operation: the panel becomes a participant and its
            // VirtualSpace reference is set or added.
            ComplexOperation op = new ComplexOperation("Set VirtualSpace connection", null, getUndoRedo());

            vs.getParticipantsHolder().add(panel, op);
            // Both sides are queued for verification.
            PropHelper.queueVerify(panel);
            PropHelper.queueVerify(vs);

            //Set the panel.VirtualSpace reference
            String vsName = vs.getReferencePropName();
            // An existing reference gets its value replaced; otherwise a new participant property
            // is added.
            VSParticipant vsParticipant = panel.getVSParticipant();
            if (vsParticipant == null) {
                VSParticipant vsp = new VSParticipant(Atom.VIRTUALSPACE);
                try {
                    vsp.setPropValue(vsName);
                } catch (PropException e) {
                    // impossible
                    throw new InternalError("Shouldn't be", e);
                }
                op.addProp(panel, vsp);
            } else {
                op.setPropValue(vsParticipant, new ReferenceString(vsName));
            }
            PropHelper.executeOperation(shell, op);
        }
        return vs;
    }

    private void initLanguage() {
        UIPanelBase panel = this.panel;
        // Restores the saved language only if a derived text table still has that code.
        String code = ((IEUICompCommon) panel).getEditorPropCnr(true).getString("languageCode");
        if (code == null)
            return;
        EditorTextTable defaultTable = (EditorTextTable) panel.getDefaultTextTable();
        if (defaultTable == null)
            return;
        for (TextTable table : defaultTable.getDerivedTextTables()) {
            if (code.equals(table.getLanguageCode())) {
                alignName = code;
                locale = LocaleInfo.getLocaleInfo(alignName);
                return;
            }
        }
    }

    private TextTable[] updateLanguageTables() {
        final UIPanelBase panel = this.panel;
        TextTable defaultTable = panel.getDefaultTextTable();
        // Without a default text table there are no languages.
        TextTable[] tables = defaultTable != null ? defaultTable.getDerivedTextTables() : EditorTextTable.EMPTY_ARRAY;
        alignToolItem2.setEnabled(tables.length > 0);
        final String languageName = this.alignName;
        if (languageName != null) {
            boolean found = false;
            for (TextTable table : tables) {
                if (languageName.equals(table.getLanguageCode())) {
                    found = true;
                    break;
                }
            }
            // A saved code with no matching table any more is reset to the default language later,
            // through asyncExec, unless the editor has been disposed by then.
            if (!found) {
                Display.getDefault().asyncExec(() -> {
                    if (this.isDisposed())
                        return;
                    setLanguageCode((String) null);
                });
            }
        }
        return tables;
    }

    private void addLanguageItems(IzMenu menu) {
        TextTable[] derivedTables = updateLanguageTables();
        // The default table comes first, then the derived tables, and only when derived tables
        // exist.
        if (derivedTables.length > 0) {
            TextTable defaultTextTable = panel.getDefaultTextTable();
            addLanguageItem(menu, defaultTextTable);
            for (TextTable table : derivedTables) {
                addLanguageItem(menu, table);
            }
        }
    }

    private void addLanguageItem(final IzMenu menu, final TextTable table) {
        final String code = table.getLanguageCode();
        String name;
        // Item text: the language description or "Language code X", followed by the table
        // description if it has one.
        if (code == null)
            name = "Unknown language";
        else {
            name = table.getLanguageDescription();
            if (name == null)
                name = "Language code " + table.getLanguageCode();
        }
        String desc = table.getDescription();
        if (desc != null)
            name += " - " + desc;
        final IzMenuItem item = new IzMenuItem(menu, SWT.RADIO, name);
        // The default table is checked when no code is set; otherwise the table with the current
        // code is.
        if (alignName == null && table == panel.getDefaultTextTable() || alignName != null && alignName.equals(table.getLanguageCode()))
            item.setSelection(true);
        // Only the newly selected radio item acts.
        item.addListener(SWT.Selection, (e)-> {
            if (item.getSelection())
                setLanguageCode(code);
        });
    }

    public String getCurrentLanguageCode() {
        return alignName;
    }

    private void setLanguageCode(String code) {
        final UIPanelBase panel = this.panel;
        EditorPropCnr editorProp = ((IEUICompCommon) panel).getEditorPropCnr(true);
        // A null code removes the saved language; otherwise it is saved per panel.
        if (code == null)
            editorProp.removeProp2("languageCode");
        else
            editorProp.setString("languageCode", code);

        alignName = code;
        // The designer is told about the change in either case.
        ClientSideEditor editor = getClientEditor();
        if (editor != null)
            editor.languageChanged();

        // The locale is updated only for a real code; for null the previous locale stays.
        if (code != null) {
            locale = LocaleInfo.getLocaleInfo(code);
            if (editor != null)
                editor.setLocale(locale);
            // Views showing this panel get the new locale too.
            for (ViewTransactionCommListener listener : getSharedCommListeners()) {
                PanelViewClient client = listener.getClient(panel);
                if (client != null)
                    client.setLocale(locale);
            }
        }
    }

    private void refreshStates() {
        updateStates();
    }

    private static ViewTransactionCommListener[] getSharedCommListeners() {
        // Returns a copy, so callers can loop without holding the lock.
        synchronized (sharedCommListeners) {
            return sharedCommListeners.toArray(new ViewTransactionCommListener[sharedCommListeners.size()]);
        }
    }

    static void registerListener(ViewTransactionCommListener listener) {
        // Every change of the shared listeners updates the cast menus of all editors.
        synchronized (sharedCommListeners) {
            sharedCommListeners.add(listener);
        }
        refreshAllEditors();
    }

    static void unregisterListener(ViewTransactionCommListener listener) {
        synchronized (sharedCommListeners) {
            // Removing a listener that is not registered changes nothing.
            if (!sharedCommListeners.remove(listener))
                return;
        }
        refreshAllEditors();
    }

    private static void refreshAllEditors() {
        Display display = Display.getDefault();
        // Deferred to the UI thread, and checked again there because the workbench may have
        // stopped meanwhile.
        if (PlatformUI.isWorkbenchRunning() && !display.isDisposed()) {
            display.asyncExec(() -> {
                if (!PlatformUI.isWorkbenchRunning() || display.isDisposed())
                    return;
                PropEditorPart[] editors = PropEditorPart.getEditors();
                for (PropEditorPart editor : editors) {
                    if (editor instanceof PanelEditor && !editor.isDisposed())
                        ((PanelEditor) editor).refreshStates();
                }
            });
        }
    }

    private void updateCastMenu() {
        ViewTransactionCommListener[] listeners = getSharedCommListeners();
        // The cast tool item stays enabled; its entries decide what is possible.
        castItem.setEnabled(true);

        int unselCount = 0;
        for (ViewTransactionCommListener listener : listeners) {
            // Cast to All is enabled when a connected view shows another panel.
            if (listener.getStatusText() != null && listener.getPanelBase() != panel)
                unselCount++;
        }
        castAllItem.setEnabled(unselCount > 0);

        // Existing items get fresh status text; an item whose listener left is disabled, and the
        // others are checked when their view shows this panel.
        for (Map.Entry<ViewTransactionCommListener, IzMenuItem> entry : castMenuItems.entrySet()) {
            ViewTransactionCommListener listener = entry.getKey();
            String statusText = listener.getStatusText();
            if (statusText != null) {
                IzMenuItem menuItem = entry.getValue();
                menuItem.setText(statusText);
                boolean found = false;
                for (ViewTransactionCommListener l2 : listeners) {
                    if (l2 == listener) {
                        found = true;
                        break;
                    }
                }
                menuItem.setEnabled(found);
                if (found)
                    menuItem.setSelection(listener.getPanelBase() == panel);
            }
        }
    }

    private void buildCastMenu(DropdownSelectionListener ddListener) {
        // Items are added anew each time the menu opens, from the current shared listeners.
        castMenuItems.clear();

        int unselCount = 0;
        for (ViewTransactionCommListener listener : getSharedCommListeners()) {
            String statusText = listener.getStatusText();
            if (statusText != null) {
                IzMenuItem item = ddListener.add(statusText, SWT.CHECK, event -> {
                    Shell shell = getShell();
                    // After the click, the dropdown's default entry is set back to Cast to All
                    // Devices.
                    shell.getDisplay().asyncExec(() -> ddListener.setDefaultSelected(castAllItem, true));
                    // A view already showing this panel is not sent the panel again.
                    if (listener.getPanelBase() != panel && !listener.updateFromEditor(this)) {
                        Activator.messageBox(shell, "Cast to Device", "Failed casting panel " + panel.getReferencePropName() + " to device.", SWT.ICON_ERROR | SWT.OK);
                    }
                });
                boolean selected = listener.getPanelBase() == panel;
                item.setSelection(selected);
                if (!selected)
                    unselCount++;
                castMenuItems.put(listener, item);
            }
        }
        // Cast to All is enabled only when a listed view shows another panel.
        castAllItem.setEnabled(unselCount > 0);
        ddListener.setDefaultSelected(castAllItem, true);
    }

    /**
     * Drag source for the component labels: each drag carries a fresh clone of the chosen
     * component, and dragFinished cleans it up.
     */
    private class ComponentDragListener implements DragSourceListener {
        /**
         * The clone of the drag in progress; it carries a "dragging" flag until the drag ends.
         */
        private PropCnr dragProp;
        /**
         * Drag feedback image; this listener owns it and disposes it.
         */
        private Image dragImage;

        private void disposeDragImage() {
            if (dragImage != null) {
                dragImage.dispose();
                dragImage = null;
            }
        }

        /**
         * Clones the chosen component, names and flags it, builds the feedback image, and
         * publishes the designer selection to the local transfer and the client editor; any
         * failure cancels the drag.
         */
        @Override
        public void dragStart(DragSourceEvent event) {
            try {
                PropCnr draggedComp = cloneSelectedComponent();
                if (draggedComp == null) {
                    event.doit = false;
                    return;
                }
                String descr = selectedComponent.getCNDescriptionType();
                // Named as "Add component" names it: without "/" and the like, which the drop takes for a path.
                draggedComp.renameProp(Atom.get(descr.replaceAll("[^A-Za-z0-9]", "")));
                designPropCnr = draggedComp;
                DesignerProp designer = ((IEUICompBase) draggedComp).getDesigner();
                // Marks the clone while it is being dragged; dragFinished removes the flag.
                draggedComp.setBool("dragging", true);
                dragProp = draggedComp;
                // Components that add through a wizard are told which editor prompts for it.
                if (draggedComp instanceof IAddUICompProvider) {
                    IAddUICompProvider impl = (IAddUICompProvider) draggedComp;
                    impl.setWizardPrompting(PanelEditor.this);
                }
                disposeDragImage();
                GC gc = new GC(componentNameLabel);
                Font font = componentNameLabel.getFont();
                gc.setFont(font);
                Point size = gc.stringExtent(descr);
                gc.dispose();
                // The image is 20 pixels wider than the text and at least 16 high: a 80x14 text
                // gives a 100x16 image, with the icon at y=0 and the text at y=1.
                int dim = Math.max(size.y, 16);
                dragImage = new Image(componentNameLabel.getDisplay(), size.x + 20, dim);
                gc = new GC(dragImage);
                gc.setFont(font);
                gc.drawImage(selectedComponent.getCNImage(mobileMode), 0, (dim - 16) / 2);
                gc.drawString(descr, 20, (dim - size.y) / 2, true);
                gc.dispose();
                event.detail = DND.DROP_COPY;
                event.image = dragImage;
                StructuredSelection dragSelection = new StructuredSelection(designer);
                // Both the client editor and the local transfer get the same selection.
                ClientSideEditor.setDragging(dragSelection);
                LocalSelectionTransfer.getTransfer().setSelection(dragSelection);
            } catch (Throwable ex) {
                ILog.SEVERE(PanelEditor.class, "Failed initializing widget component drag-drop", ex);
                event.doit = false;
            }
        }

        /**
         * Answers each transfer kind: the property clone, the local selection, or a text naming a
         * new container or component.
         */
        @Override
        public void dragSetData(DragSourceEvent event) {
            TransferData type = event.dataType;
            if (PropertiesTransfer.getInstance().isSupportedType(type)) {
                event.detail = DND.DROP_COPY;
                event.data = new GProp<?>[]{designPropCnr};
            } else if (LocalSelectionTransfer.getTransfer().isSupportedType(type)) {
                event.detail = DND.DROP_COPY;
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            } else if (TextTransfer.getInstance().isSupportedType(type)) {
                event.detail = DND.DROP_COPY;
                // The text gives the kind and the clone's name, as in "NewPanelComponent:/Button".
                event.data = (dragProp instanceof UIContainer ? "NewPanelContainer:/" : "NewPanelComponent:/") + dragProp.getPropName();
            } else {
                // Unknown transfer kinds cancel the data request.
                event.doit = false;
            }
        }

        @Override
        public void dragFinished(DragSourceEvent event) {
            // Removes the drag flag from the clone and forgets it; the image and the client
            // editor's drag selection are cleared as well.
            if (dragProp != null) {
                dragProp.removeProp2("dragging");
                dragProp = null;
            }
            disposeDragImage();
            ClientSideEditor.setDragging(null);
        }
    }
}
