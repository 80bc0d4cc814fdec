/*
 * Checks the plug-in's image registry: descriptors for the plug-in's icons and the workbench's
 * shared images, the one image kept per registered class, and removal that succeeds once.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.StringProp;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheGate.class)
class ImageRegistryTest {
	/**
	 * Serves only as the key of the class registration, so no other class's image changes.
	 */
	static class A11Prop extends StringProp {
		private static final long serialVersionUID = 1L;
	}

	/** A-J11: the plug-in's icons and the workbench's are shared descriptors; a class keeps its first image; a missing icon gives none. */
	@Test
	void iconsAreSharedAndAClassKeepsItsFirstImage() throws Exception {
		ImageRegistry registry = ImageRegistry.getInstance();
		Image image = JobsA.sync(() -> registry.idIIZI.createImage());
		// The image made from the descriptor belongs to the caller, hence the dispose on the next
		// line.
		assertEquals(16, image.getBounds().width);
		JobsA.run(image::dispose);
		assertSame(registry.idCopyReference, registry.get("copy-reference.gif"));
		assertSame(registry.getWorkbenchShared(ISharedImages.IMG_TOOL_UNDO), registry.getWorkbenchShared(ISharedImages.IMG_TOOL_UNDO));
		assertNotNull(registry.getWorkbenchShared(ISharedImages.IMG_TOOL_UNDO));
		// An icon file that does not exist gives null.
		assertNull(registry.get("a11-missing.gif"));

		registry.register(A11Prop.class, "copy-full-path.gif");
		registry.register(A11Prop.class, registry.idCopyReference);
		assertSame(registry.idCopyFullPath, registry.get(A11Prop.class));
		// The first removal succeeds and the second finds nothing to remove.
		assertTrue(registry.remove(registry.idCopyFullPathDisabled));
		assertFalse(registry.remove(registry.idCopyFullPathDisabled));
	}
}
