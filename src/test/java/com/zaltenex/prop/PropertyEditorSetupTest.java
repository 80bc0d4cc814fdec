/*
 * Builds PropertyEditorSetup from resource bundles and checks how keys such as name.text, .class,
 * .editor, .options, .default, .private, .multi and group.g.* become prompts, classes, editors and
 * options. The second test reads row lists for a container class and builds
 * PropCnrEditorProperties from them. The third loads each shipped English bundle. It checks that
 * each .text definition gets an editor and that the classes, validators and editors it states
 * resolve.
 */
package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.prop.editor.BoolPropEditor;
import com.zaltenex.prop.editor.ColorPropEditor;
import com.zaltenex.prop.editor.ReferencePropEditor;
import com.zaltenex.prop.editor.StringPropEditor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.StringProp;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PropertyEditorSetupTest {

	/**
	 * An empty container subclass, so that a rows.Listed key can target it by its simple class
	 * name.
	 */
	static class Listed extends com.galvedor.prop.PropCnr {
		private static final long serialVersionUID = 1L;
	}

	private static PropertyEditorSetup setup(String text) throws IOException {
		// PropertyResourceBundle parses properties-file text, so each test writes its definitions
		// inline.
		return new PropertyEditorSetup(new PropertyResourceBundle(new StringReader(text)));
	}

	@Test
	void definitionsAndDefaults() throws IOException {
		PropertyEditorSetup s = setup("""
				flag.text=A flag
				flag.class=BoolProp
				flag.group=g
				flag.options=OPAQUE, readonly
				flag.multi=false
				ref.editor=ReferencePropEditor
				ref.default=x/y
				ref.private=true
				color.class=com.galvedor.prop.ColorProp
				group.g.text=The group
				group.g.expanded=false
				castQR.title=Cast
				""");
		assertEquals("A flag", s.getTextPrompt("flag"));
		// Without a .text key, the prompt falls back to the definition name. Without .class, the
		// property class is StringProp.
		assertEquals("ref", s.getTextPrompt("ref"));
		assertSame(BoolProp.class, (Class<?>) s.getPropertyClass("flag"));
		assertSame(StringProp.class, (Class<?>) s.getPropertyClass("ref"));
		// A class may be given by simple name or fully qualified.
		assertSame(ColorProp.class, (Class<?>) s.getPropertyClass("color"));
		// Editors follow from the property class unless .editor names one, and the same definition
		// returns the same editor instance on each call.
		assertEquals(BoolPropEditor.class, s.getEditProperty("flag").getClass());
		assertEquals(ColorPropEditor.class, s.getEditProperty("color").getClass());
		assertEquals(ReferencePropEditor.class, s.getEditProperty("ref").getClass());
		assertSame(s.getEditProperty("ref"), s.getEditProperty("ref"));
		// Options are split at commas and trimmed, with case kept, and no .options key gives null.
		assertArrayEquals(new String[] { "OPAQUE", "readonly" }, s.getEditOptions("flag"));
		assertNull(s.getEditOptions("ref"));
		assertEquals("x/y", s.getDefaultPropertyValue("ref"));
		assertTrue(s.getPrivate("ref"));
		// isMultiEditable is true unless .multi=false is set.
		assertFalse(s.getInfoOptions("flag").isMultiEditable);
		assertTrue(s.getInfoOptions("ref").isMultiEditable);
		assertEquals("The group", s.getGroupTextPrompt("g"));
		assertFalse(s.getGroupInfo("g").isExpanded());
		assertEquals("Cast", s.getString("castQR.title"));
		// getString returns the key itself when the bundle lacks it.
		assertEquals("castQR.none", s.getString("castQR.none"));
		assertTrue(s.isDefined("ref") && !s.isDefined("other"));
	}

	@Test
	void rowsOfAContainer() throws IOException {
		PropertyEditorSetup s = setup("""
				$.text=Name
				title.text=Title
				t.text=Text
				rows.StringProp=a,title
				rows.Listed=t,title
				""");
		// $, title and $text=t each give a row, with $text=t mapping the property name $text to
		// definition t. %extends and missing add no row here.
		PropCnrEditorProperties p = new PropCnrEditorProperties(s, new Object[] { "$", "%extends", Atom.TITLE, "$text=t", "missing" });
		List<String> rows = p.getInfos().stream().map(i -> i.propertyName + "=" + i.definitionName).collect(Collectors.toList());
		assertEquals(List.of("$=$", "title=title", "$text=t"), rows);
		// The $ row has no atom, while $text gets the atom of its property name.
		assertNull(p.getInfos().get(0).atom);
		assertEquals(Atom.get("$text"), p.getInfos().get(2).atom);
		assertArrayEquals(new String[] { "a", "title" }, s.getRows(StringProp.class));
		// GProp has no rows key here, which gives null.
		assertNull(s.getRows(GProp.class));
		// get finds the rows by the container's class name; the base PropCnr has none and gets
		// null.
		assertEquals(List.of("t", "title"), PropCnrEditorProperties.get(new Listed(), s).getInfos().stream().map(i -> i.propertyName).toList());
		assertNull(PropCnrEditorProperties.get(new com.galvedor.prop.PropCnr(), s));
		assertTrue(s.equalsMultiEdit(s));
		// Setups built from different bundles do not count as equal for multi-editing.
		assertFalse(s.equalsMultiEdit(setup("")));
	}

	@Test
	void shippedBundlesNameExistingClasses() {
		for (String name : List.of("panel.PanelEditor", "selector.SelectorEditor", "style.StyleEditor", "image.ImageDefinitionEditor",
				"vs.VirtualSpaceEditor", "project.ResourcePropertyPage", "text.TextTableEditor", "project.ModuleAppPropertyPage",
				"server.ServerConfigView", "server.monitor.EditorEndPointPropCnr", "app.ApplicationDistributorPropertyPage",
				"push.PushPropertyPage", "pwa.PWAPropertyPage", "color.ColorEditor", "run.EditorRuntimeBuilderPropertyPage", "font.FontFile")) {
			ResourceBundle bundle = ResourceBundle.getBundle("com.zaltenex." + name, Locale.ENGLISH);
			PropertyEditorSetup s = new PropertyEditorSetup(bundle);
			for (String key : bundle.keySet()) {
				// Keys under group. and castQR. are skipped, as they are not property definitions.
				if (!key.endsWith(".text") || key.startsWith("group.") || key.startsWith("castQR."))
					continue;
				// Cutting the five characters of .text leaves the definition name; for example,
				// flag.text gives flag.
				String def = key.substring(0, key.length() - 5);
				assertNotNull(s.getEditProperty(def), name + ": editor of " + def);
				if (bundle.containsKey(def + ".class"))
					assertTrue((Class<?>) s.getPropertyClass(def) != StringProp.class || bundle.getString(def + ".class").endsWith("StringProp"), name + ": class of " + def);
				if (bundle.containsKey(def + ".validator"))
					assertNotNull(s.getValidator(def), name + ": validator of " + def);
				if (bundle.containsKey(def + ".editor"))
					assertTrue(!(s.getEditProperty(def) instanceof StringPropEditor) || bundle.getString(def + ".editor").endsWith("StringPropEditor")
							|| bundle.getString(def + ".editor").endsWith("VAPIDPublicKeyPropEditor"), name + ": editor of " + def);
			}
		}
	}
}
