/*
 * Answers browser requests on the integrated web server for panel design pages: an HTML index of
 * open and available panels, JSON panel lists and per-panel details, and a tooltip preview
 * snippet. The web server first asks isTargetValid, which admits only paths in the static
 * allowedTargets set, then calls print, which dispatches on the path to the writers. Those writers
 * pull projects, panels, text tables and themes from ProjectManager and the prop tree. Asset files
 * and app info come from getFileOrResource and getAppSorryInfo. The per-panel JSON also lists CSS,
 * JS and AMD dependencies, resolved through sourceResolver against sourceRoot or named web server
 * mappings.
 */
package com.zaltenex.comm;

import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.RFCDate;
import com.galvedor.SystemConfig;
import com.galvedor.URIParamsTokenizer;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.BrowserGate;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.jetty.WSHelper;
import com.galvedor.js.JSFiles;
import com.galvedor.js.build.HTMLSourceInfo;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.js.build.ISourceResolver;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.HTMLUtilities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalBrowserPagesImpl implements IExternalBrowserPages
{
	/**
	 * Used to look up "-build-" mappings for dependent files and to reach the server when
	 * htmlSourceInfo is first loaded.
	 */
	private final InternalWebServer webServer;
	/**
	 * Root of the web sources, taken once at construction; relative source paths, the index
	 * template folder and the HTML documents resolve against it.
	 */
	private final File sourceRoot;
	/**
	 * Maps a source path to a file. For example, "$libs/$x/y.js" becomes file "x/y.js" under the
	 * root registered for mapping "libs".
	 */
	private final ISourceResolver sourceResolver = new ISourceResolver()
		{
			@Override
			public File resolveSourcePath(String sourcePath)
			{
				// The idx > 0 test requires a non-empty mapping name between the leading "$" and
				// the "/$" separator.
				if (sourcePath.startsWith("$")) // "$mapping/$path" refers to a web server mapping
				{
					int idx = sourcePath.indexOf("/$");
					if (idx > 0)
					{
						InternalWebServer instance = InternalWebServer.getInstance();
						if (instance != null)
						{
							File mappedRoot = instance.getWebServerMapping(sourcePath.substring(1, idx));
							if (mappedRoot != null)
							{
								File mappedFile = new File(mappedRoot, sourcePath.substring(idx+2));
								System.err.println("sourceResolver: " + sourcePath + " --> dir " + mappedRoot + ", dirExists = " + mappedRoot.isDirectory() + " --> file " + mappedFile + ", fileExists = " + mappedFile.isFile());
								return mappedFile;
							}
						}
					}
					
				}
				// Used for plain relative paths, for "$" paths without "/$", when no web
				// server instance exists yet, and when the mapping name is not registered.
				return new File(sourceRoot, sourcePath);
			}
		};
	
	private HTMLSourceInfo htmlSourceInfo;

	
	/**
	 * Static, so one preview is shared by all instances; each call to setTooltipPreview overwrites
	 * it, and every "/$tooltip-preview$" request returns the latest value.
	 */
	private static String tooltipPreviewText = "";
	/**
	 * Stores the HTML and returns the URL that print answers with it. Needs
	 * InternalWebServer.getInstance() to be non-null at call time.
	 */
	public static String setTooltipPreview(String html)
	{
		tooltipPreviewText = html;
		return InternalWebServer.getInstance().getHTTPFileUrl("") + "$tooltip-preview$";
	}
	
	
	public ExternalBrowserPagesImpl(InternalWebServer webServer)
	{
		this.webServer = webServer;
		this.sourceRoot = JSFiles.getRoot(null);
	}

	
	@Override
	public void initialize(IntegratedWebServer server)
	{
		// Only the compressed-config check on the designer document decides whether the designer
		// and viewer documents are compressed; an IOException is logged and initialization
		// continues.
		HTMLSourcesManager htmlmgr = HTMLSourcesManager.getInstance(server, sourceResolver);
		try
		{
			HTMLSourceInfo htmlSourceInfo = htmlmgr.getHTMLSourceInfo(new File(sourceRoot, "zalteNexDesigner.html"));
			if (htmlSourceInfo.isCompressedConfigPresent(false))
			{
				htmlmgr.compressHTMLFile(sourceRoot, server, true, "zalteNexDesigner.html", false);
				htmlmgr.compressHTMLFile(sourceRoot, server, true, "zalteNexDesignViewer.html", false);
				htmlmgr.compressHTMLFile(sourceRoot, server, true, "zalteNexDesignViewer.html", true);
			}			
		}
		catch (IOException e)
		{
			ILog.SEVERE(this.getClass(), "Failed processing compression on zalteNex HTML document", e);
		}
	}
	
	
	@Override
	public boolean doAuthenticate(PortConfig config, String oid)
	{
		return false;
	}
	
	
	@Override
	public Object getFileOrResource(String oid, String tail)
	{
		// Builds a prop reference such as "MyProj/assets:/img/a.png" from oid "MyProj/assets" and
		// tail "img/a.png".
		String ref = oid + ":/" + tail;
		GProp p = ProjectRootPropCnr.getAnyPropFromReference(ref);
		// in development mode, debug output only for locations containing a path
		boolean dbg = WSHelper.DEBUG || (SystemConfig.isDevelopmentMode && oid.indexOf('/') > 0);
		// Only asset files with a workspace file yield a result; any other prop, a missing prop,
		// or an exception while resolving the location ends in null (not found).
		if (p instanceof FilePropCnr)
		{
			FilePropCnr fpc = (FilePropCnr) p;
			if (fpc.isAssetFile())
			{
				IFile f = fpc.getIFile();
				if (f != null)
				{
					try
					{
						// The canonical form resolves links and "..", so the returned file is the
						// real on-disk location.
						File file = f.getLocation().toFile().getCanonicalFile();
						if (dbg) ILog.INFO(this.getClass(), "[DEVEL-DEBUG]  getFileOrResource(location="+oid+", target="+tail+") --> ref = " + ref + ": FOUND " + file);
						return file;
						
					}
					catch (Exception ex)
					{
						// ignore; report as not found
					}
				}
			}
		}
		if (dbg) ILog.WARNING(this.getClass(), "[DEVEL-DEBUG]  getFileOrResource(location="+oid+", target="+tail+") --> ref = " + ref + ": NOT FOUND");
		return null;
	}


	@Override
	public File getCustomizedAppHTML(File f, String service, String httpFileUrl)
	{
		return null;
	}
	
	
	@Override
	public BrowserGate.AppInfo getAppSorryInfo(String appID)
	{
	    // The first open project whose app ID, project name, or project name with spaces replaced
	    // by dots equals appID, ignoring case, wins. For example, project "My App" matches
	    // "my.app". Closed or null models are skipped, and no match returns null.
	    ModuleModel moduleModels[] = ProjectManager.getInstance().getLoadedModuleModels();
	    for (ModuleModel model : moduleModels)
	    {
	        IProject lp = model != null ? model.getProject() : null;
	        if (lp != null && lp.isOpen())
	        {
		        AppDistributionProps dp = loadAppProps(lp);
		        String targetId =  dp != null ? dp.getAppID() : "";
		        String targetPt =  lp.getName();
		        if (appID.equalsIgnoreCase(targetId) || appID.equalsIgnoreCase(targetPt) || appID.equalsIgnoreCase(targetPt.replace(' ', '.')))
		        {
			        ModuleProjectSettings settings = model.getSettings();
			        ModuleApp moduleApp = settings != null ? settings.getModuleApp() : null;
		        	String appName = moduleApp != null ? moduleApp.getName() : null;
		        	// The module app name is preferred; the distribution props name fills in only
		        	// when that is null or empty.
		        	if ((appName == null || appName.isEmpty()) && dp != null)
		        	{
		        		appName = dp.getName();
		        	}
		        	return new BrowserGate.AppInfo(appName, 
		        			moduleApp != null ? moduleApp.getDescription() : null, 
		        			dp != null ? dp.getAppStoreURL() : null, 
		        			dp != null ? dp.getGooglePlayURL() : null 
		        	);
		        }
	        }
	    }
	    return null;
	}

	
	/**
	 * Reads the project's ".iiziApp" file. Returns null when it is absent, holds some other prop
	 * type, or fails to load; the last case is logged as a warning.
	 */
	private AppDistributionProps loadAppProps(IProject lp)
	{
		IFile f = lp.getFile(".iiziApp");
		if (f.exists())
		{
			try
			{
				GProp p = Activator.loadPropertiesFile(f);
				if (p instanceof AppDistributionProps)
					return (AppDistributionProps) p;
			}
			catch (CoreException e)
			{
				ILog.WARNING(this.getClass(), "Browser gate: failed loading " + f.getFullPath() + ": " + e.getMessage());
			}
		}
		return null;
	}
	
	
	@Override
	public boolean isTargetValid(PortConfig config, String target)
	{
		// Exact, case-sensitive match against allowedTargets; query strings must already be
		// stripped from target.
		return allowedTargets.contains(target);
	}


	
	/**
	 * Whitelist of request paths. print handles most of them, and the two iizi HTML paths are
	 * refused there with FileNotFoundException.
	 */
	private static final HashSet<String> allowedTargets; 
	static
	{
		allowedTargets = new HashSet<String>(Arrays.asList(
				"/apps",
				"/izc",
				"/$tooltip-preview$",
				"/iizi/iiziRun/panels.json",
				"iiziVSViewer.html",
				"/iizi/iiziRun/panel.json",
				"/iizi/VSViewer/init.json",
				"/iiziApp.html",
				"/iiziVSViewer.html"
		));
	}

	
	
	
	/**
	 * Reads a UTF-8 text file below the JSFiles root. Every line, including the last, ends in
	 * '\n', so CRLF endings become LF. A path that is not a regular file throws
	 * FileNotFoundException.
	 */
	private String readFile(String tail) throws IOException
	{
		File root = JSFiles.getRoot(null);
		File file = new File(root, tail);
		if (!file.isFile())
		{
			throw new FileNotFoundException("File " + tail + " is not found");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
		{
			StringBuilder b = new StringBuilder();
			for (;;)
			{
				String l = r.readLine();
				if (l == null)
					break;
				b.append(l).append('\n');
			}
			return b.toString();
		}
	}
	

	/**
	 * Replaces the whole line holding the first occurrence of tag, together with the line breaks
	 * before and after it. For example, "a\nX%TITLE%Y\nb" becomes "a" + replacement + "b". The
	 * html is returned unchanged when the tag is at index 0 or missing, or when no line break
	 * precedes or follows it.
	 */
	private String replaceSection(String tag, String html, String replacement)
	{
		int idx = html.indexOf(tag);
		if (idx > 0)
		{
			idx = html.lastIndexOf('\n', idx);
			if (idx >= 0)
			{
				// Searching again from the line start finds the same first occurrence; its line
				// end marks where the removed span stops.
				int idxe = html.indexOf(tag, idx+1);
				if (idxe > 0)
				{
					idxe = html.indexOf('\n', idxe);
					if (idxe > 0)
					{
						html = html.substring(0, idx) + replacement + html.substring(idxe+1);
					}
				}
			}
		}
		return html;
	}
	
	
	
	
	@Override
	public void print(PortConfig config, PrintWriter w, String action, String tail, HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Tails not listed here write nothing. The three JSON cases set no-cache JSON headers
		// before writing the body.
		switch (tail)
		{
		case "/apps":
			writeIndexPage(config, w, req);
			break;
		case "/iizi/iiziRun/panels.json":
			setJsonHeaders(resp);
			writePanelsJson(config, w, req.getQueryString(), req);
			break;
		case "/iizi/iiziRun/panel.json":
			setJsonHeaders(resp);
			writePanelJson(w, req.getQueryString());
			break;
		case "/iizi/VSViewer/init.json":
			setJsonHeaders(resp);
			writeProjectsJson(w);
			break;
		case "/$tooltip-preview$":
			w.print(tooltipPreviewText);
			break;
		
		case "/iiziVSViewer.html":
		case "/iiziApp.html":
			throw new FileNotFoundException("File is for iiziServer, not for zalteNex");
		}
	}

	
	/**
	 * Fills the index template. Every "%%DEVEL%%" is replaced, the "%TITLE%", "%OPEN%" and "%ANY%"
	 * lines become the title and panel tables, and the first "<!--%MATCHERS%-->" becomes the
	 * device selector match. A template that can't be read produces a small error page instead.
	 */
	private void writeIndexPage(PortConfig config, PrintWriter w, HttpServletRequest req)
	{
		String html;
		try
		{
			// substring(1) drops the leading slash so the path resolves relative to the JSFiles
			// root.
			html = readFile("/apps/zalteNex-index.html".substring(1));
		}
		catch (IOException e)
		{
			ILog.SEVERE(this.getClass(), "Failed loading web server file /apps/zalteNex-index.html: " + e.getMessage());
			w.println("<html><body>Error: " + e.getMessage() + "</body></html>");
			return;
		}
		
		PanelEditorTransactionProcessor[] processors = WebSocketServer.getPanelEditors();

		html = html.replace("%%DEVEL%%", SystemConfig.isDevelopmentMode ? "Development " : "");
		
		html = replaceSection("%TITLE%", html, "<title>zalteNex &ndash; " + config.getRemoteProtocolServerNameAndPort(req) + "</title>");
		html = replaceSection("%OPEN%", html, buildPanelEditorRows(processors));
		html = replaceSection("%ANY%", html, buildPanelRows());

		final String MATCHERS = "<!--%MATCHERS%-->";
		int idx = html.indexOf(MATCHERS);
		if (idx > 0)
		{
			String selMatch;
			String ua = req.getHeader("User-Agent");
			if (ua == null || ua.isEmpty())
			{
				selMatch = "Missing User-Agent headerBackground field";
			}
			else
			{
				selMatch = DeviceMatch.getSelectorMatch(ua);
				// The selector match is HTML-escaped before it goes into the page.
				selMatch = HTMLUtilities.escapeString(selMatch, true);
			}
			html = html.substring(0, idx) + selMatch + html.substring(idx+MATCHERS.length());
		}

		w.print(html);
	}
	
	
	/**
	 * Emits one table row per open panel editor: name, Edit (or "In use" when the editor can't
	 * accept an external browser editor), View, and Test. The View and Test cells also get one
	 * extra link per language code.
	 */
	private String buildPanelEditorRows(PanelEditorTransactionProcessor[] processors)
	{
		StringBuilder b = new StringBuilder();
		for (PanelEditorTransactionProcessor p : processors)
		{
			String panelName = p.getEditedPanelDisplayName();
			String query = "?" + p.getPanelResource();
			String DESIGNER = "/zalteNexDesigner.html";
			String VSVIEWER = "/zalteNexDesignViewer.html";
			ArrayList<String> languages = getLanguageCodes(p.getEditedPanel());
			b.append("<tr><td class='izItem'>").append(panelName).append("</td>");
			if (!p.canAcceptExternalBrowserEditor())
			{
				b.append("<td class='izCantOpenItem'><i><strong>In use</strong></i></td>");
			}
			else
			{
				b.append("<td class='izOpenItem'><a class='izOpen' title='Edit panel ").append(panelName).append("' href='").append(DESIGNER).append(query).append("'>Edit</a></td>");
			}
			
			{
				// For example, a panel resource "editor=X" gives query "?editor=X" for Edit and
				// "?view=X" for View.
				String viewQuery = query.replace("editor=", "view=");
				b.append("<td class='izOpenItem'><a class='izOpen' title='View panel ").append(panelName).append("' href='").append(DESIGNER).append(viewQuery).append("'>View</a>");
				// From here on, query addresses the panel by its encoded display name. The
				// language links and the Test links use this form, not the editor resource.
				query = "?panel=" + Utilities.encodeURIComponent(panelName);
				for (String lc : languages)
				{
					b.append(" &nbsp; <a class='izOpen' title='View panel ").append(panelName).append(" in ").append(LanguageMatch.getDescription(lc)).append("'href='").append(DESIGNER).append(query).append("&lang=").append(lc).append("'>").append(lc).append("</a>");
				}
			}

			b.append("</td><td class='izOpenItem'><a class='izOpen' title='Test-view panel ").append(panelName).append("' href='").append(VSVIEWER).append(query).append("'>Test</a>");
			for (String lc : languages)
			{
				b.append(" &nbsp; <a class='izOpen' title='Test-view panel ").append(panelName).append(" in ").append(LanguageMatch.getDescription(lc)).append("' href='").append(VSVIEWER).append(query).append("&lang=").append(lc).append("'>").append(lc).append("</a>");
			}
			b.append("</td></tr>");
		}

		return b.toString();
	}


	private String buildPanelRows()
	{
		StringBuilder b = new StringBuilder();

		for (ModuleModel model : ProjectManager.getInstance().getLoadedModuleModels())
		{
			FolderPropCnr folder = model.getPanelModuleFolder().getContainer();
			appendFolderRows(folder, b);
		}

		return b.toString();
	}


	/**
	 * Depth-first: sub-folders come first, each in collator order, then this folder's files in
	 * collator order. Only files whose data is a UIPanelBase produce a row with name, View and
	 * Test cells.
	 */
	private void appendFolderRows(FolderPropCnr folder, StringBuilder b)
	{
		final Collator COLLATOR = Utilities.COLLATOR;
		// Arrays.asList wraps the returned array, so sorting in place reorders that array without
		// copying it.
		List<FolderPropCnr> folders = Arrays.asList(folder.getProps(FolderPropCnr.class));
		folders.sort((os1,os2) -> COLLATOR.compare(os1.getPropName(), os2.getPropName()));
		for (FolderPropCnr sub : folders)
		{
			appendFolderRows(sub, b);
		}

		List<FilePropCnr> files = Arrays.asList(folder.getProps(FilePropCnr.class));
		files.sort((os1,os2) -> COLLATOR.compare(os1.getPropName(), os2.getPropName()));
		for (GProp prop : files)
		{
			Object data = Activator.fileToData(prop);
			if (data instanceof UIPanelBase)
			{
				UIPanelBase panel = (UIPanelBase) data;

				String name = panel.getReferencePropName();
				String query = "?panel=" + Utilities.encodeURIComponent(name);
				final String DESIGNER = "/zalteNexDesigner.html";
				final String VSVIEWER = "/zalteNexDesignViewer.html";
				ArrayList<String> languages = getLanguageCodes(panel);
				b.append("<tr><td class='izItem'>").append(name).append("</td>");

				b.append("<td class='izOpenItem'><a class='izOpen' title='View panel ").append(name).append("' href='").append(DESIGNER).append(query).append("'>View</a>");
				for (String lc : languages)
				{
					b.append(" &nbsp; <a class='izOpen' title='View panel ").append(name).append(" in ").append(LanguageMatch.getDescription(lc)).append("' href='").append(DESIGNER).append(query).append("&lang=").append(lc).append("'>").append(lc).append("</a>");
				}
				b.append("</td><td class='izOpenItem'><a class='izOpen' href='").append(VSVIEWER).append(query).append("'>Test</a>");
				for (String lc : languages)
				{
					b.append(" &nbsp; <a class='izOpen' title='Test-view panel ").append(name).append(" in ").append(LanguageMatch.getDescription(lc)).append("' href='").append(VSVIEWER).append(query).append("&lang=").append(lc).append("'>").append(lc).append("</a>");
				}
				b.append("</td></tr>");
			}
		}
	}

	
	/**
	 * Returns the sorted, de-duplicated language codes of a panel. Codes come only when the
	 * default text table has derived tables. For example, default "en" with derived "sv" and "en"
	 * gives ["en","sv"]. A default table without derived tables gives an empty list.
	 */
	private ArrayList<String> getLanguageCodes(UIPanelBase panel)
	{
		HashSet<String> set = new HashSet<String>();
		TextTable table = panel.getDefaultTextTable();
		if (table != null)
		{
			TextTable derivedTables[] = table.getDerivedTextTables();
			if (derivedTables.length > 0)
			{
				String lc = table.getLanguageCode();
				if (!lc.isEmpty())
					set.add(lc);
				for (TextTable tt : derivedTables)
				{
					lc = tt.getLanguageCode();
					if (lc != null && !lc.isEmpty())
						set.add(lc);
				}
			}
		}
		ArrayList<String> languages = new ArrayList<String>(set);
		Collections.sort(languages, Utilities.COLLATOR);
		return languages;
	}

	

	/**
	 * Recursively adds the reference name of every file prop below folder, of any type, in the
	 * order getProps returns them. Duplicates are kept, and callers sort the list.
	 */
	private void collectPanelRefs(FolderPropCnr folder, ArrayList<String> list)
	{
		for (GProp p : folder.getProps())
		{
			if (p instanceof FolderPropCnr)
			{
				collectPanelRefs((FolderPropCnr) p, list);
			}
			else if (p instanceof FilePropCnr)
			{
				list.add(p.getReferencePropName());
			}
		} 
	}
	

	/**
	 * Writes by hand a document such as
	 * {"type":1,"projects":[{"i":"A"},{"i":"B"}],"vss":["r1","r2"]}. Project names and virtual
	 * space file references from all loaded modules are each sorted by collator. Separators come
	 * from println(','), so each comma is followed by a line break, which JSON treats as
	 * whitespace.
	 */
	private void writeProjectsJson(PrintWriter w)
	{
		w.print("{\"type\":"   + 1 + ",");
		
		w.print("\"projects\":[");
		boolean next = false;
		ArrayList<String> unames = new ArrayList<String>();
		ArrayList<String> panels = new ArrayList<String>();
		for (ModuleModel m : ProjectManager.getInstance().getLoadedModuleModels())
		{
			unames.add(m.getProject().getName());
			FolderPropCnr folder = m.getVirtualSpaceModuleFolder().getContainer();	
			collectPanelRefs(folder, panels);
		}
		unames.sort(Utilities.COLLATOR);
		panels.sort(Utilities.COLLATOR);
		
		for (String n : unames)
		{
			if (next)
				w.println(',');
			else
				next = true;
			w.print("{\"i\":\"" + n + "\"}");
		}

		next = false;
		w.print("],\"vss\":[");
		for (String panel : panels)
		{
			if (next)
				w.println(',');
			else
				next = true;
			w.print("\"" + panel + "\"");
		}
		w.print(']');
		w.print('}');
	}

	
	/**
	 * Real panels are listed only when the query contains "all=true"; they are sorted by reference
	 * name. The "*" cast entry always comes first, and the panel of the topmost PanelEditor, if
	 * any, is marked "curr".
	 */
	private void writePanelsJson(PortConfig config, PrintWriter w, String params, HttpServletRequest req)
	{
		ArrayList<Object[]> panels = new ArrayList<Object[]>();
		if (params != null && params.indexOf("all=true") >= 0)
		{
			for (ModuleModel model : ProjectManager.getInstance().getLoadedModuleModels())
			{
				FolderPropCnr folder = model.getPanelModuleFolder().getContainer();
				UIPanelBase pnlist[] = folder.getAllProps(UIPanelBase.class);
				for (UIPanelBase p :pnlist)
				{
					String refProp = p.getReferencePropName();
					panels.add(new Object[] { refProp, p });
				}
			}
			Collator coll = Utilities.COLLATOR;
			// Entries are {reference name, panel} pairs, so index 0 holds the sort key.
			Collections.sort(panels, (os1, os2) -> { return coll.compare((String)os1[0], (String)os2[0]); });
		}

		try
		{
			String currPanelEditor = null;
			{
				// find the panel being edited in the topmost panel editor
				ArrayList<PropEditorPart> panelEditors = new ArrayList<PropEditorPart>();
				for (PropEditorPart ed : PropEditorPart.getEditors())
				{
					if (ed instanceof PanelEditor)
						panelEditors.add(ed);
				}
				int n = panelEditors.size();
				if (n > 0)
				{
					// The editor list holds only PanelEditor instances, but the result is
					// rechecked before casting.
					PropEditorPart panelEditor = PropEditorPart.getTopmostEditor(panelEditors.toArray(new PropEditorPart[n]));
					if (panelEditor instanceof PanelEditor)
					{
						PanelEditor pe = (PanelEditor) panelEditor;
						UIPanelBase editedPanel = pe.getEditedPanel();
						if (editedPanel != null)
						{
							currPanelEditor = editedPanel.getReferencePropName();
						}
					}
				}
			}
		
			JSONObject obj = new JSONObject();
			JSONArray objects = new JSONArray();
			obj.put("program", "zalteNex");
			obj.put("version", 5);
			obj.put("descr", "zalteNex at " + config.getRemoteServerNameAndPort(req, false));
			obj.put("panels", objects);

			{
				JSONObject pnl = new JSONObject();
				objects.put(pnl);
				pnl.put("ref", "*");
				putPanelInfo(pnl, null, false);
			}

			for (Object[] panel : panels)
			{
				String pref = (String) panel[0];
				UIPanelBase p = (UIPanelBase) panel[1];
				JSONObject pnl = new JSONObject();
				objects.put(pnl);
				pnl.put("ref", pref);
				if (pref.equals(currPanelEditor))
					pnl.put("curr", true);
				
				putPanelInfo(pnl, p, false);
			}
			w.print(obj.toString());
		}
		catch (JSONException e)
		{
			throw new InternalError("Failed building JSON", e);
		}
	}
	
	
	/**
	 * The "panel" query value picks the subject: "*" gives the cast entry, and any other reference
	 * must resolve to a UIPanelBase. Otherwise the reply is an object with only an "error" field,
	 * and no resource lists are added.
	 */
	private void writePanelJson(PrintWriter w, String params) throws IOException
	{
		Map<String, String> keyValues;
		try
		{
			keyValues = URIParamsTokenizer.tokenizeQuery(params);
		}
		catch (UnsupportedEncodingException e1)
		{
			throw new IOException("Invalid URI Query parameter encoding");
		}

		try
		{
			JSONObject obj = new JSONObject();
			String panelRef = keyValues.get("panel");
			boolean all = "*".equals(panelRef);
			GProp prop = all || panelRef == null ? null : ProjectRootPropCnr.getAnyPropFromReference(panelRef);
			if (all || prop instanceof UIPanelBase)
			{
				obj.put("program", "zalteNex");
				obj.put("version", 5);
				
				putPanelInfo(obj, all ? null : (UIPanelBase) prop, true);
				putResourceLists(obj, keyValues);
			}
			else
			{
				obj.put("error", "Panel reference \"" + panelRef + "\" is not found.");
			}
			w.print(obj.toString());
		}
		catch (JSONException e)
		{
			throw new InternalError("Failed building JSON", e);
		}
	}


	/**
	 * For a null panel, writes the fixed "Cast to Device..." entry with empty theme lists. For a
	 * real panel, "langs" and "defaultLang" appear when alwaysWithLang is set or languages exist.
	 * The theme lists come from the themes mask of the panel's grandparent folder.
	 */
	private void putPanelInfo(JSONObject obj, UIPanelBase p, boolean alwaysWithLang) throws JSONException
	{
		if (p != null)
		{
			obj.put("descr", p.getParticipantDescription());
			obj.put("mobile", p.isMobile());
			
			ArrayList<String> languages = getLanguageCodes(p);
			if (alwaysWithLang || !languages.isEmpty())
			{
				JSONArray langs = new JSONArray();
				obj.put("langs", langs);
				for (String lc : languages)
				{
					langs.put(lc);
				}

				String defaultLC = com.galvedor.server.devel.ExternalBrowserPagesImpl.defaultLanguage(p.getDefaultTextTable(), languages);
				if (defaultLC != null)
				{
					obj.put("defaultLang", defaultLC);
				}
			}

			GThemes ts = p.getThemes();
			// Casts the panel's grandparent to FolderPropCnr, so a panel must sit two levels below
			// such a folder.
			GThemes tsh = ((FolderPropCnr)p.getParent().getParent()).getThemesMask(ts);
			// With no mask, mobile themes are allowed. Each theme list falls back to all known
			// themes when the mask is absent or gives null for it.
			obj.put("mobileThemeAllowed", tsh == null || tsh.isMobile());
			
			JSONArray mths = new JSONArray();
			obj.put("mthemes", mths);

			com.galvedor.prop.ui.device.UIThemes.Name[] t;
			
			t = (tsh != null) ? tsh.getMobileThemes() : null;
			if (t  == null)
				t = UIThemes.getAllMobileThemes();
			for (com.galvedor.prop.ui.device.UIThemes.Name thm : t)
				mths.put(thm.name);

			JSONArray dths = new JSONArray();
			obj.put("dthemes", dths);
			
			t = (tsh != null) ? tsh.getDesktopThemes() : null;
			if (t  == null)
				t = UIThemes.getAllDesktopThemes();
			for (com.galvedor.prop.ui.device.UIThemes.Name thm : t)
				dths.put(thm.name);
		}
		else
		{
			obj.put("icon", "images/cast.svg");
			obj.put("descr", "Cast to Device...");
			obj.put("mobile", true);
			obj.put("mobileThemeAllowed", true);
			if (alwaysWithLang)
			{
				obj.put("langs", new JSONArray());
			}
			obj.put("mthemes", new JSONArray());
			obj.put("dthemes", new JSONArray());
		}
	}


	/**
	 * Adds the viewer document's CSS, JS and AMD dependency lists plus its settings. The source
	 * info is loaded on first use and then kept for the lifetime of this instance.
	 */
	private void putResourceLists(JSONObject obj, Map<String, String> keyValues) throws IOException, JSONException
	{
		if (htmlSourceInfo == null)
		{
			File html = new File(sourceRoot, "zalteNexDesignViewer.html");
			htmlSourceInfo = HTMLSourcesManager.getInstance(webServer.getServer(), sourceResolver).getHTMLSourceInfo(html);
		}
		
		// A missing "local" or "devel" value parses as false.
		boolean local = Boolean.parseBoolean(keyValues.get("local"));
		boolean devel;
		
		// Development sources can be chosen only when compression is not configured globally and
		// no compressed config exists for the chosen mode.
		if (SystemConfig.WEB_COMPRESS || htmlSourceInfo.isCompressedConfigPresent(local))
		{
			devel = false;
		}
		else
		{
			// No compressed configuration: the development sources may be requested
			devel = Boolean.parseBoolean(keyValues.get("devel"));
		}
		
		HTMLSourceInfo.Config config = htmlSourceInfo.getConfig(local, devel);
		
		
		JSONArray css = new JSONArray();
		obj.put("css", css);
		for (String s : config.cssList)
		{
			putDependentFile(s, sourceRoot, css);
		}

		JSONArray js = new JSONArray();
		obj.put("js", js);
		for (String s : config.jsList)
		{
			putDependentFile(s, sourceRoot, js);
		}

		JSONArray amd = new JSONArray();
		obj.put("amd", amd);
		for (String s : config.amdList)
		{
			putDependentFile(s, sourceRoot, amd);
		}

		JSONObject settings = new JSONObject();
		obj.put("settings", settings);
		for (Map.Entry<?, ?> e : config.settings.entrySet())
		{
			settings.put((String) e.getKey(), e.getValue());
		}
	}


	/**
	 * Resolves one dependent file and appends {"f": name, "m": last-modified as RFC UTC date, "s":
	 * size in bytes}. Names starting with "$" go through sourceResolver. Names containing
	 * "-build-" are first tried as a web server mapping, then fall back to root. A missing file,
	 * or a lastModified of 0 or less, throws IOException, which aborts the whole panel reply.
	 */
	private void putDependentFile(String f, File root, JSONArray col) throws IOException, JSONException
	{
		if (f.isEmpty())
			throw new IOException("Illegal file name: empty");
		File file = null;
		char c = f.charAt(0);
		if (c == '$')
		{
			file = sourceResolver.resolveSourcePath(f);
		}
		else
		{
			if (f.contains("-build-"))
			{
				file = webServer.getWebServerMapping(f);
			}
			if (file == null)
			{
				file = new File(root, f);
			}
		}
		if (!file.isFile())
		{
			throw new IOException("Dependent file \"" + f + "\" is not found");
		}
		long mo = file.lastModified();
		if (mo <= 0)
		{
			throw new IOException("Dependent file \"" + f + "\" is not found: last modified failed");
		}
		String utc = RFCDate.getCurrentUTC(new Date(mo));
		
		JSONObject json = new JSONObject();
		// The object is added before its fields are set; the array keeps the reference, so the
		// later puts still show up in the output.
		col.put(json);
		json.put("f", f);
		json.put("m", utc);
		json.put("s", file.length());
	}

	


	private static void setJsonHeaders(HttpServletResponse resp) throws IOException
	{
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Cache-Control", "no-cache");
	}
	
}
