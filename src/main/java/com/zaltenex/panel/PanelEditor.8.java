package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.internal.Workbench;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
	// external browser usage
	private static final boolean external;

	private static ComponentAction activeEntry;
	UIPanelBase panel;
	Browser browser;
	private String title;
	private final ArrayList<UIComp> markedComponents = new ArrayList<>();
	private ToolItem gridToolItem;
	private PartAction cutAction;
	private PartAction disconnectAction;
	private PartAction gridAction;
	private boolean alignToMarked;
	int zoomPercent = 100; // 100%

	/** Composite grouping the browser and the cover, null for an external browser */
	private Composite browserParent;
	/** Cover hiding the browser while the designer refreshes */
	private Canvas coverCanvas;
	private Image coverSnapshot;
	private String coverText;
	private Control focusBeforeCover;
	/** Open covers, the cover stays visible while at least one is registered */
	private final ArrayList<DesignerCoverHandle> coverHandles = new ArrayList<>();
	/** ImageData of the last captured snapshot - development mode only, pixel check */
	private ImageData previewImageData;
	private String previewName;
	private int previewIndex;
	/** View state applied after the next editor load, then null */
	private DesignerViewState designerState;
	/** Only the cover registered by refreshDesigner removes itself on the next editor load */
	private DesignerCoverHandle activeCoverHandle;
	/** BEFORE capture for the refresh pixel check (development mode only) */
	private ImageData beforeImage;
	private String beforeMethod;
	private int beforeZoom;
	private SashForm mainSash;
	private SashForm leftSash;
	private PartAction showGridAction;
	private PartAction gridAlignAction;
	private PartAction gridColorAction;
	private PartAction showBindingsAction;
	private PartAction alignToMarkedAction;
	private PartAction autoHideScrollbarsAction;
	private PartAction alignLeftAction;

	public static final class DesignerCoverHandle {
		private final String message;
		private boolean released;

		private DesignerCoverHandle(String message) {
			this.message = message;
		}

		/** Message displayed on the cover */
		public String getMessage() {
			return message;
		}

		/** True if the cover was removed (by uncoverDesigner or a timeout) */
		public boolean isReleased() {
			return released;
		}
	}

	private class AlignAction extends PartAction {
		private final int mode;

		private AlignAction(String text, String key, int mode, int keyCode) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(key), 2);
			this.mode = mode;
			setAccelerator(keyCode);
		}

		@Override
		public void run() {
			// Aligns the marked components or the selection, depending on alignToMarked.
			PanelEditor.this.alignComponents(true, mode, PanelEditor.this.getTargetComponents(PanelEditor.this.alignToMarked, true));
		}
	}

	private class LayoutModeAction extends PartAction {
		private final int mode;

		private LayoutModeAction(String text, String key, int mode, int keyCode) {
			super(PanelEditor.this, text, PanelEditor.this.ir.get(key));
			setAccelerator(keyCode);
			this.mode = mode;
		}

		@Override
		public void run() {
			PanelEditor.this.applyLayoutMode(true, mode);
		}
	}

	private void refreshDesigner() {
		// The view state is captured before the reload so it can be restored once the editor
		// reports ready.
		designerState = captureViewState();
		if (external) {
			ClientSideEditor editor = getClientEditor();
			if (editor != null) {
				ILog.FINE(PanelEditor.class, "Refresh of an external Browser: no cover");
				editor.reload();
			}
		} else {
			// A repeated refresh first drops its own earlier cover. The BEFORE image is then
			// cleared, so it comes only from this cover's showCover. If another cover is already
			// open, showCover does not run, previewImageData stays null and the pixel check is
			// skipped.
			uncoverDesigner(activeCoverHandle);
			beforeImage = null;
			previewImageData = null;
			activeCoverHandle = coverDesigner("Refreshing Panel Designer...", 5000);
			if (SystemConfig.isDevelopmentMode) {
				beforeImage = previewImageData;
				beforeMethod = previewName;
				beforeZoom = previewIndex;
			}
			reloadDesigner();
			// While title is still null, the cover and the pending view state are released here
			// instead of being left for onEditorReady.
			if (title == null) {
				uncoverDesigner(activeCoverHandle);
				activeCoverHandle = null;
				designerState = null;
			}
		}
	}

	public DesignerCoverHandle coverDesigner(String message, int timeout) {
		DesignerCoverHandle handle = new DesignerCoverHandle(message);
		Browser browser = this.browser;
		Composite browserParent = this.browserParent;
		if (browser != null && !browser.isDisposed() && browserParent != null && !browserParent.isDisposed()) {
			// Only the first open handle builds the cover. Later handles only replace the text,
			// and the cover stays until the last one is released.
			if (coverHandles.isEmpty()) {
				showCover(browser, browserParent);
			}
			coverHandles.add(handle);
			this.coverText = message;
			Canvas coverCanvas = this.coverCanvas;
			if (coverCanvas != null && !coverCanvas.isDisposed()) {
				coverCanvas.redraw();
			}
			// the cover removes itself if nobody releases it in time
			browser.getDisplay().timerExec(Math.max(1, timeout), () -> {
				if (!handle.released) {
					ILog.WARNING(PanelEditor.class,
							"Designer cover timed out after " + timeout + " ms and is removed: " + message);
					uncoverDesigner(handle);
				}
			});
			return handle;
		}
		ILog.FINE(PanelEditor.class, "Designer cover not available (external or no Browser), ignored: " + message);
		// With no usable browser the handle comes back already released, so uncoverDesigner has no
		// effect on it.
		handle.released = true;
		return handle;
	}

	public void uncoverDesigner(DesignerCoverHandle handle) {
		// Null and already released handles are ignored, so a handle can be released by both its
		// timer and its owner.
		if (handle != null && !handle.released) {
			handle.released = true;
			coverHandles.remove(handle);
			if (!coverHandles.isEmpty()) {
				// show the message of the most recent cover still open
				coverText = coverHandles.get(coverHandles.size() - 1).message;
				Canvas coverCanvas = this.coverCanvas;
				if (coverCanvas != null && !coverCanvas.isDisposed()) {
					coverCanvas.redraw();
				}
				return;
			}
			removeCover();
		}
	}

	private void releaseAllCovers() {
		Iterator iterator = coverHandles.iterator();
		while (iterator.hasNext()) {
			((DesignerCoverHandle) iterator.next()).released = true;
		}
		coverHandles.clear();
		activeCoverHandle = null;
		beforeImage = null;
		previewImageData = null;
		removeCover();
	}

	private void showCover(Browser browser, Composite composite) {
		StringBuilder builder = new StringBuilder();
		// The snapshot must be taken before the canvas exists, because the copyArea fallback
		// copies whatever is on screen over the browser. The capture method is kept with the
		// BEFORE image so checkRefreshPixels only compares captures made the same way.
		Image image = coverSnapshot = captureSnapshot(browser, builder);
		if (SystemConfig.isDevelopmentMode) {
			previewImageData = image != null ? image.getImageData(browser.getMonitor().getZoom()) : null;
			previewName = builder.toString();
			previewIndex = browser.getMonitor().getZoom();
		}
		// The focus owner is remembered before forceFocus, so removeCover can give focus back to
		// it.
		focusBeforeCover = browser.getDisplay().getFocusControl();
		Canvas canvas = coverCanvas = new Canvas(composite, 537133056);
		canvas.setBackground(appUI.widgetBackground);
		canvas.addListener(9, event -> paintCover(event.gc));
		// swallow the mouse and key input while covered
		Listener listener = event -> event.doit = false;
		canvas.addListener(1, listener);
		canvas.addListener(2, listener);
		canvas.addListener(31, listener);
		// The canvas must sit above the browser in z-order and be laid out, or it would neither
		// hide the browser nor catch its input.
		canvas.moveAbove(browser);
		composite.layout();
		canvas.forceFocus();
		ILog.FINE(PanelEditor.class,
				"Designer covered, snapshot: " + String.valueOf(image != null ? (Object) builder : "none, plain cover"));
	}

	private void removeCover() {
		Canvas coverCanvas = this.coverCanvas;
		// The fields are cleared before disposing, so a paint or a second removal never sees a
		// disposed canvas or image.
		this.coverCanvas = null;
		coverText = null;
		if (coverCanvas != null && !coverCanvas.isDisposed()) {
			coverCanvas.dispose();
		}
		Image coverSnapshot = this.coverSnapshot;
		this.coverSnapshot = null;
		if (coverSnapshot != null && !coverSnapshot.isDisposed()) {
			coverSnapshot.dispose();
		}
		Control focusBeforeCover = this.focusBeforeCover;
		this.focusBeforeCover = null;
		// Focus is only restored while this editor is still alive.
		if (focusBeforeCover != null && !focusBeforeCover.isDisposed() && !isDisposed()) {
			focusBeforeCover.setFocus();
		}
	}

	private void paintCover(GC gc) {
		Canvas coverCanvas = this.coverCanvas;
		if (coverCanvas != null && !coverCanvas.isDisposed()) {
			Rectangle clientArea = coverCanvas.getClientArea();
			gc.setBackground(appUI.widgetBackground);
			gc.fillRectangle(clientArea);
			Image coverSnapshot = this.coverSnapshot;
			if (coverSnapshot != null && !coverSnapshot.isDisposed()) {
				// dimmed snapshot of the browser content
				gc.drawImage(coverSnapshot, 0, 0);
				// Filling at alpha 160 of 255 over the snapshot dims it. Alpha is reset so the
				// text is drawn opaque.
				gc.setAlpha(160);
				gc.fillRectangle(clientArea);
				gc.setAlpha(255);
			}
			String coverText = this.coverText;
			if (coverText != null && !coverText.isEmpty()) {
				gc.setForeground(appUI.foreground);
				Point point = gc.textExtent(coverText);
				// Centered text: for an 800 px wide area and a 200 px wide text, x is (800 - 200)
				// / 2 = 300.
				gc.drawText(coverText, (clientArea.width - point.x) / 2, (clientArea.height - point.y) / 2, 1);
			}
		}
	}

	private Image captureSnapshot(Browser browser, StringBuilder builder) {
		Rectangle bounds = browser.getBounds();
		// A zero-sized browser gives no snapshot. Every failed attempt disposes its image, and a
		// returned image belongs to the caller.
		if (bounds.width > 0 && bounds.height > 0) {
			Display display = browser.getDisplay();
			Image image = null;
			try {
				image = new Image(display, bounds.width, bounds.height);
				GC gc = new GC(image);
				boolean print;
				try {
					print = browser.print(gc);
				} finally {
					gc.dispose();
				}
				// A uniform image counts as a failed capture, even when print reports success.
				if (print && !DesignerSnapshotCompare.isUniform(image.getImageData(browser.getMonitor().getZoom()))) {
					builder.append("print");
					return image;
				}
				image.dispose();
				image = null;
			} catch (Throwable e1) {
				ILog.FINE(PanelEditor.class, "Browser.print capture failed: " + e1);
				if (image != null && !image.isDisposed()) {
					image.dispose();
				}
				image = null;
			}
			if (SystemConfig.isWindows) {
				// fall back to copying the screen area of the browser
				try {
					Point point = browser.toDisplay(0, 0);
					image = new Image(display, bounds.width, bounds.height);
					GC gc = new GC(display);
					try {
						gc.copyArea(image, point.x, point.y);
					} finally {
						gc.dispose();
					}
					if (!DesignerSnapshotCompare.isUniform(image.getImageData(browser.getMonitor().getZoom()))) {
						builder.append("copyArea");
						return image;
					}
					image.dispose();
					image = null;
				} catch (Throwable e1) {
					ILog.FINE(PanelEditor.class, "Display copyArea capture failed: " + e1);
					if (image != null && !image.isDisposed()) {
						image.dispose();
					}
					image = null;
				}
			}
			ILog.FINE(PanelEditor.class, "Designer snapshot capture failed: using the plain cover");
			return null;
		}
		return null;
	}

	DesignerViewState captureViewState() {
		DesignerViewState state = new DesignerViewState();
		ArrayList list = new ArrayList<>(markedComponents.size());
		for (UIComp comp : markedComponents) {
			if (!comp.isDisposed()) {
				// Marks are stored as property paths relative to the panel. Disposed components
				// and components without a path are dropped.
				String relativePropName = comp.getRelativePropName(panel);
				if (relativePropName != null) {
					list.add(relativePropName);
				}
			}
		}
		state.setMarks(list);
		state.setSelectionFromComponents(alignToMarked);
		state.setZoom(zoomPercent);
		Browser browser = this.browser;
		ClientSideEditor editor = getClientEditor();
		if (browser == null) {
			ILog.FINE(PanelEditor.class, "Scroll offsets not captured: external Browser");
		} else if (!browser.isDisposed() && !Workbench.getInstance().isClosing()) {
			if (editor != null && editor.isStarted()) {
				ArrayList skips = new ArrayList<>();
				try {
					// reads the scroll offsets of the design view and of its scrolled containers
					state.readScrollArray(browser.evaluate("(function(){var z=window.izDesigner;if(!z||!z.designDiv)return null;var d=z.designDiv,p=z.getPanel(),a=[d.scrollLeft,d.scrollTop];function w(c){var e=c.client;if(c.isUIContainer&&e&&(e.scrollLeft||e.scrollTop))a.push(c===p?'':c.getFullPropName(p),e.scrollLeft,e.scrollTop);var k=c.isUIContainer?c.getUIComps():null;if(k)for(var i=0;i<k.length;i++)w(k[i]);}if(p)w(p);return a;})()") instanceof Object[] values
							? values : null, skips);
				} catch (Throwable e1) {
					skips.add("scroll offsets skipped: " + e1);
				}
				DesignerViewState.logSkips(PanelEditor.class, "capture", skips);
			} else {
				ILog.FINE(PanelEditor.class, "Scroll offsets not captured: design view not started");
			}
		} else {
			ILog.FINE(PanelEditor.class, "Scroll offsets not captured: Browser disposed or workbench closing");
		}
		ILog.FINE(PanelEditor.class, "Captured " + state);
		return state;
	}

	void loadViewState(IMemento memento) {
		DesignerViewState state = DesignerViewState.load(memento);
		if (state != null) {
			designerState = state;
			ILog.FINE(PanelEditor.class, "Pending view state from memento: " + state);
		}
	}

	void applyViewState(DesignerViewState state) {
		ClientSideEditor editor = getClientEditor();
		if (state != null && editor != null && editor.isStarted() && !isDisposed()) {
			ArrayList skips = new ArrayList<>();
			List marks = DesignerViewState.resolve(state.getMarks(), UIComp.class, s -> {
				// An empty path resolves to the panel itself, matching the '' written by
				// captureViewState. Null means the path is gone, and a string gives the reason for
				// a skip.
				GProp prop = s.isEmpty() ? (GProp) panel : panel.getPropFromPath(s);
				if (prop == null) {
					return null;
				}
				if (!(prop instanceof UIComp)) {
					return "not a component";
				}
				if (prop instanceof IEUICompCommon common && !common.canMark()) {
					return "cannot be marked";
				}
				return prop;
			}, "mark", skips);
			// Saved marks replace the current ones only when some were saved. The resolved list
			// may be shorter or empty.
			if (!state.getMarks().isEmpty()) {
				markedComponents.clear();
				markedComponents.addAll(marks);
				// Alignment follows the marks only if at least one of them still resolved.
				alignToMarked = state.isSelectionFromComponents() && !markedComponents.isEmpty();
				editor.setMarks(markedComponents);
			}
			int zoom = state.getZoom();
			// Only a zoom between 5 and 1000 percent that differs from the current one is applied.
			if (zoom >= 5 && zoom <= 1000 && zoom != zoomPercent) {
				applyZoom(zoom);
				editor.setZoom(zoom);
			}
			if (state.hasScroll()) {
				Browser browser = this.browser;
				if (browser != null && !browser.isDisposed()) {
					try {
						// restores the scroll offsets and returns the ones actually set
						state.verifyScrollResult(browser.evaluate("(function(a){var z=window.izDesigner;if(!z||!z.designDiv)return null;var d=z.designDiv,p=z.getPanel(),r=[];d.scrollLeft=a[0];d.scrollTop=a[1];r.push(d.scrollLeft,d.scrollTop);for(var i=2;i+2<a.length;i+=3){var c=(a[i]==='')?p:(p?p.getPropFromPath(a[i]):null),e=c?c.client:null;if(e){e.scrollLeft=a[i+1];e.scrollTop=a[i+2];r.push(a[i],e.scrollLeft,e.scrollTop);}else r.push(a[i],-1,-1);}if(z.onDesignScroll)z.onDesignScroll();if(z.updateDisplay)z.updateDisplay();return r;})("
								+ state.toScrollArrayLiteral() + ")") instanceof Object[] values ? values : null, skips);
					} catch (Throwable e1) {
						skips.add("scroll offsets skipped: " + e1);
					}
				} else {
					skips.add("scroll offsets skipped: external or disposed Browser");
				}
			}
			DesignerViewState.logSkips(PanelEditor.class, "apply", skips);
			updateStatesEx();
			return;
		}
		ILog.FINE(PanelEditor.class, "View state not applied: " + (state == null ? "none" : "design view not started"));
	}

	void onEditorReady(ClientSideEditor editor, String reason) {
		Display display = Display.getDefault();
		// The work runs later on the UI thread. It is ignored if the editor is disposed or has
		// since been given another client editor.
		display.asyncExec(() -> {
			if (!isDisposed() && editor == getClientEditor()) {
				ILog.FINE(PanelEditor.class, "Panel Designer ready (" + reason + ")");
				DesignerViewState designerState = this.designerState;
				// The field is cleared before applying, so a state is applied at most once.
				this.designerState = null;
				if (designerState != null) {
					applyViewState(designerState);
				}
				DesignerCoverHandle activeCoverHandle = this.activeCoverHandle;
				this.activeCoverHandle = null;
				if (activeCoverHandle != null) {
					// Only the cover opened by refreshDesigner is removed, 200 ms after ready. The
					// pixel check follows 250 ms after that, 450 ms after ready in all.
					display.timerExec(200, () -> {
						uncoverDesigner(activeCoverHandle);
						if (SystemConfig.isDevelopmentMode && !isDisposed()) {
							display.timerExec(250, () -> checkRefreshPixels());
						}
					});
				}
			}
		});
	}

	private void checkRefreshPixels() {
		ImageData beforeImage = this.beforeImage;
		String beforeMethod = this.beforeMethod;
		int beforeZoom = this.beforeZoom;
		// The BEFORE image is used once, whatever the outcome.
		this.beforeImage = null;
		Browser browser = this.browser;
		if (beforeImage != null && browser != null && !browser.isDisposed() && !isDisposed()) {
			// A new cover would show up in the AFTER capture, and a zoom change alters the pixel
			// size, so the images would not match.
			if (!coverHandles.isEmpty()) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: the designer is covered again");
				return;
			}
			if (browser.getMonitor().getZoom() != beforeZoom) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: monitor zoom changed");
				return;
			}
			StringBuilder builder = new StringBuilder();
			Image image = captureSnapshot(browser, builder);
			if (image == null) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: AFTER capture failed");
				return;
			}
			ImageData imageData;
			try {
				imageData = image.getImageData(browser.getMonitor().getZoom());
			} finally {
				image.dispose();
			}
			if (!builder.toString().equals(beforeMethod)) {
				ILog.FINE(PanelEditor.class,
						"Refresh pixel check not compared: capture methods differ (" + beforeMethod + " and " + builder + ")");
				return;
			}
			DesignerSnapshotCompare.Result result = DesignerSnapshotCompare.compare(beforeImage, imageData, true);
			if (!result.isComparable) {
				ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: " + result.reason);
				return;
			}
			// Differences of up to 100 pixels are only logged at FINE level.
			if (result.differing <= 100) {
				ILog.FINE(PanelEditor.class,
						"Refresh pixel check: " + result + (result.differing > 0 ? " (within threshold 100)" : ""));
				return;
			}
			File file = saveCheckImages(beforeImage, imageData, result.mask);
			ILog.WARNING(PanelEditor.class,
					"Refresh pixel check: " + result.differing + " pixels differ, box " + describeBox(result.box, beforeZoom, browser)
					+ (file != null ? ", images in " + file : ""));
			return;
		}
		ILog.FINE(PanelEditor.class, "Refresh pixel check not compared: no BEFORE capture");
	}

	private String describeBox(Rectangle rectangle, int monitorZoom, Browser browser) {
		if (rectangle == null) {
			return "none";
		}
		String s = rectangle.x + "," + rectangle.y + " " + rectangle.width + "x" + rectangle.height + " (image pixels)";
		try {
			// converts the image pixels to design view coordinates using the ruler size and the designer zoom
			if (browser.evaluate("(function(){var z=window.izDesigner;return z?[z.RULER_SIZE||0,window.izParams?izParams.zoom:100]:null;})()") instanceof Object[] values
					&& values.length == 2 && values[0] instanceof Number rulerSize && values[1] instanceof Number designZoom) {
				// Image pixels are converted to design view coordinates. For monitor zoom 200,
				// ruler 20 and design zoom 50, x = 240 gives (240 * 0.5 - 20) / 0.5 = 200.
				// Math.max keeps the divisors at 1 or above.
				double scale = 100.0 / Math.max(1, monitorZoom);
				double ruler = rulerSize.doubleValue();
				double zoomFactor = Math.max(1.0, designZoom.doubleValue()) / 100.0;
				double x = (rectangle.x * scale - ruler) / zoomFactor;
				double y = (rectangle.y * scale - ruler) / zoomFactor;
				double width = rectangle.width * scale / zoomFactor;
				double height = rectangle.height * scale / zoomFactor;
				s = s + ", design view " + Math.round(x) + "," + Math.round(y) + " " + Math.round(width) + "x"
						+ Math.round(height) + " at zoom " + designZoom + "%";
			}
		} catch (Throwable e1) {
			ILog.FINE(PanelEditor.class, "Design view geometry not available: " + e1);
		}
		return s;
	}

	private File saveCheckImages(ImageData before, ImageData after, ImageData diff) {
		File stateLocationFile = Activator.getStateLocationFile("designer-refresh-check");
		if (stateLocationFile == null) {
			return null;
		}
		try {
			stateLocationFile.mkdirs();
			String s = "check-" + System.currentTimeMillis();
			savePng(new File(stateLocationFile, s + "-before.png"), before);
			savePng(new File(stateLocationFile, s + "-after.png"), after);
			if (diff != null) {
				savePng(new File(stateLocationFile, s + "-diff.png"), diff);
			}
			// keep only the 5 most recent checks
			File[] files = stateLocationFile.listFiles(file -> file.getName().startsWith("check-")
					&& file.getName().endsWith("-before.png"));
			if (files != null && files.length > 5) {
				// Names differ only by their millisecond stamp. While the stamps have the same
				// number of digits, name order is age order, so the first files are the oldest.
				Arrays.sort(files);
				int count = files.length - 5;
				for (int i = 0; i < count; i++) {
					String name = files[i].getName();
					String prefix = name.substring(0, name.length() - "-before.png".length());
					for (String suffix : new String[]{"-before.png", "-after.png", "-diff.png"}) {
						// A check may have no diff image. Deleting a missing file simply fails
						// without effect.
						new File(stateLocationFile, prefix + suffix).delete();
					}
				}
				return stateLocationFile;
			}
			return stateLocationFile;
		} catch (Throwable e1) {
			ILog.WARNING(PanelEditor.class, "Failed saving the refresh pixel check images in " + stateLocationFile, e1);
			return null;
		}
	}

	private static void savePng(File file, ImageData data) {
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[]{data};
		loader.save(file.getPath(), 5);
	}

	private void saveSashWeights(IMemento memento) {
		SashForm mainSash = this.mainSash;
		// Only sashes that still exist are written, so a memento may lack either key.
		if (mainSash != null && !mainSash.isDisposed()) {
			memento.putString("sash.main", weightsToString(mainSash.getWeights()));
		}
		SashForm leftSash = this.leftSash;
		if (leftSash != null && !leftSash.isDisposed()) {
			memento.putString("sash.left", weightsToString(leftSash.getWeights()));
		}
	}
}
