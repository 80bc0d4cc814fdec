/*
 * Holds the property sheet rows and transfer properties shared by panels and panel parts.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * The property sheet rows of a panel and panel part, also their transfer properties.
 */
public class EUIPanel0 extends EUIComp0
{
	/**
	 * Mixes plain names and atoms; the nine "$On..." entries are the event references, one for
	 * each event in EUIPanel's events table.
	 */
	static final Object[] transferProps = { "$", "%extends", "%extendsPrivate", "%extendsFinal", Atom.DESCR, Atom.THEMES, "mobile",
			Atom.TITLE, Atom.MESSAGE, Atom.CONTEXT_MENU_REF, Atom.VIRTUALSPACE, Atom.PRIMARY, Atom.SELECTOR, Atom.CLASS, "$OnUIConnect",
			"$OnUICreate", "$OnUIDestroy", "$OnUIBack", "$OnUIFocus", "$OnUISelection", "$OnUITextChange", "$OnUIValueChange",
			"$OnUIAction", Atom.CSS_CLASSNAME, "defaultTextTable" };
	/**
	 * Pairs the panel setup with transferProps once, and every instance shares it.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return editProperties;
	}
}
