package com.galvedor.text;

import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text shown to users: plain text or HTML, optionally with tags that refer to other texts.
 * <ul>
 * <li>{@link Type#PLAIN}: any text.</li>
 * <li>{@link Type#HTML}: an HTML fragment. {@link Kind#CLASSICAL} allows the elements of simple rich
 * text (b, i, u, span, a, img, p, div, lists ..., see {@code KStringParser}), {@link Kind#TRUSTED}
 * any element; both must be well formed: elements closed in order (except void elements such as
 * br and img), attribute values closed, {@code &} only as a character entity. {@link Kind#TRUSTED_UNPARSED}
 * HTML is not checked at all.</li>
 * <li>With tag processing, {@code {#reference}} inserts the text of a text-table entry (a property
 * reference, resolved from the info provider's reference property), {@code {@field}} the value of
 * a VirtualSpace field at run time, and {@code {{} is a literal brace. A reference with other
 * characters than letters, digits and {@code _ . $ : / -} is kept as a tag with a reference error.</li>
 * </ul>
 * The raw string is the source as written; a syntax error throws a {@link KStringParseException}
 * with its position.
 */
public class KString {

	/** Plain text or HTML. */
	public enum Type {
		PLAIN, HTML
	}

	/** How strictly HTML is checked. */
	public enum Kind {
		CLASSICAL, TRUSTED, TRUSTED_UNPARSED
	}

	/** The empty CLASSICAL HTML text without tag processing. */
	public static final KString EMPTY = new KString(Type.HTML, Kind.CLASSICAL, "", false, (KStringTag[]) null);

	private static final Pattern EDITOR_TAG = Pattern.compile("<span class=\"izTag\"[^>]*>(\\{[#@][^}<]*\\})</span>");
	private static final int MAX_DEPTH = 8;

	private final Type type;
	private final Kind kind;
	private final String raw;
	private final boolean useTags;
	private KStringTag[] tags;

	private KString(Type type, Kind kind, String raw, boolean useTags, KStringTag[] tags) {
		this.type = type;
		this.kind = kind;
		this.raw = raw;
		this.useTags = useTags;
		this.tags = tags;
	}

	/**
	 * A CLASSICAL text.
	 *
	 * @throws KStringException when the source has a syntax error
	 */
	public KString(Type type, String source, boolean useTagProcessing) throws KStringException {
		this(type, Kind.CLASSICAL, source, useTagProcessing, (List<KStringStyleRange>) null);
	}

	/** A text whose source was checked by the subclass constructor. */
	KString(Type type, Kind kind, String source, boolean useTagProcessing, List<KStringStyleRange> ranges) throws KStringException {
		this(type, kind, source, useTagProcessing, (KStringTag[]) null);
		tags = parse(type, kind, source, useTagProcessing, ranges);
	}

	static KStringTag[] parse(Type type, Kind kind, String source, boolean useTags, List<KStringStyleRange> ranges) throws KStringParseException {
		if (source == null)
			throw new KStringParseException("No text", 0);
		if (kind == Kind.TRUSTED_UNPARSED)
			return null;
		List<KStringTag> found = new ArrayList<>();
		KStringParser.parse(source, type == Type.HTML, kind == Kind.CLASSICAL, useTags, ranges, found);
		return useTags ? found.toArray(new KStringTag[0]) : null;
	}

	/**
	 * An HTML text that may use any element.
	 *
	 * @throws KStringException when the source has a syntax error
	 */
	public static KString newTrustedHTMLKString(String source, boolean useTagProcessing) throws KStringException {
		return new KString(Type.HTML, Kind.TRUSTED, source, useTagProcessing, (List<KStringStyleRange>) null);
	}

	/** An HTML text taken as it is, without check and without tags. */
	public static KString newTrustedUnparsedHTMLKString(String source) {
		return new KString(Type.HTML, Kind.TRUSTED_UNPARSED, source, false, (KStringTag[]) null);
	}

	/**
	 * An HTML text from the rich text editor: the editor's tag wrappers (see
	 * {@link #getRawHTMLStringForEditor(IKStringInfoProvider)}) become tags again; unless
	 * {@code freezeCLASSICALTags}, elements a CLASSICAL text may not use are dropped (their content
	 * stays) and the result is CLASSICAL, otherwise it is TRUSTED.
	 *
	 * @throws KStringException when the HTML is not well formed
	 */
	public static KString createKStringForEditor(String source, boolean useTagProcessing, boolean freezeCLASSICALTags) throws KStringException {
		String html = EDITOR_TAG.matcher(source).replaceAll(m -> Matcher.quoteReplacement(m.group(1)));
		if (freezeCLASSICALTags)
			return newTrustedHTMLKString(html, useTagProcessing);
		return new KString(Type.HTML, dropNonClassicalElements(html), useTagProcessing);
	}

	private static String dropNonClassicalElements(String html) {
		StringBuilder b = new StringBuilder();
		int i = 0, n = html.length();
		while (i < n) {
			char c = html.charAt(i);
			if (c == '<' && !html.startsWith("<!--", i)) {
				int k = i + 1 < n && html.charAt(i + 1) == '/' ? i + 2 : i + 1;
				int ne = k;
				while (ne < n && Character.isLetterOrDigit(html.charAt(ne)))
					ne++;
				String name = html.substring(k, ne).toLowerCase();
				if (ne > k && Character.isLetter(name.charAt(0)) && !KStringParser.CLASSICAL_ELEMENTS.contains(name)) {
					int end = tagEnd(html, ne);
					if (end > 0) {
						i = end;
						continue;
					}
				}
			}
			b.append(c);
			i++;
		}
		return b.toString();
	}

	/** The index after the '>' ending the tag, skipping quoted values, or -1. */
	private static int tagEnd(String html, int from) {
		char q = 0;
		for (int i = from; i < html.length(); i++) {
			char c = html.charAt(i);
			if (q != 0) {
				if (c == q)
					q = 0;
			} else if (c == '"' || c == '\'') {
				q = c;
			} else if (c == '>') {
				return i + 1;
			}
		}
		return -1;
	}

	public Type getType() {
		return type;
	}

	public Kind getKind() {
		return kind;
	}

	public boolean usesTagProcessing() {
		return useTags;
	}

	public boolean isHTML() {
		return type == Type.HTML;
	}

	public boolean isEmpty() {
		return raw.isEmpty();
	}

	/** The text as written, tags unresolved. */
	public String getRawString() {
		return raw;
	}

	/** The source typed in an editor; null for texts not made by an editor. */
	public String getSource() {
		return null;
	}

	/** The tags found, null without tag processing. */
	public KStringTag[] getTags() {
		return tags;
	}

	/** Drops the parsed tags; the text stays usable for its raw forms. */
	public void dispose() {
		tags = null;
	}

	/** As HTML with the tags unresolved: plain text escaped, line breaks as {@code <br>}. */
	public String getRawHTMLString() {
		return type == Type.HTML ? raw : HTMLUtilities.escapeString(raw, true);
	}

	/** The HTML for the rich text editor, see {@link #getRawHTMLStringForEditor(IKStringInfoProvider)}. */
	public String getRawHTMLStringForEditor() {
		return getRawHTMLStringForEditor(null);
	}

	/**
	 * The HTML for the rich text editor: each tag is wrapped in
	 * {@code <span class="izTag" contenteditable="false" title="...">} so it is edited as a whole;
	 * the title holds the resolved text when a provider is given.
	 */
	public String getRawHTMLStringForEditor(IKStringInfoProvider provider) {
		if (tags == null || tags.length == 0)
			return getRawHTMLString();
		StringBuilder b = new StringBuilder();
		int last = 0;
		for (KStringTag t : tags) {
			int at = t.getSourcePosition();
			b.append(asHtml(raw.substring(last, at))).append("<span class=\"izTag\" contenteditable=\"false\"");
			if (provider != null)
				b.append(" title=\"").append(HTMLUtilities.escapeTagValueString(resolve(t, provider, false, 0))).append('"');
			b.append('>').append(asHtml(raw.substring(at, at + t.getSourceLength()))).append("</span>");
			last = at + t.getSourceLength();
		}
		return b.append(asHtml(raw.substring(last))).toString();
	}

	private String asHtml(String part) {
		return type == Type.HTML ? part : HTMLUtilities.escapeString(part, true);
	}

	/**
	 * As HTML with the tags resolved.
	 *
	 * @param provider resolves the references; null uses the one of {@link DefaultInfoHolder}
	 */
	public String getHTMLString(IKStringInfoProvider provider) {
		return render(provider != null ? provider : DefaultInfoHolder.getKStringInfoProvider(), true, 0);
	}

	/**
	 * As plain text with the tags resolved: HTML markup removed, {@code <br>} as line break and
	 * character entities decoded.
	 *
	 * @param provider resolves the references; null uses the one of {@link DefaultInfoHolder}
	 */
	public String getPLAINString(IKStringInfoProvider provider) {
		return render(provider != null ? provider : DefaultInfoHolder.getKStringInfoProvider(), false, 0);
	}

	private String render(IKStringInfoProvider provider, boolean toHtml, int depth) {
		StringBuilder b = new StringBuilder();
		int n = raw.length();
		int tagIndex = 0;
		for (int i = 0; i < n;) {
			char c = raw.charAt(i);
			if (useTags && c == '{') {
				if (i + 1 < n && raw.charAt(i + 1) == '{') {
					b.append('{');
					i += 2;
					continue;
				}
				KStringTag t = tags != null && tagIndex < tags.length && tags[tagIndex].getSourcePosition() == i ? tags[tagIndex++] : null;
				if (t != null) {
					b.append(resolve(t, provider, toHtml, depth));
					i += t.getSourceLength();
					continue;
				}
			}
			if (type == Type.HTML && !toHtml && c == '<') {
				int end = raw.startsWith("<!--", i) ? raw.indexOf("-->", i + 4) : tagEnd(raw, i + 1);
				if (end > i && raw.startsWith("<!--", i))
					end += 3;
				if (end > i) {
					if (raw.regionMatches(true, i, "<br", 0, 3))
						b.append('\n');
					i = end;
					continue;
				}
			}
			if (type == Type.HTML && !toHtml && c == '&') {
				int semi = raw.indexOf(';', i);
				String decoded = semi > i ? HTMLUtilities.decodeEntity(raw.substring(i + 1, semi)) : null;
				if (decoded != null) {
					b.append(decoded);
					i = semi + 1;
					continue;
				}
			}
			if (type == Type.PLAIN && toHtml)
				b.append(asHtml(String.valueOf(c)));
			else
				b.append(c);
			i++;
		}
		return b.toString();
	}

	/**
	 * The text of a tag: a text reference resolved through the provider's reference property (its
	 * KString value rendered in turn), otherwise the tag as written.
	 */
	private String resolve(KStringTag t, IKStringInfoProvider provider, boolean toHtml, int depth) {
		Object value = null;
		if (t.kind == '#' && t.getReferenceError() == null && provider != null && depth < MAX_DEPTH) {
			try {
				GProp<?> root = provider.getResolveReferenceProperty();
				Object p = root != null ? root.getPropFromReference(t.reference) : null;
				if (p instanceof GProp<?> g)
					value = g.getPropValue();
			} catch (Exception e) {
				value = null;
			}
		}
		if (value instanceof KString ks)
			return ks.render(provider, toHtml, depth + 1);
		String text = value != null ? String.valueOf(value) : t.toString();
		return toHtml ? HTMLUtilities.escapeString(text, true) : text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KString k && k.type == type && k.kind == kind && k.useTags == useTags && k.raw.equals(raw);
	}

	@Override
	public int hashCode() {
		return raw.hashCode() * 31 + type.hashCode();
	}

	@Override
	public String toString() {
		return raw;
	}
}
