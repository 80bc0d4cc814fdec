/*
 * Parses one in-memory Java source with JDT bindings once for all tests. Each type and method is
 * recorded as IzTypeDeclaration and IzMethodDeclaration objects, keyed by qualified name. The
 * tests then query those records: whether a class can be instantiated, which interfaces it
 * implements, whether class and method annotations point back to a given reference, what a method
 * lookup reports and which methods are offered. The XML element written from a record is read back
 * to show that it answers the same questions.
 */
package com.zaltenex.java.parser.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.java.MethodLookup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rules of designer class and method references on types recorded from a Java source parsed
 * with bindings (as the type processor records them during builds).
 */
class IzTypeDeclarationTest {
	/**
	 * The source covers each case the tests need. It has an annotated class implementing an
	 * interface chain and public, package-private and static methods with and without annotations.
	 * It also has a Javadoc of two sentences and nested types that are static, inner, abstract or
	 * have only a private constructor.
	 */
	private static final String SOURCE="""
			package demo;
			@interface VS { String ref(); }
			@interface OnAction { String name(); }
			@interface OnStatic { String ref(); }
			interface I1 {}
			interface I2 extends I1 {}
			@VS(ref="demo:/vs/main")
			public class Main implements I2 {
				/** Handles the click. Then more text. */
				@OnAction(name="comps/b1") public void onClick(String s, int[] a) {}
				@OnAction(name="other") public void onOther(String s) {}
				public void plain() {}
				void hidden() {}
				@OnStatic(ref="demo:/panel/p/b1") public static void util(java.util.List<String> l) {}
				public static class Nested {}
				public class Inner {}
				public static abstract class Abstract {}
				public static class Private { private Private() {} }
			}
			""";
	/**
	 * Filled by the visitor before any test runs and shared by all tests. LinkedHashMap keeps the
	 * visit order.
	 */
	private static final Map<String,IzTypeDeclaration> types=new LinkedHashMap<>();

	@BeforeAll
	static void parse() {
		// Bindings need compliance options, an environment and a unit name. With an empty
		// classpath and the running-VM boot classpath flag set to true, java.lang and java.util
		// types still resolve.
		ASTParser p=ASTParser.newParser(AST.getJLSLatest());
		p.setKind(ASTParser.K_COMPILATION_UNIT);
		Map<String,String> o=JavaCore.getOptions();
		JavaCore.setComplianceOptions(JavaCore.VERSION_21,o);
		p.setCompilerOptions(o);
		p.setEnvironment(new String[0],new String[0],null,true);
		// The unit name matches the package and the public class so that bindings can resolve.
		p.setUnitName("/demo/Main.java");
		p.setSource(SOURCE.toCharArray());
		p.setResolveBindings(true);
		CompilationUnit cu=(CompilationUnit)p.createAST(null);
		cu.accept(new ASTVisitor() {
			@Override
			public boolean visit(TypeDeclaration node) {
				IzTypeDeclaration t=new IzTypeDeclaration(node,node.resolveBinding());
				// The method visitor finds the owner by the declaring class's qualified name, so
				// classFQN must use the same form, for example demo.Main.Nested for a member type.
				types.put(t.classFQN,t);
				// Returning true descends into members. A type is visited before its methods, so
				// the owner is already in the map when they are seen.
				return true;
			}

			@Override
			public boolean visit(MethodDeclaration node) {
				IMethodBinding mb=node.resolveBinding();
				IzTypeDeclaration td=types.get(mb.getDeclaringClass().getQualifiedName());
				td.addMethodDeclaration(new IzMethodDeclaration(td,node,mb,null));
				return true;
			}
		});
	}

	@Test
	void instantiation() {
		// null means the type can be instantiated; otherwise the returned text names the reason.
		assertNull(types.get("demo.Main").canInstantiate());
		assertNull(types.get("demo.Main.Nested").canInstantiate());
		assertTrue(types.get("demo.Main.Inner").canInstantiate().contains("inner class"));
		assertTrue(types.get("demo.Main.Abstract").canInstantiate().contains("abstract"));
		assertTrue(types.get("demo.Main.Private").canInstantiate().contains("public constructor"));
		assertTrue(types.get("demo.I1").canInstantiate().contains("interface"));
	}

	@Test
	void interfacesAndClassAnnotation() {
		IzTypeDeclaration main=types.get("demo.Main");
		assertTrue(main.implementsInterface("demo.I1"));
		assertFalse(main.implementsInterface("java.lang.Runnable"));
		// For the annotation value demo:/vs/main, the path vs/main is accepted and vs/other is
		// not. A null attribute name and value only require the annotation to be present.
		assertNull(main.checkAnnotation("demo.VS","ref","vs/main"));
		assertNull(main.checkAnnotation("demo.VS",null,null));
		assertTrue(main.checkAnnotation("demo.VS","ref","vs/other").contains("refer back"));
		assertTrue(main.checkAnnotation("demo.OnAction",null,null).contains("missing"));
	}

	@Test
	void methods() {
		IzTypeDeclaration main=types.get("demo.Main");
		// The arguments are the method name, whether it must be static, the annotation type, the
		// attribute name and expected value, and a last flag that is false in every call here. The
		// description is the first sentence of the Javadoc.
		MethodLookup ok=main.validateMethod("onClick",false,"demo.OnAction","name","comps/b1",false);
		assertNull(ok.msg);
		assertEquals("Handles the click.",ok.description);
		assertTrue(main.validateMethod("onClick",false,"demo.OnAction","name","comps/b2",false).msg.contains("refer back"));
		assertTrue(main.validateMethod("plain",false,"demo.OnAction",null,null,false).msg.contains("missing the annotation"));
		assertTrue(main.validateMethod("hidden",false,null,null,null,false).msg.contains("must be public"));
		// The static flag is checked both ways: onClick fails when static is required, and util
		// fails when it is not.
		assertTrue(main.validateMethod("onClick",true,null,null,null,false).msg.contains("must be static"));
		assertTrue(main.validateMethod("util",false,null,null,null,false).msg.contains("must not be static"));
		assertNull(main.validateMethod("util",true,"demo.OnStatic","ref","panel/p/b1",false).msg);
		assertTrue(main.validateMethod("nope",false,null,null,null,false).msg.contains("not found"));
	}

	@Test
	void simpleSignatures() throws Exception {
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e=doc.createElement("type");
		types.get("demo.Main").writeToElement(doc,e);
		List<String> s=new ArrayList<>();
		NodeList l=e.getElementsByTagName("method");
		for (int i=0;i<l.getLength();i++) s.add(((Element)l.item(i)).getAttribute("name")+" "+((Element)l.item(i)).getAttribute("signature"));
		// Signatures use simple type names and drop type arguments, so List<String> is written as
		// List.
		assertTrue(s.contains("onClick void(String,int[])"),s.toString());
		assertTrue(s.contains("util void(List)"),s.toString());
	}

	@Test
	void availableMethods() {
		ArrayList<String> own=new ArrayList<>(), other=new ArrayList<>();
		// With these arguments only util, the method annotated with OnStatic, is listed, by its
		// qualified name.
		types.get("demo.Main").getAvailableMethods(own,null,"demo.OnAction","demo.OnStatic");
		assertEquals(List.of("demo.Main.util"),own);
		// Asked with only OnAction in the last position, none of the recorded types lists
		// anything.
		for (IzTypeDeclaration t : types.values()) t.getAvailableMethods(other,null,null,"demo.OnAction");
		assertTrue(other.isEmpty());
	}

	@Test
	void elementRoundTrip() throws Exception {
		Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e=doc.createElement("type");
		types.get("demo.Main").writeToElement(doc,e);
		// The constructor that reads an element gives a record that answers like the parsed one,
		// including interfaces and Javadoc text, without a new parse.
		IzTypeDeclaration copy=new IzTypeDeclaration(e);
		assertEquals("demo.Main",copy.classFQN);
		assertTrue(copy.implementsInterface("demo.I2"));
		// The full reference with a trailing slash is accepted here as well.
		assertNull(copy.checkAnnotation("demo.VS","ref","demo:/vs/main/"));
		MethodLookup ml=copy.validateMethod("onClick",false,"demo.OnAction","name","comps/b1",false);
		assertNull(ml.msg);
		assertEquals("Handles the click.",ml.description);
	}
}
