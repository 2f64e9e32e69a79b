package fennebex.util;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Rows of the HTML product tables in the pipeline reports. Each cell is a TableEntry: plain
 * text, a link to a file, or a link to a file with a thumbnail that links to its plot page.
 */
public class HtmlTableUtil {

    /** One table cell; html() is its content. */
    public interface TableEntry {
        String html();
    }

    /** Plain text. */
    public static class TableText implements TableEntry {
        private final String text;

        public TableText(String text) {
            this.text = text;
        }

        @Override
        public String html() {
            return escape(text);
        }
    }

    /** A link to a file, shown by its file name. */
    public static class TableLink implements TableEntry {
        private final String path;

        public TableLink(String path) {
            this.path = path;
        }

        @Override
        public String html() {
            return link(path);
        }
    }

    /**
     * A link to a file, and below it a thumbnail image that links to the file's plot page.
     */
    public static class ImageLink implements TableEntry {
        private final String path;
        private final String html;
        private final String thumbnail;

        public ImageLink(String path, String html, String thumbnail) {
            this.path = path;
            this.html = html;
            this.thumbnail = thumbnail;
        }

        @Override
        public String html() {
            return link(path) + "<br><a href=\"" + escape(html) + "\"><img src=\"" + escape(thumbnail)
                    + "\" alt=\"" + escape(fileName(thumbnail)) + "\"></a>";
        }
    }

    /** Writes one table row of data cells. */
    public static void writeRow(Writer out, TableEntry[] entries) throws IOException {
        writeRow(out, entries, false);
    }

    /** Writes one table row; header cells (th) when header is true, else data cells (td). */
    public static void writeRow(Writer out, TableEntry[] entries, boolean header) throws IOException {
        String tag = header ? "th" : "td";
        out.write("<tr>\n");
        for (TableEntry entry : entries) {
            out.write("  <" + tag + ">" + (entry == null ? "" : entry.html()) + "</" + tag + ">\n");
        }
        out.write("</tr>\n");
    }

    private static String link(String path) {
        return "<a href=\"" + escape(path) + "\">" + escape(fileName(path)) + "</a>";
    }

    private static String fileName(String path) {
        Path name = Paths.get(path).getFileName();
        return name == null ? path : name.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
