package com.galvedor.prop.image;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A single image: the asset file {@code fileName}, an alternative text {@code alt}, and styles and resolutions below.
 */
public class ImageDefinition extends AbstractImageDefinition implements IImageTarget {
	private static final long serialVersionUID = 1L;
	private static final Atom FILE_NAME = Atom.get("fileName");
	private transient volatile ClientImageData clientImageData;

	public ImageDefinition() {
	}

	public ImageDefinition(Atom atom) {
		super(atom);
	}

	/** @return the reference of the image file, or null */
	public AssetReference getAssetReference() {
		return (AssetReference) getProp(FILE_NAME, AssetReference.class);
	}

	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		int id = event.getEventID();
		if (event.getSource() instanceof AssetReference a && a.getParent() == this && a.getPropAtom() == FILE_NAME
				&& (id == GEvent.VALUE || id == GEvent.REFERENCE))
			onAssetReferenceChanged(a);
		else if (event.getSource() == this && event instanceof PropCnrEvent e && e.getProperty().getPropAtom() == FILE_NAME)
			onAssetReferenceChanged(getAssetReference());
	}

	/**
	 * The image file changed (another or no reference, or the file was renamed, moved or lost): the image data is read
	 * again.
	 */
	protected void onAssetReferenceChanged(AssetReference assetReference) {
		clientImageData = null;
	}

	/** @return the file as a client shows it, with its size read from the file (0 when it cannot be read) */
	@Override
	public ClientImageData getClientImageData() {
		ClientImageData d = clientImageData;
		if (d != null)
			return d;
		AssetReference a = getAssetReference();
		String ref = a != null ? a.getReference() : null;
		if (ref == null)
			return null;
		int[] size = readSize(a.getFileURL());
		String alt = getString("alt");
		if (alt == null)
			alt = getString(Atom.DESCR);
		return clientImageData = new ClientImageData(ref, size[0], size[1], alt != null ? alt : "");
	}

	private static int[] readSize(URL url) {
		if (url != null)
			try (InputStream in = url.openStream(); ImageInputStream iis = ImageIO.createImageInputStream(in)) {
				Iterator<ImageReader> it = iis != null ? ImageIO.getImageReaders(iis) : null;
				if (it != null && it.hasNext()) {
					ImageReader r = it.next();
					try {
						r.setInput(iis);
						return new int[] { r.getWidth(0), r.getHeight(0) };
					} finally {
						r.dispose();
					}
				}
			} catch (IOException | RuntimeException e) {
				ILog.WARNING(ImageDefinition.class, "Cannot read image size of " + url, e.getMessage());
			}
		return new int[2];
	}

	/** The image file must be given. */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		if (getAssetReference() == null)
			verification.add(new PropVerificationError(this, FILE_NAME, PropVerificationError.Severity.ERROR, "Image file", "Image file must be defined"));
		return true;
	}
}
