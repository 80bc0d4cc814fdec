package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Turns a URL of a file (also inside a jar or bundle of the platform) into a local file.
 */
public interface IFileURLResolver {

	File resolveURL(URL url) throws URISyntaxException, IOException;
}
