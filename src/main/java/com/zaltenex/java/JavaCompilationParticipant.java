/*
 * Hooks the JDT compiler into the plugin's Java model. Build, clean and reconcile callbacks first
 * wait in holdOperation for startup project loading, then hand the work to the JavaManager
 * singleton. During a build, each file gets a ParsedJavaSource from JavaManager, and its
 * compilation unit is grouped by Java project, so one binding-resolving AST batch per project
 * fills those sources in.
 */
package com.zaltenex.java;

import com.zaltenex.Startup;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.java.parser.ParsedJavaSource;
import com.zaltenex.project.ProjectManager;
import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.BuildContext;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class JavaCompilationParticipant extends CompilationParticipant {

	/**
	 * Holds the operation while startup project loading is in progress, 
	 * waiting at most 60 seconds.
	 */
	public static void holdOperation(String operation) {
		// The callback may run on another thread before this method reaches wait, so the flag is
		// only touched under holdLock; checking it first avoids sleeping out the timeout after a
		// missed notify.
		var holdLock = new Object();
		var loaded = new boolean[1];
		// isStartingUp registers the callback and returns true only while loading runs; otherwise
		// nothing is logged and the method returns at once.
		if (Startup.isStartingUp(() -> {
			synchronized (holdLock) {
				loaded[0] = true;
				holdLock.notifyAll();
			}
		})) {		
			ILog.INFO(JavaCompilationParticipant.class, "Pausing " + operation +
					" during startup project loading");
			synchronized (holdLock) {
				try {
					// Any exception, including interruption, is swallowed, and the wait ends after
					// 60000 ms, so the operation always resumes.
					if (!loaded[0])
						holdLock.wait(60000);
				} catch (Exception ignore) {}
			}
			ILog.INFO(JavaCompilationParticipant.class, "Resuming " + operation + 
					" after startup project load");
		}
	}
	
	/**
	 * Returns if this Java project needs to be parsed by IZ.
	 */	
	@Override
	public boolean isActive(IJavaProject javaProject) {
		if (Startup.isStartingUp())
			return false;
		var jProject = JavaManager.getInstance().getJavaProject(javaProject.getProject());
		if (jProject != null && jProject.isParsingRequired())
			return true;
		return false;
	}

	@Override
	public void cleanStarting(IJavaProject project) {
		var projectName = project.getProject();
		holdOperation("clean project \"" + projectName.getName() + "\"");
		JavaManager.getInstance().clean(project);
		IzClasspathContainer.onProjectClean(projectName);
	}

	@Override
	public int aboutToBuild(IJavaProject project) {
		holdOperation("about to build project \"" + project.getProject().getName() + "\"");
		var jProject = JavaManager.getInstance().getJavaProject(project.getProject());
		// Projects without a model build normally and skip SyncState and reference validation.
		if (jProject == null)
			return READY_FOR_BUILD;
		
		SyncState.buildStarted();
		ProjectManager.getInstance().triggerReferenceValidation(project.getProject(), false, false);

		// needsFullBuild clears its pending flag, so only the first call per model yields
		// NEEDS_FULL_BUILD.
		var result = jProject.needsFullBuild() ? NEEDS_FULL_BUILD : READY_FOR_BUILD;
		if (JavaManager.DEBUG)
			System.err.println("JavaCompilationParticipant: aboutToBuild, project " + project.getProject().getName() + 
					", " + (result == NEEDS_FULL_BUILD ? "NEEDS_FULL_BUILD" : "READY_FOR_BUILD"));
		return result;
	}

	@Override
	public void buildStarting(BuildContext[] files, boolean isBatch) { 
		holdOperation("building");
		SyncState.buildStarted();
		
		var javaManager = JavaManager.getInstance();
		
		// Indexed like files; unitIndexes maps each unit back to its slot for the AST callback.
		var parsedSources = new ParsedJavaSource[files.length];
		
		// Collect source compilation units to combine to one resolve batch per project
		var unitsByProject = new LinkedHashMap<IJavaProject, ArrayList<ICompilationUnit>>();
		var unitIndexes = new LinkedHashMap<ICompilationUnit, Integer>();
		
		for (int i = 0; i < files.length; i++) {
			var file = files[i];
			parsedSources[i] = javaManager.processJavaFile(file.getFile(), null, false);
			var unit = JavaCore.createCompilationUnitFrom(file.getFile());
			// A file without a compilation unit is logged and left out of the batches, so its
			// parsed source never receives an AST.
			if (unit == null)
				ILog.SEVERE(getClass(), "Failed getting compilation unit for file '" + file.getFile().getFullPath() + "'");
			else {
				// Insertion order is kept, e.g. files A(p1), B(p2), C(p1) give batches p1:[A,C]
				// and p2:[B].
				unitsByProject.computeIfAbsent(unit.getJavaProject(), project -> new ArrayList<>()).add(unit);
				unitIndexes.put(unit, i);
			}
		}
		
		// Resolve ASTs in one batch per project
		var monitor = new NullProgressMonitor();
		for (var entry : unitsByProject.entrySet()) {
			var units = entry.getValue();

			var parser = JavaHelper.getASTParser(entry.getKey(), -1);
			parser.setProject(entry.getKey());
			parser.setResolveBindings(true);
			parser.setBindingsRecovery(true);
			parser.setStatementsRecovery(true);
			// No binding keys are requested; acceptAST runs per unit with its resolved AST.
			parser.createASTs(units.toArray(new ICompilationUnit[units.size()]), new String[0], new ASTRequestor() {
				@Override
				public void acceptAST(ICompilationUnit source, CompilationUnit ast) {
					int indx = unitIndexes.get(source);
					parsedSources[indx].parse(files[indx], ast);
				}}, monitor);
		}
	}
	
	@Override
	public void buildFinished(IJavaProject project) {
		if (JavaManager.DEBUG)
			System.err.println("JavaCompilationParticipant: buildFinished, project " + project.getProject().getName());
	}
	
	@Override
	public void reconcile(ReconcileContext context) {
		holdOperation("reconcile");
		if (JavaManager.DEBUG)
			System.err.println("Reconcile " + context.getWorkingCopy().getResource().getFullPath() + ", flags = " + context.getReconcileFlags());
		JavaManager.getInstance().reconcile(context);
	}

	@Override
	public boolean isAnnotationProcessor() {
		return false;
	}

}
