package com.zaltenex.panel;

import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.ui.IMemento;

/**
 * The design area state kept between two openings: marks, selection source, zoom and scroll
 * offsets. It is saved to and loaded from an {@link IMemento}, and kept apart from SWT.
 */
public final class DesignerViewState {

    private final List<String> marks = new ArrayList<>();
    private boolean selectionFromComponents;
    private int zoom;
    /**
     * -1 means unset. hasScroll and verifyScrollResult only treat values >= 0 as set.
     */
    private int scrollX = -1;
    private int scrollY = -1;
    /**
     * Insertion order is the order used by save and toScrollArrayLiteral. Putting a name again
     * replaces its offsets but keeps its first position.
     */
    private final LinkedHashMap<String, int[]> containerScrolls = new LinkedHashMap<>();

    /** The marks, in the order they were set. */
    public List<String> getMarks() {
        return Collections.unmodifiableList(marks);
    }

    public void setMarks(List<String> marks) {
        this.marks.clear();
        // Null clears the marks.
        if (marks != null) this.marks.addAll(marks);
    }

    /** Whether the selection came from the components. */
    public boolean isSelectionFromComponents() {
        return selectionFromComponents;
    }

    public void setSelectionFromComponents(boolean selectionFromComponents) {
        this.selectionFromComponents = selectionFromComponents;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /** Sets the design area scroll offsets; both are -1 until set. */
    public void setScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
    }

    /** Name-to-offset pairs of the scrolled containers, in insertion order. */
    public Map<String, int[]> getContainerScrolls() {
        return Collections.unmodifiableMap(containerScrolls);
    }

    public void addContainerScroll(String name, int x, int y) {
        containerScrolls.put(name, new int[] {x, y});
    }

    /** True when a design area offset is set or a container scroll is held. */
    public boolean hasScroll() {
        return (scrollX >= 0 || scrollY >= 0) || !containerScrolls.isEmpty();
    }

    /** Writes the state into a new child of {@code memento}. */
    public void save(IMemento memento) {
        IMemento m = memento.createChild("designerViewState");
        // Marks are tab-separated. load splits on the same character and drops empty names.
        m.putString("marks", String.join(String.valueOf('\t'), marks));
        m.putBoolean("selectionFromComponents", selectionFromComponents);
        m.putInteger("zoom", zoom);
        // Unset offsets are written as "-1,-1" and load reads them back as -1.
        m.putString("scroll", scrollX + "," + scrollY);
        StringBuilder packed = new StringBuilder();
        for (Map.Entry<String, int[]> e : containerScrolls.entrySet()) {
            if (packed.length() > 0) packed.append('\t');
            // The containers are flattened into name, x, y triples, all tab-separated. For
            // example, a at (10,20) and b at (0,5) give "a\t10\t20\tb\t0\t5".
            packed.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t').append(e.getValue()[1]);
        }
        m.putString("containerScroll", packed.toString());
    }

    /**
     * The state saved under {@code memento}, or {@code null} when there is none.
     */
    public static DesignerViewState load(IMemento memento) {
        // Returns null when there is no memento or no saved child. A missing single value falls
        // back to false, 0 or -1.
        IMemento m = memento == null ? null : memento.getChild("designerViewState");
        if (m == null) return null;
        DesignerViewState state = new DesignerViewState();

        String marks = m.getString("marks");
        if (marks != null && !marks.isEmpty()) {
            for (String name : marks.split(String.valueOf('\t'))) {
                if (!name.isEmpty()) state.marks.add(name);
            }
        }
        Boolean fromComponents = m.getBoolean("selectionFromComponents");
        state.selectionFromComponents = fromComponents != null && fromComponents.booleanValue();

        Integer zoom = m.getInteger("zoom");
        state.zoom = zoom != null ? zoom.intValue() : 0;

        String scroll = m.getString("scroll");
        if (scroll != null) {
            int comma = scroll.indexOf(',');
            // comma > 0 requires a non-empty x part. Any part that does not parse becomes -1.
            if (comma > 0) {
                state.scrollX = parseIntOr(scroll.substring(0, comma), -1);
                state.scrollY = parseIntOr(scroll.substring(comma + 1), -1);
            }
        }

        String packed = m.getString("containerScroll");
        if (packed != null && !packed.isEmpty()) {
            // Limit -1 keeps trailing empty strings so the fields stay in groups of three. An
            // empty offset parses to 0, and an incomplete last triple is dropped by the loop
            // bound.
            String[] parts = packed.split(String.valueOf('\t'), -1);
            for (int i = 0; i + 2 < parts.length; i += 3) {
                state.containerScrolls.put(parts[i], new int[] {
                        parseIntOr(parts[i + 1], 0), parseIntOr(parts[i + 2], 0)});
            }
        }
        return state;
    }

    /**
     * Catching Exception covers both unparsable text and null text.
     */
    private static int parseIntOr(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Resolves {@code names} with {@code resolve}, keeping every object of {@code type} and
     * reporting the rest — a name that throws, resolves to nothing, to a message string or to
     * another type is skipped and reported.
     *
     * @param items what to resolve
     * @param type the type of the objects to keep
     * @param resolve name to element; a returned string is taken as the reason for skipping
     * @param what short description of the items, for the list (e.g. "mark")
     * @param skipped receives one text per skipped item
     */
    public static <T> List<T> resolve(List<String> items, Class<T> type,
            Function<String, Object> resolve, String what, List<String> skipped) {
        List<T> valid = new ArrayList<>();
        // Null items give an empty list and report nothing.
        if (items == null) return valid;
        for (String name : items) {
            Object resolved;
            try {
                resolved = resolve.apply(name);
            } catch (Exception e) {
                skipped.add(what + " '" + name + "' skipped: " + e);
                continue;
            }
            if (resolved == null) {
                skipped.add(what + " '" + name + "' skipped: not found");
            } else if (resolved instanceof String) {
                skipped.add(what + " '" + name + "' skipped: " + resolved);
            } else if (type.isInstance(resolved)) {
                valid.add(type.cast(resolved));
            } else {
                skipped.add(what + " '" + name + "' skipped: not a " + type.getSimpleName()
                        + " but " + resolved.getClass().getSimpleName());
            }
        }
        return valid;
    }

    /** Logs every skipped item as a warning, followed by a summary line. */
    public static void logSkips(Class<?> where, String what, List<String> skipped) {
        for (String text : skipped) {
            ILog.WARNING(where, "Panel Designer " + what + ": " + text);
        }
        // Every call ends with a summary line: FINE when nothing was skipped, WARNING with the
        // count otherwise.
        if (skipped.isEmpty()) ILog.FINE(where, "Panel Designer " + what + ": no state item skipped");
        else ILog.WARNING(where, "Panel Designer " + what + ": " + skipped.size() + " state item(s) skipped");
    }

    /**
     * Reads the scroll offsets returned by the design view into this object: the design area
     * {@code x}, {@code y} first, then {@code container}, {@code x}, {@code y} triples.
     */
    public void readScrollArray(Object[] scrolls, List<String> skipped) {
        if (scrolls == null) {
            skipped.add("scroll offsets skipped: the design view returned nothing");
            return;
        }
        // The design area pair is checked on its own. A bad pair is reported, but the container
        // triples are still read.
        if (scrolls.length < 2 || !(scrolls[0] instanceof Number) || !(scrolls[1] instanceof Number)) {
            skipped.add("design area scroll offsets skipped: unexpected data " + describeArray(scrolls, 0, 2));
        } else {
            setScroll(((Number) scrolls[0]).intValue(), ((Number) scrolls[1]).intValue());
        }
        for (int i = 2; i < scrolls.length; i += 3) {
            // A wrong-typed triple is skipped whole and the next one starts three slots later. An
            // incomplete tail is reported once; for example, length 7 reads 2..4 and reports slots
            // 5..7.
            if (i + 2 >= scrolls.length || !(scrolls[i] instanceof String)
                    || !(scrolls[i + 1] instanceof Number) || !(scrolls[i + 2] instanceof Number)) {
                skipped.add("container scroll offsets skipped: unexpected data " + describeArray(scrolls, i, 3));
                continue;
            }
            addContainerScroll((String) scrolls[i], ((Number) scrolls[i + 1]).intValue(),
                    ((Number) scrolls[i + 2]).intValue());
        }
    }

    /**
     * Compares the offsets the design view reports as applied with this state, in the same
     * shape as {@link #readScrollArray}, and notes every offset that differs and every
     * container that was not found.
     */
    public void verifyScrollResult(Object[] applied, List<String> skipped) {
        if (applied == null) {
            skipped.add("scroll offsets skipped: the design view did not apply them");
            return;
        }
        if (applied.length < 2 || !(applied[0] instanceof Number) || !(applied[1] instanceof Number)) {
            skipped.add("design area scroll offsets skipped: unexpected reply "
                    + describeArray(applied, 0, 2));
        } else {
            int x = ((Number) applied[0]).intValue();
            int y = ((Number) applied[1]).intValue();
            // Only compared when both offsets were set. An unset state accepts any applied value.
            if (scrollX >= 0 && scrollY >= 0 && (x != scrollX || y != scrollY)) {
                skipped.add("design area scroll (" + scrollX + "," + scrollY + ") applied as ("
                        + x + "," + y + "): content smaller than before");
            }
        }
        for (int i = 2; i < applied.length; i += 3) {
            if (i + 2 >= applied.length || !(applied[i] instanceof String)
                    || !(applied[i + 1] instanceof Number) || !(applied[i + 2] instanceof Number)) {
                skipped.add("container scroll offsets skipped: unexpected reply "
                        + describeArray(applied, i, 3));
                continue;
            }
            String name = (String) applied[i];
            int x = ((Number) applied[i + 1]).intValue();
            int y = ((Number) applied[i + 2]).intValue();
            int[] requested = containerScrolls.get(name);
            // Both values negative means the view did not find the container. This is reported
            // even for names this state does not hold.
            if (x < 0 && y < 0) {
                skipped.add("container scroll '" + name + "' skipped: container not found");
            } else if (requested != null && (requested[0] != x || requested[1] != y)) {
                skipped.add("container scroll '" + name + "' (" + requested[0] + "," + requested[1]
                        + ") applied as (" + x + "," + y + "): content smaller than before");
            }
        }
    }

    /**
     * Writes the offsets as an array literal in the shape {@link #readScrollArray} reads;
     * unset design area offsets are written as 0.
     */
    public String toScrollArrayLiteral() {
        StringBuilder sb = new StringBuilder();
        // Unset -1 offsets are written as 0. Container offsets are written as held.
        sb.append('[').append(Math.max(0, scrollX)).append(',').append(Math.max(0, scrollY));
        for (Map.Entry<String, int[]> e : containerScrolls.entrySet()) {
            sb.append(',');
            // Names are written as JSON strings so the literal reads back as one array element.
            appendJsonString(sb, e.getKey());
            sb.append(',').append(e.getValue()[0]).append(',').append(e.getValue()[1]);
        }
        sb.append(']');
        return sb.toString();
    }

    private static void appendJsonString(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static String describeArray(Object[] array, int from, int length) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = from; i < from + length; i++) {
            if (i > from) sb.append(',');
            // Slots past the end show as <missing>, so the text always has length entries.
            sb.append(i < array.length ? String.valueOf(array[i]) : "<missing>");
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return "DesignerViewState[marks=" + marks + ",fromComponents=" + selectionFromComponents
                + ",zoom=" + zoom + ",scroll=" + scrollX + "," + scrollY
                + ",containers=" + containerScrolls.size() + "]";
    }
}
