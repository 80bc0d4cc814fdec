package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Registry for image descriptors.
 */
public class ImageRegistry {

	static {
		// Runs once when this class is first loaded, before any instance exists.
		StartupJobRescheduler.start();
	}
	
	/**
	 * Holder class: the registry and all its descriptors are built on the first getInstance call,
	 * under the JVM's class-initialization lock.
	 */
	private static final class InstanceHolder {
		static final ImageRegistry INSTANCE = new ImageRegistry();
	}

	public static ImageRegistry getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * These maps must be declared before the descriptor fields below, since their initializers
	 * call get() and fields initialize in textual order.
	 */
	private final HashMap<Class<? extends GProp<?>>, ImageDescriptor> registryByClass = new HashMap<>();
	private final HashMap<String, ImageDescriptor> cacheByKey = new HashMap<>();
	
	/**
	 * Each of these fields is null if its file could not be loaded.
	 */
	public final ImageDescriptor idIIZI = get("iizi.png");
	public final ImageDescriptor idErrorDecoration = get("decorator_error.gif");
	public final ImageDescriptor idWarningDecoration = get("decorator_warning.gif");
	public final ImageDescriptor idNewDecoration = get("decorator_new.gif");
	public final ImageDescriptor idRequiredDecoration = get("decorator_required.gif");
	
	/**
	 * Requires a running workbench at the moment the registry is first created.
	 */
	public final ImageDescriptor idUndo = getWorkbenchShared("IMG_TOOL_UNDO");
	public final ImageDescriptor idUndoDisabled = getWorkbenchShared("IMG_TOOL_UNDO_DISABLED");
	public final ImageDescriptor idRedo = getWorkbenchShared("IMG_TOOL_REDO");
	public final ImageDescriptor idRedoDisabled = getWorkbenchShared("IMG_TOOL_REDO_DISABLED");
	
	public final ImageDescriptor idCut = getWorkbenchShared("IMG_TOOL_CUT");
	public final ImageDescriptor idCutDisabled = getWorkbenchShared("IMG_TOOL_CUT_DISABLED");
	public final ImageDescriptor idCopy = getWorkbenchShared("IMG_TOOL_COPY");
	public final ImageDescriptor idCopyDisabled = getWorkbenchShared("IMG_TOOL_COPY_DISABLED");
	public final ImageDescriptor idPaste = getWorkbenchShared("IMG_TOOL_PASTE");
	public final ImageDescriptor idPasteDisabled = getWorkbenchShared("IMG_TOOL_PASTE_DISABLED");
	public final ImageDescriptor idDelete = getWorkbenchShared("IMG_TOOL_DELETE");
	public final ImageDescriptor idDeleteDisabled = getWorkbenchShared("IMG_TOOL_DELETE_DISABLED");
	
	public final ImageDescriptor idSave = getWorkbenchShared("IMG_ETOOL_SAVE_EDIT");
	public final ImageDescriptor idSaveDisabled = getWorkbenchShared("IMG_ETOOL_SAVE_EDIT_DISABLED");
	
	public final ImageDescriptor idRemove = getWorkbenchShared("IMG_ELCL_REMOVE");
	public final ImageDescriptor idRemoveDisabled = getWorkbenchShared("IMG_ELCL_REMOVE_DISABLED");
	public final ImageDescriptor idRemoveAll = getWorkbenchShared("IMG_ELCL_REMOVEALL");
	public final ImageDescriptor idRemoveAllDisabled = getWorkbenchShared("IMG_ELCL_REMOVEALL_DISABLED");
	
	public final ImageDescriptor idPasteBefore = get("paste_before.gif");
	public final ImageDescriptor idPasteBeforeDisabled = get("paste_before_disabled.gif");
	public final ImageDescriptor idPasteAfter = get("paste_after.gif");
	public final ImageDescriptor idPasteAfterDisabled = get("paste_after_disabled.gif");
	public final ImageDescriptor idPasteLink = get("paste_link.gif");
	public final ImageDescriptor idPasteLinkDisabled = get("paste_link_disabled.gif");
	
	public final ImageDescriptor idSelectAll = get("select_all.gif");
	public final ImageDescriptor idSelectAllDisabled = get("select_all_disabled.gif");
	
	public final ImageDescriptor idPrint = get("print.gif");
	public final ImageDescriptor idPrintDisabled = get("print_disabled.gif");
	
	public final ImageDescriptor idRename = get("rename.gif");
	public final ImageDescriptor idRenameDisabled = get("rename_disabled.gif");
	
	public final ImageDescriptor idMove = get("move_props.png");
	public final ImageDescriptor idMoveDisabled = get("move_props_disabled.png");
	
	public final ImageDescriptor idLink = get("link_props.gif");
	public final ImageDescriptor idLinkDisabled = get("link_props_disabled.gif");
	
	public final ImageDescriptor idCollapseAll = get("collapseall.gif");
	public final ImageDescriptor idExpandAll = get("expandall.gif");
	public final ImageDescriptor idCopyReference = get("copy-reference.gif");
	public final ImageDescriptor idCopyReferenceDisabled = get("copy-reference-disabled.gif");
	public final ImageDescriptor idCopyFullPath = get("copy-full-path.gif");
	public final ImageDescriptor idCopyFullPathDisabled = get("copy-full-path-disabled.gif");
	
	private ImageRegistry() {}
	
	/**
	 * @param image icon file in the plugin's "icons" folder, example icon.gif
	 */
	public void register(Class<? extends GProp<?>> uClass, String image) {
		
		synchronized (registryByClass) {
			// The first registration for a class wins; later calls neither replace it nor load
			// their image.
			if (registryByClass.containsKey(uClass)) return;
			
			registryByClass.put(uClass, get(image));
		}
	}
	
	public void register(Class<? extends GProp<?>> uClass, ImageDescriptor image) {
		
		synchronized (registryByClass) {
			registryByClass.putIfAbsent(uClass, image);
		}
	}
	
	public ImageDescriptor get(Class<? extends GProp<?>> uClass) {
		
		synchronized (registryByClass) {
			return registryByClass.get(uClass);
		}
	}

	/**
	 * Obtains the image described by the parameter <code>image</code>. The returned image is expected to be in the "com.zaltenex" plugin.
	 *  
	 * @param image icon file in the plugin's "icons" folder, example icon.gif
	 * @return image descriptor
	 */
	public ImageDescriptor get(String image) {
		
		return get("com.zaltenex", image);
	}

	/**
	 * Obtains the image located in the specified plugin.
	 *  
	 * @param plugin ID of plugin where image is searched
	 * @param image icon file in the plugin's "icons" folder, example icon.gif
	 * @return image descriptor
	 */
	public ImageDescriptor get(String plugin, String image) {
		
		// For example "iizi.png" gives the key "com.zaltenex:iizi.png" and the path
		// "icons/iizi.png".
		final String key = plugin + ":" + image;
		final String path = "icons/" + image;
		
		synchronized (cacheByKey) {
			
			// Failed loads are not cached, so each later call retries and logs the warning again.
			ImageDescriptor id = cacheByKey.get(key);
			if (id != null) {
				return id;
			}
			
			id = AbstractUIPlugin.imageDescriptorFromPlugin(plugin, path);
			if (id != null) {
				cacheByKey.put(key, id);
				return id;
			}
		}

		// Logged after the lock is released.
		ILog.WARNING(ImageRegistry.class, "Failed loading image descriptor \"" + path + "\" for plugin ID " + plugin);
		return null;
	}
	
	/**
	 * Obtains one of the workbench images.
	 * 
	 * @param description key of the workbench's shared images
	 * @return image descriptor
	 */
	public ImageDescriptor getWorkbenchShared(String description) {
		
		// The "#" prefix keeps shared-image keys apart from plugin keys, e.g. "#IMG_TOOL_UNDO".
		final String key = SharedId + description;
		
		synchronized (cacheByKey) {
			ImageDescriptor id = cacheByKey.get(key);
			if (id == null) {
				
				// A missing shared image returns null without a warning and is retried on the next
				// call.
				id = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(description);
				if (id != null) {
					cacheByKey.put(key, id);
				}
			}
			
			return id;
		}
	}
	
	/** Remove the given image from cache
	 *  @param image
	 *  @return false if image has not been removed (ie. currently not in cache) */
	public boolean remove(ImageDescriptor image) {
		
		synchronized (cacheByKey) {
			
			// Matches by identity and removes only the first entry holding this object; the final
			// fields and the class registry keep their references.
			for (Iterator<ImageDescriptor> it = cacheByKey.values().iterator(); it.hasNext(); ) {
				
				if (it.next() == image) {
					
					it.remove();
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A compile-time constant, so the initializers above can use it despite its position.
	 */
	private final static String SharedId = "#"; // marks shared workbench images
}
