/*
 * Edits the primary header of a FITS file from the command line, either in place or in a copy
 * named by --outFile. main parses the arguments with JCommander, and the public constructor checks
 * that the input paths exist. getChanges turns either one command string or every line of a change
 * file into HdrCardMutator objects through parseLine. fixHeader then opens the FITS file and calls
 * updateHeader once per MutateType, so mutators run grouped by type in a fixed order (delete, add,
 * modify, change, string2num) rather than in the order they were written. Invalid input is
 * reported by printing a message and calling System.exit, or by throwing RuntimeException.
 */
package fennebex.tools;

import fennebex.Fits.HdrCardMutator;
import fennebex.util.FileUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCardException;

/**
 * Can modify the contents of a fits header. The user specifies the updates
 * using a change file or a command line argument. A change file can be used to
 * modify multiple key/value pairs.
 *
 */
public class ChangeFitsHeader implements FENNEBEXTool {

    /**
     * Built with the private constructor, so its path and change fields stay unset; main uses it
     * only to print the short and full descriptions.
     */
    private static final ChangeFitsHeader defaultObj = new ChangeFitsHeader();

    @Override
    public String shortDescription() {
        String o = "Modifies the fits header to change values for existing keywords or\n"
                + "add new keyword/value pairs or delete existing keyword/value pairs..";
        return o;
    }

    @Override
    public String fullDescription() {
        // Help text is built from a fresh Arguments instance: its commandDescription goes in
        // first, then JCommander appends the generated usage for the annotated fields to the same
        // builder.
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("ChangeFitsHeader");
        builder.append(arguments.commandDescription);
        jcommander.getUsageFormatter().usage(builder);
        return builder.toString();
    }

    /**
     * Used only for defaultObj; fitsFile, outFile and changer stay null and singleChange stays
     * false.
     */
    private ChangeFitsHeader() {

    }

    /**
     * The public constructor exits with status 1 if this path does not exist.
     */
    private Path fitsFile;
    /**
     * Stays null unless a non-empty output path is given; null makes fixHeader edit fitsFile in
     * place.
     */
    private Path outFile = null;
    /**
     * Holds either one whole change command or the path of a change file, depending on
     * singleChange.
     */
    private String changer;
    private boolean singleChange;

    /**
     * Validates the inputs; exits if the fits file or change file is missing.
     *
     * @param fitsFile path to fits file to change
     * @param changeFile path to file with changes, or the single change string
     * @param singleChange if true then changeFile is a single line. Else changeFile
     * points to changefile
     * @param outFile optional, if exists is path to new fits file with modified
     * header.
     */
    public ChangeFitsHeader(String fitsFile, String changeFile, boolean singleChange, String outFile) {
        this.fitsFile = Paths.get(fitsFile);
        if (!Files.exists(this.fitsFile)) {
            System.err.println("ERROR! Could not find input fits file:" + this.fitsFile.toAbsolutePath().toString());
            System.exit(1);
        }
        // Both null and the empty string leave outFile null, so an omitted --outFile gives
        // in-place editing.
        if (outFile != null && outFile.length() > 0) {
            this.outFile = Paths.get(outFile);
        }
        this.changer = changeFile;
        // An empty change argument is rejected in both modes; here it is only checked for length,
        // not parsed.
        if (changer.length() < 1) {
            System.err.println("ERROR! User MUST specify either a change file or change string!");
            System.exit(1);
        }
        this.singleChange = singleChange;
        // Only in file mode is changer a path, so only then is its existence checked; a single
        // change string such as delete#SPOC_ID is left for getChanges to parse.
        if (singleChange == false) {
            Path changePath = Paths.get(this.changer);
            if (!Files.exists(changePath)) {
                System.err.println("ERROR! Could not find input change file:" + changePath.toAbsolutePath().toString());
                System.exit(1);
            }
        }

    }

    /**
     * The command line usage hint are brief, so have a more verbose description
     * here.
     *
     * @return guidelines and usage examples
     */
    public static String showExamples() {
        // The text describes the '#'-separated commands that parseLine dispatches on by their
        // leading word, followed by a sample change file.
        StringBuilder sb = new StringBuilder();
        sb.append("In the following guide, 'keyword', 'value', or 'comment' refer to the fits header\n");
        sb.append("keyword / value/ comment structure.\n");
        sb.append("Ex: MAP_TYPE = 'local' / Defines whether this is a global map)\n");
        sb.append("For the above example,\n");
        sb.append("keyword = MAP_TYPE\n");
        sb.append("value = 'local'\n");
        sb.append("comment = 'Defines whether this is a global map'\n\n");
        sb.append("The changefile or input argument must contain the following information\n\n");

        sb.append("MODIFY: Modify the value/comment of a given keyword (comment change optional):\n");
        sb.append("modify#<keyword>#<value>#<valueType>#(comment)\n");
        sb.append("Where:\n");
        sb.append("#          : the delimiter between the different fields.\n");
        sb.append("modify     : 'modify' updates the value (and/or comment) of a keyword.\n");
        sb.append("<keyword>  : name of FITS keyword to be modified. Must match an existing keyword in the header.\n");
        sb.append("<value>    : change to this value. \n");
        sb.append("<valueType>: 'number' or 'string'. String values are enclosed in single quotes in the header.\n");
        sb.append("(comment)  : Optional. If present then update comment.\n\n");
        sb.append("CHANGE: Change the keyword itself (and optionally value/comment):\n");
        sb.append("change#<oldKey>#<newKey>#(value)#(valueType)#(comment)\n");
        sb.append("Where:\n");
        sb.append("#          : the delimiter between the different fields.\n");
        sb.append("change     : 'change' changes the keyword name from the old Keyword to the new Keyword\n");
        sb.append("<oldKey>   : name of FITS keyword to be changed\n");
        sb.append("<newKey>   : name of new FITS keyword to replace oldKey\n");
        sb.append("(value)    : Optional. If present then change to this value.\n");
        sb.append("(valueType): Required if (value) is present. 'number' or 'string'. String values enclosed\n");
        sb.append("             by single quotes in the header.\n");
        sb.append("(comment)  : Optional. If present then update comment.\n\n");
        sb.append("ADD: Add a new keyword/value pair. (comment optional):\n");
        sb.append("add#<atKey>#<newKey>#<value>#<valueType>#(comment)\n");
        sb.append("Where:\n");
        sb.append("#          : the delimiter between the different fields.\n");
        sb.append("add        : 'add' adds a new keyword/value after the location <atKey>\n");
        sb.append("<atKey>    : FITS keyword in header after which new keyword will be added.\n");
        sb.append("             If not found or if <atKey>='END' then will add at end of header\n");
        sb.append("<newKey>   : name of new FITS keyword to add\n");
        sb.append("<value>    : Value associated with new keyword.\n");
        sb.append("<valueType>: 'number' or 'string'. String values are enclosed in single quotes in the header.\n");
        sb.append("(comment)  : Optional. If present then update comment.\n\n");
        sb.append("STRING2NUM: Change the keyword's value to a fits 'number' (comment optional):\n");
        sb.append("string2num#<atKey>#(comment)\n");
        sb.append("Where:\n");
        sb.append("#          : the delimiter between the different fields.\n");
        sb.append("string2num : 'string2num' changes the value of the <atKey> keyword to a number if possible.\n");
        sb.append("              if the value cannot be safely parsed into a number then will leave it as-is\n");
        sb.append("<atKey>    : FITS keyword to perform action on.\n");
        sb.append("(comment)  : Optional. If present then update comment.\n\n");
        sb.append("DELETE: Delete a keyword from the header:\n");
        sb.append("delete#<keyword>\n");
        sb.append("Where:\n");
        sb.append("#          : the delimiter between the different fields.\n");
        sb.append("delete     : 'delete' deletes the keyword/value/comment line from the header.\n");
        sb.append("             Prints a warning if keyword was not found.\n\n");

        sb.append("The following is example content for a changefile. A single line represents example content\n");
        // The escaped backslashes print as two backslashes; in a change file a line starting that
        // way matches none of parseLine's prefixes, so it is skipped.
        sb.append("for the --change1 argument. Comments prefaced by '\\\\' are allowed in the changefile.\n\n");
        sb.append("delete#SPOC_ID\n");
        sb.append("delete#SDPDESC\n");
        sb.append("\\\\add AUTHOR keyword after MAP_TYPE keyword.\n");
        sb.append("add#MAP_TYPE#AUTHOR#Jane Sample#string\n");
        sb.append("add#END#NEWPARAM#1234#number#This is a new parameter\n");
        sb.append("modify#TARGET#New York City#string#New target for giant laser.\n");
        sb.append("modify#GSD#32#number#[mm] grid spacing in units/pixel.\n");
        sb.append("\\\\project changed keyword name for shape model.\n");
        sb.append("change#OBJ_FILE#OBJFNAME#shape123.obj\n");
        return sb.toString();
    }

    /**
     * JCommander binding for the command line; JCommander.parse fills the fields and main reads
     * them directly.
     */
    private static class Arguments {

        /**
         * The numbered order listed here is the order in which fixHeader applies the mutation
         * types.
         */
        private final String commandDescription = ToolsVersion.getVersionString()
                + "\n\n"
                + "Modifies the fits header to change values for existing keywords, change the \n"
                + "keyword name, add new keywords, or delete keywords.. Allows performing a single"
                + "change (add/delete/modify/change) via a command line argument instead of a changefile.\n"
                + "The order of operations is:\n"
                + " 1. execute all keyword delete commands\n"
                + " 2. execute all keyword add commands\n"
                + " 3. execute all keyword modify commands\n"
                + " 4. execute all keyword change commands\n" 
                 + " 5. execute all keyword string2num commands\n"
                + "Use command with --examples argument to see guidelines and usage examples.\n\n";

        @Parameter(names = "-help", description = "Print this message.  Isn't that helpful?", help = true)
        private boolean help;

        @Parameter(names = "--outFile", description = "<outFile> Specify output fits file instead of updating the fits file in place.", required = false)
        private String outFile = null;
        /**
         * When set, the second positional argument is parsed as one change command instead of
         * being opened as a change file.
         */
        @Parameter(names = "--change1", description = "The changeFile is NOT a pointer to a file containing "
                + " the keyword value pairs. Instead it contains a single fits keyword/value/comment pair to update."
                + " Must follow the format of the changefile content. I.e. <change_type>#<keyword>#<value>#(comment)", required = false)
        private boolean change1 = false;
        @Parameter(names = "--examples", description = "If present the tool will display usage examples then exit.", required = false)
        private boolean showExample = false;

        /**
         * Declared so that JCommander accepts the flag; main handles it before parsing.
         */
        @Parameter(names = "-shortDescription", hidden = true)
        private boolean shortDescription = false;
        /**
         * Positional arguments; main requires exactly two, the FITS file followed by the change
         * file or change string.
         */
        @Parameter(description = "<inFitsFile> <changeFile>\n"
                + "Where:\n"
                + "\t<inFitsFile> : path to input fits file.\n"
                + "\t<changeFile> : path to file containing the commands for changing the fits file.\n")
        private List<String> files = new ArrayList<>();

    }

    public static void main(String[] args) throws IOException {
        // -shortDescription is looked for before parsing, so the short text prints and the process
        // exits whatever other arguments are present, even ones JCommander would reject.
        for (String arg : args) {
            if (arg.equals("-shortDescription")) {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }
        }

        ChangeFitsHeader.Arguments arg = new ChangeFitsHeader.Arguments();
        JCommander command = new JCommander(arg);
        try {
            command.parse(args);
        } catch (ParameterException ex) {
            System.out.println(defaultObj.fullDescription());
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }

        // With no arguments at all, or with -help, the full usage is printed and the tool exits
        // with status 0 before any file is checked.
        if (args.length < 1 || arg.help) {
            System.out.println(defaultObj.fullDescription());
            System.exit(0);
        }

        if (arg.showExample) {
            String examples = ChangeFitsHeader.showExamples();
            System.out.println(examples);
            System.exit(0);
        }

        System.out.println("Running ChangeFitsHeader!");

        List<String> filenames = arg.files;
        boolean singleChange = arg.change1;
        String inFitsFile = "";
        String changeFile = "";
        // Exactly two positional values are needed; given a single path, for example, that path is
        // echoed and the process exits with status 1.
        if (filenames.size() != 2) {
            System.out.println("ERROR! input fits file and change file are required!");
            for (String file : filenames) {
                System.out.println(file);
            }
            System.out.println("Exiting!");
            System.exit(1);
        } else {
            inFitsFile = filenames.get(0);
            changeFile = filenames.get(1);

        }
        System.out.println("input fits file:" + inFitsFile);
        if (singleChange == true) {
            System.out.println("change string:" + changeFile);
        } else {
            System.out.println("change file:" + changeFile);
        }

        String outFile = arg.outFile;

        // The constructor exits the process itself if the FITS file, the change argument or the
        // change file is missing.
        ChangeFitsHeader changeFitsKey = new ChangeFitsHeader(inFitsFile, changeFile, singleChange, outFile);

        List<HdrCardMutator> changeContent = null;
        try {
            // In single-change mode an unparseable string throws RuntimeException from getChanges;
            // in file mode unrecognised lines are only skipped.
            changeContent = ChangeFitsHeader.getChanges(changeFitsKey.changer, changeFitsKey.singleChange);
        } catch (HeaderCardException e1) {
        	final String errMesg = "ERROR parsing change content!";
        	throw new RuntimeException(errMesg);
        }
        try {
            // fixHeader exits on its own for an empty mutator list or a failed copy; header-card
            // and FITS errors it throws print a stack trace and exit with status 1 here.
            ChangeFitsHeader.fixHeader(changeFitsKey.fitsFile, changeFitsKey.outFile, changeContent);
        } catch (HeaderCardException e) {
            e.printStackTrace();
            String errMesg = "ERROR in fixHeader(), HeaderCardException";
            System.out.println(errMesg);
            System.exit(1);
        } catch (FitsException e) {
            e.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * Updates the fits header for a inFits by performing the given list of
     * mutations.
     *
     * @param inFits path to fits file
     * @param outFile if present, a new output fits file which will contain the
     * new header. Creates a new fits file based on inFits.
     * @param changeContent the list mutator operations to perform on the
     * header.
     * @throws FitsException
     * @throws IOException
     */
    public static void fixHeader(Path inFits, Path outFile, List<HdrCardMutator> changeContent) throws FitsException, IOException {
        // An empty list, such as one from a change file holding only comment lines, exits with
        // status 1 before any file is copied or opened.
        if (changeContent.size() == 0) {
            System.out.println("No operations to fits header found. Exiting.");
            System.exit(1);
        }

        File fitsToRead = inFits.toFile();
        // The copy is made before opening, so the edits and the later rewrite land in outFile and
        // inFits keeps its original header.
        if (outFile != null) {
            try {
                FileUtil.copyPaths(inFits, outFile, 1);
                fitsToRead = outFile.toFile();
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("ERROR! Could not write to new file:" + outFile.toAbsolutePath().toString());
                System.exit(1);
            }
            System.out.println("Writing fits file with updated header here:\n" + outFile.toAbsolutePath().toString());
        } else {
            System.out.println("Updating fits header in place");
        }

        // Only the header of the first HDU is edited; any extension headers are left as they were.
        Fits inf = new Fits(fitsToRead);
        Header primaryHdr = inf.getHDU(0).getHeader();
        // Each pass walks the whole list and applies one type only. For example, delete#X runs
        // before add#END#X#1#number even when the add line comes first. Likewise, a modify that
        // follows change#OLD#NEW in the file still runs before that change, so it must name OLD.
        updateHeader(primaryHdr, changeContent, HdrCardMutator.MutateType.DELETE);
        updateHeader(primaryHdr, changeContent, HdrCardMutator.MutateType.ADD);
        updateHeader(primaryHdr, changeContent, HdrCardMutator.MutateType.MODIFY);
        updateHeader(primaryHdr, changeContent, HdrCardMutator.MutateType.CHANGE);
        // string2num runs last, so it sees the values set by the add, modify and change passes.
        updateHeader(primaryHdr, changeContent, HdrCardMutator.MutateType.STR2NUM);

        // rewrite() writes the edited header back into the file opened above, which is the copy
        // when outFile was given.
        primaryHdr.rewrite();
        inf.close();

    }

    /**
     * Gets file, reads it and creates a list of HdrCardMutator objects based on
     * the commands specified in the file.
     *
     * @param fName path to the change file
     * @return the mutators parsed from the file
     * @throws HeaderCardException
     */
    public static List<HdrCardMutator> parseFile(String fName) throws HeaderCardException {
        List<HdrCardMutator> changeContent = new ArrayList<>();
        Path changePath = Paths.get(fName);
        List<String> fileContent = new ArrayList<>();
        try {
            // An unreadable file becomes a RuntimeException naming fName instead of a checked
            // IOException.
            fileContent = FileUtil.getFileLinesAsStringList(changePath.toAbsolutePath().toString());
        } catch (IOException e) {
        	final String errMesg = "ERROR! Could not parse file:" + fName;
        	throw new RuntimeException(errMesg);
        }
        // Lines that parseLine does not recognise, including blank lines and lines starting with
        // two backslashes, come back null and are dropped; the remaining mutators keep their file
        // order.
        for (String line : fileContent) {
            HdrCardMutator thisCard = parseLine(line);
            if (thisCard != null) {
                changeContent.add(thisCard);
            }
        }
        return changeContent;
    }

    /**
     * Single-change mode yields exactly one mutator and treats a null parse as an error; file mode
     * returns whatever lines parsed, which may be none.
     */
    private static List<HdrCardMutator> getChanges(String changer, boolean singleChange) throws HeaderCardException {
        List<HdrCardMutator> changeContent = new ArrayList<>();
        if (singleChange == true) {
            HdrCardMutator thisCard = parseLine(changer);
            if (thisCard == null) {
            	final String errMesg = "ERROR! Could not parse an operation for the fits header from line:\n" + changer;
            	throw new RuntimeException(errMesg);
            }
            changeContent.add(thisCard);
        } else {
            changeContent = ChangeFitsHeader.parseFile(changer);
        }
        return changeContent;
    }
    
    /**
     * Parse and create the HdrCardMutator for the input line.
     * @param line a single change command
     * @return the mutator, or null if the line is not a recognized command
     * @throws HeaderCardException
     */
	private static HdrCardMutator parseLine(final String line) throws HeaderCardException {
		HdrCardMutator mutateCard = null;
		// Dispatch is a case-sensitive prefix test on the whole line. 'ADD#...' or a line with
		// leading spaces is skipped, and any line that merely starts with 'add', such as
		// 'address', goes to parseAdd.
		if (line.startsWith("add")) {
			mutateCard = HdrCardMutator.parseAdd(line);
		} else if (line.startsWith("modify")) {
			mutateCard = HdrCardMutator.parseModify(line);
		} else if (line.startsWith("change")) {
			mutateCard = HdrCardMutator.parseChange(line);
		} else if (line.startsWith("delete")) {
			mutateCard = HdrCardMutator.parseDelete(line);
		} else if (line.startsWith("string2num")) {
			mutateCard = HdrCardMutator.parseString2num(line);	
		} else {
			System.out.println("skipping line:" + line);
		}
		return mutateCard;
	}

    /**
     * Applies the mutators of one type in list order, so two modify commands on the same key take
     * effect in the order they appear.
     */
    private static void updateHeader(Header header, List<HdrCardMutator> mutatorList, HdrCardMutator.MutateType mutateType) throws HeaderCardException {
        for (HdrCardMutator thisMutator : mutatorList) {
            if (thisMutator.getMutateType().equals(mutateType)) {
                HdrCardMutator.doOperation(header, thisMutator);
            }
        }
    }

}
