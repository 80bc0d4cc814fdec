package com.galvedor.prop;

/**
 * A container of editor state (settings of an editor kept with the edited file): it is for editor and private, so
 * it is not sent to clients.
 */
public class EditorPropCnr extends PropCnr {
	private static final long serialVersionUID = 1L;

	public EditorPropCnr() {
	}

	public EditorPropCnr(Atom atom) {
		super(atom);
	}

	@Override
	protected boolean isPropForEditorAtCreation() {
		return true;
	}

	@Override
	protected boolean isPropPrivateAtCreation() {
		return true;
	}
}
