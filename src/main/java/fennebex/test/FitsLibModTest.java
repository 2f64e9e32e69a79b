/*
 * Builds and writes a small FITS file: an ASCII table with three parallel 11-row columns (ids,
 * latitudes, longitudes) and four descriptive header cards. Fits.makeHDU turns the column array
 * into a table HDU. Because a table cannot be the primary HDU, addHDU places a primary HDU ahead
 * of it. That is why the header cards go to getHDU(0) and the column names and units go to
 * getHDU(1).
 */
package fennebex.test;

import fennebex.Fits.HeaderTag;

import java.io.IOException;
import java.util.ArrayList;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;
import nom.tam.util.BufferedFile;

public class FitsLibModTest
{
    public static void main(String[] args) throws FitsException, IOException
    {
        float[] lats = {1,2,3,4,5,6,7,8,9,10,11};
        float[] lons = {10,20,30,40,50,60,70,80,90,100,110};
        String[] ids = {"one","two","thr","fou","fiv","six","sev","eig","nin","ten","ele"};
        String fitsFile = "/Users/someuser/projects/osirisRex/fennebex/sampleData/dataProducts/ancillaryFits/" + 
                "testing/testAnci_newLib2.fits";
        // Must be set before makeHDU so the columns become an ASCII table rather than a binary
        // table.
        FitsFactory.setUseAsciiTables(true);
        Fits outFits = new Fits();
        // The columns must all have the same length, here 11, because each array index forms one
        // table row.
        Object[] data = {ids, lats, lons};
        outFits.addHDU(Fits.makeHDU(data));
        ArrayList<HeaderCard> headers = new ArrayList<>();
        headers.add(new HeaderCard(HeaderTag.CREATOR.toString(), "Alex", "Is the man"));
        headers.add(new HeaderCard(HeaderTag.MISSION.toString(), "AlexMission", "Is the mission"));
        headers.add(new HeaderCard(HeaderTag.DATASRC.toString(), "AlexSource", "Is the source"));
        headers.add(new HeaderCard(HeaderTag.DATEPRD.toString(), "2015-11-05T11:10:00", "Date produced"));
        for (HeaderCard hc : headers)
        {
            outFits.getHDU(0).getHeader().addLine(hc);
        }
        // name the table columns and set units
        ((TableHDU)outFits.getHDU(1)).setColumnName(0, "FACET NUMBER", null);
        ((TableHDU)outFits.getHDU(1)).setColumnName(1, "LATITUDE", null);
        ((TableHDU)outFits.getHDU(1)).setColumnMeta(1, "TUNIT", "DEGREES", null);
        ((TableHDU)outFits.getHDU(1)).setColumnName(2, "LONGITUDE", null);
        ((TableHDU)outFits.getHDU(1)).setColumnMeta(2, "TUNIT", "DEGREES", null);
        System.out.println("writing to:" + fitsFile);
        // Opened read-write; the flush before close pushes the buffered bytes to disk.
        BufferedFile bf = new BufferedFile(fitsFile, "rw");
        outFits.write(bf);
        bf.flush();
        bf.close();
    }
}
