package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.EditorStyleRange;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.event.EventListener;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.swt.widget.IZ_StyledText;
import com.galvedor.text.KString;
import com.galvedor.text.KString.Kind;
import com.galvedor.text.KString.Type;
import com.galvedor.text.KStringException;
import com.galvedor.text.KStringParseException;
import com.galvedor.text.KStringStyleRange;
import com.galvedor.text.KStringTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * StyledText editor bound to one KStringProp. Edits are parsed and highlighted at once, but
 * written to the property only after 500 ms of idle time, on focus loss, on disposal or when
 * another property is set.
 */
public class KStringStyledText extends IZ_StyledText
{
	private final ApplicationUI appUI = ApplicationUI.getInstance();
	private final Display display = appUI.display;
	private KStringProp kStringProp;
	private KString.Type stringType = KString.Type.HTML;
	private boolean useTags = getLastKStringUseTags();
	private KString.Kind stringKind = Kind.CLASSICAL;
	/**
	 * Set while this widget itself changes the text or the property, so the resulting Modify and
	 * property events do not feed back into a further update.
	 */
	private boolean suppressUpdates;
	private final IzToolTip toolTip;
	private final IPropUndoRedo undoRedo;
	private final Runnable onChange;
	private KStringInfoProviderAdapter infoProvider;
	/**
	 * Each trigger postpones the commit, so typing produces one undo step per pause instead of one
	 * per key.
	 */
	private final InvokeSWTLater delayedUpdate = new InvokeSWTLater(500, () -> commitEdit());
	private KString pendingString;
	private PropErrorItemValue pendingError;

	/**
	 * An unset or unknown preference value makes valueOf fail, and the type of KString.EMPTY is
	 * used instead.
	 */
	public static KString.Type getLastKStringType()
	{
		try
		{
			return KString.Type.valueOf(Activator.getInstance().getPreferenceStore().getString("last.kstring.type"));
		}
		catch(Exception e)
		{
			return KString.EMPTY.getType();
		}
	}

	public static void setLastKStringType(KString.Type type)
	{
		Activator.getInstance().getPreferenceStore().setValue("last.kstring.type", type.name());
	}

    /**
     * Returns the tag processing state last used, which is taken as the default for newly
     * created strings.
     */
	public static boolean getLastKStringUseTags()
	{
		return Activator.getInstance().getPreferenceStore().getBoolean("last.kstring.tags");
	}

	public static void setLastKStringUseTags(boolean useTags)
	{
		Activator.getInstance().getPreferenceStore().setValue("last.kstring.tags", useTags);
	}

	/**
	 * Create a new StyledText widget that can be used to edit KString string properties.
	 *
	 * @param parent the parent composite for the new text editor
	 * @param style the widget style
	 * @param undoRedo the property undo/redo list handler
	 * @param onChange an optional runnable that is run in case of a change of the managed
	 * KString property or of the text
	 */
	public KStringStyledText(Composite parent, int style, final IPropUndoRedo undoRedo, Runnable onChange)
	{
		super(parent, style);

		this.undoRedo = undoRedo;
		this.onChange = onChange;
		setFont(	JFaceResources.getTextFont());
		setEnabled(false);
		setBackground(appUI.widgetBackground);

		// disposal
		//
		addListener(SWT.Dispose, event -> onDispose());

		// Update text controls whenever the content is modified.
		//
		addListener(SWT.Modify, event -> onModify());

		// Losing focus commits at once instead of waiting for the delayed update.
		addListener(SWT.FocusOut, event -> onSelectionChange());

		toolTip = new IzToolTip(this, false);
		toolTip.setHideTimeout(false);
	}

	public void setDialogMode()
	{
		// Replace the traverse listeners so that dialog keys may traverse out of the text
		Listener[] l = getListeners(SWT.Traverse);

		for (int i = 0, n = l.length; i < n; i++)
			this.removeListener(SWT.Traverse, l[i]);

		// Previous traverse listeners are removed first, so this one alone decides whether a key
		// leaves the text.
		this.addListener(SWT.Traverse, event ->
		{
			switch(event.detail)
			{
				case SWT.TRAVERSE_RETURN:
					// Return with a modifier key does not traverse
					if ((event.stateMask & SWT.MODIFIER_MASK) != 0)
					{
						event.doit = false;
						return;
					}

				case SWT.TRAVERSE_ESCAPE:
				case SWT.TRAVERSE_TAB_PREVIOUS:
				case SWT.TRAVERSE_TAB_NEXT:
				case SWT.TRAVERSE_PAGE_PREVIOUS:
				case SWT.TRAVERSE_PAGE_NEXT:
					event.doit = true;
			}
		});
	}

	public KStringProp getKStringProp()
	{
		return kStringProp;
	}

	private final EventListener propListener = event ->
	{
		if (event.getSource() == kStringProp)
		{
			// The widget detaches from a disposed property. Both branches run on the UI thread and
			// check again there, because the widget or the flag may have changed before the
			// runnable executes.
			if (kStringProp.isDisposed())
				display.syncExec(() ->
				{
					if (isDisposed())
						return;

					setKStringProp(null, null);
				});
			else if (!suppressUpdates)
				display.syncExec(() ->
				{
					if (suppressUpdates || isDisposed())
						return;

					reloadFromProp();
				});
		}
	};
	/**
	 * When TRUE, tag processing is switched on for loaded strings even if they do not use it; null
	 * or FALSE keeps the string's own setting.
	 */
	Boolean useTagsOverride;

	private void onSelectionChange()
	{
		commitEdit();
	}

	private void onDispose()
	{
		if (kStringProp != null)
			kStringProp.removePropListener(propListener);

		// A pending edit is written out before disposal.
		commitEdit();
	}

	/**
	 * Sets the KString property.
	 *
	 * @param kProp the new KString property. Can be null in which case the widget will visually
	 * reset itself to an empty state
	 * @param infoProviderRoot the container root for optional info providers in case of tag
	 * processing. Ignored if {@code kProp} is null
	 */
	public void setKStringProp(KStringProp kProp, ModuleModel infoProviderRoot)
	{
		if (kStringProp == kProp)
			return;

		if (kStringProp != null)
			kStringProp.removePropListener(propListener);

		// Must run before kStringProp is replaced, so the pending edit reaches the old property
		// rather than the new one.
		commitEdit();

		kStringProp = kProp;

		// Loading the new text fires Modify; the flag stops that from being scheduled as an edit
		// of the new property.
		suppressUpdates = true;

		if (kProp != null)
		{
			// infoProviderRoot must be non-null whenever kProp is non-null.
			infoProvider = Activator.getInstance().createKStringInfoProvider(infoProviderRoot.getRootContainer(), true);

			kProp.addPropListener(propListener);

			reloadFromProp();
			setEnabled(true);
			setForeground(appUI.entryFieldForeground);
			setBackground(appUI.entryFieldBackground);
		}
		else
		{
			setText("");
			setStyleRange(null);
			setEnabled(false);
			setBackground(appUI.widgetBackground);
		}

		suppressUpdates = false;

		if (onChange != null)
			onChange.run();
	}

	private void showToolTip(KString ks)
	{
		if (ks != null && !ks.isEmpty())
		{
			if (ks.isHTML())
				toolTip.setText(ks, infoProvider);
			else
				toolTip.setText(ks.getPLAINString(infoProvider), 0);
		}
		else
			toolTip.setText(null, 0);
	}

	/**
	 * Called on text changes in the text editors. Runs the validation with KString and
	 * updates the text editor styling. Additionally it stores the parsed string or the
	 * error for the property and triggers its delayed update, so that the model changes
	 * only after the editor has been idle for about half a second while the validation
	 * hints are shown immediately.
	 */
	private void onModify()
	{
		String source = getText();
		// Parse and build style ranges for syntax highlighting.
		//
		ArrayList<KStringStyleRange> styleRanges = new ArrayList<>();
		KString ks = null;
		String error = null;

		StyleRange errorSR = null;

		try
		{
			// ks stays null on failure, so exactly one of pendingString and pendingError gets set
			// below.
			ks = KStringEditorKind.parse(stringKind, stringType, source, useTags, styleRanges);
		}
		catch (KStringParseException e)
		{
			error = e.getMessage();

			toolTip.setText(error, SWT.ICON_ERROR);

			// Mark the parsing error from the parse position to the end.
			//
			errorSR = EditorStyleRange.createStyleRange(0);

			int sourceLen = source.length();

			// Example: for a source of length 10 and parse position 4, characters 4 to 9 are
			// marked. For position 10, the range becomes start 9, length 1.
			errorSR.start = e.getParsePosition();
			errorSR.length = sourceLen - errorSR.start;

			// An empty range at the end is widened to the last character.
			//
			if (errorSR.length == 0 && sourceLen > 0)
			{
				// SWT cannot show a zero-length range.
				errorSR.length = 1;
				errorSR.start--;
			}
		}
		catch (KStringException e)
		{
			error = e.getMessage();

			toolTip.setText(error, 0);

			errorSR = EditorStyleRange.createStyleRange(0);
			errorSR.start = 0;
			errorSR.length = source.length();
		}

		// Connect the styled source and the style ranges with the property and set the property's
		// error status if there is any. This is done using the delayed update of the property to
		// avoid refresh-while-typing problems.
		//
		if (!suppressUpdates)
		{
			pendingString = ks;

			pendingError = error == null ? null : new PropErrorItemValue(source, error);
			delayedUpdate.trigger();

			if (ks != null)
			{
				// Add tags with reference errors to text editor to style range list.
				//
				KStringTag[] tags = ks.getTags();

				if (tags != null)
				{
					for (KStringTag tag : tags)
					{
						// Type 0 uses the same style index as the parse error ranges.
						if (tag.getReferenceError() != null)
							styleRanges.add(new KStringStyleRange(0, tag.getSourcePosition(), tag.getSourceLength()));
					}
				}
			}
		}

		// Apply style ranges to the text widgets (error taking priority over all other styles in
		// case of conflicts).
		//
		applyStyleRanges(styleRanges, errorSR);

		if (onChange != null)
			onChange.run();
	}

	/**
	 * Applies the pending edit to the property model.
	 */
	private void commitEdit()
	{
		// Nothing to do without a live property or a pending edit.
		if (kStringProp == null || kStringProp.isDisposed() || pendingString == null && pendingError == null)
			return;

		Shell shell = getShell();

		// executeOperation needs a shell even when this widget's shell is already gone.
		if (shell.isDisposed())
			shell = Activator.getSomeShell();

		if (suppressUpdates)
		{
			// Reschedule commit to allow concurrent changes to finish.
			//
			display.asyncExec(() ->
			{
				if (isDisposed())
					return;

				commitEdit();
			});

			return;
		}

		// Stops the property events raised by the operation from reloading the text being edited.
		suppressUpdates = true;

		ComplexOperation operation = new ComplexOperation("Edit string", null, undoRedo);

		if (pendingString != null)
		{
			showToolTip(pendingString);

			// A successful parse clears an earlier error in the same undoable operation.
			if (kStringProp.getPropError(null) != null)
				operation.removePropError(kStringProp, null);

			operation.setPropValue(kStringProp, pendingString);
		}
		else
		{
			// The property value is kept; only the error, carrying the typed input, is recorded.
			operation.addPropError(kStringProp, pendingError);
		}

		// Cleared before execution so that a commit reached again during the operation finds
		// nothing pending.
		pendingString = null;
		pendingError = null;

		PropHelper.executeOperation(shell, operation);

		suppressUpdates = false;

		if (onChange != null)
			onChange.run();
	}

	public static ArrayList<StyleRange> buildStyleRanges(ArrayList<KStringStyleRange> styleRanges)
	{
		// Keeps insertion order while dropping equal duplicate ranges.
		LinkedHashSet<StyleRange> srl = new LinkedHashSet<>();

		for (KStringStyleRange r : styleRanges)
		{
			// Zero length is not supported (SWT)
			if (r.length <= 0)
				continue;

			int styleIndex;

			// Maps KStringStyleRange types to EditorStyleRange style indexes; unknown types are
			// skipped.
			switch (r.type)
			{
			case 0:
				styleIndex = 0;
				break;

			case 1:
				styleIndex = 9;
				break;

			case 2:
				styleIndex = 1;
				break;

			case 3:
				styleIndex = 3;
				break;

			case 4:
				styleIndex = 2;
				break;

			case 5:
				styleIndex = 4;
				break;

			case 6:
				styleIndex = 5;
				break;

			default:
				continue;
			}

			StyleRange sr = EditorStyleRange.createStyleRange(styleIndex);

			sr.start = r.start;
			sr.length = r.length;

			srl.add(sr);
		}

		// Make sure that no two style ranges overlap: each range is cut at the start of a
		// following one and dropped if nothing remains.
		//
		ArrayList<StyleRange> srltl = new ArrayList<>(srl);

		srltl.sort(new Comparator<StyleRange>()
		{
			@Override
			public int compare(StyleRange sr, StyleRange sr2)
			{
				// Ranges are sorted by start, then by length, so of two ranges with the same start
				// the shorter one comes first.
				int result = sr.start - sr2.start;

				if (result == 0)
					result = sr.length - sr2.length;

				return result;
			}
		});

		int length = srltl.size();

		for (int i = 0; i < length - 1; i++)
		{
			StyleRange sr = srltl.get(i);
			int delta;
			int start = sr.start;
			int end = start + sr.length;

			for (int j = i + 1; j < length; j++)
			{
				StyleRange sr2 = srltl.get(j);

				// Example: [0,10) followed by [5,8) is cut to [0,5). Of two ranges starting at 3,
				// the shorter sorts first, is cut to length 0 and is removed. The loop index then
				// steps back so the next element is not skipped.
				if (end > sr2.start)
				{
					delta = end - sr2.start;

					sr.length -= delta;
					end = sr.start + sr.length;

					if (end > start)
						continue;

					srltl.remove(i);
					length--;
					i--;
					break;
				}
			}
		}

		return srltl;
	}

	/**
	 * Applies the style range list to the text editor by adding a styled region over the
	 * individual substrings of the source text in the order given. The parse error style
	 * range is set last, overlaying whatever other style range happens to be there.
	 *
	 * @param styleRanges an ArrayList containing the individual style ranges for processing
	 * @param parseError an optional parse error style range
	 */
	private void applyStyleRanges(ArrayList<KStringStyleRange> styleRanges, StyleRange parseError)
	{
		// Clear all style ranges and create a new ones for each KStringStyleRange object.
		//
		setStyleRange(null);

		ArrayList<StyleRange> srltl = buildStyleRanges(styleRanges);

		int length = srltl.size();

		if (length == 1)
			setStyleRange((StyleRange) srltl.get(0));
		else if (length > 1)
		{
			StyleRange[] ranges = new StyleRange[length];
			ranges = (StyleRange[]) srltl.toArray(ranges);
			setStyleRanges(ranges);
		}

		if (parseError != null)
			setStyleRange(parseError);
	}

	/**
	 * Called if the attached KString property model has changed. Update the editor's text
	 * buffer in that case if it doesn't match the current model.
	 */
	private void reloadFromProp()
	{
		IPropErrorItem error = kStringProp.getPropError(null);

		updateText(kStringProp.getKString(), error);
	}

	public void updateText(KString ks, IPropErrorItem error)
	{
		pendingString = null;
		pendingError = null;

		String text = null;

		// Input stored with an error takes precedence, so invalid text typed earlier is shown
		// again instead of the last valid value.
		if (error instanceof PropErrorItemValue)
			text = ((PropErrorItemValue) error).getInput();

		if (ks == null)
		{
			// Without a string, the last used settings apply.
			stringType = getLastKStringType();
			stringKind = Kind.CLASSICAL;
			useTags = getLastKStringUseTags();

			if (text == null)
				text = "";
		}
		else
		{
			if (text == null)
			{
				text = ks.getSource();

				// Falls back to the raw string when no source text is kept.
				if (text == null)
					text = ks.getRawString();
			}

			stringType = ks.getType();
			stringKind = KStringEditorKind.of(ks);
			useTags = ks.usesTagProcessing() || Boolean.TRUE.equals(useTagsOverride);

			// A loaded string's settings become the defaults for the next new string.
			setLastKStringType(stringType);
			setLastKStringUseTags(useTags);
		}

		if (stringType == Type.HTML && stringKind != Kind.TRUSTED_UNPARSED)
			text = text.replace("\u00A0", "&nbsp;");

		// Parse and build style ranges for syntax highlighting.
		//
		ArrayList<KStringStyleRange> styleRanges = new ArrayList<>();
		StyleRange errorSR = null;

		try
		{
			ks = KStringEditorKind.parse(stringKind, stringType, text, useTags, styleRanges);
			showToolTip(ks);
		}
		catch (KStringParseException e)
		{
			String errorMsg = e.getMessage();

			toolTip.setText(errorMsg, SWT.ICON_ERROR);

			// Mark the parsing error from the parse position to the end.
			//
			errorSR = EditorStyleRange.createStyleRange(0);

			int inputLen = text.length();

			errorSR.start = e.getParsePosition();
			errorSR.length = inputLen - errorSR.start;

			// An empty range at the end is widened to the last character.
			//
			if (errorSR.length == 0 && inputLen > 0)
			{
				errorSR.length = 1;
				errorSR.start--;
			}
		}
		catch (KStringException e)
		{
			String errorMsg = e.getMessage();
			toolTip.setText(errorMsg, 0);

			errorSR = EditorStyleRange.createStyleRange(0);
			errorSR.start = 0;
			errorSR.length = text.length();
		}

		// Skips setText when the text is unchanged, keeping the caret and selection and avoiding a
		// Modify event.
		if (!getText().equals(text))
		{
			// Setting the text must not schedule a property update.
			//
			suppressUpdates = true;
			setText(text);
			suppressUpdates = false;
		}

		applyStyleRanges(styleRanges, errorSR);

		if (onChange != null)
			onChange.run();
	}

}
