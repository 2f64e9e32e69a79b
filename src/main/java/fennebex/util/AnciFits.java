/*
 * Loads a FITS binary table from the second HDU (index 1) when constructed. The first four columns
 * become the facet, latitude, longitude and radius arrays, and every later column becomes a float
 * array in a map keyed by its normalized name. The header's GSD card, scaled by 1e-6, and a flag
 * for whether MAP_TYPE equals "global" in any case are read in the same pass. The file is closed
 * before the constructor returns, so every accessor serves data held in memory.
 */
package fennebex.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.util.ArrayFuncs;
import nom.tam.util.ColumnTable;

public class AnciFits {

    private Fits f;
    private BinaryTableHDU h;

    private int[] facets;
    private float[] lats;
    private float[] lons;
    private float[] rads;
    private double gsd;
    private Map<String, float[]> values;
    private boolean isGlobal;
    private String filename;

    public String getFilename() {
        return filename;
    }
    public Set<String> getColumnNames() { return values.keySet(); }
    /**
     * Only upper-cases the name and does not strip whitespace as the stored keys were, so a name
     * with spaces finds nothing; an absent column gives null.
     */
    public float[] get(String name) {  return values.get(name.toUpperCase()); }
    public int[] getFacets() { return facets; }
    public float[] getLats() { return lats; }
    public float[] getLons() { return lons; }
    public float[] getRads() { return rads; }
    
    public double getGroundSampleDistance() {
		return gsd;
	}
    public boolean isGlobal() {
		return isGlobal;
	}

	/**
	 * All reading happens here. A FITS or I/O failure becomes an IllegalStateException that wraps
	 * the cause.
	 */
	public AnciFits(String filename) {
        this.filename = filename;
        this.values = new HashMap<String, float[]>();
        read();
    }

    private void read() {
        try {
			f = new Fits(filename);
	        h = (BinaryTableHDU)f.getHDU( 1 );
	        
	        //-read FITS header 
	        Map<String, HeaderCard> headerMap = FitsUtil.getFitsHeaderAsMap(filename);
	        // The header must carry GSD and MAP_TYPE cards. A missing card gives null here, and
	        // the NullPointerException from the next lines is outside the catch.
	        HeaderCard gsdCard = headerMap.get("GSD");
	        // For example, a header GSD of 250 is stored as 250 * 1e-6 = 2.5e-4.
	        gsd = Double.parseDouble(gsdCard.getValue()) * 1e-6; //-scale the header GSD value
	      
	        isGlobal = headerMap.get("MAP_TYPE").getValue().equalsIgnoreCase("global");	        
		} catch (FitsException | IOException e) {
			e.printStackTrace();
			closeFits();
			throw new IllegalStateException("Cannot read " + filename, e);
		}

        // kernel
        ColumnTable<?> t = (ColumnTable<?>)h.getKernel();
        // The casts require column 0 to hold ints and columns 1 to 3 to hold floats; any other
        // type there throws ClassCastException.
        facets = (int[])t.getColumn( 0 );
        lats = (float[])t.getColumn( 1 );
        lons = (float[])t.getColumn( 2 );
        rads = (float[])t.getColumn( 3 );

        // Put the remaining columns into the map, keyed by upper-case name without whitespace.
        for( int i = 4; i < h.getNCols(); ++i )
        {
            // Starts at 4 so the four fixed columns are not stored twice; an int column (such as
            // COARSE_FACET) is taken as floats.
            values.put( h.getColumnName(i).toUpperCase().replaceAll("\\s+", ""), (float[])ArrayFuncs.convertArray(t.getColumn( i ), float.class) );
        }
        // Closing only after the columns are pulled out keeps the kernel readable while the loop
        // runs.
        closeFits();
    }

    /**
     * A close error is printed and swallowed, so it never aborts a read or replaces the exception
     * being thrown from read.
     */
    private void closeFits() {
        try {
            if (f != null) f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Map keys are already upper-case, so "sigma" matches "SIGMA". The four fixed columns are not
     * in the map and never match.
     */
    public boolean checkName(String field) {
    	boolean haveName = false;
		for (String name : getColumnNames()) {
			if (name.equalsIgnoreCase(field)) {
				haveName = true;
				break;
			}
		}
		return haveName;
    }
    
    /**
     * Prints the column names, scaled GSD and global flag of the file named by the first argument.
     */
    public static void main(String[] args) {
        AnciFits f = new AnciFits(args[0]);
        for (String thisName : f.getColumnNames()) {
            System.out.println(thisName);
        }
        System.out.printf("GSD %f\n", f.getGroundSampleDistance());
        System.out.printf("isGlobal %s\n", f.isGlobal());

    }
}
