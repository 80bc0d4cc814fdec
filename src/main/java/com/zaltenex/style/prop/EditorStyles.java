package com.zaltenex.style.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.color.DesignerPalette;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.UIComp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.graphics.Image;

/**
 * Styles as edited in the designer: of a component, or of a style file. A style is a value property of the styles,
 * or of a group container below them ("font" holding "size" ...); the properties named {@code extends...} refer to
 * other styles (reference names separated by commas) whose styles apply unless overridden here.
 */
public class EditorStyles extends Styles implements IPropDesigner, IPropUndoContext
{
	private DesignerProp designer = new StylesDesignerProp(this);
	private UndoContext undoContext = new UndoContext();

	public EditorStyles()
	{
	}

	public EditorStyles(Atom atom)
	{
		super(atom);
	}

	@Override
	public DesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return undoContext;
	}

	/**
	 * @param resolveExtends whether the styles of the extended styles are included (those set here win)
	 * @return the styles, in the order of the properties (extended ones first); a colour that refers to a palette
	 *         colour has its value under the saved theme family
	 */
	public List<CSSStyle> getStyles(boolean resolveExtends)
	{
		LinkedHashMap<String, CSSStyle> styles = new LinkedHashMap<>();
		collect(this, resolveExtends, styles, new HashSet<>());
		return new ArrayList<>(styles.values());
	}

	private static void collect(Styles s, boolean resolveExtends, LinkedHashMap<String, CSSStyle> styles, Set<Styles> seen)
	{
		if (!seen.add(s))
			return;
		GProp<?>[] props = s.getProps();
		if (resolveExtends)
			for (GProp<?> p : props)
				if (isExtends(p))
					for (String ref : value(p).split(","))
						if (!ref.isBlank() && s.getPropFromReference(ref.trim()) instanceof Styles extended)
							collect(extended, true, styles, seen);
		for (GProp<?> p : props) {
			if (isExtends(p))
				continue;
			if (p instanceof PropCnr group) {
				for (GProp<?> c : group.getProps())
					if (!(c instanceof PropCnr))
						styles.put(group.getPropName() + '/' + c.getPropName(), new CSSStyle(group.getPropName(), c.getPropName(), value(c)));
			}
			else
				styles.put(p.getPropName(), new CSSStyle(p.getPropName(), value(p)));
		}
	}

	private static boolean isExtends(GProp<?> p)
	{
		return !(p instanceof PropCnr) && p.getPropName() != null && p.getPropName().startsWith("extends");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String value(GProp p)
	{
		if (p instanceof ColorProp cp) {
			GColor c = cp.getColor();
			if (c == null)
				return "";
			if (c.isReference()) {
				ColorResolver.Result r = DesignerPalette.resolve(cp, c, DesignerPalette.getSavedScheme());
				return r.isResolved() ? r.getColor().getCSSValue() : "";
			}
			return c.getCSSValue();
		}
		String s = p.toElementString(p.getPropValue());
		return s != null ? s : "";
	}

	@Override
	public EditorStyles clone() throws CloneNotSupportedException
	{
		EditorStyles clone = (EditorStyles) super.clone();
		clone.designer = new StylesDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	private static class StylesDesignerProp extends DesignerProp
	{
		StylesDesignerProp(PropCnr styles)
		{
			super(styles);
		}

		/** The styles of a component are edited with the panel's rows, those of a style file with the style editor's. */
		@Override
		protected PropertyEditorSetup getPropertyEditorSetup()
		{
			return getPropCnr().getParent() instanceof UIComp ? Activator.setupPanel : Activator.setupStyle;
		}

		@Override
		public Image getCNImage(int kernelDesc)
		{
			return ApplicationUI.getInstance().imageStyles;
		}

		@Override
		public String getCNDescriptionType()
		{
			return "Styles";
		}
	}
}
