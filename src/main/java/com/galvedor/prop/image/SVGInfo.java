package com.galvedor.prop.image;

import com.galvedor.ILog;

import java.io.File;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * An SVG image read from a file: its size in CSS pixels, and its markup for an HTML page, scaled when asked.
 */
public final class SVGInfo {
	private static final String[] UNITS = { "px", "pt", "pc", "in", "cm", "mm" };
	private static final double[] PIXELS = { 1, 96 / 72.0, 16, 96, 96 / 2.54, 96 / 25.4 };
	private final Element root;
	private final double width, height;
	private final String viewBox;
	private int scaledWidth = -1, scaledHeight = -1;

	private SVGInfo(Element root, double width, double height, String viewBox) {
		this.root = root;
		this.width = width;
		this.height = height;
		this.viewBox = viewBox;
	}

	/**
	 * Read an SVG file. Its size is that of its {@code width} and {@code height} attributes in absolute units, else
	 * that of its {@code viewBox}.
	 *
	 * @return the image, or null when the file is not an SVG image of a known size
	 */
	public static SVGInfo fromDefinition(File file) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
			if (!"svg".equals(root.getLocalName()))
				return null;
			String vb = root.getAttribute("viewBox").trim();
			double[] box = null;
			if (!vb.isEmpty()) {
				String[] p = vb.split("[\\s,]+");
				box = p.length == 4 ? new double[] { Double.parseDouble(p[2]), Double.parseDouble(p[3]) } : null;
			}
			double w = length(root.getAttribute("width")), h = length(root.getAttribute("height"));
			if (Double.isNaN(w))
				w = box != null ? box[0] : Double.NaN;
			if (Double.isNaN(h))
				h = box != null ? box[1] : Double.NaN;
			if (!(w > 0 && h > 0))
				return null;
			return new SVGInfo(root, w, h, box != null ? vb : "0 0 " + number(w) + " " + number(h));
		} catch (Exception e) {
			ILog.WARNING(SVGInfo.class, "Cannot read SVG file " + file, e.getMessage());
			return null;
		}
	}

	/** @return the length in pixels of an absolute CSS length, NaN for none or a relative one */
	private static double length(String s) {
		s = s.trim().toLowerCase(Locale.ROOT);
		if (s.isEmpty() || s.endsWith("%"))
			return Double.NaN;
		for (int i = 0; i < UNITS.length; i++)
			if (s.endsWith(UNITS[i]))
				return Double.parseDouble(s.substring(0, s.length() - 2).trim()) * PIXELS[i];
		return Character.isLetter(s.charAt(s.length() - 1)) ? Double.NaN : Double.parseDouble(s);
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** Show the image at this size (in pixels) instead of its own. */
	public void setScale(int width, int height) {
		scaledWidth = width;
		scaledHeight = height;
	}

	/** @return the {@code svg} element with the size it is shown at, or null when it cannot be written */
	public String getSVGForHTML() {
		try {
			Element e = (Element) root.cloneNode(true);
			e.setAttribute("width", scaledWidth >= 0 ? Integer.toString(scaledWidth) : number(width));
			e.setAttribute("height", scaledHeight >= 0 ? Integer.toString(scaledHeight) : number(height));
			e.setAttribute("viewBox", viewBox);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			ILog.WARNING(SVGInfo.class, "Cannot write SVG", e.getMessage());
			return null;
		}
	}

	private static String number(double d) {
		return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
	}
}
