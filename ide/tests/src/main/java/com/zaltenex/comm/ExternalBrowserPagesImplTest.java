/*
 * Queries the designer's built-in web server over HTTP and checks the pages and JSON it serves for
 * the panels of module projects. The first test opens one panel in an editor and waits until that
 * editor's transaction processor no longer accepts an external browser editor. It then checks that
 * /apps marks the panel in use with a View link built from the processor's resource key, lists
 * both panels in sorted order with Test links, and shows the selector match for the request's
 * User-Agent. The second test covers panels.json, panel.json, the viewer's init list, the tooltip
 * preview, asset files and the browser gate.
 */
package com.zaltenex.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.BehindTheGate;
import com.zaltenex.JobsA;
import com.zaltenex.JobsA.Http;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.Utilities;
import com.galvedor.jetty.BrowserGate;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.text.HTMLUtilities;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class ExternalBrowserPagesImplTest {
	/**
	 * Path prefix of the run endpoints panels.json and panel.json.
	 */
	private static final String RUN = "/iizi/iiziRun/";
	/**
	 * A mobile User-Agent sent to /apps; the page must show the selector match computed for this
	 * string.
	 */
	private static final String UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148";

	/** A-J13: /apps lists the panels open in the designer (in use by its design view, View) and every panel of the modules, sorted. */
	@Test
	void appsPageListsOpenEditorsAndEveryPanel() throws Exception {
		IProject project = JobsA.moduleProject("a13");
		UIPanelBase beta = JobsA.panel(project, "beta"), alpha = JobsA.panel(project, "alpha");
		IEditorPart editor = JobsA.sync(() -> IDE.openEditor(JobsA.page(), JobsA.file(alpha)));
		try {
			String key = resource(alpha);
			// The panel counts as in use once its processor refuses external browser editors.
			// Polling keeps /apps from being read before the design view has taken the panel.
			JobsA.waitFor(() -> !processor(alpha).canAcceptExternalBrowserEditor(), "the editor's design view");
			Http apps = JobsA.get("/apps", "User-Agent", UA);
			assertEquals(200, apps.code());
			String html = apps.body();
			String open = "<tr><td class='izItem'>" + alpha.getReferencePropName() + "</td><td class='izCantOpenItem'><i><strong>In use</strong></i></td>";
			assertTrue(html.contains(open), html);
			// The View link reuses the editor's resource key with "editor=" swapped for "view=".
			assertTrue(html.contains("href='/zalteNexDesigner.html?" + key.replace("editor=", "view=") + "'>View</a>"), html);
			// The text from the alpha row's cells up to the next </tr>, so that the Test link is
			// checked within that row.
			String row = html.substring(html.indexOf(open), html.indexOf("</tr>", html.indexOf(open)));
			assertTrue(row.contains("href='/zalteNexDesignViewer.html?panel=" + Utilities.encodeURIComponent(alpha.getReferencePropName()) + "'>Test</a>"), row);
			// a is searched from the open row onward, b anywhere in the page. a < b checks that
			// alpha is listed before beta, even though beta was made first.
			int a = html.indexOf(">" + alpha.getReferencePropName() + "</td>", html.indexOf(open)), b = html.indexOf(">" + beta.getReferencePropName() + "</td>");
			assertTrue(a > 0 && a < b, html);
			assertTrue(html.contains("href='/zalteNexDesignViewer.html?panel=" + Utilities.encodeURIComponent(beta.getReferencePropName()) + "'>Test</a>"), html);
			assertTrue(html.contains("<code>" + HTMLUtilities.escapeString(DeviceMatch.getSelectorMatch(UA), true) + "</code>"), html);
			// An empty User-Agent must give the missing-header message.
			assertTrue(JobsA.get("/apps", "User-Agent", "").body().contains("Missing User-Agent header"));
		} finally {
			JobsA.run(() -> JobsA.page().closeEditor(editor, false));
		}
		// Once the editor is closed, no panel may be marked in use.
		assertFalse(JobsA.get("/apps", "User-Agent", UA).body().contains("In use"));
	}

	/** A-J16: the JSON lists of panels, a panel's resources, the projects, the tooltip preview, asset files and the app gate. */
	@Test
	void jsonAndFileEndpointsAnswerForThePanelsOfTheModules() throws Exception {
		IProject project = JobsA.moduleProject("a16");
		UIPanelBase two = JobsA.panel(project, "two"), one = JobsA.panel(project, "one");
		IEditorPart editor = JobsA.sync(() -> IDE.openEditor(JobsA.page(), JobsA.file(two)));
		try {
			// Without all=true, exactly one entry is listed, the cast-to-device one.
			JSONArray star = new JSONObject(JobsA.get(RUN + "panels.json").body()).getJSONArray("panels");
			assertEquals(1, star.length());
			assertEquals("Cast to Device...", star.getJSONObject(0).getString("descr"));
			JSONObject all = new JSONObject(JobsA.get(RUN + "panels.json?all=true").body());
			assertEquals("zalteNex", all.getString("program"));
			JSONArray panels = all.getJSONArray("panels");
			String refs = "";
			for (int i = 0; i < panels.length(); i++)
				refs += panels.getJSONObject(i).getString("ref") + (panels.getJSONObject(i).optBoolean("curr") ? "(curr)" : "") + " ";
			// "*" comes first, and one comes before two, with two marked current because its
			// editor is open.
			assertTrue(refs.startsWith("* "), refs);
			assertTrue(refs.contains(one.getReferencePropName() + " " + two.getReferencePropName() + "(curr) "), refs);

			JSONObject panel = new JSONObject(JobsA.get(RUN + "panel.json?panel=" + Utilities.encodeURIComponent(one.getReferencePropName())).body());
			assertEquals("zalteNex", panel.getString("program"));
			assertTrue(panel.getJSONArray("mthemes").length() > 0, panel.toString());
			JSONObject js = panel.getJSONArray("js").getJSONObject(0);
			assertEquals("zalteNexStandIn.js", js.getString("f"));
			// s must be positive and m must end with GMT.
			assertTrue(js.getLong("s") > 0 && js.getString("m").endsWith("GMT"), js.toString());
			assertEquals("Panel reference \"a16:/nope\" is not found.",
					new JSONObject(JobsA.get(RUN + "panel.json?panel=a16:/nope").body()).getString("error"));
			assertTrue(JobsA.get("/iizi/VSViewer/init.json").body().contains("{\"i\":\"a16\"}"));

			// setTooltipPreview returns an absolute URL. The regex strips the scheme, the host and
			// the first slash so the request goes to the same path, and the body must equal the
			// HTML stored.
			assertEquals("<b>a16 tip</b>", JobsA.get("/" + ExternalBrowserPagesImpl.setTooltipPreview("<b>a16 tip</b>").replaceFirst("^http://[^/]*/", "")).body());

			ModuleModel model = ProjectManager.getInstance().getModuleModel(project);
			IFile asset = model.getAssetsModuleFolder().getDirectory().getFile("logo.txt");
			asset.create(new ByteArrayInputStream("a16 asset".getBytes(StandardCharsets.UTF_8)), true, null);
			// The new asset appears in the module's assets container only after some delay, hence
			// the wait before its URL is built.
			JobsA.waitFor(() -> find(model, asset) != null, "the asset");
			assertEquals("a16 asset", JobsA.get("/$a16/$" + find(model, asset).getReferencePropName()).body());
			// The same name with "-none" appended must not be found.
			assertEquals(404, JobsA.get("/$a16/$" + find(model, asset).getReferencePropName() + "-none").code());

			Http gate = JobsA.get(BrowserGate.PATH + "a16");
			assertEquals(200, gate.code());
			assertTrue(gate.body().contains("a16"), gate.body());
			// A gate path for a module name that does not exist must answer 404.
			assertEquals(404, JobsA.get(BrowserGate.PATH + "a16-none").code());
		} finally {
			JobsA.run(() -> JobsA.page().closeEditor(editor, false));
		}
	}

	/**
	 * Scans every FilePropCnr under the assets container and returns the one for this IFile, or
	 * null when none matches.
	 */
	private static FilePropCnr find(ModuleModel model, IFile file) {
		for (FilePropCnr f : model.getAssetsModuleFolder().getContainer().getAllProps(FilePropCnr.class))
			if (file.equals(f.getIFile()))
				return f;
		return null;
	}

	/** @return "editor=key" of the panel editor of the panel */
	static String resource(UIPanelBase panel) throws InterruptedException {
		// The processor may not yet be registered when openEditor returns, hence the wait before
		// reading its resource key.
		JobsA.waitFor(() -> processor(panel) != null, "the panel editor's registration");
		return processor(panel).getPanelResource();
	}

	/**
	 * Matches a processor by the file of its edited panel, not by object identity. Returns null
	 * when no panel editor edits this panel's file.
	 */
	static PanelEditorTransactionProcessor processor(UIPanelBase panel) {
		for (PanelEditorTransactionProcessor p : WebSocketServer.getPanelEditors())
			if (JobsA.file(p.getEditedPanel()).equals(JobsA.file(panel)))
				return p;
		return null;
	}
}
