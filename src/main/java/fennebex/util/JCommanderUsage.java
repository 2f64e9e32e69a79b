package fennebex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterDescription;

/**
 * Writes a tool's help text: its description, the main-parameter description (which holds the
 * "Usage: ..." line and the positional arguments) and then every option with its description
 * wrapped to the column size, its default value and whether it is required.
 */
public class JCommanderUsage {

    private final JCommander jc;
    private int columnSize = 79;

    public JCommanderUsage(JCommander jc) {
        this.jc = jc;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    /**
     * Appends the help text to out, the option lines indented by indent spaces and their
     * descriptions by twice that.
     */
    public void usage(StringBuilder out, int indent, String description) {
        if (description != null && description.length() > 0) {
            out.append(description);
            if (!description.endsWith("\n")) {
                out.append("\n");
            }
        }
        String mainDescription = jc.getMainParameterDescription();
        if (mainDescription != null && mainDescription.length() > 0) {
            out.append(mainDescription);
            if (!mainDescription.endsWith("\n")) {
                out.append("\n");
            }
        } else {
            out.append("Usage: ").append(jc.getProgramName()).append(" [options]\n");
        }

        List<ParameterDescription> params = new ArrayList<ParameterDescription>();
        for (ParameterDescription pd : jc.getParameters()) {
            if (!pd.getParameter().hidden()) {
                params.add(pd);
            }
        }
        if (params.isEmpty()) {
            return;
        }
        Collections.sort(params, Comparator.comparing(pd -> pd.getLongestName().replaceFirst("^-+", "")));

        String pad = StringUtil.padRightToN("", indent);
        String descPad = StringUtil.padRightToN("", 2 * indent);
        out.append("Options:\n");
        for (ParameterDescription pd : params) {
            out.append(pad).append(pd.getNames());
            if (pd.getParameter().required()) {
                out.append(" (required)");
            }
            out.append("\n");
            wrap(out, descPad, pd.getDescription());
            Object def = pd.getDefault();
            if (def != null && !pd.isHelp() && !(def instanceof String && ((String) def).isEmpty())
                    && !(def instanceof List && ((List<?>) def).isEmpty())) {
                out.append(descPad).append("Default: ").append(def).append("\n");
            }
        }
    }

    /** Appends text word-wrapped to the column size, each line starting with pad. */
    private void wrap(StringBuilder out, String pad, String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder(pad);
            for (String word : paragraph.trim().split("\\s+")) {
                if (line.length() > pad.length() && line.length() + 1 + word.length() > columnSize) {
                    out.append(line).append("\n");
                    line = new StringBuilder(pad);
                }
                if (line.length() > pad.length()) {
                    line.append(' ');
                }
                line.append(word);
            }
            out.append(line).append("\n");
        }
    }
}
