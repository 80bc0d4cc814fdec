package com.zaltenex.java.parser.annotation;

import com.zaltenex.java.JavaPropReference;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ILog;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropReference;
import com.galvedor.prop.PropTypeException;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.w3c.dom.Element;

public class GAnnotation implements IPropReference, Cloneable
{

	final static HashMap<String, AnnotationType> annotationTypes;

	static
	{
		annotationTypes = new HashMap<>();
		for (AnnotationType type: AnnotationType.values())
		{
			// The map is keyed by fully qualified name for getFQNType.
			annotationTypes.put(type.fqn, type);
		}
	}

	public static AnnotationType getSimpleNamedType(String simpleName)
	{
		try
		{
			// Enum valueOf throws on an unknown or null name, and the lookup then falls back to
			// the fully qualified name. The result can still be null.
			return AnnotationType.valueOf(simpleName);
		}
		catch (Exception e)
		{
			// Assume it's a FQN
			return getFQNType(simpleName);
		}
	}

	public static AnnotationType getFQNType(String fqn)
	{
		return annotationTypes.get(fqn);
	}
	private AnnotationsContainer container;
	/**
	 * The volatile fields are read without the lock on fast paths. They are changed under this
	 * monitor, except the constructors' first writes.
	 */
	private volatile JavaPropReference reference;
	private volatile boolean disposed;
	private boolean initializing = true;
	private final AnnotationType type;
	private int start;
	private int length;
	private int scopeStart;
	private String typeClassName;
	private String valueClassName;

	private ASTNode astNode;
	private volatile String referencePath;

	/**
	 * Creates the annotation from its AST normal annotation.
	 *
	 * @param container the annotation container
	 * @param type the annotation type
	 * @param referenceScopePropName the referenced property name
	 * @param annotation the AST annotation as a normal annotation
	 * @param scopeStart the start of the scope annotation
	 */
	GAnnotation(AnnotationsContainer container, AnnotationType type, String referenceScopePropName, NormalAnnotation annotation, int scopeStart)
	{
		this(container, type, referenceScopePropName, (ASTNode) annotation, scopeStart);
	}

	GAnnotation(AnnotationsContainer container, AnnotationType type, GProp<?> referenceScope, Expression expression, int scopeStart)
	{
		this(container, type, referenceScope.getReferencePropName(), expression, scopeStart);
	}

	private GAnnotation(AnnotationsContainer container, AnnotationType type, String referenceScopePropName, ASTNode annotation, int scopeStart)
	{
		this.container = container;
		this.type = type;

		// Store AST data
		this.astNode = annotation;
		start = annotation.getStartPosition();
		length = annotation.getLength();
		this.scopeStart = scopeStart;

		// Set annotation and propreference
		container.addAnnotation(this);

		// The annotation is already in the container when the reference resolves, and resolving
		// may call back into onReferenceEvent. Those callbacks see initializing still true, so
		// they record the path without requesting a recompile.
		reference = new JavaPropReference(referenceScopePropName, null, this);
		reference.resolve(container.getParsedSource().getSourceFile(), true, null); // Resolve the reference
		// From here on, path changes from reference events may request a recompile.
		initializing = false; // Useful for afterwards changes
	}

	/**
	 * Creates the annotation from its XML element.
	 */
	GAnnotation(AnnotationsContainer container, Element element) throws PropException
	{
		this.container = container;

		// Store element data

		type = getSimpleNamedType(element.getAttribute("type"));
		if (type == null)
				throw new PropException(container, "Annotation type not found: " + element);

		// Parse integer attributes
		String attributeName = "start";

		try
		{
			// attributeName tracks the attribute being parsed, so the error names the one that
			// failed.
			start = Integer.parseInt(element.getAttribute(attributeName));
			attributeName = "length";
			length = Integer.parseInt(element.getAttribute(attributeName));
			attributeName = "scopeStart";
			String scopeStartValue = element.getAttribute(attributeName).trim();
			// A missing attribute reads as an empty string and becomes 0. This matches writeTo,
			// which leaves out scopeStart when it is not above 0.
			scopeStart = scopeStartValue.isEmpty() ? 0 : Integer.parseInt(scopeStartValue);
		}
		catch (NumberFormatException e)
		{
			throw new PropException(container, "Error getting '" + attributeName + "': " + element + ": " + e);
		}

		// Read property class attribute, if any
		String typeClass = element.getAttribute("typeClass");
		typeClassName = typeClass.isEmpty() ? null : typeClass;
		String valueClass = element.getAttribute("valueClass");
		valueClassName = valueClass.isEmpty() ? null : valueClass;

		// Read reference path if found
		setReferencePath(element.getAttribute("reference"));
		initializing = false; // Useful for afterwards changes
	}

	/**
	 * Disposes the reference and removes this annotation from the container.
	 */
	void dispose()
	{
		// The reference is detached under the lock and disposed outside it, so its callbacks never
		// run while this monitor is held. A second call returns at once.
		JavaPropReference ref;
		synchronized (this)
		{
			if (disposed)
					return;
			disposed = true;
			ref = reference;
			reference = null;
		}
		if (ref != null)
				ref.dispose();
		container.removeChangedAnnotation(this);
	}

	/**
	 * Writes the annotation attributes to the element.
	 */
	synchronized void writeTo(Element element)
	{
		element.setAttribute("type", type.toString());
		element.setAttribute("start", Integer.toString(start));
		element.setAttribute("length", Integer.toString(length));
		if (referencePath != null)
				element.setAttribute("reference", referencePath);
		if (scopeStart > 0)
				element.setAttribute("scopeStart", Integer.toString(scopeStart));
		if (typeClassName != null)
				element.setAttribute("typeClass", typeClassName);
		if (valueClassName != null)
				element.setAttribute("valueClass", valueClassName);
	}

	/**
	 * Sets the property class and notifies the container of the change.
	 *
	 * @return If it set a different value
	 */
	boolean setTypeClass(Class<? extends GProp> typeClass)
	{
		if (disposed)
				return false;
		String newTypeClassName = typeClass != null ? typeClass.getName() : null;
		synchronized (this)
		{
			// The comparison is null-safe. Equal names leave the container unnotified.
			if (newTypeClassName == null ? (typeClassName == null) : newTypeClassName.equals(typeClassName))
					return false;
			this.typeClassName = newTypeClassName;
		}
		// The container is notified after the lock is released.
		container.annotationChanged(this);
		return true;
	}

	/**
	 * Sets the value class and notifies the container of the change.
	 *
	 * @return If it set a different value
	 */
	boolean setValueClass(Class<?> valueClass)
	{
		if (disposed)
				return false;
		String newValueClassName = valueClass != null ? valueClass.getName() : null;
		synchronized (this)
		{
			if (newValueClassName == null ? (valueClassName == null) : newValueClassName.equals(valueClassName))
					return false;
			this.valueClassName = newValueClassName;
		}
		container.annotationChanged(this);
		return true;
	}

	/**
	 * Clones this annotation without its reference.
	 */
	synchronized GAnnotation copyFor(AnnotationsContainer intoContainer)
	{
		assert !disposed : "Disposed!";
		try
		{
			GAnnotation clone = (GAnnotation) super.clone();
			// The clone shares the AST node and the path strings but gets no reference. Disposing
			// either copy then never disposes the other's reference.
			clone.reference = null;
			clone.disposed = false;
			clone.container = intoContainer;
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// Shouldn't be, we implement Cloneable
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Takes the place of the annotation in a later parse of the source: the node at the same place of its unit.
	 *
	 * @return false when the unit has no node of its class there
	 */
	synchronized boolean moveTo(CompilationUnit unit)
	{
		ASTNode node = AnnotationsContainer.counterpart(astNode, unit);
		if (node == null)
				return false;
		ASTNode scope = scopeStart > 0 ? AnnotationsContainer.counterpart(NodeFinder.perform(astNode.getRoot(), scopeStart, 0), unit) : null;
		astNode = node;
		start = node.getStartPosition();
		length = node.getLength();
		if (scope != null)
				scopeStart = scope.getStartPosition();
		return true;
	}

	int getStart()
	{
		return start;
	}

	@Override
	public IRefType getReferenceType()
	{
		return RefType.Annotation;
	}

	/**
	 * Tries to resolve the reference.
	 * Returns whether the path is resolved or not.
	 */
	boolean resolve(boolean force, GEvent currentEvent)
	{
		if (disposed || container.isDisposed())
				return false;
		JavaPropReference ref = reference;
		if (ref == null)
				return false;
		ParsedJavaSource parsedSource = container.getParsedSource();
		if (parsedSource == null || parsedSource.isDisposed())
				return false;
		IFile source = parsedSource.getSourceFile();
		if (source == null)
				return false;
		// Only a result of 1 counts as resolved.
		return ref.resolve(source, force, currentEvent) == 1;
	}

	/**
	 * Sets the reference path, creating, renaming or disposing the reference.
	 */
	boolean setReferencePath(String path)
	{
		if (disposed)
				return false;
		JavaPropReference ref;
		synchronized (this)
		{
			// Null and empty both clear the path and dispose any reference.
			if (path == null || path.isEmpty())
			{
				if (referencePath == null) // Already set
						return false;
				referencePath = null;
				// Remove reference
				if (reference != null)
				{
					reference.dispose();
					reference = null;
				}
				return true;
			}
			if (path.equals(referencePath)) // Already set
					return false;
			referencePath = path;
			if (reference == null)
			{
				reference = new JavaPropReference(path, null, this);
				return true;
			}
			ref = reference;
		}
		// Setting a different path to an existing reference
		ref.setName(path);
		return true;
	}

	@Override
	public void onReferenceEvent(PropReference declaringReference, ReferenceChangeEvent type, GEvent currentEvent)
	{
		if (disposed)
				return;
		switch (type)
		{
			// A property found with a different class still updates the path.
			case FOUND_WRONG_CLASS:
			case FOUND:
				updateReference(declaringReference);
				return;
			case BROKEN:
				// A broken reference leaves the path unchanged and only asks for a recompile.
				container.requestRecompile();
				return;
			case RENAMED:
			case MOVED:
				updateReference(declaringReference);
				return;
			case DISPOSED:
			default:
				return;
		}
	}

	/**
	 * Replaces the scope prefix of the reference path when it starts with the old path and ':'.
	 *
	 * @param oldPath the old scope path
	 * @param newPath the new scope path
	 */
	void replaceScopePrefix(String oldPath, String newPath)
	{
		// This uses the recorded path. For types without a scope it falls back to the reference
		// name when no path is recorded yet.
		String checkScope = referencePath; // Volatile read
		if (checkScope == null)
		{
			if (type.scope == null)
			{
				JavaPropReference ref = reference;
				checkScope = ref != null ?
					ref.getName() :
					null;
			}
		}
		if (checkScope == null || !checkScope.startsWith(oldPath + ":"))
				return;

		// The old prefix is swapped and the ':' with the rest is kept. Example: oldPath "a/b",
		// newPath "x/y" and "a/b:c/d" give "x/y:c/d".
		newPath = newPath + checkScope.substring(oldPath.length());
		boolean moveOperation;
		boolean compile;
		synchronized (this)
		{
			if (disposed || newPath.equals(referencePath)) // Already set
					return;

			// If a path was already recorded, or the type has no scope, the container is asked to
			// rewrite the source. Otherwise the new path is only kept until the next compile.
			moveOperation = referencePath != null || type.scope == null;
			compile = !initializing;
			referencePath = newPath;
		}
		if (moveOperation) // We do annotation move
		{
			container.addChangedAnnotation(this);
			return;
		}
		if (compile)
				container.requestRecompile(); // Request recompile while it remains a reference
	}

	@Override
	public boolean isReferenceValid(GProp<?> property)
	{
		return true; // Always true
	}

	/**
	 * Updates the reference path from the reference.
	 * @param newReference the changed reference
	 */
	private void updateReference(PropReference newReference)
	{
		String newPath;
		if (type.processor != null)
		{
			try
			{
				newPath = type.processor.getReferencePath(newReference.getProperty());
			}
			catch (IllegalStateException | PropTypeException e)
			{
				// Failures after disposal are expected and not logged.
				if (!disposed)
						ILog.WARNING(getClass(), "Annotation refactoring operation failed", e);
				return;
			}
		}
		else
		{
			newPath = newReference.getName();
		}

		boolean moveOperation;
		boolean compile;
		synchronized (this)
		{
			if (disposed || newPath.equals(referencePath)) // Already set
					return;

			// A first path, recorded while none existed, needs no source edit. Only a change to an
			// existing path is queued as a move.
			moveOperation = referencePath != null;
			compile = !initializing;
			referencePath = newPath;
		}
		if (moveOperation) // We did annotation move
		{
			container.addChangedAnnotation(this);
			return;
		}
		if (compile)
				container.requestRecompile(); // Request recompile while it remains a reference
	}

	/**
	 * Adds the edit that writes the reference path into the annotation source.
	 *
	 * @throws IllegalArgumentException if the multi-edit fails
	 */
	void addRefactorEdit(MultiTextEdit multiRewrite) throws MalformedTreeException, JavaModelException, IllegalArgumentException
	{
		if (disposed)
				return;

		// Replacement of full path
		String newPath = referencePath; // Volatile read on every invocation
		if (newPath == null || newPath.isEmpty())
		{
			ILog.WARNING(GAnnotation.class,
					"Skipping refactor operation for annotation '" + astNode + "', reference is not found");
			return;
		}

		if (astNode == null)
		{
			ILog.SEVERE(GAnnotation.class, "Failure to perform refactor operation of full path reference "
					+ referencePath + " to " + newPath + ": AST annotation is not set");
			return;
		}

		// Replacement of partial path in scope
		if (type.processor != null)
		{
			// Calculate new path
			if (type.processor.getScopeClass() != null) // Relative to scope, find new relative path
			{
				// scopeStart is passed to the container to find the scope annotation.
				GAnnotation scopeAnnotation = container.getAnnotation(scopeStart);
				if (scopeAnnotation == null)
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "' with missing scope annotation with refactor reference '"
						+ referencePath + "'");
					return;
				}
				GProp<?> scopeProperty = scopeAnnotation.getProperty();
				if (scopeProperty == null)
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "' with unresolved scope property with refactor reference '"
						+ referencePath + "'");
					return;
				}
				String scope = scopeProperty.getReferencePropName();
				GProp<?> referenceProperty = getProperty();
				String referenced;
				if (referenceProperty == null)
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "' with unresolved reference property of refactor reference '"
						+ referencePath + "' in scope '" + scope + "'");
					return;
				}
				referenced = referenceProperty.getReferencePropName();
				// A referenced property that is no longer below the scope cannot be written as a
				// path relative to it.
				if (!referenced.startsWith(scope + "/"))
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "', referenced property '" + referencePath + "' in scope '"
						+ scope + "' has been moved out of scope to '"
						+ referenced + "'");
					return;
				}
				try
				{
					newPath = type.processor.getReferencePath(referenceProperty);
				}
				catch (IllegalStateException | PropTypeException e)
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "', referenced property '" + referencePath + "' in scope '"
						+ scope + "' failed to return a reference path", e);
					return;
				}
			}

			// A text block can only be edited when it is one line ending with its closing delimiter
			if (astNode instanceof TextBlock)
			{
				TextEdit textBlockEdit = textBlockEdit((TextBlock) astNode, newPath);
				if (textBlockEdit == null)
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "' to requested reference '" + newPath
						+ "': the text block is not one line ending with its closing delimiter, "
						+"or the reference cannot be written in it, "
						+"and must be changed by hand");
					return;
				}
				multiRewrite.addChild(textBlockEdit);
				return;
			}

			// Replace the string literal
			StringLiteral literal = (StringLiteral) astNode;
			AST ast = literal.getAST(); // Use the annotation's AST operations
			StringLiteral newValue = ast.newStringLiteral();
			newValue.setLiteralValue(newPath);
			ASTRewrite rewrite = ASTRewrite.create(ast);
			rewrite.replace(literal, newValue, null);
			multiRewrite.addChild(rewrite.rewriteAST());
			return;
		}

		// Calculate new path
		final boolean hasScope = type.scope != null;
		if (hasScope)
		{
			// A scopeStart of 0 means no scope annotation was recorded.
			GAnnotation scopeAnnotation = scopeStart > 0 ? container.getAnnotation(scopeStart) : null;
			if (scopeAnnotation == null)
			{
				ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
					+ "' with missing scope annotation with refactor reference '" + referencePath + "'");
				return;
			}

			// Scoped annotations store only the part after the scope's path. Example: scope
			// "app/panel" and "app/panel/button" leave "button" to write.
			final String scopePath = scopeAnnotation.referencePath + "/";
			if (!newPath.startsWith(scopePath))
			{
				ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
					+ "' with scope annotation '" + scopeAnnotation.astNode + "': "
					+ "the requested refactoring reference '" + newPath
					+ "' is inconsitent with previous references");
				return;
			}
			newPath = newPath.substring(scopePath.length());

		}
		if (newPath.isEmpty())
		{
			ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
				+ "' to requested empty reference with full reference '" + referencePath + "'");
			return;
		}

		// We must have a NormalAnnotation
		String key = hasScope ? "name" : "ref";

		for (Object valueObject: ((NormalAnnotation) astNode).values())
		{
			MemberValuePair value = (MemberValuePair) valueObject;
			if (key.equals(value.getName().getIdentifier()))
			{
			 	Expression actual = value.getValue();
				if (!(actual instanceof StringLiteral) && !(actual instanceof TextBlock))
				{
					ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
						+ "' to requested reference '" + newPath
						+ "': the value of '" + key + "' is the expression '" + actual + "', not a String literal or a text block, "
						+"and must be changed by hand");
					return;
				}
				if (actual instanceof TextBlock)
				{
					TextBlock textBlock = (TextBlock) actual;
					TextEdit textBlockEdit = textBlockEdit(textBlock, newPath);
					if (textBlockEdit == null)
					{
						ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
							+ "' to requested reference '" + newPath
							+ "': the text block of '" + key
							+ "' is not one line ending with its closing delimiter, "
							+"or the reference cannot be written in it, "
							+"and must be changed by hand");
						return;
					}
					multiRewrite.addChild(textBlockEdit);
					return;
				}

				// Replace the string literal value
				StringLiteral newValue = astNode.getAST().newStringLiteral();
				newValue.setLiteralValue(newPath);
				ASTRewrite astRewrite = ASTRewrite.create(value.getAST());
				astRewrite.set(value, MemberValuePair.VALUE_PROPERTY, newValue, null);
				multiRewrite.addChild(astRewrite.rewriteAST());
				return;
			}
		}
		ILog.WARNING(GAnnotation.class, "Skipping refactor operation for annotation '" + astNode
				+ "' to requested full reference '" + referencePath + "': " + "annotation tag name '" + key + "' is not found");
	}

	/**
	 * Creates the edit that replaces the content of a one line text block with the new path.
	 * @param textBlock the text block
	 * @param newPath the new path
	 * @return The text edit or null
	 */
	static TextEdit textBlockEdit(TextBlock textBlock, String newPath)
	{
		// A text block is only edited when its content sits on the same line as the closing
		// delimiter. The escaped source must then end with the literal value followed by the
		// delimiter, which also rejects escape sequences on that line. The length check requires
		// the escaped value to cover the whole node.
		String escapedValue = textBlock.getEscapedValue();
		String value = textBlock.getLiteralValue();
		String closing = value + "\"\"\"";
		if (value.indexOf('\n') >= 0 || !escapedValue.endsWith(closing) || escapedValue.length() != textBlock.getLength())
				return null;

		int pathLength = newPath.length();
		// Leading or trailing whitespace would be stripped from a text block's value, so the
		// written path would read back differently.
		if (pathLength == 0 || Character.isWhitespace(newPath.charAt(0)) || Character.isWhitespace(newPath.charAt(pathLength - 1))) // We must not strip spaces
				return null;

		// Quotes, backslashes and line breaks cannot be written on the text block line
		for (int pathOffset = pathLength; --pathOffset >= 0;)
		{
			// Inside a text block, quotes, backslashes and line breaks would end the block, start
			// an escape or add a line.
			if ("\"\\\r\n".indexOf(newPath.charAt(pathOffset)) >= 0)
					return null;
		}
		// The edit starts right after the content and the closing delimiter are skipped back over,
		// and it replaces only the content. Example: for a block ending in a/b""" the closing
		// string is 6 characters, so the edit starts at start + length - 6 and replaces 3
		// characters.
		return new ReplaceEdit(textBlock.getStartPosition() + textBlock.getLength() - closing.length(), value.length(), newPath);
	}

	GProp<?> getProperty()
	{
		JavaPropReference ref = reference;
		return ref != null ? ref.getProperty() : null;
	}
}
