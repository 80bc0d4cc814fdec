/*
 * Builds a toolbar above a styled text editor for one KString. The string is held by a KStringProp
 * placed in a new client property container, so the editor has a property to edit. Caret,
 * selection, edit and toolbar events all go through scheduleUpdateStates, which folds bursts into
 * one deferred updateStates. That pass refreshes the text actions and the cut, copy and paste
 * items, caches whether the property has an error, and then calls onChange. Owners read the
 * outcome through isOK, getError and getKString.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.handler.IzRedoActionHandler;
import com.zaltenex.handler.IzUndoActionHandler;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.text.CommonTextActions;
import com.zaltenex.text.KStringEditorKind;
import com.zaltenex.text.KStringStyledText;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.swt.WidgetSelected;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RawTextEditorComposite extends Composite {
	
	private final ApplicationUI app = ApplicationUI.getInstance();
	private final UndoContext undoContext = new UndoContext();

	private final Runnable onChange;
	private final KStringProp kStringProp;

	private CommonTextActions textActions;
	private KStringStyledText styledText;
	private ToolBar toolBar;
	private ToolItem copyItem, pasteItem, cutItem;

	private IzUndoActionHandler undoHandler;
	private IzRedoActionHandler redoHandler;

	/**
	 * valid is the error state cached by the last updateStates and is false before the first one.
	 * updatePending is true while an update is queued but not yet run.
	 */
	private boolean valid, updatePending;

	public RawTextEditorComposite(Composite parent, int style, KString kStringInit, Boolean useTags, boolean plainText, ModuleModel moduleModel, IVSAccessor vsAccessor, EditorTextTable eventsTable,
			Runnable onChange) {
		super(parent, style);

		setBackground(app.headerBackground);
		this.onChange = onChange;

		// Without an initial string an empty one is made: it is plain when plainText is set, and
		// otherwise uses the type returned by KStringStyledText.getLastKStringType. A null useTags
		// falls back in the same way. If construction throws, kStringInit stays null.
		if (kStringInit == null) {
			KString.Type type = plainText ? KString.Type.PLAIN : KStringStyledText.getLastKStringType();
			try {
				kStringInit = new KString(type, "", useTags != null ? useTags : KStringStyledText.getLastKStringUseTags());
			} catch (KStringException e) {
			}
		}

		// Setup underlying property structures to allow for a text editor widget...

		ClientProps clientProps = Activator.designerPropertyManager.createClientRootContainer(moduleModel.getRootContainer());
		kStringProp = new KStringProp(Atom.SYSTEM, kStringInit);
		clientProps.addProp2((IGProp) kStringProp);

		addListener(SWT.Dispose, e -> {
			// Disposing the composite also disposes the text actions created further down.
			textActions.dispose();
		});

		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginTop = 0;
		setLayout(layout);

		undoHandler = new IzUndoActionHandler(getShell(), undoContext);
		undoHandler.setPruneHistory(true);
		redoHandler = new IzRedoActionHandler(getShell(), undoContext);
		redoHandler.setPruneHistory(true);

		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 2;
		data.verticalIndent = app.s4();
		data.minimumHeight = app.cyProperty() + 2;
		toolBar = new ToolBar(this, SWT.FLAT);
		toolBar.setLayoutData(data);
		toolBar.setBackground(app.headerBackground);

		int margin = app.s5();

		Shell shell = getShell();
		PropUndoRedoAdapter undoRedoAdapter = new PropUndoRedoAdapter(shell, undoContext);

		// Edits reported by the styled text trigger the same deferred refresh as caret and
		// selection moves.
		styledText = new KStringStyledText(this, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP, undoRedoAdapter, () -> scheduleUpdateStates());
		styledText.setMargins(margin, margin, margin, margin);
		styledText.addCaretListener(e -> scheduleUpdateStates());

		styledText.setKStringProp(kStringProp, moduleModel);
		styledText.addSelectionListener(new WidgetSelected(e -> scheduleUpdateStates()));
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		styledText.setFocus();

		textActions = new CommonTextActions(shell, moduleModel, null, vsAccessor, eventsTable, undoRedoAdapter, useTags);
		textActions.assignTextControl(styledText);

		if (undoHandler != null) {
			addActionItem(undoHandler);
			addActionItem(redoHandler);
			new ToolItem(toolBar, SWT.SEPARATOR);
		}

		cutItem = addToolItem("Cut", "IMG_TOOL_CUT", () -> {
			styledText.cut();
			scheduleUpdateStates();
		});
		copyItem = addToolItem("Copy", "IMG_TOOL_COPY", () -> {
			styledText.copy();
			scheduleUpdateStates();
		});
		pasteItem = addToolItem("Paste", "IMG_TOOL_PASTE", () -> {
			styledText.paste();
			scheduleUpdateStates();
		});
		new ToolItem(toolBar, SWT.SEPARATOR);

		// ID tag, VS tag, hyperlink and image insertion

		addActionItem(textActions.insertTextIDTag);
		if (vsAccessor != null)
			addActionItem(textActions.insertTextVSTag);
		if (!plainText) {
			addActionItem(textActions.insertHyperlink);
			addActionItem(textActions.insertImage);
		}
		new ToolItem(toolBar, SWT.SEPARATOR);

		addActionItem(textActions.entryText);
		addActionItem(textActions.entryTextTag);
		if (!plainText) {
			addActionItem(textActions.entryHTML);
			addActionItem(textActions.entryHTMLTag);
		}

		// The height hint is measured only now, after every tool item has been added, so the
		// toolbar is sized to its full contents.
		data.heightHint = toolBar.computeSize(-1, -1).y;
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public KStringStyledText getStyledText() {
		return styledText;
	}

	@Override
	public boolean setFocus() {
		// A disabled editor cannot take focus, so the composite takes it instead.
		return styledText.isEnabled() ? styledText.setFocus() : super.setFocus();
	}

	private ToolItem addToolItem(String tooltip, String imageName, Runnable onClick) {
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setToolTipText(tooltip);

		app.loadWorkBenchImages(toolItem, imageName);
		toolItem.addSelectionListener(new WidgetSelected(e -> onClick.run()));
		return toolItem;
	}

	private void addActionItem(IAction action) {
		ActionContributionItem ai = new ActionContributionItem(action);
		// Index -1 appends the action's item at the end of the toolbar.
		ai.fill(toolBar, -1);
	}

	public void scheduleUpdateStates() {
		// Calls made while an update is already queued are dropped. Several events in one burst,
		// such as a caret move plus a selection change, therefore cause a single updateStates.
		if (updatePending)
			return;

		updatePending = true;
		getDisplay().asyncExec(() -> {
			// Cleared before running so that events raised during updateStates, including from
			// onChange, can queue the next pass.
			updatePending = false;
			if (isDisposed())
				return;

			updateStates();
		});
	}

	public void updateStates() {
		// Returns early if called before the constructor has created the text actions.
		if (textActions == null)
			return;

		textActions.updateStates(kStringProp, false);

		String clipText = (String) Activator.getClipboard().getContents(TextTransfer.getInstance());
		// Paste is enabled only when the clipboard holds non-empty text.
		pasteItem.setEnabled(!(clipText == null || clipText.isEmpty()));

		Point selection = styledText.getSelection();
		// Equal ends mean an empty selection; for example, (4,4) is just a caret, which disables
		// cut and copy.
		boolean canCopy = selection.x != selection.y;
		cutItem.setEnabled(canCopy);
		copyItem.setEnabled(canCopy);

		// The error state is cached here so isOK stays cheap, while getError asks the property
		// again each time.
		valid = kStringProp.getPropError(null) == null;
		onChange.run();
	}

	public boolean isOK() {
		return valid;
	}

	public IPropErrorItem getError() {
		return kStringProp.getPropError(null);
	}

	public KString getKString() {
		/*
		 * Recreate the KString from its source (or raw) text, using the kind of
		 * creation that created the original.
		 */
		KString kString = kStringProp.getKString();

		try {
			String text = kString.getSource();
			if (text == null)
				text = kString.getRawString();
			// If recreation throws, the error is logged and the prop's current KString is returned
			// unchanged.
			kString = KStringEditorKind.create(KStringEditorKind.of(kString), kString.getType(), text, kString.usesTagProcessing());
		} catch (Exception e) {
			ILog.SEVERE(getClass(), "Failed recreating KString: " + kString, e);
		}

		return kString;
	}

	public void setDialogMode() {
		styledText.setDialogMode();
	}
}
