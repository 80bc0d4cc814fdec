package com.galvedor.js.build;

import java.io.File;

/**
 * Finds the file of a source path named by an HTML page that starts with '$' (a path under a web
 * server mapping).
 */
public interface ISourceResolver {

	File resolveSourcePath(String sourcePath);
}
