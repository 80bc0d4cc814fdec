/*
 * Keeps one shared, reference-counted editing session per canonical server configuration file.
 * open either reuses the entry in the static openFiles map or loads the file, puts its settings
 * into a fresh property tree and verifies it. A property listener re-verifies on verify events and
 * recomputes the dirty flag by comparing the live settings with a snapshot taken at load or at the
 * last successful save. doSave writes the file, commits secrets, takes a new snapshot and notifies
 * listeners. Each open must be matched by a release, and recently used files are kept as a
 * tab-separated list in the plugin preference store.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.server.config.EditorServerProps;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.swt.InvokeSWTLater;
import com.galvedor.GenericListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.SecretsContexts;
import com.galvedor.server.secrets.SecretsLifecycle;
import com.galvedor.text.IKStringInfoProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class ServerConfigFile extends GenericListener<IServerConfigFileListener> {
	/**
	 * Keyed by canonical file, so different spellings of one path share an instance; this map and
	 * refCount are only changed while holding a lock on this map.
	 */
	private static final HashMap<File,ServerConfigFile> openFiles=new HashMap<>();

	private final File configFile;
	private final EditorServerSettings settings;
	private final EditorServerProps props;

	/**
	 * Starts at 1 for the open call that created the instance; open increments it and release
	 * decrements it.
	 */
	private int refCount = 1;
	/**
	 * Clone of the settings taken at construction and after each successful save; dirty is
	 * computed by equals against it.
	 */
	private EditorServerSettings savedSettings;
	private boolean dirty;

	private InvokeSWTLater notifier=new InvokeSWTLater(300, ()-> notifyListeners());

	public static ServerConfigFile open(String fname)
			throws IOException, PropException {
		File cfgFile=new File(fname);
		// The existence check runs on the path as given, so the error message shows the absolute
		// form of what the caller passed.
		if(!cfgFile.isFile())
			throw new FileNotFoundException("Server Configuration file '"
					+cfgFile.getAbsolutePath()+"' is not found");

		// Canonicalising before the lookup makes relative paths, symbolic links and '..' segments
		// resolve to one map key.
		cfgFile=cfgFile.getCanonicalFile();
		synchronized(openFiles) {
			ServerConfigFile ret=openFiles.get(cfgFile);
			if(ret!=null) {
				// A reused instance keeps its in-memory state, including unsaved edits; only the
				// history is refreshed.
				ret.refCount++;
				addToHistory(cfgFile);
				return ret;
			}
			// Loading inside the lock means two concurrent opens of the same new file cannot
			// create two instances.
			EditorServerSettings ss=loadFile(cfgFile);
			ret=new ServerConfigFile(cfgFile, ss);
			openFiles.put(cfgFile, ret);
			return ret;
		}
	}

	/**
	 * Loads a server configuration file and adds it to the history.
	 */
	public static EditorServerSettings loadFile(File file)
			throws IOException, PropException {
		PropCnr cnr=Activator.loadPropertiesFile(file);
		if(!(cnr instanceof EditorServerSettings ret))
			throw new PropException((GProp)cnr,"Property is not a Server Configuration property");

		// Canonicalised again so the assigned config file, file name and history entry match the
		// form used as openFiles keys even when loadFile is called directly.
		file=file.getCanonicalFile();
		ret.assignConfigFile(file);
		ret.setFileName(file.getPath());
		addToHistory(file);
		return ret;
	}

	public static List<File> getHistory() {
		ArrayList<File> ret=new ArrayList<>();
		String history=Activator.getInstance().getPreferenceStore()
				.getString("com.zaltenex.serverConfig.history");
		if(history!=null) {
			// Each tab-separated entry is canonicalised and kept only if it still names an
			// existing regular file; entries that fail to canonicalise are skipped silently.
			for(String fname: history.split("\t")) {
				try {
					File file=new File(fname).getCanonicalFile();
					if(file.isFile())
						ret.add(file);
				} catch (IOException e) {}
			}
		}
		return ret;
	}

	private ServerConfigFile(File configFile, EditorServerSettings settings) {
		super(IServerConfigFileListener.class);
		this.configFile=configFile;
		this.settings=settings;
		// Snapshot for dirty tracking, taken from the settings as loaded.
		savedSettings=(EditorServerSettings)settings.clone();
		props=EditorServerProps.createServerProps(Activator.designerPropertyManager);
		// Replaces the default settings child of the new tree with the loaded settings, so edits
		// act on this file's object.
		props.removeProp2(Atom.SETTINGS);
		props.addProp2(settings);
		settings.assignConfigFile(configFile);
		settings.onServerSettingsChanged();

		IKStringInfoProvider kStringInfoProvider=Activator.getInstance().getKStringInfoProvider(props);
		PropHelper.doVerify(props, kStringInfoProvider);

		// Runs on every property event: verify events queue a re-verification with notifyListeners
		// as its callback, and every event recomputes dirty. Listeners are triggered only when the
		// flag flips, so an edit that restores the saved value turns it back to false.
		props.addPropListener(e-> {
			if (e.isVerifyEvent())
				PropHelper.queueVerify(props, kStringInfoProvider, ()-> notifyListeners());

			// Check if modified since last save
			boolean dirty = !savedSettings.equals(settings);
			if (dirty!=this.dirty) {
				this.dirty = dirty;
				triggerNotify();
			}
		});
	}

	/** Gets the base file name without extension */
	public String getNameNoExt() {
		String nam=configFile.getName();
		// Splits at the last dot, so 'prod.server.cfg' gives 'prod.server'; a name without a dot
		// is returned whole.
		int extIx=nam.lastIndexOf('.');
		if(extIx<0)
			return nam;
		return nam.substring(0, extIx);
	}

	/**
	 * Prefers the name of a workspace project holding the file; if none is found or the lookup
	 * throws, falls back to the parent directory name, or null when there is no parent.
	 */
	private String getProjectName() {
		try {
			IWorkspace ws=ResourcesPlugin.getWorkspace();
			IFile[] files=ws.getRoot().findFilesForLocationURI(configFile.toURI());
			for(IFile f: files) {
				if(f.getProject()!=null)
					return f.getProject().getName();
			}
		} catch(RuntimeException ignoreAndTryOther) {}
		File dir=configFile.getParentFile();
		return dir!=null ? dir.getName() : null;
	}

	public String getPath() {
		return configFile.getPath();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void triggerNotify() {
		notifier.trigger();
	}

	private void notifyListeners() {
		forEach(l-> l.onServerConfigFileUpdated(this));
	}

	public boolean doSave(Shell shell, IProgressMonitor monitor) {
		// The secrets context is proposed from the project name and base file name before the
		// settings are serialized over the file.
		settings.proposeSecretsContext(getProjectName(), getNameNoExt());
		try(FileOutputStream out=new FileOutputStream(configFile)) {
			out.write(Activator.createInputData(settings));
		} catch (Exception e) {
			// On a write failure the monitor is cancelled and an error dialog shown; the snapshot
			// and dirty flag stay unchanged, so the file still counts as modified.
			monitor.setCanceled(true);
			Activator.openError(shell, "Server Configuration",
					"Failed saving the Server configuration file '"+configFile.getPath()+"'.", e);
			return false;
		}

		/* Commit the secrets and flush them if anything was committed */
		if (SecretsContexts.commit(settings)>0)
			SecretsLifecycle.flush();

		// Reached only after the write succeeded and secrets were committed; the new snapshot
		// resets the dirty baseline and listeners are called directly rather than through the
		// notifier.
		savedSettings=(EditorServerSettings)settings.clone();
		dirty=false;
		notifyListeners();
		return true;
	}

	public EditorServerSettings getSettings() {
		return settings;
	}

	public void release() {
		synchronized(openFiles) {
			// Only the release that brings the count to zero removes the map entry and disposes
			// the property tree.
			if(--refCount==0) {
				ServerConfigFile ret=openFiles.remove(configFile);
				assert ret==this: "Wrong global ServerConfigFile instance";
				props.dispose();
			}
		}
	}

	public void updateHistory() {
		addToHistory(configFile);
	}

	private static void addToHistory(File file) {
		// Removing and re-adding in the insertion-ordered set moves this file to the end, so the
		// most recent entry is last; files that no longer exist are dropped when the list is
		// rewritten.
		LinkedHashSet<File> files=new LinkedHashSet<>(getHistory());
		files.remove(file);
		files.add(file);
		StringBuilder string=new StringBuilder();
		for(File f: files) {
			if(f.isFile()) {
				if(string.length()>0)
					string.append('\t');
				string.append(f.getPath());
			}
		}
		Activator.getInstance().getPreferenceStore()
				.setValue("com.zaltenex.serverConfig.history", string.toString());
	}
}
