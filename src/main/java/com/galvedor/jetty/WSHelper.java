package com.galvedor.jetty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Web server helpers.
 */
public class WSHelper {
	/** Request tracing, switched on with -Dcom.galvedor.jetty.debug=true. */
	public static final boolean DEBUG = Boolean.getBoolean("com.galvedor.jetty.debug");

	private WSHelper() {
	}

	/**
	 * @return the file at the relative path under dir, or null when the path leaves dir
	 */
	static File resolve(File dir, String path) {
		File f = new File(dir, path);
		return f.toPath().normalize().startsWith(dir.toPath().normalize()) ? f : null;
	}

	/**
	 * Answers with the file, or 404 when it is not a file.
	 */
	static void sendFile(HttpServletRequest req, HttpServletResponse resp, File file) throws IOException {
		if (file == null || !file.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = req.getServletContext().getMimeType(file.getName());
		resp.setContentType(type != null ? type : "application/octet-stream");
		resp.setContentLengthLong(file.length());
		resp.setDateHeader("Last-Modified", file.lastModified());
		if (!"HEAD".equals(req.getMethod()))
			Files.copy(file.toPath(), resp.getOutputStream());
	}
}
