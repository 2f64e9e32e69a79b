/*
 * Maps each constant to the column-name string that colName returns for it in an ancillary FITS
 * table, with each constant overriding the abstract method. Most names equal the constant itself,
 * while the vector components add underscores and the sigma forms put SIGMA before the axis. All
 * names are upper-case without whitespace, the same form AnciFits uses for its column map keys.
 */
package fennebex.util;

public enum AnciFitsColumn {
	
	/**
	 * The constant drops the underscore that the column name keeps.
	 */
	FACETNUM {
		public String colName() { return "FACET_NUM";}
	},
	
	LAT {
		public String colName() { return "LATITUDE";}
	},

	LON {
		public String colName() { return "LONGITUDE";}
	},
	
	RAD {
		public String colName() { return "RADIUS";}
	},
	
	SIGMA {
		public String colName() { return "SIGMA";}
	},
	
	SIGMAX {
		public String colName() { return "SIGMAX";}
	},
	
	SIGMAY {
		public String colName() { return "SIGMAY";}
	},
	
	SIGMAZ {
		public String colName() { return "SIGMAZ";}
	},
	
	VALUE {
		public String colName() { return "VALUE";}
	},
	
	VALUEX {
		public String colName() { return "VALUEX";}
	},
	
	VALUEY {
		public String colName() { return "VALUEY";}
	},
	
	VALUEZ {
		public String colName() { return "VALUEZ";}
	},
	
	/**
	 * The V0, V1 and V2 groups follow one pattern: V1Y gives "V1_Y", and V1Y_SIGMA gives
	 * "V1_SIGMA_Y".
	 */
	V0X {
		public String colName() { return "V0_X";}
	},
	
	V0Y {
		public String colName() { return "V0_Y";}
	},
	
	V0Z {
		public String colName() { return "V0_Z";}
	},
	
	V0X_SIGMA {
		public String colName() { return "V0_SIGMA_X";}
	},
	
	V0Y_SIGMA {
		public String colName() { return "V0_SIGMA_Y";}
	},
	
	V0Z_SIGMA {
		public String colName() { return "V0_SIGMA_Z";}
	},
	
	V1X {
		public String colName() { return "V1_X";}
	},
	
	V1Y {
		public String colName() { return "V1_Y";}
	},
	
	V1Z {
		public String colName() { return "V1_Z";}
	},
	
	V1X_SIGMA {
		public String colName() { return "V1_SIGMA_X";}
	},
	
	V1Y_SIGMA {
		public String colName() { return "V1_SIGMA_Y";}
	},
	
	V1Z_SIGMA {
		public String colName() { return "V1_SIGMA_Z";}
	},
	
	V2X {
		public String colName() { return "V2_X";}
	},
	
	V2Y {
		public String colName() { return "V2_Y";}
	},	
	
	V2Z {
		public String colName() { return "V2_Z";}
	},	
	
	V2X_SIGMA {
		public String colName() { return "V2_SIGMA_X";}
	},	
	
	V2Y_SIGMA {
		public String colName() { return "V2_SIGMA_Y";}
	},
	
	V2Z_SIGMA {
		public String colName() { return "V2_SIGMA_Z";}
	};

	/**
	 * Every constant must supply its own body, so a new constant without colName does not compile.
	 */
	public abstract String colName();

	
}
