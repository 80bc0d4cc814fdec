package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IELayoutMgrDND;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUICompBase;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;

/**
 * Panel designer editor part. Supports the design-time part used by Eclipse to
 * allow designing panels.
 */
public class PanelEditor extends PropEditorPart
		implements IComplexOperationSelection, IPreviewThemeProvider {
	
	static private ComponentAction activeEntry;

	UIPanelBase panel;
	PropCnr panelProps;

	private FilteredCommonViewer viewer;

	private PartAction copyAction2;
	private PartAction alignLeftAction, alignRightAction, alignTopAction, alignBottomAction2;
	private PartAction extendOverwriteHorzAction, duplicateAction2, disconnectAction;
	private PartAction extendInsertVertAction, alignLeftAction2, alignRightAction2;

	private PartAction gridAction;
	private IzMenuItem gridSizeItem;
	private IzMenuItem emptyCellsItem;
	private PartAction refreshAction2;

	private boolean mobileMode;
	
	private static String defaultMobileTheme;
	/**
	 * New editors start from the theme names last stored in the static defaults.
	 */
	private String desktopThemeName = PanelEditor.defaultDesktopTheme;
	private String mobileThemeName = PanelEditor.defaultMobileTheme;

	private final HashMap<UIThemes.Name, IzMenuItem> themeMenuItems = new HashMap<UIThemes.Name, IzMenuItem>();
	private ToolItem themeItem;
	private IzMenuItem defaultThemeItem;
	private ToolItem containerLayoutToolItem;
	private final HashMap<IELayoutMgrDND<?>, IzMenuItem> layoutMenuItems = new HashMap<IELayoutMgrDND<?>, IzMenuItem>();

	// ---------------------------------- Component -------------------------

	private static final class OverlayLayout extends Layout {
		
		@Override
		protected Point computeSize(Composite composite,
			int hint_width, int hint_height, boolean flush_cache)
		{
			// A default hint counts as 0. The result is the largest child size, but never less
			// than a given hint.
			int maxWidth = (hint_width == SWT.DEFAULT ? 0 : hint_width);
			int maxHeight = (hint_height == SWT.DEFAULT ? 0 : hint_height);
			for (Control child : composite.getChildren()) {
				Point size = child.computeSize(hint_width, hint_height, flush_cache);
				maxWidth = Math.max(maxWidth, size.x);
				maxHeight = Math.max(maxHeight, size.y);
			}
			
			return new Point(maxWidth, maxHeight);
		}
		
		@Override
		protected void layout(Composite composite, boolean flush_cache) {
			// Every child gets the full client area, so the children overlap.
			Rectangle clientArea = composite.getClientArea();
			for (Control child : composite.getChildren())
				child.setBounds(clientArea);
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
			PanelEditor.this.alignComponents(true, mode);
		}
	}
	
    /**
     * Builds the add component and add container submenus.
     */
    private void buildMenus() {
        int componentIx = 0;
        
        alignmentSubMenu = new IzSubMenu("Add component", appUI.imageUIComponent);
        for (IEUIComp proto : componentPrototypes) {
            if (proto == null)
            	alignmentSubMenu.addSeparator();
            else
            	alignmentSubMenu.add(addComponentAction(proto, true, componentCache, componentIx));
            // The index advances on separators too, so each action's slot in the cache array
            // matches its position in the type array. Separator slots stay null.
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
		IEUICompBase prop = findOrRegisterComponent(proto);

		ComponentAction action = new ComponentAction(this, prop, desktopOnlyFlag);
		// This anonymous subclass shares the same registered property set. Running it only selects
		// the component to add, and it is stored for the popup menus.
		ComponentAction clone = new ComponentAction(this, prop, desktopOnlyFlag) {
			@Override
			public void run() {
				PanelEditor.this.selectComponent(this);
			}
		};
			
		array[index] = clone;
		// The plain action goes into the submenu and is what restoreLastComponent searches by key.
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
    	PropCnr propCnr = WorkspaceProperties.getPropertyContainer(IEUICompBase.class);
    	
    	PropCnr pc = (PropCnr) proto;
    	Class<?> cls = pc.getClass();
    	String className = cls.getName();
    	String name = className;
    	
    	if (pc instanceof IEUIComponentCreationType) {
    		IEUIComponentCreationType propName = (IEUIComponentCreationType)pc;
    		// The key is the class name, plus "-" and the creation type for typed components. For
    		// example, class a.B with creation type t gives "a.B-t".
    		name += ("-" + propName.getCreationTypeName());
    	}
    	
    	Atom atom = Atom.get(name);
    	PropCnr oldProto = (PropCnr) propCnr.getProp(atom, cls);
    	 
    	// A component found under the key is reused only if its own creation type still yields the
    	// same key. Otherwise the prototype is registered in its place.
    	if (oldProto instanceof IEUIComponentCreationType) {
    		IEUIComponentCreationType propName = (IEUIComponentCreationType)oldProto;
    		String name2 = className + "-" + propName.getCreationTypeName();
    		if (!name2.equals(name))
    			oldProto = null;
    	}
    	
     	if (oldProto == null) {
    		oldProto = pc;
    		oldProto.renameProp2(atom);
    		
    		// let component initialize with sample data for menu display
        	if (oldProto instanceof IInitializeSampleData)
        		((IInitializeSampleData)oldProto).initializeSampleData(0);
        	
     		// Removing first clears any entry already stored under the atom, such as a mismatching
     		// one, before the prototype is added.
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
  		DesignerProp container = selectionEnabler.target;
    		
   		if (container == null)
   			return null;
   		
   		PropCnr propCnr = container.getPropCnr();
   		// The walk stops at the property file. Types other than container, component or layout
   		// manager are skipped by moving to their parent.
   		while (propCnr != null && !propCnr.isPropFile()) {
   			if (propCnr instanceof UIContainer)
    			return (UIContainer) propCnr;
    		else if (propCnr instanceof UIComp) {
    			PropCnr parent = propCnr.getParent();
    			// A component maps to its container only through a UIComps parent. Any other shape
    			// returns null instead of walking further up.
    			if (parent instanceof UIComps) {
    				PropCnr parent2 = parent.getParent();
    				if (parent2 instanceof UIContainer)
    					return (UIContainer) parent2;
    			}
    			return null;
    		} else if (propCnr instanceof LayoutMgr) {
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
       
       boolean enablement = false;
       UIContainer container = findContainerForSelection();
       if (container != null) {
    	   LayoutMgr layoutMgr = container.getLayoutMgr();
    	   if (layoutMgr instanceof IELayoutMgr) {
    		   IELayoutMgr uiLayoutMgr = (IELayoutMgr) layoutMgr;

    		   // check the layout manager(s) that are "checked"
    		   if (uiLayoutMgr.isReplaceable()) {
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

    			   boolean supported = false;
    			   IELayoutMgrDND<?> item = entry.getKey();
    			   // Assumes every selected UIContainer also implements IEUIContainer. An item is
    			   // supported when it is an instance of an accepted class.
    			   for (Class<?> itemClazz : ((IEUIContainer) container).getAcceptedLayoutMgrs()) {
    				   if (itemClazz.isInstance(item)) {
    					   supported = true;
    					   // One accepted item is enough to enable the tool item even when the
    					   // current manager is not replaceable.
    					   enablement = true;
    					   break;
    				   }
    			   }
    			   
    			   entry.getValue().setEnabled(supported);
    		   }
    	   }
       }
       
       // The image is compared by identity, so it is reset only when another image object applies.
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
    	   // Only the exact class counts as already assigned, so a subclass of the current manager
    	   // can still be assigned.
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
    		   // The menu item's layout manager is a prototype shared by the menu. A clone is
    		   // handed to the container instead.
    		   LayoutMgr layoutMgr = ((LayoutMgr) layoutMgrItem).clone();
 
			   UIContainerDesignerProp design = (UIContainerDesignerProp) ((IPropDesigner) container).getDesigner();
			   
		       String err = design.replaceLayout((IELayoutMgrDND<?>) layoutMgr, this);
		       
			   // replaceLayout returns null on success, or an error text.
			   if (err != null) {
				   MessageDialog.openError(getShell(), "Assign layout", "Failed assigning layout.\n\nCause: " + err);
			   } else {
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
		// Labels treat & as a mnemonic marker, so it is doubled to show literally.
		this.componentNameLabel.setText(component.getCNDescriptionType().replace("&", "&&"));
		
		// This key is read back by restoreLastComponent.
		Activator.getInstance().getPreferenceStore().setValue(
			"panel.editor.lastComponentOrContainer",
			entry.getKey());
    }

    /**
     * Updates components and menus to indicate for desktop or mobile.
     */
    private void updateComponentEnablement() {
    	if (this.selectedComponent == null)
    		return;
    	
    	// Requires the selected component to be a UIComp.
    	int deviceType = ((UIComp)this.selectedComponent).getDeviceType();
    	// Device type 0 is enabled in both modes. A positive type is enabled only on desktop and a
    	// negative one only in mobile mode.
    	boolean desktopEnablement = this.mobileMode ? deviceType <= 0 : deviceType >= 0;
    	this.componentImageLabel.setEnabled(desktopEnablement);
    	this.componentNameLabel.setEnabled(desktopEnablement);

		// The first submenu is enabled only in mobile mode and the second only in desktop mode.
		this.alignmentSubMenu.setEnabled(this.mobileMode);
		this.alignComponentsSubMenu.setEnabled(!this.mobileMode);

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
    	new IzMenu(label)
    		.setMenu(label, false)
    			.omitDisabled()
    			.add("&Copy", appUI.getWorkBenchImage(ISharedImages.IMG_TOOL_COPY), event -> {copyComponentToClipboard();})
    			.addSeparator()
    			.add("&Edit default properties...", appUI.imageEditProperties, event -> {editDefaultProperties();});

    	DragSource dragSource = new DragSource(label, DND.DROP_COPY | DND.DROP_DEFAULT);
        dragSource.setTransfer(PanelEditor.dragTransfers);
        dragSource.addDragListener(this.dragListener);
        dragSource.setDragSourceEffect(new DragSourceEffect(label) {

			public void dragSetData(DragSourceEvent event) {
				// Every drag from these labels is a copy.
				event.detail = DND.DROP_COPY;
			}
        });
    }
     
    /**
     * Creates the separators and the labels showing the selected component
     * next to the tool bar.
     */
    private void createComponentLabels() {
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
		// activeEntry is static, so a selection made in one editor takes precedence over the
		// stored preference in all editors.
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

				// A registered default set under the same key is cloned instead of the selected
				// one, so edited defaults apply to new components.
				PropCnr designer = (PropCnr) propCnr.getProp(name, cls);
				if (designer != null)
					component = designer;
				else if (component.getPropAtom() == null)
					component.renameProp2(Atom.get(name));

				component = component.clone();
			}

			return component;
		} catch (CloneNotSupportedException ex) {
			ILog.SEVERE(this.getClass(), "Failed cloning property", ex);
		}
		// Null means no component was selected or cloning failed (already logged).
		return null;
	}
    
    private void copyComponentToClipboard() {
    	try {
			PropCnr component = cloneSelectedComponent();
			if (component != null) {
				// The clipboard copy is named after the component's description type.
				component.renameProp(Atom.get(this.selectedComponent.getCNDescriptionType()));
				DesignerProp designer = ((IEUICompBase)component).getDesigner();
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
			new DefaultPropertiesDialog(
				getShell(),
				getModuleModel(),
				component,
				this.selectedComponent.getCNImage(this.mobileMode),
				this.selectedComponent.getCNDescriptionType())
					.open();
        }
    }

    private IzSubMenu alignmentSubMenu;
    private IzSubMenu alignComponentsSubMenu;
    private IzSubMenu containerMenu;
    private static final IEUIContainer[] containerTypes;
    private static final IEUIComp[] componentTypes;
    private static final IEUIComp[] componentPrototypes;

    /**
     * These arrays run parallel to the static type arrays and are filled by buildMenus.
     */
    private final Object[] componentCache = new Object[componentPrototypes.length];
    private final Object[] containerCache = new Object[componentTypes.length];
    private final Object[] containerActions = new Object[containerTypes.length];
    private final ArrayList<ComponentAction> componentActions = new ArrayList<ComponentAction>();
    private final ArrayList<ComponentAction> componentPopupActions = new ArrayList<ComponentAction>();
    
    private IEUICompBase selectedComponent;

	private Label componentImageLabel;

	private Label componentNameLabel;

	private static final Transfer[] dragTransfers;
    
    private final ComponentDragListener dragListener = new ComponentDragListener();

	private GThemes themes;
	private boolean refreshPendingFlag;
	private int errorBlinkState;

	private void saveGridSizeMode() {
		// Stored as 1 when checked and 0 otherwise.
		panelProps.setInt("gridSizeMode", gridSizeItem.getSelection() == true ? 1 : 0);
	}
	
	private void saveEmptyCellsDisplayed() {
		panelProps.setBool("areEmptyCellsDisplayed", emptyCellsItem.getSelection() == true);
	}
		
    @Override
	protected void onEditedPropertyChangedForVerify(GEvent event) {
		if (Atom.THEMES.equals(event.getEventTarget().getPropAtom())) {
			GThemes themes = panel.getThemes(); 
			// Compares null-safely and refreshes only when the panel's themes actually changed.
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
    	if (isDisposed())
    		return;
    	
    	final Display display = Display.getDefault();
    	// Theme refreshes may be requested off the UI thread. The work is re-posted to the display
    	// thread, which returns here and passes this check.
    	if (display.getThread() != Thread.currentThread()) {
    		display.asyncExec(() -> refreshThemes());
    		return;
    	}
    	
		boolean modified = false;
		String mobileThemeBefore = this.mobileThemeName;
		this.mobileMode = this.panel.isMobileType();
		
		if (this.mobileMode) {
			this.desktopThemeName = UIThemes.DEFAULT_DESKTOP_NAME.name;
			this.mobileThemeName = UIThemes.DEFAULT_MOBILE_NAME.name;
			this.themes = GThemes.DEFAULT_MOBILE;
			
			// Assumes these theme names have menu items. In mobile mode the desktop choice is
			// fixed to the default desktop theme.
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
		
		// A desktop panel with desktop-only themes falls back to the default item and clears any
		// mobile theme selection.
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
		
		FolderPropCnr folder = (FolderPropCnr) this.filePropCnr.getParent();
		GThemes mergedThemes = folder.getThemesMask(this.themes);
		// A missing merged mask is treated as mobile-capable.
		boolean mobile = mergedThemes == null || mergedThemes.isMobile();
		
		// The non-short-circuit | makes setThemeSelection run even when mobileOnly is already
		// true, so the desktop theme items are always updated. An empty mobile theme name in
		// mobile mode counts as a pending change.
		modified |= mobileOnly | setThemeSelection(
			false,
			mergedThemes != null ? mergedThemes.getDesktopThemes() : null,
			mobile);
				
		IzMenuItem defaultItem = this.defaultThemeItem;
		defaultItem.setEnabled(mobile && !this.mobileMode);

		modified |= setThemeSelection(
			true,
			mergedThemes != null ? mergedThemes.getMobileThemes() : null,
			mobile);

		this.refreshPendingFlag = modified;
		if (modified) {
			// A state of 0 means no blink timer is running. Checking it keeps a second timer from
			// starting while one is active.
			if (this.errorBlinkState == 0) {
				this.errorBlinkState = 1;
				this.themeItem.setImage(appUI.imageThemesError);
				
				display.timerExec(400, new Runnable() {
	
					@Override
					public void run() {
						// The timer keeps rescheduling itself only while a refresh is pending and
						// the tool item exists. Otherwise it resets the state to 0, which lets a
						// later refresh start a new blink.
						if (PanelEditor.this.errorBlinkState > 0 && PanelEditor.this.refreshPendingFlag  && !PanelEditor.this.themeItem.isDisposed()) {
							display.timerExec(400, this);
							PanelEditor.this.themeItem.setImage(PanelEditor.this.errorBlinkState == 1 ? PanelEditor.this.appUI.imageThemes : PanelEditor.this.appUI.imageThemesError);
							// Toggles the state between 1 and 2 (2 - 1 = 1... 2 - 2 = 0 is never
							// reached because only 1 and 2 get here), so the icon alternates every
							// 400 ms.
							PanelEditor.this.errorBlinkState = 2 - PanelEditor.this.errorBlinkState;
						} else
							PanelEditor.this.errorBlinkState = 0;
					}
		        });
			}
		} else
			this.themeItem.setImage(appUI.imageThemes);
		
		// A changed mobile theme becomes the default for editors opened later, is stored in the
		// preferences, and is applied.
		if (!mobileThemeBefore.equals(this.mobileThemeName)) {
			defaultMobileTheme = this.mobileThemeName;
			Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", defaultMobileTheme);
			applyThemes();
		}
	}
}
