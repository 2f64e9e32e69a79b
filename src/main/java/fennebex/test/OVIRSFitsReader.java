/*
 * Exercises FITS reading on one fixed file path. It first lists every card of every HDU with the
 * HDU's EXTNAME, then reads HDU 0 as a three-axis cube. Last, it prints column 0 as strings and
 * column 4 as doubles from table HDU 6. Each helper opens its own Fits object and closes it before
 * returning, so the calls do not depend on one another.
 */
package fennebex.test;

import fennebex.util.FitsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;
import nom.tam.util.Cursor;

public class OVIRSFitsReader {

	public static void main(String[] args) throws IOException, FitsException {

		String fitsFname = "/Users/exampleuser/projects/osirisRex/sbmt/sampleData/flight/ovirs/ovirs_sci_level2.7003.fits";
		if (Files.exists(Paths.get(fitsFname))) {

			Fits ovirsFits = new Fits(fitsFname);

			ovirsFits.read();


			int numHDU = ovirsFits.getNumberOfHDUs();
			System.out.println("Number of HDUs found in fits file:" + numHDU);
			for (int ii=0; ii<numHDU; ii++) {
				Header thisHeader = ovirsFits.getHDU(ii).getHeader();

				int numCards = thisHeader.getNumberOfCards();
				System.out.println("header:" + ii + ", numCards:" + numCards);
				List<HeaderCard> headers = getHeaderFromFits(ovirsFits,ii);
				// Stays UNK when no card key contains EXTNAME; if several do, the last one read
				// wins.
				String extensionName = "UNK";
				for (HeaderCard thisCard : headers) {
					System.out.println("fits keyword:" + thisCard.getKey() + ", value:" + thisCard.getValue());
					// Matching uses contains, so any key with EXTNAME inside it counts.
					if (thisCard.getKey().contains("EXTNAME"))
						extensionName = thisCard.getValue();
				}
				System.out.println("This HDU contains the " + extensionName + " data");
			}

			ovirsFits.close();

			int hduNumber=0;
			int[] axes = new int[3];
			loadFitsHDU(fitsFname, hduNumber, axes);
		
			int tableHDUIndex = 6;
			int sclkColNum = 0;
			String[] sclks = getColString(fitsFname, tableHDUIndex, sclkColNum);
			for (int ii=0; ii<sclks.length; ii++) {
				System.out.println("Sclk:" + sclks[ii]);
			}
			
			int latColNum = 4;
			double[] lats = getColDouble(fitsFname, tableHDUIndex, latColNum);
			for (int ii=0; ii<lats.length; ii++) {
				System.out.println("latitude:" + lats[ii]);
			}
			
		}
		else {
			System.err.println("ERROR! Could not find file:" + fitsFname.toString());
		}

	}

	public static List<HeaderCard> getHeaderFromFits(Fits inFitsFile, int hduNumber) throws FitsException, IOException {
		
		 BasicHDU inHDU = inFitsFile.getHDU(hduNumber);
		 return getHeaderFromHDU(inHDU);
	}


	/**
	 * Collects all cards from the header of an HDU, in header order. Duplicate
	 * keywords are kept as separate cards.
	 * @param inHDU
	 * @return
	 */
	public static List<HeaderCard> getHeaderFromHDU(BasicHDU inHDU) {
		
		List<HeaderCard> keyValCards = new ArrayList<HeaderCard>();
		Cursor<String, HeaderCard> cursor = inHDU.getHeader().iterator();
		while (cursor.hasNext()) {
			HeaderCard hc = cursor.next();
			keyValCards.add(hc);
		}
		
		return keyValCards;
		
	}

	/**
	 * Requires exactly three axes, otherwise it throws IOException. The axes array is filled with
	 * the three axis lengths as an output parameter. The data is fetched before the stream is
	 * closed, and a float cube is converted to double through FitsUtil.float2double; any other
	 * element type is cast directly to double[][][].
	 */
	public static double[][][] loadFitsHDU(String fitsFile, int hduNumber, int[] axes) throws FitsException, IOException {
		Fits thisFits = new Fits(fitsFile);
		BasicHDU hdu = thisFits.getHDU(hduNumber);
		int[] axes2 = hdu.getAxes();
		if (axes2.length != 3) {
			thisFits.getStream().close();
			throw new IOException("FITS file has incorrect dimensions");
		}
		axes[0] = axes2[0];
		axes[1] = axes2[1];
		axes[2] = axes2[2];
		Object data = hdu.getData().getData();
		thisFits.getStream().close();
		if (data instanceof float[][][])
			return FitsUtil.float2double((float[][][])data);
		else
			return (double[][][])data;
	}

	/**
	 * Casts the HDU to a table and the zero-based column colNum to String[]; the Fits object is
	 * closed in finally after the array has been taken.
	 */
	public static String[] getColString(String fitsFile, int hduNumber, int colNum) throws IOException, FitsException {

		Fits binFits = new Fits(fitsFile);
		try {
		TableHDU<?> tableHDU = (TableHDU<?>) binFits.getHDU(hduNumber);

		Object[] cols = (Object[]) tableHDU.getColumns();
		String[] stringVals = (String[])cols[colNum]; 

		return stringVals;
		} finally {
			binFits.close();
		}

	}

	/**
	 * Same pattern as getColString, but the column is cast to double[], so it must hold doubles.
	 */
	public static double[] getColDouble(String fitsFile, int hduNumber, int colNum) throws FitsException, IOException {

		Fits binFits = new Fits(fitsFile);
		try {
		TableHDU<?> tableHDU = (TableHDU<?>) binFits.getHDU(hduNumber);

		Object[] cols = (Object[]) tableHDU.getColumns();
		double[] dataVals = (double[])cols[colNum]; 

		return dataVals;
		} finally {
			binFits.close();
		}

	}

}
