/*
 * Stand-in for jargs.gnu.CmdLineParser (the JArgs command-line parser, not served by Maven Central or
 * Debian). Only what XMLtableMaker, FITS2ASCII and NetCDF2FITS call: long options "--name value"
 * (or "--name=value") for strings, "--name" for booleans, the arguments left over, and the
 * exceptions for an unknown option or a missing value. "--" ends the options.
 */
package jargs.gnu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdLineParser {

    /** A long option "--name"; a string option takes a value, a boolean option does not. */
    public static class Option {
        private final String longForm;
        private final boolean wantsValue;

        private Option(String longForm, boolean wantsValue) {
            this.longForm = longForm;
            this.wantsValue = wantsValue;
        }
    }

    /** Base of the parse errors. */
    public static class OptionException extends Exception {
        private static final long serialVersionUID = 1L;

        OptionException(String message) {
            super(message);
        }
    }

    private final Map<String, Option> options = new HashMap<String, Option>();
    private final Map<Option, Object> values = new HashMap<Option, Object>();
    private String[] remainingArgs = new String[0];

    public Option addStringOption(String longForm) {
        Option opt = new Option(longForm, true);
        options.put("--" + longForm, opt);
        return opt;
    }

    public Option addBooleanOption(String longForm) {
        Option opt = new Option(longForm, false);
        options.put("--" + longForm, opt);
        return opt;
    }

    /**
     * Reads the options out of args; every other argument is kept, in order, for
     * getRemainingArgs(). A later value of an option replaces an earlier one.
     */
    public void parse(String[] args) throws OptionException {
        List<String> rest = new ArrayList<String>();
        values.clear();
        int i = 0;
        while (i < args.length) {
            String arg = args[i];
            if (arg.equals("--")) {
                for (i++; i < args.length; i++) {
                    rest.add(args[i]);
                }
                break;
            }
            if (!arg.startsWith("-") || arg.equals("-")) {
                rest.add(arg);
                i++;
                continue;
            }
            String name = arg;
            String value = null;
            int eq = arg.indexOf('=');
            if (eq > 0) {
                name = arg.substring(0, eq);
                value = arg.substring(eq + 1);
            }
            Option opt = options.get(name);
            if (opt == null) {
                throw new OptionException("Unknown option '" + name + "'");
            }
            if (opt.wantsValue) {
                if (value == null) {
                    if (i + 1 >= args.length) {
                        throw new OptionException("Option '--" + opt.longForm + "' needs a value");
                    }
                    value = args[++i];
                }
                values.put(opt, value);
            } else {
                if (value != null) {
                    throw new OptionException("Option '--" + opt.longForm + "' takes no value");
                }
                values.put(opt, Boolean.TRUE);
            }
            i++;
        }
        remainingArgs = rest.toArray(new String[0]);
    }

    /** The option's value (String, or Boolean.TRUE for a boolean option given), null when absent. */
    public Object getOptionValue(Option opt) {
        return values.get(opt);
    }

    public String[] getRemainingArgs() {
        return remainingArgs.clone();
    }
}
