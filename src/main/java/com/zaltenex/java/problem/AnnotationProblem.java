package com.zaltenex.java.problem;

import org.eclipse.jdt.core.compiler.CategorizedProblem;

/**
 * An error found in the designer's annotations of a Java source, reported to JDT by the compilation
 * participant as a marker of type {@link #MARKER_TYPE}. Categories: 250 reference, 280 placement
 * and signature, 290 declaration, 300 cast.
 */
public class AnnotationProblem extends CategorizedProblem {
	/** The marker type of the problems (declared in plugin.xml as a problem marker). */
	public static final String MARKER_TYPE = "com.zaltenex.annotationproblem";

	private final int categoryId, problemId;
	private final String message;
	private int start, end, line;

	/**
	 * @param start the offset of the first character
	 * @param end   the offset of the last character (inclusive)
	 * @param line  the line number (1 based)
	 */
	public AnnotationProblem(int categoryId, int problemId, String message, int start, int end, int line) {
		this.categoryId = categoryId;
		this.problemId = problemId;
		this.message = message;
		this.start = start;
		this.end = end;
		this.line = line;
	}

	@Override
	public int getCategoryID() {
		return categoryId;
	}

	@Override
	public String getMarkerType() {
		return MARKER_TYPE;
	}

	@Override
	public String[] getArguments() {
		return new String[0];
	}

	@Override
	public int getID() {
		return problemId;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public char[] getOriginatingFileName() {
		return null;
	}

	@Override
	public int getSourceStart() {
		return start;
	}

	@Override
	public int getSourceEnd() {
		return end;
	}

	@Override
	public int getSourceLineNumber() {
		return line;
	}

	@Override
	public boolean isError() {
		return true;
	}

	@Override
	public boolean isWarning() {
		return false;
	}

	@Override
	public void setSourceStart(int sourceStart) {
		start = sourceStart;
	}

	@Override
	public void setSourceEnd(int sourceEnd) {
		end = sourceEnd;
	}

	@Override
	public void setSourceLineNumber(int lineNumber) {
		line = lineNumber;
	}

	@Override
	public String toString() {
		return "AnnotationProblem[" + problemId + "," + start + ".." + end + ",line " + line + "]: " + message;
	}
}
