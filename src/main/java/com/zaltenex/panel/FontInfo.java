package com.zaltenex.panel;

import com.galvedor.ILog;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The font families installed on this computer, offered with the fonts of the designed panels. Listing them takes a
 * while on some systems, so it starts in the background when the plug-in starts.
 */
public final class FontInfo
{
	private static volatile CompletableFuture<List<String>> families;

	private FontInfo()
	{
	}

	/** Start listing the font families. */
	public static void initialize()
	{
		families = CompletableFuture.supplyAsync(() -> {
			try
			{
				return List.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
			}
			catch (RuntimeException | Error e)
			{
				ILog.WARNING(FontInfo.class, "Font families not listed", e);
				return List.of();
			}
		});
	}

	/** @return the font families of this computer, sorted; empty before {@link #initialize()} or after shutdown */
	public static List<String> getFamilies()
	{
		CompletableFuture<List<String>> f = families;
		return f != null ? f.join() : List.of();
	}

	/** Drop the list. */
	public static void shutdown()
	{
		CompletableFuture<List<String>> f = families;
		families = null;
		if (f != null)
			f.cancel(false);
	}
}
