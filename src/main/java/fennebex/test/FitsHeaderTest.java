/*
 * Command-line test that edits the primary FITS header with a list of HdrCardMutator operations.
 * With an output name, the input is first copied there and only the copy is edited; otherwise the
 * input file is edited in place. The mutations change the Header object in memory, and
 * Header.rewrite writes it back to the opened file before the Fits object is closed.
 */
package fennebex.test;

import fennebex.Fits.HdrCardMutator;
import fennebex.util.FennebexFits;
import fennebex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.TableHDU;

public class FitsHeaderTest
{
    public static void main(String[] args) throws FitsException, IOException
    {
        String infitsFname = "";
        String outfitsFname = "";
        // loop through possible command line arguments
        for (int i = 0; i < args.length; i++)
        {
            // Each flag takes the next argument as its value. Arguments that are not recognised
            // are skipped.
            if (args[i].equals("-infitsFile"))
            {
                i++;
                infitsFname = args[i];
            }
            else if (args[i].equals("-outfitsFile"))
            {
                i++;
                outfitsFname = args[i];
            }
        }
        // The input name is required. The output name may stay empty, which selects in-place
        // editing in testHduMethods.
        if (infitsFname.length() < 1)
        {
            System.out.println("ERROR! Did not specify -fitsFile to load!");
            System.exit(1);
        }
        testHduMethods(infitsFname, outfitsFname);
    }

    /**
     * Passes straight through to FennebexFits.getFitsPlaneNames for the named file.
     */
    public static List<String> showPlaneNames(final String fitsFname) throws FitsException, IOException
    {
        return FennebexFits.getFitsPlaneNames(fitsFname);
    }
    
    /**
     * Prints the key, value and comment of each card, numbering the planes from 0 in list order.
     */
    public static void showPlanes(List<HeaderCard> planeCards)
    {
        int ii = 0;
        for (HeaderCard thisCard : planeCards)
        {
            System.out.println("plane:" + ii);
            System.out.println("key:" + thisCard.getKey());
            System.out.println("value:" + thisCard.getValue());
            System.out.println("comment:" + thisCard.getComment());
            ii++;
        }
    }
    
    /**
     * Chooses which file to open: the copy at outfitsFname when that name is non-empty, else the
     * input itself. Paths.get on an empty name still returns a Path, and that Path is not used in
     * the in-place branch.
     */
    public static void testHduMethods(String fitsFname, String outfitsFname) throws FitsException, IOException
    {
        Path fitsFile = Paths.get(fitsFname);
        Path outPath = Paths.get(outfitsFname);
        File fitsToRead = null;
        if (outfitsFname.length() > 0)
        {
            System.out.println("Writing updated fits file here:" + outfitsFname);
            try
            {
                // A failed copy ends the run with status 1, so editing never falls back to the
                // input file.
                FileUtil.copyPaths(fitsFile, outPath, 1);
                fitsToRead = outPath.toFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                System.err.println("ERROR! Could not write to new file:" + outfitsFname);
                System.exit(1);
            }
        }
        else
        {
            System.out.println("Updating fits header in place");
            fitsToRead = fitsFile.toFile();
        }
        Fits inf = new Fits(fitsToRead);
        // Only the header of HDU 0, the primary HDU, is changed.
        Header primaryHdr = inf.getHDU(0).getHeader();
        List<HdrCardMutator> mutateList = new ArrayList<HdrCardMutator>();
        // deleting a card is very easy
        mutateList.add(new HdrCardMutator(HdrCardMutator.MutateType.DELETE, "MAP_NAME", null));
        // adding a card is slightly trickier
        // oddly, you can add multiple card to the header without an issue.
        // will need to verify...
        mutateList.add(new HdrCardMutator(HdrCardMutator.MutateType.ADD, "MAP_TYPE", new HeaderCard("CREATOR","Alex Sample",null)));
        mutateList.add(new HdrCardMutator(HdrCardMutator.MutateType.ADD, "MAP_TYPE", new HeaderCard("AUTHOR","Alex Sample",null)));
        // Operations run in list order, so MAP_NAME is deleted before CREATOR and then AUTHOR are
        // added, both placed by the MAP_TYPE key.
        for (HdrCardMutator mutator : mutateList)
        {
            HdrCardMutator.doOperation(primaryHdr, mutator);
        }
        // need to 'rewrite' the header after doing the mutation
        primaryHdr.rewrite();
        inf.close();
    }
    
    /**
     * Prints whether the primary HDU is a table or an image. An HDU of any other kind prints
     * nothing.
     */
    private void getHduType(Fits inf, final int position) throws FitsException, IOException
    {
        BasicHDU inHdu = inf.getHDU(0);
        if (inHdu instanceof TableHDU)
        {
            System.out.println("This is a table HDU");
        }
        else if (inHdu instanceof ImageHDU)
        {
            System.out.println("This is an image HDU");
        }
    }
}
