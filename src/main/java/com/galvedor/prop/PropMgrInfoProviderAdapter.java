package com.galvedor.prop;

import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.text.IKStringInfoProvider;

import java.util.List;

/**
 * The provider of a {@link PropMgr} ({@link PropMgr#setProvider}): what the client's texts and images are resolved
 * against. Every method has a neutral answer, so that a subclass overrides only what it knows.
 */
public class PropMgrInfoProviderAdapter implements IKStringInfoProvider {
	/** @return whether references (texts, images, styles) are resolved before they are sent */
	public boolean shouldResolve() {
		return false;
	}

	@Override
	public String getTargetLanguageCode() {
		return null;
	}

	@Override
	public GProp<?> getResolveReferenceProperty() {
		return null;
	}

	@Override
	public String getResourcePrefix() {
		return "";
	}

	@Override
	public double getDPR() {
		return 1.0;
	}

	@Override
	public boolean installFonts(List<FontFiles> fonts) {
		return false;
	}

	/** Install the fonts of themes on the client. */
	public boolean installFont(String themes) {
		return false;
	}

	/** @return the image target of a reference name, or null */
	public IImageTarget getImageTarget(String referenceName) {
		return null;
	}
}
