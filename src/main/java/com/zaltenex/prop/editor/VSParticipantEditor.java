package com.zaltenex.prop.editor;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.vs.NewVirtualSpaceWizard;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipantsHolder;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;

/**
 * Editor for a virtual-space participant's {@link VirtualSpace} reference.
 *
 * <p>Records the chosen VirtualSpace through
 * {@link VSParticipantsHolder#setVirtualSpace}.  Also offers the edit actions the
 * reference field lacks: {@link #createVirtualSpace() on-the-fly creation},
 * {@link #checkBackReferences(boolean) back-reference fixing} and
 * {@link #showInEditor(boolean) showing} the chosen VirtualSpace.</p>
 */
public class VSParticipantEditor extends ReferencePropEditor<IPropCnr> {

  /** Prop classes the editor's selection dialog accepts. */
  private static final Class<?>[] SUPPORTED_CLASSES = {VirtualSpace.class};

  private IZ_Label label;
  private IzMenu menu;
  private PartAction createAction;
  private PartAction selectAction;
  private PartAction fixAction;
  private PartAction showAction;

  /** {@inheritDoc} */
  @Override
  protected void setup() {
    TEXT_MESSAGE = "Double-click to open the VirtualSpace selection dialog as this field is not editable";  //$NON-NLS-1$
    SELECT_MESSAGE = "Select VirtualSpace";  //$NON-NLS-1$
    image = appUI.imageVirtualSpace;
    classes = SUPPORTED_CLASSES;
  }

  /** {@inheritDoc} */
  @Override
  protected void setEditable(boolean editable) {
    // Only the button is toggled because the label is never editable; disabling the button blocks
    // the menu and with it every edit action.
    more.setEnabled(editable);
  }

  /** {@inheritDoc} */
  @Override
  protected void setFocus() {
    more.setFocus();
  }

  /** {@inheritDoc} */
  @Override
  protected void create() {
    setup();
    // Two columns: the button made next, then the label.
    createGridLayout(2, 0);
    createMoreButton(SELECT_MESSAGE);
    editor.addFocusInfo(more);

    // The label is the editor's control, so getCurrentInput and setInput work on its text.
    control = label = new IZ_Label(parent, SWT.NONE);
    label.setBackground(appUI.propEditorBackground);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(final MouseEvent event) {
        // The label does not keep focus; clicks pass it to the button registered through
        // addFocusInfo.
        more.setFocus();
      }

      @Override
      public void mouseDoubleClick(final MouseEvent event) {
        more.setFocus();
        onMore();
      }
    });
    tip = new IzToolTip(label);

    addDropSupport();
    initActions();

    // Disabled actions are hidden, so fix and show appear only when onMore finds them applicable.
    menu = new IzMenu(more);
    menu.setMenu(more, true)
        .omitDisabled()
        .add(createAction)
        .addSeparator()
        .add(selectAction)
        .add(fixAction)
        .addSeparator()
        .add(showAction);
  }

  /**
   * Initializes the part actions.
   */
  private void initActions() {
    final ImageRegistry imageRegistry = ImageRegistry.getInstance();
    createAction = new PartAction(this, "&Create new VirtualSpace...",  //$NON-NLS-1$
        imageRegistry.get("new_virtualspace.png")).with(() -> createVirtualSpace()); //$NON-NLS-1$
    selectAction = new PartAction(this, "&Select VirtualSpace...",  //$NON-NLS-1$
        imageRegistry.get("virtualspace.gif")).with(() -> selectVirtualSpace()); //$NON-NLS-1$
    fixAction = new PartAction(this, "&Fix back-references",  //$NON-NLS-1$
        imageRegistry.get("wizard.png")).with(() -> checkBackReferences(true)); //$NON-NLS-1$
    showAction = new PartAction(this, "Sho&w in Editor",  //$NON-NLS-1$
        imageRegistry.get("show_in_editor.gif")).with(() -> showInEditor(true)); //$NON-NLS-1$
  }

  /**
   * Creates a new VirtualSpace via {@link NewVirtualSpaceWizard}
   * and assigns it to the participant.
   */
  private void createVirtualSpace() {
    final NewVirtualSpaceWizard wizard = new NewVirtualSpaceWizard(false);
    final WizardDialog dialog = new WizardDialog(shell, wizard);
    // create() must run before getShell(), which has no shell until the dialog is created.
    dialog.create();
    dialog.getShell().setImage(appUI.getNewImage(appUI.imageVirtualSpace));
    if (dialog.open() == Window.OK) {
      assignVirtualSpace(wizard.getVirtualSpace().getReferencePropName(), "Set VirtualSpace");  //$NON-NLS-1$
    }
    // Focus returns to the button whether the wizard finished or was cancelled.
    setFocus();
  }

  /**
   * Opens a {@link SelectPropDialog} and assigns the selected VirtualSpace
   * with {@link #assignVirtualSpace(String, String)}.
   */
  private void selectVirtualSpace() {
    // This editor shows a label rather than a text field, so text is normally null and the label
    // text is the preselection.
    final String rp = text != null ? text.getText() : getCurrentInput();
    final String newRp = new SelectPropDialog(more.getShell(), SELECT_MESSAGE, image, controller.getModuleModel(),
      selectionRoot, filter != null ? filter : new SelectPropViewerFilter(classes), classes, rp, -1).open();
    if (newRp != null) {
      assignVirtualSpace(newRp, "Set VirtualSpace");  //$NON-NLS-1$
    }
    setFocus();
  }

  /**
   * Records <code>reference</code> as the VirtualSpace of the participant
   * through {@link VSParticipantsHolder#setVirtualSpace}.
   *
   * @param reference reference prop name of the VirtualSpace
   * @param operationName name of the undo/redo operation
   */
  private void assignVirtualSpace(final String reference, final String operationName) {
    // Every parent must implement IVSParticipant; the reference is resolved against the first
    // parent only.
    final PropCnr[] parents = propController.getParents();
    final GProp prop = parents[0].getPropFromReference(reference);
    if (prop instanceof VirtualSpace) {
      final VirtualSpace newVS = (VirtualSpace) prop;

      // One compound operation, so changing several participants is a single undo step.
      final ComplexOperation complexOperation = new ComplexOperation(operationName, null, controller.getUndoRedo());
      for (PropCnr parent : parents) {
        final IVSParticipant participant = (IVSParticipant) parent;
        final VirtualSpace currentVS = participant.getVirtualSpace();
        // The previous VirtualSpace is re-verified only when a change was recorded and it differs
        // from the new one.
        if (VSParticipantsHolder.setVirtualSpace(participant, newVS, complexOperation)) {
          if (currentVS != null && currentVS != newVS) {
            // queue re-validation of the previous VirtualSpace
            PropHelper.queueVerify(currentVS);
          }
        }
        // queue re-validation of the participant
        PropHelper.queueVerify(parent);
      }
      // queue re-validation of the new VirtualSpace
      PropHelper.queueVerify(newVS);
      // An operation is executed only if something was recorded, so no empty undo entry is
      // created.
      if (complexOperation.hasPerformedAnOperation()) {
        PropHelper.executeOperation(shell, complexOperation);
      }

      // The label is updated even when every participant already held this VirtualSpace.
      setInput(reference);
    }
    else {
      // A reference that resolves to nothing or to another prop type changes nothing and is
      // logged.
      ILog.SEVERE(getClass(), "New reference " + reference + " is not a VirtualSpace: " + prop);  //$NON-NLS-1$//$NON-NLS-2$
    }
  }

  /**
   * Checks whether the registration in the displayed VirtualSpace differs from
   * the participants.
   *
   * @param fix if <b>true</b>, reassign the VirtualSpace to fix inconsistencies
   * @return <b>true</b> if a fix is needed
   */
  private boolean checkBackReferences(final boolean fix) {
    final String rp = getCurrentInput();
    // An empty label means no VirtualSpace is chosen, so there is nothing to check.
    if (rp == null || rp.isEmpty()) {
      return false;
    }
    final PropCnr[] parents = propController.getParents();
    final GProp prop = parents[0].getPropFromReference(rp);
    if (prop instanceof VirtualSpace) {
      final VirtualSpace virtualSpace = (VirtualSpace) prop;
      boolean fixNeeded = false;
      for (PropCnr parent : parents) {
        final IVSParticipant participant = (IVSParticipant) parent;
        // A participant is out of step if it points elsewhere or the holder lacks it; the first
        // mismatch is enough.
        if (participant.getVirtualSpace() != virtualSpace
            || !virtualSpace.getParticipantsHolder().contains(participant)) {
          fixNeeded = true;
          break;
        }
      }
      // When fixing, the reassignment runs even if no mismatch was found; only real changes enter
      // the undo stack.
      if (fix) {
        assignVirtualSpace(rp, "Fix VirtualSpace back-references");  //$NON-NLS-1$
        setFocus();
      }
      return fixNeeded;
    }
    return false;
  }

  /**
   * Checks whether the selected prop can be opened in the editor.
   *
   * @param open if <b>true</b> open the editor
   * @return <b>true</b> if open is possible
   */
  private boolean showInEditor(final boolean open) {
    final String rp = getCurrentInput();
    if (rp != null && !rp.isEmpty()) {
      final GProp prop = propController.getParents()[0].getPropFromReference(rp);
      // With open false this only reports whether opening is possible.
      return PropHelper.doOpen(open, new GProp[] {prop});
    }
    else {
      return false;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onMore() {
    // Both states are recomputed on every menu opening because the selection or model may have
    // changed.
    fixAction.setEnabled(checkBackReferences(false));
    showAction.setEnabled(showInEditor(false));
    SWTHelper.showPopupMenu(menu, more);
  }

  /** {@inheritDoc} */
  @Override
  protected void onDoubleClick(final Event event) {
    // The event is consumed only when opening is possible; otherwise default double-click handling
    // proceeds.
    if (showInEditor(false)) {
      // prevent the default double-click handling
      event.doit = false;
      showInEditor(true);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected boolean setInput(final String reference) {
    // A null reference leaves the label unchanged, and the method always reports success.
    if (reference != null) {
      // avoid the '&' being interpreted as mnemonic
      label.setText(reference.replace("&", "&&"));  //$NON-NLS-1$//$NON-NLS-2$
    }
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public String getCurrentInput() {
    // setInput doubled each '&' for the label
    return label.getText().replace("&&", "&");  //$NON-NLS-1$//$NON-NLS-2$
  }

  /** {@inheritDoc} */
  @Override
  protected void onDropInput(final String input) {
    // Drops on a read-only prop are ignored.
    if (propController.isPropReadOnly()) {
      return;
    }

    final GProp prop = propController.getParents()[0].getPropFromReference(input);
    // Dropped props that are not a VirtualSpace are ignored without logging.
    if (prop instanceof VirtualSpace) {
      assignVirtualSpace(input, "Set VirtualSpace");  //$NON-NLS-1$
    }
  }
}
