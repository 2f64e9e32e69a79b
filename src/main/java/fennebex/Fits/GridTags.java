package fennebex.Fits;

import java.util.EnumSet;

public enum GridTags {
	MISSION,
	HOSTNAME,
	INSTRU,
	IMGID,
	ROWS,
	COLS;

	public final static EnumSet<GridTags> missionTags;
	static {
		// EnumSet.range follows declaration order, so this holds MISSION, HOSTNAME and INSTRU;
		// inserting or reordering constants changes the set.
		missionTags =  EnumSet.range(MISSION, INSTRU);
	}
	public final static EnumSet<GridTags> mutaTags;
	static {
		// Holds IMGID, ROWS and COLS, the tags GriddedFits.modifyHDU writes per HDU.
		mutaTags =  EnumSet.range(IMGID, COLS);
	}


	/**
	 * @return fits name of this tag
	 */
	public String fitsName() {
		// A constant added without a case below yields null.
		String fitsName = null;

		switch(this) {
			case MISSION:
				fitsName="MISSION";
				break;
			case HOSTNAME:
				fitsName="HOSTNAME";
				break;
			case INSTRU:
				fitsName="INSTRU";
				break;
			case IMGID:
				fitsName="IMGID";
				break;
			case ROWS:
				fitsName="ROWS";
				break;
			case COLS:
				fitsName="COLS";
				break;
			default:
				break;
		}
		return fitsName;
	}

	/**
	 * @return fits card comment for this tag
	 */
	public String fitsComment() {
		String comment = null;

		switch(this) {
			case MISSION:
				comment="Mission Name";
				break;
			case HOSTNAME:
				comment="Host name (PDS, not final)";
				break;
			case INSTRU:
				comment="Instrument";
				break;
			case IMGID:
				comment="Unique Image ID";
				break;
			case ROWS:
				comment="Image rows";
				break;
			case COLS:
				comment="Image cols";
				break;
			default:
				comment="No specific comment";
				break;
		}
		return comment;
	}
	/**
	 * @return if this is a mission tag that doesn't vary from file to file
	 */
	public final boolean isMissTag() {
		return(missionTags.contains(this));
	}

	/**
	 * @return mission tag constant value for this tag
	 */
	public final String getMissVal() {
		// Non-mission tags get the empty string, never null.
		String missionVal = "";

		if (isMissTag()) {
			switch(this) {
				case MISSION:
					missionVal = "OSIRISREX";
					break;
				case HOSTNAME:
					missionVal = "OSIRISREX";
					break;
				case INSTRU:
					missionVal = "OLA";
					break;
				default:
					break;
			}
		}
		return missionVal;
	}



}
