package fennebex.util;

/**
 * Formats of vertex sigma files. stringArg() is the value of the --sigmaFileType option and
 * sigmaCol() the column that holds the sigma.
 */
public enum SigmaFileType {
	// x y z sigma, blank separated
	SPCSIGMA("spc", 3),
	// x,y,z,std error,index,... as ErrorFromSQL writes it
	ERRORFROMSQLSIGMA("errorfromsql", 3),
	NOMATCH("nomatch", -1);

	private final String arg;
	private final int sigmaCol;

	SigmaFileType(String arg, int sigmaCol) {
		this.arg = arg;
		this.sigmaCol = sigmaCol;
	}

	public String stringArg() {
		return arg;
	}

	public int sigmaCol() {
		return sigmaCol;
	}

	/**
	 * Case-insensitive match on stringArg(); NOMATCH when nothing matches.
	 */
	public static SigmaFileType getFileType(String value) {
		for (SigmaFileType type : values()) {
			if (type != NOMATCH && type.arg.equalsIgnoreCase(value.trim())) return type;
		}
		return NOMATCH;
	}
}
