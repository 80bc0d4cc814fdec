package com.zaltenex.editor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

/**
 * The state flags the navigator trees show for the designer's properties (loaded, checked, in
 * error) depend on the module models; this refreshes the trees once those have changed.
 */
public class FlagProperty {

	private FlagProperty() {
	}

	/** Refresh the designer's trees and the Project Explorer (on the UI thread). */
	public static void refreshAllViewers() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			for (CommonViewerEx v : CommonViewerEx.getViewers())
				if (!v.getControl().isDisposed())
					v.refresh();
			for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
				for (IWorkbenchPage page : w.getPages()) {
					IViewPart view = page.findView(IPageLayout.ID_PROJECT_EXPLORER);
					if (view instanceof CommonNavigator navigator && !navigator.getCommonViewer().getControl().isDisposed())
						navigator.getCommonViewer().refresh();
				}
		});
	}
}
