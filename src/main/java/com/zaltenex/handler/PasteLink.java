/*
 * Paste-link command handler. It is enabled from the enabler's canPaste flag and pastes by passing
 * the current selection and undo/redo to PropHelper.doPasteLink. The static run method allows the
 * same paste without a handler, and create builds a push-button item with normal and disabled
 * icons.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

public class PasteLink extends CommonHandler {
	public static final String ID = PasteLink.class.getName();
	/**
	 * Holds the most recently constructed handler. getInstance returns it, or builds a new
	 * handler, which the constructor then stores here.
	 */
	private static PasteLink instance;

	public static PasteLink getInstance() {
		return instance != null ? instance : new PasteLink();
	}

	public static CommandContributionItem create(final IServiceLocator locator, final ImageRegistry imageRegistry) {
		// The class name serves as both the contribution id and the command id.
		final CommandContributionItemParameter p = new CommandContributionItemParameter(locator, ID, ID,
				CommandContributionItem.STYLE_PUSH);
		p.icon = imageRegistry.idPasteLink;
		p.disabledIcon = imageRegistry.idPasteLinkDisabled;
		return new CommandContributionItem(p);
	}

	public PasteLink() {
		instance = this;
	}

	@Override
	protected void setEnabled(final SelectionEnabler enabler) {
		setBaseEnabled(enabler.canPaste);
	}

	@Override
	protected void doExecute() {
		run(getCurrentSelection(), getUndoRedo());
	}

	public static void run(final ISelection selection, final IPropUndoRedo undoRedo) {
		PropHelper.doPasteLink(selection, undoRedo);
	}
}
