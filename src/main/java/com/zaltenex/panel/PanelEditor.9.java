package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.event.EventListener;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzSubMenu;
import com.galvedor.swt.SWTHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IMemento;

/**
 * Panel editor with a structure tree, a property editor and a preview area; the preview is a
 * launch panel when external is set and a browser otherwise.
 */
public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	private static final boolean devMode;
	private static final boolean external;
	/**
	 * Components last marked in the client editor. Entries can be disposed later, so every reader
	 * skips disposed ones.
	 */
	private final ArrayList<UIComp> markedComponents = new ArrayList<>();

	UIPanelBase panel;
	PropCnr panelProps;
	Composite contentComposite;
	private PropertyEditor propertyEditor;
	private String title;
	private FilteredCommonViewer viewer;
	private IzFilter componentFilter;
	IzMenu contextMenu;
	private IzMenu dropdownMenu;
	private Object[] cachedSelection;
	private boolean alignToMarked;

	private int defaultInsertStyle = 2;
	/**
	 * Zoom in percent. It is replaced only by a stored zoomLevel between 5 and 1000.
	 */
	int zoomPercent = 100;
	private SashForm mainSash;
	private SashForm leftSash;
	private boolean autoSaveFlag;
	private FlatToolbarButton includeStylesButton;
	private String desktopThemeName = defaultDesktopTheme;
	private String mobileThemeName = defaultMobileTheme;
	private static String defaultDesktopTheme;
	private static String defaultMobileTheme;
	private static String defaultFamily;
	private static String defaultMode;
	private String currentLabel = defaultFamily;
	private String currentLabelValue = defaultMode;

	private static ComponentAction activeEntry;

	private PartAction[] extraActionsBefore;
	private PartAction[] extraActionsAfter;
	private IzSubMenu alignmentSubMenu;
	private IzSubMenu alignComponentsSubMenu;
	private IzSubMenu containerMenu;
	private PropCnr[] editedProps;
	private boolean savingFlag;
	/**
	 * nanoTime stamp of the cached marked-components list. A value of 0 forces a rebuild.
	 */
	private long componentsCacheTime;

	private final EventListener propListener = event -> onGridPropsChanged(event);

	private PartAction absoluteAction;
	private PartAction absoluteSizeAction;
	private PartAction absoluteAlignAction;
	private PartAction absoluteDistributeAction;
	private PartAction alignLeftAction;
	private PartAction alignRightAction;
	private PartAction alignTopAction;
	private PartAction alignBottomAction2;
	private PartAction extendOverwriteHorzAction;
	private PartAction disconnectAction;
	private PartAction extendInsertVertAction;
	private PartAction alignLeftAction2;
	private PartAction alignRightAction2;
	private PartAction gridAction;
	private PartAction centerAction2;

	private PartAction copyAction2;
	private PartAction duplicateAction2;
	private PartAction gridDeleteAction;
	private PartAction gridCutAction;
	private PartAction gridAlignStartAction;

	private PartAction alignLeftAction3;
	private PartAction alignRightAction3;
	private PartAction refreshAction2;
	private PartAction alignBottomAction;
	private PartAction distributeHorizontalAction;
	private PartAction layoutAction;
	private PartAction cropAction;
	private PartAction refreshAction;
	private PartAction anchorAction;
	private PartAction offsetAction;
	private PartAction containerAction;
	private PartAction groupAction;
	private PartAction containerResetAction;
	private PartAction heightAction;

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

		private PartAction alignHorzLeftAction;
		private PartAction alignCenterComp;
		private PartAction alignHorzRightAction;
		private PartAction alignFillComp;
		private PartAction alignTopComp;
		private PartAction alignMiddleComp;
		private PartAction alignBottomComp;
	private PartAction alignVFillComp;
	private PartAction selectNextAction;
	private PartAction keyboardAction;

	/**
	 * Sets the move or size permission on the AbsoluteData layout of each target, collected into
	 * one complex operation.
	 */
	private class AbsoluteMoveSizeAction extends PartAction {
			private final boolean isMove;
			private final boolean moveEnabled;

			private AbsoluteMoveSizeAction(final String label, final String imageName, final boolean isMove,
					final boolean moveEnabled) {
				super(PanelEditor.this, label, PanelEditor.this.ir.get(imageName), 2);
				this.isMove = isMove;
				this.moveEnabled = moveEnabled;
			}

			@Override
			public void run() {
				final List<UIComp> targetComponents = PanelEditor.this
						.getTargetComponents(PanelEditor.this.alignToMarked, true);
				// Type 1 selects the move attribute and type 2 the size attribute.
				final int type = this.isMove ? 1 : 2;
				final ComplexOperation op = new ComplexOperation("Absolute move/size attributes", null,
						PanelEditor.this);
				for (final UIComp component : targetComponents) {
					// Components with any other kind of layout are left untouched.
					if (component.getLayout() instanceof AbsoluteData data) {
						data.setMoveSize(this.moveEnabled, type, op);
					}
				}
				// Nothing is executed when no target had AbsoluteData.
				if (op.hasPerformedAnOperation()) {
					PropHelper.executeOperation(PanelEditor.this.getShell(), op);
				}
			}
		}

	/**
	 * Stacks every child over the whole client area. The preferred size is the largest child size
	 * in each direction.
	 */
	private static final class OverlayLayout extends Layout {
		protected Point computeSize(final Composite composite, final int wHint, final int hHint,
				final boolean flushCache) {
			// -1 is SWT.DEFAULT, meaning no hint. A given hint acts as a minimum: a 300 hint with
			// children 200 and 350 wide gives 350.
			int width = (wHint == -1) ? 0 : wHint;
			int height = (hHint == -1) ? 0 : hHint;
			for (final Control child : composite.getChildren()) {
				final Point size = child.computeSize(wHint, hHint, flushCache);
				width = Math.max(width, size.x);
				height = Math.max(height, size.y);
			}
			return new Point(width, height);
		}

		protected void layout(final Composite composite, final boolean flushCache) {
			final Rectangle clientArea = composite.getClientArea();
			for (final Control child : composite.getChildren()) {
				child.setBounds(clientArea);
			}
		}
	}

	private class AlignAction extends PartAction {
		private final int mode;

		private AlignAction(final String label, final String imageName, final int mode, final int accelerator) {
			super(PanelEditor.this, label, PanelEditor.this.ir.get(imageName), 2);
			this.mode = mode;
			this.setAccelerator(accelerator);
		}

		@Override
		public void run() {
			// Uses the marked components when alignToMarked is set, otherwise the tree selection.
			// Both go through the 500 ms cache.
			final List<UIComp> components = PanelEditor.this
					.getTargetComponents(PanelEditor.this.alignToMarked, true);
			PanelEditor.this.alignComponents(true, this.mode, components);
		}
	}

	private class LayoutModeAction extends PartAction {
		private final int mode;

		private LayoutModeAction(final String label, final String imageName, final int mode, final int accelerator) {
			super(PanelEditor.this, label, PanelEditor.this.ir.get(imageName));
			this.setAccelerator(accelerator);
			this.mode = mode;
		}

		@Override
		public void run() {
			PanelEditor.this.alignComponents(true, this.mode);
		}
	}

	/**
	 * Stored weights are applied only when their count matches the sash's current children,
	 * because SWT's setWeights rejects an array of a different length.
	 */
	private void restoreSashWeights(final IMemento memento) {
		if (memento == null) {
			return;
		}
		final int[] mainWeights = parseSashWeights(memento.getString("sash.main"));
		if (mainWeights != null && this.mainSash != null && mainWeights.length == this.mainSash.getWeights().length) {
			this.mainSash.setWeights(mainWeights);
		}
		final int[] leftWeights = parseSashWeights(memento.getString("sash.left"));
		if (leftWeights != null && this.leftSash != null && leftWeights.length == this.leftSash.getWeights().length) {
			this.leftSash.setWeights(leftWeights);
		}
	}

	/**
	 * Inverse of parseSashWeights: {2, 5} gives "2,5", and an empty array gives "".
	 */
	private static String weightsToString(final int[] weights) {
		final StringBuilder builder = new StringBuilder();
		for (final int weight : weights) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(weight);
		}
		return builder.toString();
	}

	/**
	 * Returns null, meaning the current weights are kept, for null or empty text, any entry that
	 * is not a number, or any weight of zero or less. For example, " 3, 7" gives {3, 7} and "2,0"
	 * gives null.
	 */
	private static int[] parseSashWeights(final String value) {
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
		// The static defaults must be loaded before they are copied into this editor's fields.
		loadThemePreferences();
		this.desktopThemeName = defaultDesktopTheme;
		this.mobileThemeName = defaultMobileTheme;
		this.currentLabel = defaultFamily;
		this.currentLabelValue = defaultMode;
		// When a mobile theme is configured, the desktop theme is forced back to the built-in
		// default.
		if (this.mobileThemeName != null && !this.mobileThemeName.isEmpty()) {
			this.desktopThemeName = UIThemes.DEFAULT_DESKTOP_NAME.name;
		}
		this.title = WebSocketServer.registerTransactionProcessor(this.transactionProcessor);
		this.panelProps = Preference.getInstance().getDesignerParameters();
		this.panelProps.addPropListener(this.propListener);
		this.defaultInsertStyle = this.panelProps.getInt("gridInsertControlsStyle", 2);
		// The actions must exist before the toolbar, the menu arrays and the submenus below refer
		// to them.
		this.createMoveSizeActions();
		this.createGridActions();
		this.initActions();
		this.addToolbarItems();
		this.buildToolbar2();
		this.createComponentLabels();
		parent.setLayout(new FillLayout());
		// 65792 is SWT.HORIZONTAL | SWT.SMOOTH, which puts the tree side on the left and the
		// content on the right.
		final SashForm sash = new SashForm(parent, 65792);
		this.mainSash = sash;
		final Composite treeSide = new Composite(sash, 0);
		final GridLayout treeLayout = new GridLayout(2, false);
		treeLayout.horizontalSpacing = 0;
		treeLayout.marginHeight = 0;
		treeLayout.marginWidth = 0;
		treeSide.setLayout(treeLayout);
		// 66048 is SWT.VERTICAL | SWT.SMOOTH, which puts the structure tree above the properties.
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
		try {
			// The editor cannot work without a property editor, so a failure here aborts creation.
			this.propertyEditor = new PropertyEditor(this, propertiesArea, Activator.setupPanel, true, true, null);
		} catch (final Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}
		this.propertyEditor.setFixedTooltips();
		// Tree and properties get an equal split until a saved layout is restored.
		innerSash.setWeights(new int[] { 5, 5 });
		final Composite contentSide = new Composite(sash, 0);
		final GridLayout contentLayout = new GridLayout(2, false);
		contentLayout.horizontalSpacing = 0;
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentSide.setLayout(contentLayout);
		final LineWidget contentVertical = new LineWidget(contentSide, false, 0, -1);
		contentVertical.setLayoutData(new GridData(16777216, GridData.FILL, false, true));
		// A value outside 5..1000 keeps the current zoom.
		final int savedZoom = ((IEUICompCommon) this.panel).getEditorPropCnr(true).getInt("zoomLevel");
		if (savedZoom >= 5 && savedZoom <= 1000) {
			this.zoomPercent = savedZoom;
		}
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
		// Must be built before createContextMenu, which adds these entries. The submenus it holds
		// are filled further down.
		this.cachedSelection = new Object[] { this.alignmentSubMenu, this.alignComponentsSubMenu, this.containerMenu,
				null, this.selectNextAction, this.keyboardAction, null, this.alignRightAction3, this.refreshAction2,
				null, showMenu, null, componentAlignMenu, alignMenu, distributeMenu, null, absoluteMenu, gridMenu };
		this.createContextMenu();
		showMenu.add(this.cropAction, null, this.refreshAction, this.anchorAction, this.offsetAction,
				this.containerAction, this.groupAction, this.containerResetAction, this.heightAction, null);
		// extraActionsBefore and extraActionsAfter must be non-null by this point.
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
		alignMenu.add(this.alignLeft, this.alignBottomEdgeAction, this.alignTopEdgeAction, null,
				this.alignRightEdgeAction, this.alignCentersHAction, this.alignBottom, null, this.alignWidth,
				this.alignHeight, this.alignSize);
		distributeMenu.add(this.centerAction, this.distributeCentersAction);
		// The default 2:5 split is set first so a stored layout in restoreSashWeights can override
		// it.
		this.mainSash.setWeights(new int[] { 2, 5 });
		this.restoreSashWeights(this.restoreMemento);
		this.loadViewState(this.restoreMemento);
		PropHelper.restoreTree(this.fileResource, this.restoreMemento, "treeSelection", this.viewer, this.panel);
		this.restoreLastComponent();
		this.initLanguage();
		// Runs last so that a browser swap also rebinds the context menu to the new control.
		this.ensureBrowserComposite();
	}

	/**
	 * The menu is bound to contentComposite, so it must be rebuilt whenever that control is
	 * replaced. Because of omitDisabled, enablement is refreshed on each opening.
	 */
	private void createContextMenu() {
		this.contextMenu = new IzMenu(this.contentComposite);
		this.contextMenu.setMenu(this.contentComposite, false).omitDisabled()
				.addMenuListener(() -> this.prepareContextMenu()).addItems(this.cachedSelection, null, this.cutAction,
						this.copyAction, this.pasteBeforeAction, this.pasteAction, this.pasteAfterAction, null,
						this.deleteAction, null, this.alignBottomAction);
	}

	private void ensureBrowserComposite() {
		if (PanelEditor.external) {
			return;
		}
		// Only a content composite that is not a Browser is retried, once. On success, the browser
		// replaces it, gets its functions bound and gets a new context menu.
		if (this.contentComposite != null && !(this.contentComposite instanceof Browser)) {
			SWTHelper.retryBrowserOnce(this.contentComposite, this.appUI.widgetBackground, browser -> {
				this.bindBrowserFunctions(browser);
				this.contentComposite = browser;
				this.createContextMenu();
			});
		}
	}

	private void prepareContextMenu() {
		this.updateComponentEnablement();
		this.refreshActionStates();
		this.updateGridActions();
		this.updateEnablement();
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it keeps the button, the preference and
	 * the tree filter in step.
	 */
	public void setIncludeStyles(final boolean enabled) {
		if (enabled != this.autoSaveFlag) {
			this.autoSaveFlag = enabled;
			this.includeStylesButton.setSelection(enabled);
			Activator.getInstance().getPreferenceStore().setValue("panel.editor.includeStyles", enabled);
			// The refresh re-runs stylesFilter with the new flag.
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
		final GridData headerLayout = new GridData(GridData.FILL, GridData.FILL, true, false);
		headerLayout.heightHint = this.appUI.cyProperty() + 6;
		final GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = this.appUI.s4();
		// Puts half the spacing on each side; for example, an s4() of 8 gives margins of 4.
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
		this.dropdownMenu = new IzMenu(label);
		this.dropdownMenu.setMenu(label, false);
		this.componentFilter = new IzFilter(header);
		this.componentFilter.setLayoutData(new GridData(GridData.FILL, 16777216, true, true));
		this.autoSaveFlag = Activator.getInstance().getPreferenceStore().getBoolean("panel.editor.includeStyles");
		// Hides style containers in the tree unless styles are included.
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
		this.includeStylesButton = new FlatToolbarButton(header, this.appUI.imageStyles,
				button -> this.setIncludeStyles(!button.getSelection()));
		this.includeStylesButton.setToolTipText("Include Styles");
		this.includeStylesButton.setLayoutData(buttonLayout);
		this.includeStylesButton.setSelection(this.autoSaveFlag);
		final LineWidget horizontal = new LineWidget(parent, true, 0, -1);
		horizontal.setLayoutData(new GridData(GridData.FILL, 16777216, true, false));
		this.viewer = this.createFilteredCommonViewer(parent, this.componentFilter);
		this.viewer.addFilter(stylesFilter);
		this.getMultiSelectionProvider().setDefaultProvider(this.viewer);
		ViewerToolTipSupport.enableFor(this.viewer);
		this.registerViewer(this.viewer, 0, new ContextMenuContributorAdapter() {
			@Override
			public void prependMenuItems(final Viewer viewer, final IzMenu menu, final DesignerProp element) {
				// Enablement must be current before the shared entries are added.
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
		this.viewer.getFilterInstance().addUnfiltered(designer);
		// The panel's designer is the single root element of the tree.
		this.viewer.setInput(new Object[] { designer });
		this.viewer.expandAll();
	}

	@Override
	protected void selectionChangedEx(final SelectionChangedEvent event) {
		// Both are null until createEditorComposite has built them.
		if (this.propertyEditor != null && this.viewer != null) {
			final PropCnr[] propCnrs = this.propertyEditor.setViewerEditedProperties(this.viewer);
			final ClientSideEditor clientEditor = this.getClientEditor();
			// With no client editor nothing can be marked, so alignment falls back to the
			// selection.
			if (clientEditor == null) {
				this.alignToMarked = false;
			} else if (!this.savingFlag && !Arrays.equals(propCnrs, this.editedProps)) {
				this.alignToMarked = false;
				this.markedComponents.clear();
				for (PropCnr propCnr : propCnrs) {
					// A selected Styles container marks the component that owns it.
					if (propCnr instanceof Styles) {
						propCnr = propCnr.getParent();
					}
					if (propCnr instanceof IEUICompCommon && ((IEUICompCommon) propCnr).canMark()) {
						this.markedComponents.add((UIComp) propCnr);
					}
				}
				clientEditor.markComponents(this.markedComponents);
			}
			this.editedProps = propCnrs;
		}
	}

	/**
	 * Returns the designers of marked components that are still alive; disposed ones are dropped.
	 */
	public ArrayList<DesignerProp> getMarkedComponents() {
		final ArrayList<DesignerProp> result = new ArrayList<>();
		for (final UIComp component : this.markedComponents) {
			if (!component.isDisposed()) {
				result.add(((IPropDesigner) component).getDesigner());
			}
		}
		return result;
	}

	/**
	 * Zero timestamps and null lists make the next getTargetComponents call rebuild both lists.
	 */
	private void resetComponentCache() {
		this.lastLoadTime = 0L;
		this.componentsCacheTime = 0L;
		this.hiddenComponents = null;
		this.visibleComponents = null;
	}

	/**
	 * Returns either the marked components or the selected tree components. With useCache, a list
	 * built less than 500 ms ago (500000000 ns) is reused. Each source has its own list and
	 * timestamp.
	 */
	List<UIComp> getTargetComponents(final boolean marked, final boolean useCache) {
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
			for (final GProp selected : Activator.getSelectedGProps(this.viewer.getSelection())) {
				// If any selected element is not a component, the result is an empty list rather
				// than a partial one.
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
		// Cached lists are shared with every caller, so they are handed out read-only.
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

}
