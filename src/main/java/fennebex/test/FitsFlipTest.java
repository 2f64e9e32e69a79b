/*
 * Command-line test that loads a FITS data cube and its header cards from the first argument,
 * flips the cube vertically through FitsUtil, and saves the flipped cube with the same header
 * cards to the second argument.
 */
package fennebex.test;

import fennebex.util.FitsUtil;

import java.io.IOException;
import java.util.List;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;

public class FitsFlipTest
{
    public static void main(String[] args) throws FitsException, IOException
    {
        int numberRequiredArgs = 2;
        // Exactly two arguments are accepted; any other count exits with status 1 before any file
        // is read.
        if (args.length != numberRequiredArgs)
        {
            System.out.println("ERROR! Need to have an input and output fits file!");
            System.exit(1);
        }
        int i = 0;
        String inFitsfile = args[i++];
        String outFitsfile = args[i++];
        int[] axes = new int[3];
        double[][][] inData = FitsUtil.loadFits(inFitsfile, axes);
        List<HeaderCard> fitsHeader = FitsUtil.getFitsHeader(inFitsfile);
        inData = FitsUtil.flipVertical(inData);
        System.out.println("Saving flipped datacube in:" + outFitsfile);
        FitsUtil.saveFits(inData, outFitsfile, fitsHeader);
    }
}
