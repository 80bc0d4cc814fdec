/*
 * Holds eight actions that work on whichever text control was assigned last: a styled text widget
 * or the Text of a table cell editor. The four insert actions open a chooser dialog and pass the
 * resulting tag or HTML to insert, which replaces the current selection. The four kind actions are
 * radio buttons whose run calls setType. updateStates alone derives every enabled and checked
 * state, from the edited property or, when there is none, from the last kind chosen. On a styled
 * text, a kind change goes through a ComplexOperation built on the given undo stack.
 */
package com.zaltenex.text;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.ImageReferencePropEditor;
import com.zaltenex.prop.editor.dialog.ImageDefinitionFilter;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.vs.IVSAccessor;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The actions of the text editing controls (a {@link KStringStyledText} or the text of a table cell): insert a text
 * tag, a VirtualSpace field tag, a hyperlink or an image at the caret, and choose the kind of the text (plain text or
 * HTML, with or without tag processing).
 */
public class CommonTextActions
{
	/**
	 * Each insert action is bound by with to the private method of the same name; updateStates
	 * enables them only when the text kind allows that insertion.
	 */
	public final PartAction insertTextIDTag, insertTextVSTag, insertHyperlink, insertImage;
	public final PartAction entryText, entryTextTag, entryHTML, entryHTMLTag;

	private final Shell shell;
	private final ModuleModel moduleModel;
	private final TextTableEditor textTableEditor;
	private final IVSAccessor vsAccessor;
	private final EditorTextTable textTable;
	private final IPropUndoRedo undoRedo;
	/**
	 * Null lets the user choose tag processing. TRUE enables only the two tag kinds, FALSE only
	 * the two kinds without tags.
	 */
	private final Boolean useTags;
	/**
	 * styledText and cellText are exclusive: each assignTextControl sets one and clears the other,
	 * and every helper checks styledText first.
	 */
	private KStringStyledText styledText;
	private Text cellText;
	/**
	 * Meaningful only while cellText is set; updateStates treats column 0 as not editable.
	 */
	private int cellColumn;

	/**
	 * @param textTableEditor the editor whose cells are edited, or null
	 * @param vsAccessor      gives the VirtualSpace of the field tags, or null
	 * @param textTable       the table of the text IDs offered for text tags, null for all tables of the module
	 * @param useTags         when not null, the tag processing of the texts is fixed and not offered
	 */
	public CommonTextActions(Shell shell, ModuleModel moduleModel, TextTableEditor textTableEditor, IVSAccessor vsAccessor, EditorTextTable textTable,
		IPropUndoRedo undoRedo, Boolean useTags)
	{
		this.shell = shell;
		this.moduleModel = moduleModel;
		this.textTableEditor = textTableEditor;
		this.vsAccessor = vsAccessor;
		this.textTable = textTable;
		this.undoRedo = undoRedo;
		this.useTags = useTags;
		ApplicationUI ui = ApplicationUI.getInstance();
		insertTextIDTag = action("Insert text ID tag...", "Inserts a {#reference} tag showing the text of a text table entry", ui.imageTextTag, IAction.AS_PUSH_BUTTON)
			.with(this::insertTextIDTag);
		insertTextVSTag = action("Insert VirtualSpace field tag...", "Inserts a {@field} tag showing the value of a VirtualSpace field", ui.imageVirtualSpace,
			IAction.AS_PUSH_BUTTON).with(this::insertTextVSTag);
		insertHyperlink = action("Insert hyperlink...", "Inserts an HTML hyperlink", ui.getImage("hyperlink.png"), IAction.AS_PUSH_BUTTON)
			.with(this::insertHyperlink);
		insertImage = action("Insert image...", "Inserts an image of a single image definition", ui.imageSingleImage, IAction.AS_PUSH_BUTTON)
			.with(this::insertImage);
		// The four kind actions are created before their handlers are attached, so each handler
		// can hand its own action to setType.
		entryText = action("Plain text", "Plain text", ui.imageText, IAction.AS_RADIO_BUTTON);
		entryTextTag = action("Plain text with tags", "Plain text with tag processing", ui.imageTextTag, IAction.AS_RADIO_BUTTON);
		entryHTML = action("HTML", "HTML text", ui.imageHTML, IAction.AS_RADIO_BUTTON);
		entryHTMLTag = action("HTML with tags", "HTML text with tag processing", ui.imageHTMLTag, IAction.AS_RADIO_BUTTON);
		// setType acts only when the passed action is checked, so a run call for a radio action
		// that has just become unchecked does nothing.
		entryText.with(() -> setType(entryText, KString.Type.PLAIN, false));
		entryTextTag.with(() -> setType(entryTextTag, KString.Type.PLAIN, true));
		entryHTML.with(() -> setType(entryHTML, KString.Type.HTML, false));
		entryHTMLTag.with(() -> setType(entryHTMLTag, KString.Type.HTML, true));
	}

	private PartAction action(String text, String tooltip, org.eclipse.swt.graphics.Image image, int style)
	{
		// A null image gives an action with no image descriptor instead of failing.
		PartAction a = new PartAction(shell, text, image != null ? ApplicationUI.getInstance().getNewImageDescriptor(image) : null, style);
		a.setToolTipText(tooltip);
		return a;
	}

	/** The actions work on this text widget. */
	public void assignTextControl(KStringStyledText styledText)
	{
		this.styledText = styledText;
		this.cellText = null;
	}

	/** The actions work on the text of a cell editor of a text table. */
	public void assignTextControl(Text text, ViewerCell cell)
	{
		this.cellText = text;
		this.cellColumn = cell.getColumnIndex();
		this.styledText = null;
		KStringProp p = null;
		// A cell's property is looked up only when there is a table editor and the column is above
		// 0. Otherwise p stays null and the kind states fall back to the last kind used.
		if (textTableEditor != null && cellColumn > 0) {
			String id = textTableEditor.getTextID(cell, cellColumn);
			p = id != null ? textTableEditor.getEditedTextTable(cellColumn).getTextProp(id) : null;
		}
		// Passing cellColumn > 0 keeps the kind actions enabled for a text cell even when no
		// property exists for it yet.
		updateStates(p, cellColumn > 0);
	}

	/**
	 * Updates the enabled and checked states to the text of a property.
	 *
	 * @param kStringProp the edited text, or null
	 * @param enabled     false disables the kind actions when there is no property
	 */
	public void updateStates(KStringProp kStringProp, boolean enabled)
	{
		KString ks = kStringProp != null ? kStringProp.getKString() : null;
		// A styled text must be live and enabled. A cell must be live and not in column 0.
		boolean editable = (styledText != null && !styledText.isDisposed() && styledText.isEnabled()) || (cellText != null && !cellText.isDisposed() && cellColumn > 0);
		KString.Type type = ks != null ? ks.getType() : KStringStyledText.getLastKStringType();
		// The tag setting falls back from the property, to the fixed useTags, to the last choice.
		// Example: with no property and useTags TRUE, tags is true, so the text-ID tag action is
		// enabled if the control is editable.
		boolean tags = ks != null ? ks.usesTagProcessing() : useTags != null ? useTags : KStringStyledText.getLastKStringUseTags();
		boolean html = type == KString.Type.HTML;
		insertTextIDTag.setEnabled(editable && tags);
		// The VirtualSpace is read again on each update, so the action turns off whenever the
		// accessor currently has none.
		insertTextVSTag.setEnabled(editable && tags && vsAccessor != null && vsAccessor.getVirtualSpace() != null);
		insertHyperlink.setEnabled(editable && html);
		// Image insertion needs the module model, because insertImage both selects and resolves
		// the image definition through it.
		insertImage.setEnabled(editable && html && moduleModel != null);
		boolean kinds = editable && (kStringProp != null || enabled);
		// Exactly one kind is checked, one for each combination of html and tags.
		entryText.setChecked(!html && !tags);
		entryTextTag.setChecked(!html && tags);
		entryHTML.setChecked(html && !tags);
		entryHTMLTag.setChecked(html && tags);
		// With useTags fixed, only the two kinds that match it stay enabled.
		entryText.setEnabled(kinds && (useTags == null || !useTags));
		entryTextTag.setEnabled(kinds && (useTags == null || useTags));
		entryHTML.setEnabled(kinds && (useTags == null || !useTags));
		entryHTMLTag.setEnabled(kinds && (useTags == null || useTags));
	}

	public void dispose()
	{
		styledText = null;
		cellText = null;
	}

	private Control target()
	{
		Control c = styledText != null ? styledText : cellText;
		// Null means there is nothing to work on, and every action then returns without effect.
		return c != null && !c.isDisposed() ? c : null;
	}

	private String getText()
	{
		// Called only after target() found a live control, so one of the two fields is set.
		return styledText != null ? styledText.getText() : cellText.getText();
	}

	/** Replaces the selection of the text control by the string, as a user typing it. */
	private void insert(String s)
	{
		if (target() == null || s == null)
			return;
		if (styledText != null) {
			// The range holds the offset in x and the length in y. Example: selection (5, 3) with
			// "{#a}" replaces characters 5 to 7, and the caret lands at 9, just after the
			// insertion.
			Point sel = styledText.getSelectionRange();
			styledText.replaceTextRange(sel.x, sel.y, s);
			styledText.setSelection(sel.x + s.length());
		}
		else
			cellText.insert(s);
		// Gives focus back to the control after the chooser dialog has taken it.
		target().setFocus();
	}

	private String getSelectedText()
	{
		return styledText != null ? styledText.getSelectionText() : cellText.getSelectionText();
	}

	private void insertTextIDTag()
	{
		ArrayList<KStringProp> texts = new ArrayList<>();
		// IDs come from the given table or, without one, from every text table in the module's
		// text table folder. With neither table nor module, the list is empty.
		if (textTable != null)
			texts.addAll(java.util.List.of(textTable.getProps(KStringProp.class)));
		else if (moduleModel != null)
			for (EditorTextTable t : moduleModel.getTextTableModuleFolder().getContainer().getAllProps(EditorTextTable.class))
				texts.addAll(java.util.List.of(t.getProps(KStringProp.class)));
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
			@Override
			public String getText(Object element)
			{
				KStringProp p = (KStringProp) element;
				KString ks = p.getKString();
				// The label shows the plain name when there is one table and the reference name
				// otherwise, followed by the entry's plain text after a dash when it has one.
				return (textTable != null ? p.getPropName() : p.getReferencePropName()) + (ks != null ? " - " + ks.getPLAINString(null) : "");
			}
		});
		dialog.setTitle("Insert text ID tag");
		dialog.setMessage("Select the text to insert (type to filter):");
		dialog.setElements(texts.toArray());
		// Open returns 0 for OK. The inserted tag always uses the reference name, whichever label
		// was shown.
		if (dialog.open() == 0 && dialog.getFirstResult() instanceof KStringProp p)
			insert("{#" + p.getReferencePropName() + "}");
	}

	private void insertTextVSTag()
	{
		VirtualSpace vs = vsAccessor != null ? vsAccessor.getVirtualSpace() : null;
		// Checked again at run time because the accessor's VirtualSpace can differ from when the
		// enabled state was computed.
		if (vs == null)
			return;
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
			@Override
			public String getText(Object element)
			{
				// Field names are shown relative to the VirtualSpace, in the same form the
				// inserted tag uses.
				return ((GProp<?>) element).getRelativePropName(vs);
			}
		});
		dialog.setTitle("Insert VirtualSpace field tag");
		dialog.setMessage("Select the field of VirtualSpace " + vs.getPropName() + " (type to filter):");
		dialog.setElements(vs.getAllProps(VSField.class));
		if (dialog.open() == 0 && dialog.getFirstResult() instanceof VSField f)
			insert("{@" + f.getRelativePropName(vs) + "}");
	}

	private void insertHyperlink()
	{
		InputDialog dialog = new InputDialog(shell, "Insert hyperlink", "Address (URL):", "https://", s -> s.isBlank() ? "Enter the address" : null);
		if (dialog.open() != 0)
			return;
		// The selected text becomes the link text as it stands, since it is already part of the
		// HTML. With no selection, the escaped URL is shown instead. Example: selection "docs" and
		// URL "a.html" give <a href="a.html" target="_blank">docs</a>.
		String url = dialog.getValue().trim(), text = getSelectedText();
		insert("<a href=\"" + HTMLUtilities.escapeTagValueString(url) + "\" target=\"_blank\">"
			+ (text != null && !text.isEmpty() ? text : HTMLUtilities.escapeString(url, false)) + "</a>");
	}

	private void insertImage()
	{
		// Open returns the chosen definition's reference, or null when the dialog is cancelled.
		String ref = new SelectPropDialog(shell, "Select Single Image Definition", ApplicationUI.getInstance().imageSingleImage, moduleModel, null,
			new ImageDefinitionFilter(true), ImageReferencePropEditor.CLASSES, "", 6).open();
		GProp<?> p = ref != null ? moduleModel.getRootContainer().getPropFromReference(ref) : null;
		// Only properties that implement IImageTarget provide image data; any other choice inserts
		// nothing.
		ClientImageData image = p instanceof IImageTarget target ? target.getClientImageData() : null;
		if (image == null || image.getDefaultResource() == null)
			return;
		StringBuilder b = new StringBuilder("<img src=\"/$").append(HTMLUtilities.escapeTagValueString(image.getDefaultResource())).append('"');
		// Width and height are written only when both are positive, so a half-known size leaves
		// the browser to use the natural size.
		if (image.imageWidth > 0 && image.imageHeight > 0)
			b.append(" width=\"").append(image.imageWidth).append("\" height=\"").append(image.imageHeight).append('"');
		// The alt attribute is always written, empty when the image has none.
		b.append(" alt=\"").append(HTMLUtilities.escapeTagValueString(image.alt != null ? image.alt : "")).append("\">");
		insert(b.toString());
	}

	/**
	 * Gives the edited text another kind: the text is parsed again as that kind; when it does not parse, the text
	 * stays as typed with the error.
	 */
	private void setType(PartAction action, KString.Type type, boolean tags)
	{
		if (!action.isChecked() || target() == null)
			return;
		if (cellText != null) {
			// A cell's kind is changed by the table editor from the typed text. Without an editor,
			// the call does nothing.
			if (textTableEditor != null)
				textTableEditor.changeTextType(cellColumn, type, tags, cellText.getText());
			return;
		}
		KStringProp p = styledText.getKStringProp();
		if (p == null)
			return;
		// The new kind is parsed from the text shown in the widget, not from the stored value, so
		// unsaved typing is kept.
		String source = getText();
		KString old = p.getKString();
		ComplexOperation op = new ComplexOperation("Change text kind", null, undoRedo);
		try {
			// HTML keeps the kind found in the old KString, while plain text always uses
			// CLASSICAL.
			op.setPropValue(p, KStringEditorKind.create(type == KString.Type.HTML ? KStringEditorKind.of(old) : KString.Kind.CLASSICAL, type, source, tags));
			// A parse error left by an earlier kind is removed once the text parses under the new
			// one.
			if (p.getPropError(null) != null)
				op.removePropError(p, null);
		}
		catch (KStringException e) {
			try {
				// On a parse failure, the value becomes an empty text of the new kind, and the
				// error item keeps the typed source and message so nothing typed is lost.
				op.setPropValue(p, new KString(type, "", tags));
			}
			catch (KStringException impossible) {
				throw new InternalError("Shouldn't be", impossible);
			}
			op.addPropError(p, new PropErrorItemValue(source, e.getMessage()));
		}
		PropHelper.executeOperation(shell, op);
		// The kind just set becomes the default that updateStates uses for texts without a
		// property.
		KStringStyledText.setLastKStringType(type);
		KStringStyledText.setLastKStringUseTags(tags);
		// Refreshes the checks so the radio group reflects the new kind, or the old one if the
		// operation was refused.
		updateStates(p, true);
	}
}
