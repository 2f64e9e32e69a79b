package fennebex.util;

/**
 * Which processing system runs grid batch jobs: this machine only, the Sun Open Grid Engine
 * (qsub -sync), or a Maui/Torque scheduler (qsub, then qstat polling).
 */
public enum GridType {
	LOCAL,
	SUNOPENGRID,
	MAUI;

	/**
	 * Case-insensitive. An unknown name prints the valid names and exits with status 1 when
	 * stopWithError is set, otherwise gives LOCAL.
	 */
	public static GridType parseType(String name, boolean stopWithError) {
		for (GridType type : values()) {
			if (type.name().equalsIgnoreCase(name.trim()))
				return type;
		}
		System.out.println("ERROR! Unknown grid type:" + name + ". Valid types are LOCAL, SUNOPENGRID, MAUI.");
		if (stopWithError)
			System.exit(1);
		return LOCAL;
	}
}
