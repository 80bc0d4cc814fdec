package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.panel.CastLink.Address;
import com.galvedor.ILog;
import com.galvedor.barcode.BarcodeException;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * At most one window is tracked as current; opening another disposes the earlier one.
 */
public class CastQRWindow {
	private static CastQRWindow current;

	public static CastQRWindow open(Shell parent) {
		ArrayList<Address> addresses = new ArrayList<>();

		// show "busy", because finding the addresses may take a while:
		BusyIndicator.showWhile(parent.getDisplay(), () -> addresses.addAll(CastLink.offerOfThisComputer()));

		// showWhile has run the search on this thread and returned, so the list is complete here.
		return open(parent, addresses, CastLink.getServerPort());
	}

	/** Shows a window with the \e addresses and the \e port for other devices to connect to.
	 *  If it finds another, still open window, it disposes the old one before opening the new. */
	public static CastQRWindow open(Shell parent, List<Address> addresses, int port) {
		if (current != null && !current.getShell().isDisposed())
			current.getShell().dispose();

		current = new CastQRWindow(parent, addresses, port);
		current.getShell().open();
		return current;
	}

	public static CastQRWindow getCurrent() {
		return current != null && !current.getShell().isDisposed() ? current : null;
	}

	private static String localize(String key) {
		return Activator.setupPanel.getString("castQR." + key);
	}

	private final Shell shell;
	private final Combo addressChooser;
	private final Label codeLabel;
	private final Text linkText;

	private final List<Address> addresses;
	private final int serverPort;
	private Image codeImage;

	private CastQRWindow(Shell parent, List<Address> addresses, int port) {
		// A private copy keeps the chooser indexes aligned with the list even if the caller's list
		// changes later.
		this.addresses = List.copyOf(addresses);
		this.serverPort = port;

		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		this.shell.setText(localize("title"));
		this.shell.setLayout(new GridLayout(2, false));

		// The QR image holds native resources that are not released with the label, so it is
		// disposed with the shell.
		this.shell.addListener(SWT.Dispose, event -> {
			if (codeImage != null)
				codeImage.dispose();
			codeImage = null;

			// A newer window may already be current; only this window's own entry is cleared.
			if (current == this)
				current = null;
		});

		Label addressLabel = new Label(this.shell, SWT.NONE);
		addressLabel.setText(localize("address"));

		addressChooser = new Combo(this.shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		addressChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (Address item : this.addresses)
			addressChooser.add(item.getText());
		addressChooser.addListener(SWT.Selection, event -> updateCode());

		codeLabel = new Label(this.shell, SWT.CENTER | SWT.WRAP);
		GridData codeGrid = new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 1);
		codeGrid.heightHint = 280;
		codeGrid.widthHint = 280;
		codeLabel.setLayoutData(codeGrid);
		codeLabel.setBackground(this.shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		linkText = new Text(this.shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		linkText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label helpLabel = new Label(this.shell, SWT.WRAP);
		GridData helpGrid = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		helpGrid.widthHint = 400;
		helpLabel.setLayoutData(helpGrid);
		helpLabel.setText(localize("help"));

		Button closeButton = new Button(this.shell, SWT.PUSH);
		closeButton.setText(localize("close"));
		closeButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		closeButton.addListener(SWT.Selection, event -> this.shell.close());
		this.shell.setDefaultButton(closeButton);

		// Without a server or addresses nothing is selected, so getLink is null and updateCode
		// shows the status text instead.
		if (port <= 0 || this.addresses.isEmpty())
			addressChooser.setEnabled(false); // merely status, nothing to do
		else
			addressChooser.select(0);

		// Rendering before pack lets the packed size include the code and the link.
		updateCode();

		shell.pack();
		Point size = shell.getSize();
		Rectangle bounds = parent.getBounds();
		// Centers on the parent; a window larger than the parent aligns with the parent's top-left
		// corner instead.
		shell.setLocation(bounds.x + Math.max(0, (bounds.width - size.x) / 2),
				bounds.y + Math.max(0, (bounds.height - size.y) / 2));
	}

	/** Re-renders the QR code and the text of the selected \e address. */
	private void updateCode() {
		if (codeImage != null) {
			// The label drops the image before it is disposed, so it never holds a disposed image.
			codeLabel.setImage(null);
			codeImage.dispose();
			codeImage = null;
		}

		String link = getLink();
		if (link == null) {
			// A missing server takes precedence over a missing address.
			codeLabel.setText(localize(serverPort <= 0 ? "noServer" : "noAddress"));
			linkText.setText("");
			return;
		}

		linkText.setText(link);

		try {
			// The 100% data is made at once so that encoding errors show up here; other zooms are
			// made on demand, e.g. 280 * 150 / 100 = 420 pixels at 150%, and give null if encoding
			// fails then.
			ImageData codeData = toImageData(CastLink.createQRImage(link, 280 /* initial size */));

			codeImage = new Image(shell.getDisplay(), new ImageDataProvider() {
				@Override
				public ImageData getImageData(int zoom) {
					if (zoom == 100)
						return codeData;

					try {
						return toImageData(CastLink.createQRImage(link, 280 * zoom / 100));
					} catch (BarcodeException unexpected) {
						return null;
					}
				}
			});

			codeLabel.setText("");
			codeLabel.setImage(codeImage);

		} catch (BarcodeException e) {
			ILog.SEVERE(CastQRWindow.class, "Cannot make the QR code of " + link, e);
			codeLabel.setText(e.getMessage());
		}
	}

	public Shell getShell() {
		return shell;
	}

	/** @return all addresses that can be reached from different devices. Read-only.  */
	public List<Address> getAddresses() {
		return addresses;
	}

	/** @return the items of the chooser that match the addresses. @see {@link Address#getText()}. */
	public String[] getChooserItems() {
		return addressChooser.getItems();
	}

	/** Selects the address at the index of the chooser. */
	public void choose(int index) {
		addressChooser.select(index);
		updateCode();
	}

	/** @return the link kept by the QR code of the selected address. */
	public String getLink() {
		int index = addressChooser.getSelectionIndex();
		return serverPort > 0 && index >= 0 && index < addresses.size() ?
				addresses.get(index).getLink(serverPort) : null;
	}

	/** @return the link text below the QR code of the selected address. */
	public String getLinkText() {
		return linkText.getText();
	}

	/** @return the image data of the QR code of the selected address in the default scaling; or \c null. */
	public ImageData getCodeImageData() {
		return codeImage != null ? codeImage.getImageData(100) : null;
	}

	/** @return the replacement text or the error message, or "" if the QR code is shown. */
	public String getCodeText() {
		return codeLabel.getText();
	}

	/** @return the image as an image data in a 24-bit RGB direct palette. */
	public static ImageData toImageData(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();

		// getRGB gives ARGB; with the alpha masked off below, 0xRRGGBB fits these red, green and
		// blue masks.
		ImageData data = new ImageData(w, h, 24, new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF));

        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            	data.setPixel(x, y, image.getRGB(x, y) & 0x00FFFFFF);

		return data;
	}
}
