package com.galvedor.api;

import com.galvedor.NotFoundException;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The Java annotations that tie application code to designer properties, as the Java integration checks them.
 *
 * <ul>
 * <li>A scope annotation ({@link #isScope}: {@link #VS}, {@link #UI}) sits on a class; its member {@code ref}
 * ("project:/path") names a property of one of the {@link #refPropClasses}, whose class reference must name the
 * class.</li>
 * <li>An event annotation with a {@link #scope} sits on a method of a class with that scope annotation; its member
 * {@code name} is relative to the scope's {@code ref} ("" for the scope itself). The method has the
 * {@link #signature} (return type and parameter types by simple name, e.g. {@code void(UIActionEvent)}), is public
 * and is static exactly when {@link #isStatic}; the referenced property has the child {@code "$" + name()}, a method
 * reference naming the method.</li>
 * <li>A reference annotation (one with a {@link #processor}: {@link #PropRef}) is a type annotation on String; the
 * String literal it marks names a property, which the processor resolves.</li>
 * </ul>
 */
public enum AnnotationType {
	VS(Packages.P + "VS", null, true, false, "VirtualSpace", null, VirtualSpace.class),
	OnVSCreate(Packages.P + "OnVSCreate", VS, false, false, "VirtualSpace", "void(VSCreateEvent)", VirtualSpace.class),
	OnVSDestroy(Packages.P + "OnVSDestroy", VS, false, false, "VirtualSpace", "void(VSDestroyEvent)", VirtualSpace.class),
	OnVSAction(Packages.P + "OnVSAction", VS, false, false, "VirtualSpace action", "void(VSActionEvent)", VSComponent.class),
	OnVSField(Packages.P + "OnVSField", VS, false, false, "VirtualSpace field", null, VSField.class),
	OnVSFieldStatic(Packages.P + "OnVSFieldStatic", VS, false, true, "VirtualSpace field", null, VSField.class),
	OnVSChange(Packages.P + "OnVSChange", VS, false, false, "VirtualSpace or VirtualSpace component", "void(VSChangeEvent)", VirtualSpace.class,
			VSComponent.class),
	OnVSFocus(Packages.P + "OnVSFocus", VS, false, false, "VirtualSpace or VirtualSpace component", "void(VSFocusEvent)", VirtualSpace.class,
			VSComponent.class),
	OnVSState(Packages.P + "OnVSState", VS, false, false, "VirtualSpace", "void(VSStateEvent)", VirtualSpace.class),
	UI(Packages.UI + "UI", null, true, false, "panel", null, UIPanelBase.class),
	OnUIConnect(Packages.UI + "OnUIConnect", UI, false, false, "panel", "void(UIConnectEvent)", UIPanelBase.class),
	OnUICreate(Packages.UI + "OnUICreate", UI, false, false, "UI component", "void(UICreateEvent)", UIComp.class),
	OnUIDestroy(Packages.UI + "OnUIDestroy", UI, false, false, "UI component", "void(UIDestroyEvent)", UIComp.class),
	OnUIFocus(Packages.UI + "OnUIFocus", UI, false, false, "UI component", "void(UIFocusEvent)", UIComp.class),
	OnUIAction(Packages.UI + "OnUIAction", UI, false, false, "UI component", "void(UIActionEvent)", UIComp.class),
	OnUIBack(Packages.UI + "OnUIBack", UI, false, false, "panel", "void(UIBackEvent)", UIPanelBase.class),
	OnUITextChange(Packages.UI + "OnUITextChange", UI, false, false, "UI component", "void(UITextChangeEvent)", UIComp.class),
	OnUIValueChange(Packages.UI + "OnUIValueChange", UI, false, false, "UI component", "void(UIValueChangeEvent)", UIComp.class),
	OnUISelection(Packages.UI + "OnUISelection", UI, false, false, "UI component", "void(UISelectionEvent)", UIComp.class),
	OnUIUpload(Packages.UI + "OnUIUpload", UI, false, false, "UI component", "void(UIUploadEvent)", UIComp.class),
	PropRef(Packages.API + "PropRef", null, false, false, "property", null, new RootReferenceProcessor());

	/** Resolves the value of a reference annotation (a type annotation on String) to a property. */
	public interface IReferenceProcessor {
		/** @return the class the scope of a reference must be an instance of, null when references start at the root */
		Class<?> getScopeClass();

		/**
		 * @return the property a reference names, relative to the scope (or the root)
		 * @throws PropTypeException when the property is not of the kind referenced
		 * @throws NotFoundException when there is no such property
		 */
		GProp<?> resolveReference(GProp<?> scope, String reference) throws PropTypeException, NotFoundException;

		/** @return the reference that names a property (relative to its scope when there is one) */
		String getReferencePath(GProp<?> prop) throws PropTypeException;
	}

	/** The fully qualified name of the annotation class. */
	public final String fqn;
	/** The scope annotation whose {@code ref} the member {@code name} is relative to, or null. */
	public final AnnotationType scope;
	/** True for an annotation that is the scope of others. */
	public final boolean isScope;
	/** True when the annotated method must be static. */
	public final boolean isStatic;
	/** What the referenced property is, for messages. */
	public final String refDescription;
	/** The required method signature, or null when not checked. */
	public final String signature;
	/** The classes the referenced property must be an instance of, null for any. */
	public final Class<?>[] refPropClasses;
	/** The resolver of a reference annotation, null for the others. */
	public final IReferenceProcessor processor;

	AnnotationType(String fqn, AnnotationType scope, boolean isScope, boolean isStatic, String refDescription, String signature, Class<?>... refPropClasses) {
		this(fqn, scope, isScope, isStatic, refDescription, signature, null, refPropClasses);
	}

	AnnotationType(String fqn, AnnotationType scope, boolean isScope, boolean isStatic, String refDescription, String signature,
			IReferenceProcessor processor, Class<?>... refPropClasses) {
		this.fqn = fqn;
		this.scope = scope;
		this.isScope = isScope;
		this.isStatic = isStatic;
		this.refDescription = refDescription;
		this.signature = signature;
		this.refPropClasses = refPropClasses.length > 0 ? refPropClasses : null;
		this.processor = processor;
	}

	/** @return whether a property class can be referenced by this annotation: a subclass of one of the {@link #refPropClasses} */
	public boolean isReferenceClassAllowed(Class<?> cls) {
		if (refPropClasses == null)
			return cls != null;
		for (Class<?> c : refPropClasses)
			if (cls != null && c.isAssignableFrom(cls))
				return true;
		return false;
	}

	/** Resolves a reference "project:/path" from the root: the property of the path in that project's tree. */
	private static class RootReferenceProcessor implements IReferenceProcessor {
		@Override
		public Class<?> getScopeClass() {
			return null;
		}

		@Override
		public GProp<?> resolveReference(GProp<?> scope, String reference) throws NotFoundException {
			GProp<?> prop = scope.getPropFromReference(reference);
			if (prop == null)
				throw new NotFoundException("Reference '" + reference + "' not found");
			return prop;
		}

		@Override
		public String getReferencePath(GProp<?> prop) {
			return prop.getRootParent().getPropName() + ":/" + prop.getReferencePropName();
		}
	}

	private interface Packages {
		String API = "com.galvedor.api.", P = API + "vs.", UI = API + "ui.";
	}
}
