package com.zaltenex.panel;

import static com.zaltenex.panel.PanelJobsKit.await;
import static com.zaltenex.panel.PanelJobsKit.choose;
import static com.zaltenex.panel.PanelJobsKit.open;
import static com.zaltenex.panel.PanelJobsKit.panel;
import static com.zaltenex.panel.PanelJobsKit.panelFile;
import static com.zaltenex.panel.PanelJobsKit.ui;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.Activator;
import com.zaltenex.BehindTheGate;
import com.zaltenex.panel.CastLink.Interface;
import com.zaltenex.panel.prop.EFlexLayout;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.prop.Atom;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** B-J11 and B-J12: casting the edited panel to devices, the QR-code window, and the Design Viewer in a browser. */
@ExtendWith(BehindTheGate.class)
class PanelCastTest {
	private final List<Shell> viewers = new ArrayList<>();

	@AfterEach
	void close() {
		PanelJobsKit.run(() -> {
			viewers.forEach(Shell::dispose);
			PanelJobsKit.page().closeAllEditors(false);
			if (CastQRWindow.getCurrent() != null) {
				CastQRWindow.getCurrent().getShell().dispose();
			}
		});
	}

	/** B-J11: two devices wait for a cast (the Design Viewer page on panel=*); Cast to All Devices shows the panel on both. */
	@Test
	void castsThePanelToTheWaitingDevicesAndShowsTheQRCodeLink() throws Exception {
		PanelEditor editor = open(panelFile("Cast", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("a")), new EUIButton(Atom.get("b")))));
		int port = InternalWebServer.getInstance().getWebServerPort();
		Browser one = viewer("http://localhost:" + port + "/zalteNexDesignViewer.html?panel=*");
		Browser two = viewer("http://localhost:" + port + "/zalteNexDesignViewer.html?panel=*");
		for (Browser b : new Browser[] { one, two }) {
			await("a device waiting for a cast", () -> "DeviceCast".equals(b.evaluate("var p=window.izDesigner&&izDesigner.getPanel();return p?p.name:''")));
		}
		PanelJobsKit.run(() -> choose(editor, "Cast to All Devices", "Cast to All Devices"));
		for (Browser b : new Browser[] { one, two }) {
			await("the device to show the panel", () -> "a,b".equals(comps(b)));
		}

		// the QR-code window: the web server is bound to localhost (the default), so no address can be offered
		PanelJobsKit.run(() -> choose(editor, "Cast to All Devices", "Cast to a device with a QR code..."));
		CastQRWindow window = ui(CastQRWindow::getCurrent);
		assertNotNull(window);
		assertArrayEquals(new String[0], ui(window::getChooserItems));
		assertEquals(Activator.setupPanel.getString("castQR.noAddress"), ui(window::getCodeText));
		assertTrue(!ui(window::getCodeText).startsWith("castQR."), ui(window::getCodeText));

		// with addresses (an interface of the LAN) the window shows the link of the one chosen and its QR code
		Interface lan = new Interface("eth9", "LAN", "Ethernet", true, false, false, true, false,
				List.of(InetAddress.getByName("192.168.1.10"), InetAddress.getByName("2001:db8:0:0:0:0:0:2f")));
		CastQRWindow shown = ui(() -> CastQRWindow.open(PanelJobsKit.window().getShell(), CastLink.offer(List.of(lan), List.of()), port));
		assertArrayEquals(new String[] { "LAN (Ethernet): 192.168.1.10", "LAN (Ethernet): 2001:db8::2f" }, ui(shown::getChooserItems));
		assertEquals("iizirundev://ca?addr=192.168.1.10&port=" + port, ui(shown::getLinkText));
		PanelJobsKit.run(() -> shown.choose(1));
		assertEquals(CastLink.buildLink("2001:db8::2f", port), ui(shown::getLinkText));
		assertEquals("", ui(shown::getCodeText));
		assertNotNull(ui(shown::getCodeImageData));
	}

	/** B-J12: the Design Viewer URL copied from the theme menu opens the panel in a browser; an unknown panel is refused. */
	@Test
	void opensTheDesignViewerOfTheCopiedUrl() throws Exception {
		PanelEditor editor = open(panelFile("Viewer", panel(new EFlexLayout(Atom.LAYOUT_MANAGER), new EUILabel(Atom.get("x")), new EUILabel(Atom.get("y")))));
		PanelJobsKit.run(() -> choose(editor, "Theme and Client", "Copy Design Viewer URL to clipboard"));
		String url = ui(() -> (String) new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance()));
		int port = InternalWebServer.getInstance().getWebServerPort();
		assertEquals("http://localhost:" + port + "/zalteNexDesignViewer.html?panel="
				+ URLEncoder.encode(ui(() -> editor.panel.getReferencePropName()), StandardCharsets.UTF_8).replace("+", "%20"), url);
		Browser view = viewer(url);
		await("the Design Viewer to show the panel", () -> "x,y".equals(comps(view)));

		int mark = PanelJobsKit.logMark();
		Browser none = viewer("http://localhost:" + port + "/zalteNexDesignViewer.html?panel=panel%2FNope");
		await("the refusal", () -> String.valueOf(none.evaluate("return document.body.innerText")).contains("Not connected."));
		assertTrue(PanelJobsKit.logSince(mark).contains("Panel \"panel/Nope\" not found for external browser view"), PanelJobsKit.logSince(mark));
	}

	/** A browser window on the URL. */
	private Browser viewer(String url) {
		return ui(() -> {
			Shell shell = new Shell(PanelJobsKit.window().getShell(), SWT.SHELL_TRIM);
			shell.setLayout(new FillLayout());
			Browser browser = new Browser(shell, SWT.NONE);
			shell.setSize(500, 400);
			shell.open();
			browser.setUrl(url);
			viewers.add(shell);
			return browser;
		});
	}

	/** The names of the components of the panel the page shows. */
	private static String comps(Browser b) {
		return String.valueOf(b.evaluate("var p=window.izDesigner&&izDesigner.getPanel();return p?p.getUIComps().map(function(c){return c.name}).join():''"));
	}
}
