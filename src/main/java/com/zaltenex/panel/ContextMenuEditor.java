/*
 * Provides an editor for a context-menu container. It builds a horizontal split: on the left, a
 * toolbar, a filterable structure tree of the menu's designer and a property editor; on the right,
 * an empty client area. Every add, move and paste command uses one method with a boolean switch.
 * With false it only checks whether the command applies, which updateStatesEx and the paste states
 * use to enable actions; with true it builds a ComplexOperation and runs it through PropHelper.
 * createActions must run before the toolbar and the structure header, because both read the action
 * fields. Edits to the edited properties schedule a refresh on the display thread, and a pending
 * flag merges bursts of edits into one run.
 */
package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.panel.prop.EUICheckedMenuItem;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIMenu;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.EUIMenuSeparator;
import com.zaltenex.panel.prop.EUIRadioMenuItem;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTBorderLayout;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * The {@link ContextMenuEditor} displays the component structure
 * of the {@link EUIContextMenu context menu},
 * and lets the user add and move items
 * to create context menus.
 */
public class ContextMenuEditor extends PropEditorPart {

   /**
    * Editor identifier taken from the fully qualified class name, so moving or renaming the class
    * changes it.
    */
   public static final String ID =  ContextMenuEditor.class. getName();

   private SashForm splitter; // contains the toolbar, structure tree and property editor (left) and the right part

   private PropertyEditor propertyEditor;

   /**
    * Set by initEditor; its designer is the root of the structure tree, and its comps container is
    * the default target for additions.
    */
   private EUIContextMenu contextMenu;

   /**
    * Filter field in the structure header; its listener passes each expression to the viewer's
    * filter instance.
    */
   private IzFilter filter;

   /**
    * Stays null until createStructureHeader runs, which is why selectionChangedEx and doOpen check
    * it first.
    */
   private FilteredCommonViewer viewer;

   /**
    * True while a refreshRunnable is queued, so scheduleRefresh does not queue a second one; the
    * runnable clears it before refreshing.
    */
   private boolean refreshPending;
   /**
    * Gates both scheduleRefresh and refreshPreview; while it is false, neither does anything.
    */
   private boolean refreshEnabled;

   /**
    * Built by createActions; each action runs its add method with true, and updateStatesEx enables
    * it by calling the same method with false.
    */
   private PartAction addMenuAction;
   private PartAction addMenuItemAction;
   private PartAction addCheckedMenuItemAction;
   private PartAction addRadioMenuItemAction;
   private PartAction addSeparatorAction;

   /**
    * Move actions apply to every selected property with an indexed parent, not only to the first
    * one.
    */
   private PartAction moveUpAction;
   private PartAction moveDownAction;

   public ContextMenuEditor() {
      // Passes the edited container type to the base editor part.
      super(EUIContextMenu.class);
   }

   @Override
   protected void initEditor(PropCnr cnr) throws PartInitException {
      // The cast fails with a ClassCastException if the container is not an EUIContextMenu.
      this.contextMenu = (EUIContextMenu) cnr;
   }

   private void createActions() {

      // The ampersand marks the mnemonic letter in the SWT label; the lambda calls the add method
      // in execute mode.
      addMenuAction = new PartAction(this, "Add &menu", "Add a menu", appUI.getNewImageDescriptor(appUI.imageUIMenu))
      .with(() -> addMenu(true));

      addMenuItemAction = new PartAction(this, "Add menu &item", "Add a menu item", appUI.getNewImageDescriptor(appUI.imageUIMenuItem))
      .with(() -> addMenuItem(true));

      addCheckedMenuItemAction = new PartAction(this, "Add &checked menu item", "Add a checked menu item", appUI.getNewImageDescriptor(appUI.imageUICheckedMenuItem))
      .with(() -> addCheckedMenuItem(true));

      addRadioMenuItemAction = new PartAction(this, "Add &radio menu item", "Add a radio menu item", appUI.getNewImageDescriptor(appUI.imageUIRadioMenuItem))
      .with(() -> addRadioMenuItem(true));

      addSeparatorAction = new PartAction(this, "Add &separator", "Add a separator", appUI.getNewImageDescriptor(appUI.imageUIMenuSeparator))
      .with( ()-> addSeparator(true));

      // Unlike the add actions, the move actions supply a separate image for the disabled state,
      // taken from the image registry.
      moveUpAction = new PartAction(this, "Move up", "Moves the item up", ir.get("move_up.gif"), ir.get("move_up_disabled.gif"))
         .with(() -> moveUp(true));
      moveDownAction = new PartAction(this, "Move down", "Moves the item down", ir.get("move_down.gif"), ir.get("move_down_disabled.gif"))
         .with(() -> moveDown(true));
   }

   @Override
   protected void createEditorComposite(Composite editorParent) {
      // FillLayout makes the single splitter child fill the whole editor area.
      editorParent.setLayout(new FillLayout());

      // create the main splitter
      splitter = new SashForm(editorParent, SWT.SMOOTH | SWT.HORIZONTAL);
      {
         // left part with the toolbar
         Composite topcomp = new Composite(splitter, SWT.NONE);
         topcomp.setLayout(new SWTBorderLayout());

         // tool bar
         {
            // new line, before the toolbar
            new LineWidget(topcomp, false, 0, -1)
               .setLayoutData(new SWTBorderLayout.Layout(3));

            // Must come before the toolbar buttons and before createStructureHeader, whose command
            // array reads the action fields when it is created.
            createActions();
            // no toolbar comp, the toolbar items go directly onto topcomp !
            addToolbarSeparator();
            // Buttons go straight onto topcomp in groups, separated by separators: move, menu,
            // items, separator.
            addToolbarPushButton(moveUpAction);
            addToolbarPushButton(moveDownAction);
            addToolbarSeparator();
            addToolbarPushButton(addMenuAction);
            addToolbarSeparator();
            addToolbarPushButton(addMenuItemAction);
            addToolbarPushButton(addCheckedMenuItemAction);
            addToolbarPushButton(addRadioMenuItemAction);
            addToolbarSeparator();
            addToolbarPushButton(addSeparatorAction);
         }

         //
         // split with structure tree (top) and property editor (bottom)
         //
         SashForm bottomsplit = new SashForm(topcomp, SWT.SMOOTH | SWT.VERTICAL);
         bottomsplit.setLayoutData(new SWTBorderLayout.Layout(2));

         GridLayout gridLayout;

         // upper part: component structure
         {
            gridLayout = new GridLayout();
            gridLayout.verticalSpacing  = 0;
            gridLayout.marginWidth  = 0;
            gridLayout.marginHeight  = 0;

            // Holds the header bar, the filter, the styles button and the tree, all built by
            // createStructureHeader.
            Composite topTreeComp = new Composite(bottomsplit, SWT.NONE);
            topTreeComp.setLayout(gridLayout);

            // create the tree header
            createStructureHeader(topTreeComp);

            new LineWidget(topTreeComp, true, 0, -1)
               .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
         }

         // lower part: property editor
         {
            Composite comp;
            comp = new Composite(bottomsplit, SWT.NONE);
            comp.setLayout(new SWTBorderLayout());

            new LineWidget(comp, true, 0, -1)
               .setLayoutData(new SWTBorderLayout.Layout(0));

            // If the property editor cannot be built, the stack trace is printed and an
            // InternalError aborts creation of the editor composite.
            try {
               propertyEditor = new PropertyEditor(this, comp, Activator.setupPanel);
            } catch (Exception  ex) {
               ex.printStackTrace();
               throw new InternalError("Cannot create properties", ex);
            }

            // The property editor takes the remaining space below its top separator line.
            propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
         }

         // structure tree and property editor
         bottomsplit.setWeights(new int[] {2, 3}); // 3/5 propedit, 2/5 structure


         //
         // right part
         {
            Composite comp;
            comp = new Composite(splitter, SWT.NONE);
            comp.setLayout(new SWTBorderLayout());

            // separator line
            new LineWidget(comp, false, 0, -1)
               .setLayoutData(new SWTBorderLayout.Layout(4));

            GridLayout propLayout = new GridLayout();
            propLayout.verticalSpacing = 0;
            propLayout.marginWidth  = 0;
            propLayout.marginHeight = 0;

            // The right part holds only clientComp, filled with the widget background colour and
            // stretched to fill propComp.
            Composite propComp = new Composite(comp, SWT.NONE);
            propComp.setLayoutData(new SWTBorderLayout.Layout(2));
            propComp.setLayout(propLayout);
            Composite clientComp = null;
            clientComp = new Composite(propComp, SWT.NONE);
            clientComp.setBackground(appUI.widgetBackground);
            clientComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
         }
         // The left part gets 2 of 7 width shares, so with a 700 px editor it gets about 200 px
         // and the right part about 500 px.
         splitter.setWeights(new int[] {2, 5});
      }

      // set input property
      this.propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr });
   }

   /**
    * Builds the header bar (clickable label, filter field and styles toggle), then the tree viewer
    * below it, and wires up the filters, popup commands, structure menu and initial input.
    */
   private void createStructureHeader(Composite parent) {

      GridData gdBar = new GridData(GridData.FILL, SWT.CENTER, true, false);
      // Fixes the bar height at the property row height plus 6, so a 20 px row gives a 26 px
      // header.
      gdBar.heightHint = appUI.cyProperty() + 6;

      GridLayout gridLayout = new GridLayout(3, false);
      gridLayout.marginWidth = 2;
      gridLayout.marginHeight = 0;
      gridLayout. horizontalSpacing = 5;

      // Overrides computeSize so the height is always cyProperty + 6, whatever hints are passed;
      // only the width follows the content.
      CLabel headerBar = new CLabel(parent, SWT.NONE) {
         @Override
         public Point computeSize(int wHint, int hHint, boolean changed) {
            Point sz = super. computeSize(wHint, hHint, changed);
            sz.y = appUI.cyProperty() + 6;
            return sz;
         }
      };
      headerBar. setLayoutData(gdBar);
      headerBar. setLayout(gridLayout);

      // label to click
      CLabel labelStructure = new CLabel(headerBar, SWT. NONE);
      labelStructure. setLayoutData(new GridData(SWT. LEFT, GridData.FILL, false, true, 1, 1));
      labelStructure. setImage(appUI.getImage("image_structure.gif"));
      labelStructure. setText("Structure      ");
      labelStructure. setToolTipText("Right-click to show the Structure context menu");

      appUI.applyHeaderGradient(headerBar);
      appUI.applyHeaderGradient(labelStructure);

      // Popup menu on the structure label; the expand-all and collapse-all actions are added to it
      // once the viewer exists.
      IzMenu structureMenu = new IzMenu(labelStructure);
      structureMenu. setMenu(labelStructure, false);

      // create the filter fields
      filter = new IzFilter(headerBar);

      filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

      // A one-element array, so the anonymous filter and the button lambda can share and change
      // the flag; it starts from the stored preference.
      final boolean[] includeStyles = {
         Activator.getInstance().getPreferenceStore().getBoolean("contextMenu.editor.includeStyles")
      };

      ViewerFilter stylesFilter = new ViewerFilter() {

         @Override
         public boolean select(Viewer cviewer, Object parentElement, Object element) {
            // Every element passes unless it is a DesignerProp whose container is EditorStyles;
            // such elements pass only when includeStyles[0] is true. For example, a styles
            // designer with the flag false is hidden, while any non-DesignerProp is always shown.
            return !(element instanceof DesignerProp menuItem) || !(menuItem.getPropCnr() instanceof EditorStyles)
                  ? true : includeStyles[0];
         }
      };

      // styles button
      GridData gdFilterBtn = new GridData(SWT. LEFT, SWT. CENTER, false, false);
      gdFilterBtn.verticalIndent = 1;

      // Inverts the button's current selection, stores the new state in the shared flag and the
      // preference store, then refreshes the viewer so stylesFilter runs again; the viewer field
      // is read when the button is clicked, after it has been assigned below.
      FlatToolbarButton filterBtn = new FlatToolbarButton(headerBar, appUI.imageStyles, btnClicked->{
         // set state
         boolean newState = !btnClicked.getSelection();
         includeStyles[0] = newState;
         btnClicked.setSelection(newState);

         // set preferences
         Activator.getInstance().getPreferenceStore().setValue("contextMenu.editor.includeStyles", newState);

         // refresh the tree
         viewer.refresh();
      });
      filterBtn. setToolTipText("Include Styles");
      filterBtn. setLayoutData(gdFilterBtn);
      // The button starts in the same state as the preference that seeded includeStyles.
      filterBtn. setSelection(includeStyles[0]);

      // new line below the filter row
      new LineWidget(parent, true, 0, -1)
      .setLayoutData(new GridData(SWT.FILL, SWT. CENTER, true, false));

      // commands that can be executed in the tree viewer
      Object[] menuCommCommands = {
         addMenuAction,
         null,
         addMenuItemAction,
         addCheckedMenuItemAction,
         addRadioMenuItemAction,
         null,
         addSeparatorAction,
         null,
         moveUpAction,
         moveDownAction,
      };

      // create and layout the tree viewer
      viewer = createFilteredCommonViewer(parent, filter);
      // The styles filter is added on top of the text filter that createFilteredCommonViewer
      // connects to the filter field.
      viewer. addFilter(stylesFilter);

      // Each new expression goes to the viewer's filter instance; refreshPreview then returns at
      // once while refreshEnabled is false.
      filter.setListener( expr->{
         viewer.getFilterInstance(). onFilter(expr);
         refreshPreview();
      });

      // set the multiselection
      getMultiSelectionProvider(). setDefaultProvider(viewer);

      ViewerToolTipSupport.enableFor(viewer);

      // register the context menu for the tree viewer
      registerViewer(viewer, 0, new ContextMenuContributorAdapter() {
         // The same command list is placed at the top of every popup, whatever is selected; the
         // array holds the action objects captured when createStructureHeader ran.
         @Override
         public void prependMenuItems(Viewer commViewer, IzMenu popupMenu, DesignerProp selected) {
            // first insert the commands list
            popupMenu.addItems(menuCommCommands);
         }
      });

      // The tree takes all remaining space in the grid below the header and line.
      viewer.getTree(). setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // create the menu actions
      structureMenu
         .add( new ExpandAllAction(this, viewer)) // open complete tree
         .add( new CollapseAllAction(this, viewer)) // collapse complete tree
         ;

      // The designer of the context menu is the only input element, so every tree node descends
      // from it.
      UIContainerDesignerProp uiPanelProp = contextMenu.getDesigner(); // the structure tree of the context menu
      viewer.setComparator( new ViewerComparator());

      // initial input list
      viewer.setInput( new Object[] {uiPanelProp});

      // The root is registered as unfiltered with the filter instance, and the tree is then fully
      // expanded.
      viewer.getFilterInstance(). addUnfiltered(uiPanelProp);
      viewer.expandAll();
   }

   @Override
   protected boolean usePasteBeforeAfter() {
      // Returning true turns on the paste-before and paste-after commands for this editor.
      return true;
   }

   @Override
   protected void updateStatesPasteBeforeAfter() {
      // Each paste action is enabled by a dry run of pasteClipboard, which validates the selection
      // and clipboard without changing anything.
      pasteBeforeAction.setEnabled( pasteClipboard(true, false));
      pasteAfterAction.setEnabled( pasteClipboard(false, false));
   }

   @Override
   public void performPasteBefore() {
      // Probes first and pastes only if the probe succeeds; the execute call re-reads the
      // selection and the clipboard.
      if( pasteClipboard(true, false)) {
         pasteClipboard(true, true);
      }
   }

   @Override
   public void performPasteAfter() {
      if( pasteClipboard(false, false)) {
         pasteClipboard(false, true);
      }
   }

   /**
    * Chooses an anchor, pastes the clipboard components next to its designer, and returns the
    * feedback status. For a selection [A, B, C] of UIComps, pasting before anchors on A with
    * offset -1, and pasting after anchors on C with offset 1. Returns false if no UIComp is
    * selected, the clipboard is null, or any copied property is not a UIComp.
    */
   private boolean pasteClipboard(boolean insertBefore, boolean execute) {
      UIComp component = null;

      // selected properties
      GProp[] selectedProps = Activator.getSelectedGProps(viewer.getSelection());

      if( insertBefore) {
         // if pasting before, the first selected component
         for( GProp selProp : selectedProps) {
            if( selProp instanceof UIComp comp) {
               component = comp;
               break;
            }
         }

      } else {
         // if pasting after, the last selected component
         for( int ix = selectedProps.length; --ix >= 0;) {
            // Scans backwards from the last index; with an empty selection the loop body never
            // runs and component stays null.
            if( selectedProps[ix] instanceof UIComp comp) {
               component = comp;
               break;
            }
         }
      }

      // no component is selected
      if( component == null) {
         return false;
      }

      // get components from the system clipboard
      GProp[] copiedProps = ClipboardHelper.getClipboardProps();

      // none to add
      if( copiedProps == null) {
         return false;
      }

      // only components can be added by paste
      for( GProp scope : copiedProps) {
         // All or nothing: a single non-UIComp in the clipboard rejects the paste, while an empty
         // array passes this check.
         if( ! (scope instanceof UIComp)) {
            return false;
         }
      }

      // IMPORTANT: set the properties in the target viewer, so they can be found by refresh
      if( execute) {
         // Only done when executing, so a dry run leaves the target viewer unchanged.
         setTargetViewer(viewer);
      }
      // paste the components
      PasteFeedback feedback = DropAdapterAssistant.paste(execute, ((IPropDesigner) component). getDesigner(), insertBefore ? -1 : 1, this);

      // A failed paste shows an error dialog only in execute mode; a dry run just returns the
      // status.
      if( execute && ! feedback. isOK()) {
         Activator.openError(getShell(), "Paste Elements", feedback. getStatus());
      }
      return feedback. isOK();
   }

   @Override
   protected void performPrint() {
      // not used
   }

   /**
    * Each change to the edited properties goes through scheduleRefresh, so a burst of changes
    * leads to one asynchronous refresh.
    */
   @Override
   protected void onEditedPropertyChangedForVerify(GEvent event) {
      // schedule a refresh of the preview
      scheduleRefresh();
   }

   /**
    * Queues refreshRunnable on the display thread only when refresh is enabled and none is
    * pending; later calls before it runs are ignored.
    */
   private void scheduleRefresh() {
      if( ! refreshEnabled) {
         return;
      }
      synchronized(refreshRunnable) {
         if (! refreshPending) {
            refreshPending = true;
            Display.getDefault().asyncExec(refreshRunnable);
         }
      }
   }

   /**
    * Skips the refresh when the editor has already been disposed; otherwise clears the pending
    * flag first, so a change during refreshPreview can schedule another run.
    */
   private final Runnable refreshRunnable = () -> {
      if( ! isDisposed()) {
         synchronized (this) {
            refreshPending = false;
         }
         refreshPreview();
      }
   };

   /**
    * The null check covers calls before createActions has run; each action is then enabled
    * according to a dry run of its own method.
    */
   @Override
   protected void updateStatesEx() {
      if( addMenuItemAction != null) {
         // menu
         addMenuAction. setEnabled(addMenu(false));

         // items
         addMenuItemAction. setEnabled(addMenuItem(false));
         addCheckedMenuItemAction. setEnabled(addCheckedMenuItem(false));
         addRadioMenuItemAction. setEnabled(addRadioMenuItem(false));

         // separator
         addSeparatorAction. setEnabled(addSeparator(false));

         // move actions
         moveUpAction. setEnabled(moveUp(false));
         moveDownAction. setEnabled(moveDown(false));
      }
   }

   @Override
   protected void selectionChangedEx(SelectionChangedEvent e) {

      if( viewer == null) {
         return; // not yet created
      }

      // The property editor follows the tree selection before the preview refresh.
      propertyEditor.setViewerEditedProperties(viewer);

      refreshPreview();
   }

   /**
    * Returns false while the viewer does not exist; otherwise it focuses the tree, selects the
    * given properties and returns true.
    */
   @Override
   public boolean doOpen(GProp<?>[] props) {

      // the viewer is not yet created
      if( viewer != null) {
         viewer.getControl(). setFocus();

         PropHelper.selectPropsAndFocusTreeViewer(props, viewer);

         return true;
      }
      return false;
   }

   @Override
   public boolean doOpen(GProp<?> prop, int caretPos, String findStr) {
      // Delegates to setFocus and reports success when the returned position is 0 or more; with no
      // context menu it returns true without doing anything.
      if( contextMenu != null) {
         int pos = setFocus(contextMenu, viewer, filter, propertyEditor, prop, caretPos, findStr);
         return pos >= 0;
      }
      return true;
   }

   // add menu
   private boolean addMenu(boolean doAdd) {
      // Each wrapper passes a display name, used in the undo label and error log, and an atom
      // prefix for createUniqueAtom, such as "menu".
      return addComponent(doAdd, "menu", EUIMenu. class, "menu");
   }

   // add menu item
   private boolean addMenuItem(boolean doAdd) {
      return addComponent(doAdd, "menu item", EUIMenuItem. class, "item");
   }

   // add checked menu item
   private boolean addCheckedMenuItem(boolean doAdd) {
      return addComponent(doAdd, "check menu item", EUICheckedMenuItem. class, "check");
   }

   // add radio menu item
   private boolean addRadioMenuItem(boolean doAdd) {
      return addComponent(doAdd, "radio menu item", EUIRadioMenuItem. class, "radio");
   }

   // add a separator
   private boolean addSeparator(boolean doAdd) {
      return addComponent(doAdd, "menu separator", EUIMenuSeparator. class, "sep");
   }

   /**
    * Finds the target container from the selection, then in execute mode creates, queues and runs
    * the addition. A selected EUIComps is used itself; a leaf item or separator gives its
    * enclosing EUIComps, so the new component becomes a sibling; the context menu gives its comps
    * container; an EUIMenu gives its own sub-container, so the new component nests inside it. Any
    * other single selection, or several selections, returns false; an empty selection targets the
    * context menu's container.
    */
   private boolean addComponent(
         boolean doAdd,
         String name,
         Class<? extends UIComp> compCls,
         String namePrefix
   ) {
      EUIComps addCompsCnr = null;

      // selected scopes in tree viewer
      GProp[] selectedProps = Activator.getSelectedGProps(viewer.getSelection());

      if( selectedProps. length == 1) {
         GProp selProp = selectedProps[0];

         if( selProp instanceof EUIComps comp) {
            // only one selected or double-clicked
            addCompsCnr = (EUIComps) selProp;
         } else if( selProp instanceof EUIMenuItem
               || selProp instanceof EUICheckedMenuItem
               || selProp instanceof EUIRadioMenuItem
               || selProp instanceof EUIMenuSeparator) {

            EUIComps parentScopeCnr = (EUIComps) selProp. getParent( EUIComps. class);
            addCompsCnr = parentScopeCnr;
         } else if( selProp == contextMenu) {

            EUIComps comp = contextMenu. getCompsCnr();
            addCompsCnr = comp;
         } else if( selProp instanceof EUIMenu) {

            EUIComps subCompsCnr = (EUIComps) ((EUIMenu) selProp).getCompsCnr();
            addCompsCnr = subCompsCnr;
         } else {
            return false;
         }
      } else if( selectedProps. length == 0) {
         // nothing selected: add to the context menu itself
         addCompsCnr = contextMenu. getCompsCnr();
      } else{
         return false; // multiselection not allowed
      }

      // for doAdd = false, only true is returned if new component can be created
      if( !doAdd) {
         // In a dry run, finding a target is enough; nothing is created.
         return true;
      }

      UIComp newComp = null;
      try {
         // Calls the component's constructor that takes an Atom, using a unique atom from the
         // target, such as one built from "sep"; any failure is logged as SEVERE and nothing is
         // added.
         newComp = (UIComp) compCls.getConstructor(Atom.class).newInstance(addCompsCnr. createUniqueAtom(namePrefix));
      } catch (Exception ex) {
         ILog.SEVERE(getClass(), "Failed creating a new " + name, ex);
         return false;
      }

      // add to the operation list
      ComplexOperation complexOper = new ComplexOperation("Add " + name, null, this);
      complexOper.addProp(addCompsCnr, (GProp) newComp);

      // immediate feedback: refresh the tree first, so the viewer knows the newComp
      viewer.refresh();

      // immediate feedback: select the added component in the tree viewer
      PropHelper.setSelection(viewer, ((IPropDesigner) newComp). getDesigner());

      // The queued addition runs only here, after the tree refresh and selection above.
      PropHelper.executeOperation(getShell(), complexOper);
      return true;
   }

   /**
    * For each selected property in an indexed parent, searches backwards for the nearest sibling
    * whose designer is visible and moves the property to that sibling's index. For example, a
    * property at index 3, with index 2 hidden and index 1 visible, moves to index 1. A dry run
    * returns true at the first property that can move; execute mode queues all moves and then runs
    * them.
    */
   private boolean moveUp(boolean doMove) {
      // Target must be the parent of the selected
      // for single component
      // and it must be the component BEFORE this selected

      ComplexOperation complexOper = doMove ? new ComplexOperation("Move up", null, this) : null;

      // loop all selected components
      for( GProp selProp : Activator.getSelectedGProps(viewer.getSelection())) {
         PropCnr parentCnr = selProp.getParent();
         // Properties without a parent, or whose parent does not use indices, are skipped.
         if( parentCnr == null || ! parentCnr.usesPropIndex()) {
            continue;
         }

         int prevPropIndex = selProp. getPropIndex();
         boolean found = false;

         // find previous index (to be before the selected)
         while( --prevPropIndex >= 0) {
            GProp prevProp = parentCnr. getProp(prevPropIndex);
            if( prevProp instanceof IPropDesigner propDesigner) {
               if( propDesigner.getDesigner().isCNVisible(0)) {
                  found = true;
                  break;
               }
            }
         }

         // A property with no visible sibling before it stays where it is, and the other selected
         // properties are still processed.
         if( ! found) {
            continue;
         }

         if( complexOper == null) {
            // only check if there is something to move
            return true;
         } else {
            // target: same parent
            PropCnr targetScope = parentCnr;
            // The target is the same parent at the visible predecessor's index.
            complexOper.moveProp(selProp, targetScope, null, prevPropIndex);
         }
      }

      // In a dry run this is reached only when no selected property can move.
      if( !doMove) {
         return false; // nothing to move
      }

      PropHelper.executeOperation(getShell(), complexOper);
      return true;
   }

   /**
    * Mirrors moveUp, searching forward up to getPropCount for the next visible sibling. For
    * example, a property at index 1 of 4, with index 2 visible, moves to index 2; the last
    * property has no target and is skipped.
    */
   private boolean moveDown(boolean doMove) {
      // Target must be the parent of the selected
      // for single component
      // and it must be the component AFTER this selected

      ComplexOperation complexOper = doMove ? new ComplexOperation("Move down", null, this) : null;

      // loop all selected components
      for( GProp selProp : Activator.getSelectedGProps(viewer.getSelection())) {
         PropCnr parentCnr = selProp.getParent();
         if( parentCnr == null || ! parentCnr.usesPropIndex()) {
            continue;
         }

         int currPropIndex = selProp. getPropIndex();
         int numProps = parentCnr. getPropCount();
         boolean found = false;

         // find next index (to be after the selected)
         while( ++currPropIndex < numProps) {
            GProp prevProp = parentCnr. getProp(currPropIndex);
            if( prevProp instanceof IPropDesigner propDesigner) {
               if( propDesigner.getDesigner().isCNVisible(0)) {
                  found = true;
                  break;
               }
            }
         }

         if( ! found) {
            continue;
         }

         if( complexOper == null) {
            // only check if there is something to move
            return true;
         } else {
            // target: same parent
            PropCnr targetScope = parentCnr;
            // The target is the same parent at the index of the next visible sibling.
            complexOper.moveProp(selProp, targetScope, null, currPropIndex);
         }
      }

      if( !doMove) {
         return false; // nothing to move
      }

      PropHelper.executeOperation(getShell(), complexOper);
      return true;
   }

   /**
    * Called after selection changes, filter edits and the scheduled runnable; returns at once
    * while refreshEnabled is false.
    */
   private void refreshPreview() {

      // fast exit if refresh is not enabled
      if( ! refreshEnabled) {
         return;
      }
   }
}
