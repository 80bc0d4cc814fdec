package com.zaltenex.comm;

import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.prop.ui.UIPanelBase;

/**
 * The session end of a panel editor, registered with the {@link WebSocketServer}: an external browser connecting to
 * "/iizi/zalteNex.ws?editor=&lt;key&gt;" becomes the editor's design view, one connecting with "view=&lt;key&gt;"
 * gets a view-only listener of the edited panel.
 */
public abstract class PanelEditorTransactionProcessor implements ITransactionProcessor
{
	/** @return the panel the editor edits */
	public abstract UIPanelBase getEditedPanel();

	/** @return whether an external browser may connect as design view now (the editor has none) */
	public abstract boolean canAcceptExternalBrowserEditor();

	/** @return the name the edited panel is shown with (its reference name), or null */
	public abstract String getEditedPanelDisplayName();

	/** @return the query part ("editor=&lt;key&gt;") by which browsers reach this editor */
	public abstract String getPanelResource();

	/** @return a new processor for a view-only connection, or null when the editor has no file */
	public abstract ITransactionProcessor getViewOnlyConnectionListener();
}
