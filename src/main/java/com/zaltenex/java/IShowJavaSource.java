package com.zaltenex.java;

import com.galvedor.api.AnnotationType;

import org.eclipse.swt.widgets.Shell;

/**
 * A property that can show the Java source of an annotated member (e.g. the method handling an event
 * of a component) in the Java editor.
 */
public interface IShowJavaSource {
	/**
	 * @param show           true to open the Java editor, false only to ask whether it is possible
	 * @param annotationType the annotation of the member to show
	 * @param shell          the parent of dialogs, null when show is false
	 * @return true when the source can be (or was) shown
	 */
	boolean showJava(boolean show, AnnotationType annotationType, Shell shell);
}
