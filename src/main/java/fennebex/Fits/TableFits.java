/*
 * Opens a FITS file of tables and reads all of its HDUs at construction. It then gives header
 * cards, row and column counts and header sizes for an HDU picked by index. The process exits when
 * the file cannot be read or has fewer than two HDUs. closeFits should be called last, to close
 * the underlying stream.
 */
package fennebex.Fits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;
import nom.tam.util.Cursor;

public class TableFits {
	private Fits tableFits;
	public final String fileName;
	
	public TableFits (String fitsFile) {
		fileName = fitsFile;
		
		try {
			tableFits = new Fits(fitsFile);
			tableFits.read();
			int numHdus = tableFits.getNumberOfHDUs();
			
			// Index 0 is the primary HDU, so a file with a table needs at least a second HDU.
			if (numHdus < 2) {
				System.out.println("Error! Number of HDUS is:" + String.valueOf(numHdus));
				System.out.println("This cannot be a valid FITS table file!");
				System.out.println("Exiting without error.");
				System.exit(0);
			}

		} catch (FitsException e) {
			e.printStackTrace();
			System.out.println("ERROR! Something went wrong with TableFits constructor!");
			System.out.println("Exiting from program.");
			System.exit(1);
		}
	}
	
	public List<HeaderCard> getHeader(int hdunum) 
								throws FitsException, IOException {
		TableHDU tableHDU = getNtableHDU(hdunum);
		List<HeaderCard> inHeaders = new ArrayList<HeaderCard>();
		
		// Cards are copied into a new list in header order.
		Cursor cursor = tableHDU.getHeader().iterator();
			
		while (cursor.hasNext() == true) {
			HeaderCard hc = (HeaderCard) cursor.next();
			inHeaders.add(hc);
		}
		
		return inHeaders;
	}  
	
	public TableHDU getNtableHDU(int hdunum) 
			throws FitsException, IOException {
		// The cast throws ClassCastException when the HDU at that index is not a table.
		return (TableHDU) tableFits.getHDU(hdunum);
	}
	
	public int[] tableRowsCols(int hdunum) throws FitsException, IOException {
		TableHDU tableHDU = getNtableHDU(hdunum);
		// Index 0 holds the row count and index 1 the column count.
		int[] rowsCol = new int[2];
		rowsCol[0] = tableHDU.getNRows();
		rowsCol[1] = tableHDU.getNCols();
		
		return rowsCol;
	}
	
	public long getHeaderSize(int hdunum) throws FitsException, IOException {
		return getNtableHDU(hdunum).getHeader().getSize();
	}
	
	public void closeFits() {
		try {
			// A failure to close is reported and not rethrown.
			tableFits.getStream().close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Warning: IOException caught when trying to close fits table:" + 
									fileName);
			System.out.println("Will try to continue program execution.");
		}
	}
}
