/*
 * Names a fixed set of FITS header keywords, split into mission tags with fixed values and
 * per-image tags. fitsName and fitsComment map each constant to its keyword and description.
 * getMissVal gives the value for each of the three mission tags and an empty string for the rest.
 */
package fennebex.Fits;

import java.util.EnumSet;

public enum OreFTags {
	MISSION, HOSTNAME, INSTRU, IMGID, ROWS, COLS;
	
	/**
	 * EnumSet.range follows declaration order, so these sets hold MISSION, HOSTNAME, INSTRU and
	 * IMGID, ROWS, COLS; moving a constant changes which set it belongs to.
	 */
	public static final EnumSet<OreFTags> missionTags =
				EnumSet.range(MISSION, INSTRU);

    public static final EnumSet<OreFTags> mutaTags =
    			EnumSet.range(IMGID, COLS);
    
    public String fitsName() {
        String fitsName = null;

        // Each keyword is spelled the same as its constant's name.
        switch (this) {
            case MISSION:
            	fitsName = "MISSION";
                break;

            case HOSTNAME:
                fitsName = "HOSTNAME";
                break;

            case INSTRU:
                fitsName = "INSTRU";
                break;

            case IMGID:
                fitsName = "IMGID";
                break;

            case ROWS:
                fitsName = "ROWS";
                break;

            case COLS:
            	fitsName = "COLS";
                break;
        }

        return fitsName;
    }


    public String fitsComment() {
        String comment = null;

        switch (this) {
            case MISSION:
                comment = "Mission Name";
                break;

            case HOSTNAME:
                comment = "Host name (PDS, not final)";
                break;

            case INSTRU:
                comment = "Instrument";
                break;

            case IMGID:
                comment = "Unique Image ID";
                break;

            case ROWS:
                comment = "Image rows";
                break;

            case COLS:
                comment = "Image cols";
                break;

            // Not reached while every constant has its own case.
            default:
                comment = "No specific comment";
                break;
        }
            
        return comment;
    }


    public final boolean isMissTag() {
        return this.missionTags.contains(this);
    }


    public final String getMissVal() {
        // Tags that are not mission tags keep the empty string, e.g. ROWS.getMissVal() returns "".
        String missionVal = "";
        
        if (this.isMissTag()) {
            switch (this) {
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
