/*
 * Names the columns of a per-cell tilt output and their positions, 0 to 15. Directions are stored
 * as sin/cos pairs so they can be averaged without a break at 0/360.
 */
package fennebex.util;

import java.util.EnumSet;

public enum Tilt
{
    TILTDEG(0),
    SIN_TILTDIR(1),
    COS_TILTDIR(2),
    MEAN_TILT(3),
    TILT_STD(4),
    SIN_AVG_TILTDIR(5),
    COS_AVG_TILTDIR(6),
    TILTDIR_STD(7),
    REL_TILT(8),
    SIN_REL_TILTDIR(9),
    COS_REL_TILTDIR(10),
    MAX_HT(11),
    TILT_UNCERT(12),
    MEAN_TILT_UNCERT(13),
    REL_TILT_UNCERT(14),
    MAX_HT_UNCERT(15);
    
    /**
     * Holds the first twelve columns; TILT_UNCERT, MEAN_TILT_UNCERT, REL_TILT_UNCERT and
     * MAX_HT_UNCERT are left out.
     */
    public static final EnumSet<Tilt> dtmTiltPlanes = EnumSet.of(
        TILTDEG,
        SIN_TILTDIR,
        COS_TILTDIR,
        MEAN_TILT,
        TILT_STD,
        SIN_AVG_TILTDIR,
        COS_AVG_TILTDIR,
        TILTDIR_STD,
        REL_TILT,
        SIN_REL_TILTDIR,
        COS_REL_TILTDIR,
        MAX_HT
       );

    private int colNum;

    private Tilt(int colNum)
    {
      this.colNum = colNum;
    }

    public int getCol()
    {
      return colNum;
    }
}
