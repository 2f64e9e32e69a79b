package fennebex.tools;

import fennebex.util.NativeLibraryLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import spice.basic.Duration;
import spice.basic.KernelDatabase;
import spice.basic.SpiceException;
import spice.basic.TDBDuration;
import spice.basic.TDBTime;

/**
 * Limited re-implementation of the PROCESS_FITS program.
 * <ol>
 * <li> reads the fits header keywords it needs and creates a record for make_sumfiles.in
 * <li> writes out the records to make_sumfiles.in
 * </ol>
 */
public class ProcessFits implements FENNEBEXTool
{
    /**
     * This instance is only used for its description strings. It never opens a FITS file.
     */
    private static final ProcessFits defaultObj = new ProcessFits();
    @Override
    public String shortDescription()
    {
        String description;
        description =     "Limited implementation of Alan Prentiss's PROCESS_FITS, used to create input for MAKE_SUMFILES.";
        return description;
    }
    
    public ProcessFits()
    {}
    
    @Override
    public String fullDescription()
    {
        String description;
        description = ToolsVersion.getVersionString() + 
                "\n\n" +
                "Limited implementation of Alan Prentiss's PROCESS_FITS.  This program reads the fits header and\n" +
                "creates a record in make_sumfiles.in suitable to be read by MAKE_SUMFILES.\n\n" +
                
                "Usage: ProcessFits lskFile fitsFile\n" +
                "\n" +
                "Where:\n" +
                "  lskFile = NAIF leap seconds kernel\n" +
                "  fitsFile = FITS image to read\n"
                + "\n";

        return description;
    }
    
    /*
     * Records written to make_sumfiles.in
     */
    private List<String> fline = new ArrayList<>();
    
    
    private static final boolean TSHIFT = true;
    
    /**
     * Filename of our fits header.
     */
    private String fitsName;
    
    /**
     * Our fits file object.
     */
    private Fits f;
    
    /**
     * Fits file header.
     */
    private Header h;
    
    /**
     * Constructor.
     * @param filename of filename containing fits header we are to process.
     */
    public ProcessFits(String filename)
    {
        // If the FITS file cannot be opened, construction stops with the cause.
        try
        {
            f = new Fits(filename);
        }
        catch (FitsException e)
        {
            throw new RuntimeException("could not open FITS file:" + filename, e);
        }
        
        // Get the basename of the fits file
        fitsName = FilenameUtils.getName(filename);
        
        // Keep the records of an existing make_sumfiles.in, if any.
        fline = new ArrayList<>();
        // The file path is relative to the working directory. Existing records are loaded so that
        // each run adds to the file rather than replacing it.
        File inFile = new File("make_sumfiles.in");
        try
        {
            if (inFile.exists())
                fline.addAll(FileUtils.readLines(inFile));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Called to write the make_sumfiles.in file.
     * Basically looks like
     * MPF00002800F0 2017 12 13 07:46:29.265     1    1    1     66536     0 f0002800.fits
     */
    public void makeSumfileInput()
    {
        try
        {
            // get header object
            h = f.getHDU(0).getHeader();
            
            // Number of spots
            int ns = 1;
            
            // number of calibration temperatures
            int nt = h.getIntValue("NCCHTEMP");
            
            // Number of sequence codes
            int nq = 0;
            
            // Center SCL for the sumfile
            int scl = 1;
            
            String utc0 = h.getStringValue("DATE_OBS");
            TDBTime tdb0 = new TDBTime(utc0);
            TDBTime tdb = new TDBTime(tdb0);
            String clk0 = h.getStringValue("SCLK_STR");
            
            String clk = clk0;
            
            int cam = h.getIntValue("CAMERAID");
            int flt = h.getIntValue("MTR_POS");
            
            String iName = h.getStringValue("INSTRUME");
            int nc = 0;
            // Later matches override earlier ones. An instrument that matches no prefix leaves nc
            // at 0, which falls to the default case below.
            if (iName.startsWith("MAP"))
                nc = 1;
            if (iName.startsWith("SAM"))
                nc = 2;
            if (iName.startsWith("POL"))
                nc = 3;
            if (iName.startsWith("NCM"))
                nc = 4;
            if (iName.startsWith("NFT"))
                nc = 5;
            if (iName.startsWith("OCAMS"))
                nc = cam + 1;
            
            
            double exp = h.getDoubleValue("EXPTIME");
            
            // The time stamp is taken from the middle of the exposure.
            Duration halfExposure = new TDBDuration(exp/2000.);
            tdb = tdb0.add(halfExposure);    
            
            if (clk0 != null)
            {

                // SCLK_STR must contain a '.', with the integer count starting at index 2 and the
                // fraction after the dot. Characters 0 and 1 are skipped here; only the first is
                // written back, followed by '/'.
                int k = clk0.indexOf(".");
                int i = Integer.valueOf(clk0.substring(2,k));
                int j = Integer.valueOf(clk0.substring(k+1));
                
                // Advance the clock by half the exposure in units of 1/65536,
                // carrying over into whole seconds.
                j += (int) (65536.*exp/2000. + 0.5); // This will round
                // The loop carries whole seconds into the integer part. For example, 68192 becomes
                // 2656 and i grows by 1.
                while (j>(65536-1))
                {
                    j -= 65536;
                    i++;
                }
                
               // The output is the first character, '/', a 10-digit zero-padded count, '.', and a
               // 5-digit fraction.
               clk = String.format("%1s/%010d.%05d",clk0.trim().substring(0,1),i,j);
            }
            
            StringBuffer picnm = new StringBuffer();
                   
                    
                   // The name letter depends on the camera. POL moves its filter position into the
                   // sequence-code count and reports filter 0. NCM and NFT also report filter 0.
                   // Other cameras get no letter, so their name starts with digits.
                   switch (nc)
                   {
                       case 1:  // map
                            picnm.append("M");
                            break;
                       case 2:  // sam
                            picnm.append("S");
                            break;
                       case 3:  // pol
                            picnm.append("P");
                            nq = flt;
                            flt = 0;
                            break;
                       case 4:  // ncm
                            picnm.append("N");
                            flt = 0;
                            break;
                       case 5:  // nft
                            picnm.append("T");
                            flt = 0;
                            break;
                       default:  // ocams etc
                           break;
                           
                   }
                   
                   
                   // TDB seconds, rounded
                   picnm.append(String.format("%09d", (int) (tdb.getTDBSeconds() + 0.5)));
                   picnm.append(String.format("F%d", flt));  // and the filter
                   
                   // Skip the record if make_sumfiles.in already has one for this picture.
                   boolean addRecord = true;
                   for (String line : fline)
                   {
                       if (line.startsWith(picnm.toString()))
                           addRecord = false;
                   }
                   
                   // lets write us a line to the makesumfiles text file
                   if (addRecord)
                   { 
                       StringBuffer sb = new StringBuffer();
                       
                        if (clk != null)
                        {                                                             
                            // The columns are fixed width and right-aligned. A value longer than
                            // its width widens that field and shifts every later column.
                            sb.append(String.format("%12s%28s%5d%5d%5d%10d%10d%65s", 
                                picnm.toString(),
                                clk,
                                nc,   /* from mcamno */
                                ns,   /* number of spots */
                                scl,  /* center SCL */
                                nt,   /* number cal temps */
                                nq,   /* nq sequence codes */
                                fitsName));    /* file name */
                        }
                        else
                        {
                            // Without SCLK_STR, the mid-exposure UTC calendar time with 3 decimal
                            // places goes in the clock column.
                            sb.append(String.format("%12s%28s%5d%5d%5d%10d%10d%65s", 
                                picnm.toString(),
                                tdb.toUTCString("C", 3),
                                nc,   /* from mcamno */
                                ns,   /* number of spots */
                                scl,  /* center SCL */
                                nt,   /* number cal temps */
                                nq,   /* nq sequence codes */
                                fitsName));    /* file name */
                        }
                       fline.add(sb.toString());
                       System.out.println(sb.toString());
                   }
            
            
            // now write it
            try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(new File("make_sumfiles.in")))))
            {
                for (String line : fline)
                {
                    pw.println(line);
                }
            } 
            
        }
        catch (FitsException | IOException | SpiceException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                f.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws SpiceException, IOException, FitsException
    {
        int i = 0;
        // Only the first argument is checked for -shortDescription.
        for (; i<args.length; ++i)
        {
            if (args[i].equals("-shortDescription"))
            {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }

            break;
        }
        int numberRequiredArgs = 2;
        // The loop exits only by System.exit or by break at index 0, so i is always 0 here. The
        // arguments are therefore lskFile then fitsFile.
        if (args.length-i != numberRequiredArgs)
        {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }
        NativeLibraryLoader.loadSpiceLibraries();

        // The leap seconds kernel must be loaded before the UTC strings in DATE_OBS can be
        // converted to TDB.
        KernelDatabase.load(args[i]);
        String filename = args[i+1];
        ProcessFits pf = new ProcessFits(filename);
        pf.makeSumfileInput();
        
    }
}
