/*
 * Boots a browser in a shell and loads a page whose load handler calls the registered ready
 * function. It then pumps SWT events until the ready callback fires. The bridge callback must
 * arrive first, carrying the page's argument.
 */
package com.galvedor.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Needs a display: run under Xvfb. */
class BrowserBootTest {

	@Test
	void readyFiresOnceThePageCallsTheReadyFunction() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			shell.setLayout(new FillLayout());
			List<Object> bridgeArgs = new ArrayList<>();
			List<String> events = new ArrayList<>();
			BrowserBoot boot = BrowserBoot.create(shell, null, (b, args) -> {
				events.add("bridge");
				bridgeArgs.add(args[0]);
			}, (b, args) -> events.add("ready"));
			assertTrue(boot.isBrowser(), "no browser could be created");
			// Names the JavaScript function the page calls; the page below calls it with 'hello'
			// once loaded.
			boot.readyFunction("izReady");
			boot.loadText("<html><body><script>addEventListener('load', () => izReady('hello'))</script></body></html>");
			shell.setSize(300, 200);
			shell.open();
			// The page loads asynchronously, so events are dispatched for up to 30 seconds,
			// sleeping whenever the queue is empty.
			long end = System.currentTimeMillis() + 30000;
			while (!events.contains("ready") && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			assertEquals(List.of("bridge", "ready"), events);
			assertEquals(List.of("hello"), bridgeArgs);
			// Once the page is ready, runJS reports success.
			assertTrue(boot.runJS("document.body.style.margin='0'"));
		} finally {
			shell.dispose();
		}
	}
}
