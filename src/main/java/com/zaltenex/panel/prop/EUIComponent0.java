package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The property sheet rows of the components and containers without rows of their own: the common rows, the text
 * for components that show one, and one method reference row per event kind of the component
 * ({@link IEUICompCommon#getMethodReferenceAnnotationTypes()}). The same list is their transfer property list.
 */
public class EUIComponent0 extends EUIComp0
{
	private static final Map<Class<?>, Object[]> props = new ConcurrentHashMap<>();
	private static final Map<Class<?>, PropCnrEditorProperties> editProps = new ConcurrentHashMap<>();
	private static final PropCnrEditorProperties defaultEditProps = new PropCnrEditorProperties(Activator.setupPanel,
			build(false, EUIComponent.DEFAULT_EVENTS));

	/** @return the rows (and transfer properties) of the class of the component */
	static Object[] getProps(IEUICompCommon comp)
	{
		return props.computeIfAbsent(comp.getClass(),
				c -> build(comp instanceof EUIComponent e && e.hasText(), comp.getMethodReferenceAnnotationTypes()));
	}

	static Object[] build(boolean text, AnnotationType[] events)
	{
		ArrayList<Object> l = new ArrayList<>(List.of("$", "%extends", "%extendsPrivate", "%extendsFinal"));
		if (text)
			l.add("$text=$ksText");
		l.addAll(List.of(Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, Atom.CONTEXT_MENU_REF));
		for (AnnotationType event : events)
			l.add("$" + event.name());
		l.addAll(List.of(Atom.VSFIELD, Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME));
		return l.toArray();
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr)
	{
		return cnr instanceof IEUICompCommon c
				? editProps.computeIfAbsent(cnr.getClass(), k -> new PropCnrEditorProperties(Activator.setupPanel, getProps(c)))
				: getComponentEditProperties();
	}

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return defaultEditProps;
	}
}
