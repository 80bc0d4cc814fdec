package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.dnd.PropertiesTransfer;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.EAbsoluteLayout;
import com.zaltenex.panel.prop.EBorderLayout;
import com.zaltenex.panel.prop.EFlexLayout;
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
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.chart.EUIChart;
import com.zaltenex.panel.prop.map.EMapMarkerProp;
import com.zaltenex.panel.prop.map.EMapMarkers;
import com.zaltenex.panel.prop.map.EUIMap;
import com.zaltenex.panel.prop.mlist.EMLGroup;
import com.zaltenex.panel.prop.mlist.EMLItemProp;
import com.zaltenex.panel.prop.mlist.EMList;
import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.panel.prop.table.EUITableColumn;
import com.galvedor.SystemConfig;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.UISchemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.ui.mlist.MLItemType;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	/**
	 * True only in development mode and only when the system property is exactly "true"; any other
	 * value, including other letter case, leaves it false.
	 */
	private static final boolean devBrowser = SystemConfig.isDevelopmentMode && "true".equals(System.getProperty("com.galvedor.browser.Dev"));
	public static final String ID = PanelEditor.class.getName();
	/**
	 * Boolean.parseBoolean ignores case and returns false for a missing property, so the default
	 * is false.
	 */
	private static final boolean external = Boolean.parseBoolean(System.getProperty("com.zaltenex.externalBrowser"));
	/**
	 * Static, so one value is shared by every open PanelEditor.
	 */
	private static ComponentAction activeEntry;
	UIPanelBase panel;
	Browser browser;
	PropCnr panelProps;
	private String title;
	private FilteredCommonViewer viewer;
	private ClientSideEditor clientEditor;
	private ClientSideEditor activeClientEditor;
	private final ArrayList<ViewTransactionCommListener> commListeners = new ArrayList<>();
	private PartAction deleteAction, cutAction, copyAction;
	private boolean alignToMarked;
	private PartAction refreshAction;
	/**
	 * These defaults are static and shared by all editors; loadDefaults fills them once from the
	 * preference store, and the initializers below apply until then.
	 */
	private static GSimpleDevice defaultDevice;
	private static String defaultDesktopTheme = UIThemes.DEFAULT_DESKTOP_NAME.name;
	private static String defaultMobileTheme = UIThemes.DEFAULT_MOBILE_NAME.name;
	private static String defaultFamily = UISchemes.DEFAULT_FAMILY.name;
	private static String defaultMode = UISchemes.Mode.LIGHT.name;
	/**
	 * Kept in a field so dispose removes the same object that was registered; a fresh
	 * this::releaseListeners would be a different instance and would not match on removal.
	 */
	private final Runnable paletteChangedHandler = this::releaseListeners;
	
	private PartAction refreshAction2;
	
	private static AnnotationType[] primaryAnnotations = { AnnotationType.VS, AnnotationType.OnVSCreate,
			AnnotationType.OnVSDestroy, AnnotationType.OnVSAction, AnnotationType.OnVSField, AnnotationType.OnVSChange,
			AnnotationType.OnVSFocus, AnnotationType.OnVSState };
	private static AnnotationType[] panelAnnotationTypes = { AnnotationType.UI, AnnotationType.OnUIConnect,
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIFocus, AnnotationType.OnUIAction,
			AnnotationType.OnUIBack, AnnotationType.OnUITextChange, AnnotationType.OnUIValueChange,
			AnnotationType.OnUISelection, AnnotationType.OnUIUpload };
	private static final IELayoutMgrDND<?>[] layoutManagers;
	private static final IEUIContainer[] containerTypes;
	private static final IEUIComp[] componentTypes;
	private static final IEUIComp[] mobileComponentTypes;
	private static final Transfer[] dragTransfers;
	private final ComponentDragListener dragListener = new ComponentDragListener();
	/**
	 * Held in a field for the same reason: removePropListener in dispose must receive the instance
	 * that was added.
	 */
	private final EventListener propListener = event -> onPropEvent(event);
	// Pairs of alignment code and label.
	private static final Object[] alignmentLabels;
	// Groups of alignment code, vertical flag, position and label.
	private static final Object[] alignmentSpecs;
	/**
	 * Static, unlike commListeners, so it is shared across all editor instances.
	 */
	private static final ArrayList<ViewTransactionCommListener> sharedCommListeners;

	/**
	 * Sets the move or size flag on the absolute layout data of each target component, grouped in
	 * one ComplexOperation.
	 */
	private class AbsoluteMoveSizeAction extends PartAction {
		private final boolean moveEnabled;
		private final boolean isMove;

		private AbsoluteMoveSizeAction(String text, String ann, boolean moveSize, boolean enabled) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(ann), 2);
			this.isMove = moveSize;
			this.moveEnabled = enabled;
		}

		@Override
		public void run() {
			List<UIComp> targets = getTargetComponents(alignToMarked, true);
			// isMove selects mode 1; otherwise mode 2 is passed to setMoveSize.
			int moveSize = isMove ? 1 : 2;

			ComplexOperation operation = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
			for (UIComp component : targets) {
				// Components whose layout data is not AbsoluteData, or is null, are skipped.
				if (component.getLayout() instanceof AbsoluteData absoluteData) {
					absoluteData.setMoveSize(moveEnabled, moveSize, operation);
				}
			}

			// Only executed when at least one component changed, so targets without absolute
			// layout produce no operation.
			if (operation.hasPerformedAnOperation()) {
				PropHelper.executeOperation(getShell(), operation);
			}
		}
	}

	private class AlignAction extends PartAction {
		private final int mode;

		private AlignAction(String text, String ann, int mode, int accelerator) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(ann), 2);
			this.mode = mode;
			setAccelerator(accelerator);
		}

		@Override
		public void run() {
			// Applies the mode to the chosen targets, unlike LayoutModeAction, which uses the
			// overload without a target list.
			alignComponents(true, mode, getTargetComponents(alignToMarked, true));
		}
	}

	private class LayoutModeAction extends PartAction {
		private final int mode;

		private LayoutModeAction(String text, String ann, int layoutMode, int accelerator) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(ann));
			setAccelerator(accelerator);
			mode = layoutMode;
		}

		@Override
		public void run() {
			alignComponents(true, mode);
		}
	}

	static {
		layoutManagers = new IELayoutMgrDND[] { new EAbsoluteLayout(Atom.LAYOUT_MANAGER), new EBorderLayout(Atom.LAYOUT_MANAGER),
				new EFlexLayout(Atom.LAYOUT_MANAGER), createGridLayout() };
		IEUIContainer[] containers;
		// Both branches fill the same indexes. Indexes with no assignment stay null, so positions
		// and length do not match the number of types.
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
		IEUIComp[] comps;
		// Same index pattern in both branches; indexes 2, 8, 12, 14, 19, 26 and 28 stay null.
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
		IEUIComp[] mobileComps;
		// Mobile list: the same sparse layout, with switch and list-item entries inserted. Indexes
		// therefore differ from componentTypes; for example, EUIButton is at 9 in both, but
		// EUITableColumn is at 13 there and at 25 here.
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
		dragTransfers = new Transfer[] { LocalSelectionTransfer.getTransfer(), PropertiesTransfer.getInstance(),
				TextTransfer.getInstance() };
		// Flat pairs read at stride 2: code at i, label at i + 1. For example, "size" has code 5
		// at index 16 and its label at 17.
		alignmentLabels = new Object[] { 4, "left", 44, "horizontal center", 6, "right", 8, "top", 88, "vertical middle", 2, "bottom",
				66, "width", 22, "height", 5, "size" };
		// Flat groups read at stride 4: code, vertical flag, position, label. For example, indexes
		// 4 to 7 hold 44, false, 2, "horizontal center". Adding or removing an element shifts
		// every group after it.
		alignmentSpecs = new Object[] { 4, false, 1, "left", 44, false, 2, "horizontal center", 6, false, 3, "right", 66, false, 4,
				"horizontal fill", 8, true, 1, "top", 88, true, 2, "vertical middle", 2, true, 3, "bottom", 22, true, 4,
				"vertical fill" };
		sharedCommListeners = new ArrayList<>();
	}

	/**
	 * Runs only while defaultDevice is null. Both the try and the catch set it, so later
	 * preference changes are not picked up in the same run.
	 */
	private static void loadDefaults() {
		if(defaultDevice == null) {
			IPreferenceStore preferenceStore = Activator.getInstance().getPreferenceStore();
			String deviceName = preferenceStore.getString("client.device");
			try {
				defaultDevice = new GSimpleDevice(deviceName);
			} catch(Exception ex) {
				defaultDevice = GSimpleDevice.BROWSER;
			}
			// setDefault comes before getString so that an unset preference reads back as the
			// built-in theme name rather than an empty string.
			preferenceStore.setDefault("client.theme.desktop", UIThemes.DEFAULT_DESKTOP_NAME.name);
			preferenceStore.setDefault("client.theme.mobile", UIThemes.DEFAULT_MOBILE_NAME.name);
			defaultDesktopTheme = preferenceStore.getString("client.theme.desktop");
			defaultMobileTheme = preferenceStore.getString("client.theme.mobile");
			preferenceStore.setDefault("client.theme.family", UISchemes.DEFAULT_FAMILY.name);
			preferenceStore.setDefault("client.theme.mode", UISchemes.Mode.LIGHT.name);
			defaultFamily = preferenceStore.getString("client.theme.family");
			defaultMode = preferenceStore.getString("client.theme.mode");
			// Family and mode are checked against the known values and reset if unknown; theme
			// names are used as stored.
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
		// The container must be a UIPanelBase; any other type throws ClassCastException here.
		panel = (UIPanelBase) cnr;
	}

	@Override
	public void onClose() {
		// Saves the tree viewer state only if the file still exists and the viewer was created.
		if(fileResource != null && fileResource.isAccessible() && viewer != null)
			PropHelper.saveViewer(fileResource, viewer);
	}

	@Override
	protected void saveStateImpl(IMemento memento) {
		// The local shadows the field. A live client editor saves its own state; otherwise the
		// captured view state is saved.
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
		DesignerPalette.removeListener(paletteChangedHandler);
		// A non-null title is taken as the sign that the transaction processor was registered.
		if(title != null) {
			WebSocketServer.unregisterTransactionProcessor(transactionProcessor);
		}
		if(panelProps != null) {
			panelProps.removePropListener(propListener);
		}
		// Editor-owned resources are released before super.dispose, which runs last.
		clearCovers();
		disposeClientEditor();
		disposeViewListeners();
		dragListener.disposeDragImage();
		super.dispose();
	}

	private void disposeClientEditor() {
		ClientSideEditor clientEditor = this.clientEditor;
		if(clientEditor != null) {
			// The fields are cleared before dispose so that anything reached during dispose, or a
			// repeated call, sees no client editor.
			this.clientEditor = null;
			activeClientEditor = null;
			clientEditor.dispose();	
		}
		// Runs even when no client editor existed.
		updateState();
	}

	private void suspendClientEditor() {
		ClientSideEditor clientEditor = this.clientEditor;
		if(clientEditor != null)
			clientEditor.suspend();	
	}

	private void disposeViewListeners() {
		// Copied under the lock and disposed outside it. A listener can then remove itself through
		// removeViewListener during dispose without a ConcurrentModificationException, and no lock
		// is held while dispose runs.
		ViewTransactionCommListener[] listeners;
		synchronized(commListeners) {
			if(commListeners.isEmpty())
				return;
			listeners = commListeners.toArray(new ViewTransactionCommListener[commListeners.size()]);
		}
		for(ViewTransactionCommListener listener : listeners)
			listener.dispose();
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
		resetComponentCache();
	}

	@Override
	public void onSetFocus() {
		// Cache reset before updateStates so enablement is computed from current components.
		resetComponentCache();
		// The browser may not be created yet.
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
		// The third argument false only tests whether pasting is possible; the second chooses
		// before (true) or after (false).
		pasteBeforeAction.setEnabled(pasteElements(alignToMarked, true, false));
		pasteAfterAction.setEnabled(pasteElements(alignToMarked, false, false));
	}

	@Override
	public void performPasteBefore() {
		// Tests first and pastes with true only if the test passes, using the same check that
		// enables the action.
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

}
