/*
 * Contract for objects that build a list of FITS header cards; building a card may fail with
 * HeaderCardException.
 */
package fennebex.util;

import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public interface AnciFitsHeader {

	List<HeaderCard> createFitsHeader() throws HeaderCardException;

}
