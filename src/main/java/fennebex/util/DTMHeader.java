/*
 * Contract for objects that receive a FitsData through setData and build FITS header cards from a
 * given card list.
 */
package fennebex.util;

import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public interface DTMHeader {

	List<HeaderCard> createFitsHeader(List<HeaderCard> header) throws HeaderCardException;

	void setData(FitsData dtm);

}
