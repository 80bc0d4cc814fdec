package com.zaltenex.java.parser.annotation;

import com.zaltenex.java.parser.ParsedJavaSource;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.PropTypeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * GProp implementation of a container of annotations.
 */
public class AnnotationsContainer extends GProp<Object> {
	private static final Class<?>[] valueClasses = new Class[] { Object.class };

	/**
	 * Keyed by annotation start offset, so there is at most one annotation per start position.
	 */
	private HashMap<Integer, GAnnotation> annotationsById;
	private volatile ParsedJavaSource parsedSource;
	/**
	 * Null means no pending changes. It is reset to null rather than left empty, and
	 * hasChangedAnnotations relies on that.
	 */
	private HashSet<GAnnotation> changedAnnotations;

	/**
	 * Constructor
	 */
	public AnnotationsContainer() {
		this.annotationsById = new HashMap<>();
		setPropValueIncognito(annotationsById);
	}

	/**
	 * Constructor
	 *
	 * @param atom the Atom scope
	 */
	public AnnotationsContainer(Atom atom) {
		super(atom);
		this.annotationsById = new HashMap<>();
		setPropValueIncognito(annotationsById);
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#onPropDispose()
	 */
	@Override
	protected void onPropDispose() {
		for (GAnnotation annotation : annotationsById.values()) {
			annotation.dispose();
		}
		annotationsById.clear();

		super.onPropDispose();
	}

	/**
	 * Set the associated {@link ParsedJavaSource}.
	 *
	 * @param parsedSource the {@link ParsedJavaSource}
	 */
	void setParsedSource(ParsedJavaSource parsedSource) {
		this.parsedSource = parsedSource;
	}

	/**
	 * Get the associated {@link ParsedJavaSource}.
	 *
	 * @return the {@link ParsedJavaSource} or null
	 */
	ParsedJavaSource getParsedSource() {
		return this.parsedSource;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#getValueClasses()
	 */
	@Override
	public Class<?>[] getValueClasses() {
		return valueClasses;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#clone()
	 */
	@Override
	public AnnotationsContainer clone() throws CloneNotSupportedException {
		// super.clone shares field references, so the changed set and the map must be replaced or
		// the clone would mutate ours.
		AnnotationsContainer clone = (AnnotationsContainer) super.clone();
		clone.changedAnnotations = null;

		// start clean
		clone.annotationsById = new HashMap<>();

		// get a quick copy of our annotations
		GAnnotation[] annotations;
		// Copy under the lock, then build the clone's copies outside it.
		synchronized (this) {
			annotations = this.annotationsById.values().toArray(new GAnnotation[this.annotationsById.size()]);
		}

		// clone and initialize index
		for (GAnnotation annotation : annotations) {
			// Each copy is bound to the clone and indexed again by its start.
			GAnnotation copy = annotation.copyFor(clone);
			clone.annotationsById.put(copy.getStart(), copy);
		}

		return clone;
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#validatePropType(java.lang.Object)
	 */
	@Override
	public void validatePropType(Object o) throws PropTypeException {
		// An empty map passes. Any non-Integer key or non-GAnnotation value is rejected.
		if (o instanceof Map<?, ?> mapValue) {
			for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
				if (!(entry.getKey() instanceof Integer) || !(entry.getValue() instanceof GAnnotation)) {
					throw new PropTypeException(this, "Not a Map<Integer,GAnnotation>");
				}
			}
		} else {
			throw new PropTypeException(this, "Not a Map<?,?>");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#modifyPropValue(java.lang.Object, java.lang.Object, com.galvedor.prop.PropMgr)
	 */
	@Override
	protected int modifyPropValue(Object o, Object newValue, PropMgr propMgr) throws PropException {
		try {
			@SuppressWarnings("unchecked")
			Map<Integer, GAnnotation> map = (Map<Integer, GAnnotation>) newValue;

			// Equal contents return 0 and leave the map untouched. Otherwise the contents are
			// replaced in place, and the same map instance is kept.
			synchronized (this.annotationsById) {
				synchronized (map) {
					if (this.annotationsById.equals(map)) {
						return 0;
					}

					this.annotationsById.clear();
					this.annotationsById.putAll(map);
				}
			}

			return 2;
		} catch (Throwable t) {
			// Any failure, including a wrong cast of newValue, is reported as a PropException.
			throw new PropException(this, "modifyPropertyValue error: " + t, t);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#appendPropValue(com.galvedor.prop.PropMgr, com.galvedor.prop.SendTransaction, java.lang.Object)
	 */
	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction tr, Object newValue) {
		// This property never travels through transactions, so reaching this method is an error.
		throw new InternalError("No transactions");
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#initializeValue(com.galvedor.prop.PropMgr, com.galvedor.prop.ReadTransaction)
	 */
	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction tr) {
		throw new InternalError("No transactions");
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#initializeProp(org.w3c.dom.Element)
	 */
	@Override
	public void initializeProp(Element docElement) throws PropException {
		// check if we have changes
		boolean changed = !annotationsById.isEmpty();

		// drop all existing annotations
		clearAnnotations();

		// loop through our children
		Node child = docElement.getFirstChild();
		while (child != null) {
			if ((child instanceof Element)) {
				Element element = (Element) child;
				// Children other than "annotation" elements are ignored. With a duplicate start,
				// the later element replaces the earlier one in the map.
				if (child.getNodeName().equals("annotation")) {
					GAnnotation annotation = new GAnnotation(this, element);
					annotationsById.put(annotation.getStart(), annotation);
					// update changed flag
					changed = true;
				}
			}
			child = child.getNextSibling();
		}

		// Starting empty and reading no annotations fires no event.
		if (changed) {
			// signal change
			setChanged();
			fireValueChanged();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#initializeElement(org.w3c.dom.Element)
	 */
	@Override
	protected void initializeElement(Element docElement) {
		Document doc = docElement.getOwnerDocument();

		for (GAnnotation annotation : getAnnotations()) {
			Element propNode = doc.createElement("annotation");
			annotation.writeTo(propNode);
			docElement.appendChild(propNode);
		}
	}

	/**
	 * Fire a change event.
	 */
	private void fireValueChanged() {
		// Old and new values are the same map, so listeners learn that something changed but
		// cannot diff it.
		this.onEvent(new PropValueEvent(this, this.annotationsById, this.annotationsById));
	}

	/**
	 * Add an annotation.
	 *
	 * @param gAnnotation the annotation to be added.
	 */
	void addAnnotation(GAnnotation gAnnotation) {
		synchronized (this) {
			// add to HashMap table
			int start = gAnnotation.getStart();
			// Only checked with assertions enabled. Otherwise an annotation at the same start
			// silently replaces the existing one.
			assert (this.annotationsById.get(start) == null) : "Already in table (start)";
			this.annotationsById.put(start, gAnnotation);
		}

		// mark changed
		setChanged();
		fireValueChanged();
		return;
	}

	/**
	 * Remove all annotations; the changed ones are not disposed, their edits are pending.
	 *
	 * @return true if the annotations were removed, false otherwise
	 */
	boolean clearAnnotations() {

		HashMap<Integer, GAnnotation> removed;
		synchronized (this) {
			// anything to remove?
			if (this.annotationsById.isEmpty()) {
				return false;
			}

			// detach from list
			removed = this.annotationsById;
			this.annotationsById = new HashMap<>();
			// The changed annotations are kept: their edits wait for the parse (keepChangedAnnotations).
			if (this.changedAnnotations != null) {
				removed.values().removeAll(this.changedAnnotations);
			}
		}

		// dispose and cleanup
		for (GAnnotation annotation : removed.values()) {
			annotation.dispose();
		}

		// mark changed
		setChanged();
		fireValueChanged();
		return true;
	}

	/**
	 * Get an annotation by start position.
	 *
	 * @param start the start position of the annotation
	 * @return the annotation at given position or null
	 */
	synchronized GAnnotation getAnnotation(int start) {
		return this.annotationsById.get(start);
	}

	/**
	 * Get an array of all currently registered annotations.
	 *
	 * @return an array of {@link GAnnotation} instances
	 */
	GAnnotation[] getAnnotations() {
		synchronized (this) {
			return this.annotationsById.values().toArray(new GAnnotation[this.annotationsById.size()]);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#getPropValue0(java.lang.Object, int)
	 */
	@Override
	protected Object getPropValue0(Object oAnnotationReader, int descr) throws Exception {
		throw new InternalError("No native value");
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvedor.prop.GProp#toNativeValue0(java.lang.Object, int)
	 */
	@Override
	protected Object toNativeValue0(Object value, int descr) throws Exception {
		throw new InternalError("No native value");
	}

	/**
	 * Add an annotation to the locally cached set of changed annotations.
	 *
	 * @param gAnnotation a changed annotation
	 */
	void addChangedAnnotation(GAnnotation gAnnotation) {
		// Refactoring is flagged only on the move from no changes to some changes. parsedSource
		// must be set by then.
		boolean onFirst = false;
		synchronized (this) {
			if (this.changedAnnotations == null) {
				this.changedAnnotations = new HashSet<>();
				onFirst = true;
			}
			this.changedAnnotations.add(gAnnotation);
		}
		this.setChanged();
		this.fireValueChanged();

		if (onFirst) {
			this.parsedSource.flagRefactoringRequired();
		}
	}

	/**
	 * Remove an annotation from the locally cached set of changed annotations.
	 *
	 * @param gAnnotation a changed annotation
	 */
	synchronized void removeChangedAnnotation(GAnnotation gAnnotation) {
		if (this.changedAnnotations != null) {
			this.changedAnnotations.remove(gAnnotation);

			// Return to null so hasChangedAnnotations reports false again.
			if (changedAnnotations.isEmpty()) {
				this.changedAnnotations = null;
			}
		}
	}

	/**
	 * An annotation has been changed.
	 * <p>
	 * Trigger an event to notify listeners.
	 * </p>
	 * <p>
	 * <b>Implementation note: </b>The given annotation is currently not used.
	 * </p>
	 *
	 * @param gAnnotation the changed annotation
	 */
	void annotationChanged(GAnnotation gAnnotation) {
		this.setChanged();
		this.fireValueChanged();
	}

	/**
	 * Check whether we have any changed annotation.
	 *
	 * @return true if we do have changed annotations
	 */
	synchronized boolean hasChangedAnnotations() {
		if (this.changedAnnotations != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onEventSelf(GEvent event) {
		switch (event.getEventID()) {
		case 15: // project renamed
			// The cast relies on event ID 15 always carrying a ProjectNameEvent.
			onProjectRenamed((ProjectNameEvent) event);
			break;
		default:
			break;
		}
	}

	/**
	 * Resolve the references of all annotations, unless post resolving.
	 *
	 * @param event the resolve references event
	 */
	protected final void onReferenceEvent(ResolveReferencesEvent event) {
		if (!event.isPostResolving()) {
			final boolean doReCheck = event.doReCheck();

			// Iterates a snapshot, so resolving may alter the map safely.
			for (GAnnotation annotation : this.getAnnotations()) {
				annotation.resolve(doReCheck, event);
			}
		}
	}

	/**
	 * React on project renamed event.
	 *
	 * @param projectNameEvent the project name event
	 */
	private void onProjectRenamed(ProjectNameEvent projectNameEvent) {
		// get project names
		String oldName = projectNameEvent.getOldName();
		String newName = projectNameEvent.getNewName();

		// update all annotations
		for (GAnnotation annotation : this.getAnnotations()) {
			// Scope references that start with the old project name are rewritten to the new name.
			annotation.replaceScopePrefix(oldName, newName);
		}
	}

	/**
	 * Add the edits of the changed annotations to the given root edit and then clear our changed annotations.
	 *
	 * @param rootEdit the root edit
	 * @throws MalformedTreeException the malformed tree exception
	 * @throws JavaModelException the java model exception
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	void applyEdit(MultiTextEdit rootEdit) throws MalformedTreeException, JavaModelException,
			IllegalArgumentException {
		HashSet<GAnnotation> annotations;

		synchronized (this) {
			// Take and clear the set in one step. Call only when hasChangedAnnotations is true,
			// since with no changes the set is null and the loop throws.
			annotations = this.changedAnnotations;
			this.changedAnnotations = null;
		}

		for (GAnnotation annotation : annotations) {
			annotation.addRefactorEdit(rootEdit);
		}
	}

	/**
	 * The changed annotations of an earlier parse, whose edits are not written yet, take their places in the unit
	 * of this parse, replacing the annotations found there; those without a place are dropped.
	 */
	void keepChangedAnnotations(CompilationUnit unit) {
		GAnnotation[] pending;
		synchronized (this) {
			if (this.changedAnnotations == null) {
				return;
			}
			pending = this.changedAnnotations.toArray(new GAnnotation[this.changedAnnotations.size()]);
		}
		for (GAnnotation annotation : pending) {
			GAnnotation replaced = null;
			if (!annotation.moveTo(unit)) {
				annotation.dispose();
			} else {
				synchronized (this) {
					replaced = this.annotationsById.put(annotation.getStart(), annotation);
				}
			}
			if (replaced != null && replaced != annotation) {
				replaced.dispose();
			}
		}
	}

	/**
	 * @return the node of the unit at the place of the node in its own tree, null when the unit has none of its
	 *         class there
	 */
	static ASTNode counterpart(ASTNode node, CompilationUnit unit) {
		if (node == null || node.getParent() == null) {
			return node instanceof CompilationUnit ? unit : null;
		}
		ASTNode parent = counterpart(node.getParent(), unit);
		if (parent == null) {
			return null;
		}
		StructuralPropertyDescriptor property = node.getLocationInParent();
		Object value = parent.getStructuralProperty(property);
		if (property.isChildListProperty()) {
			int index = ((List<?>) node.getParent().getStructuralProperty(property)).indexOf(node);
			List<?> nodes = (List<?>) value;
			value = index < nodes.size() ? nodes.get(index) : null;
		}
		return value != null && value.getClass() == node.getClass() ? (ASTNode) value : null;
	}

	synchronized boolean hasAnnotations() {
		return !this.annotationsById.isEmpty();
	}

	void requestRecompile() {
		// Requires setParsedSource to have been called.
		parsedSource.triggerRecompile();
	}

}
