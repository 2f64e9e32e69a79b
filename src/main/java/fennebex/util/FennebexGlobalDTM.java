/*
 * A DTM FITS header for the global ALTWG type, tagged DTMGLOBALALTWG through the superclass.
 */
package fennebex.util;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;

import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public class FennebexGlobalDTM extends DTMFits implements DTMHeader
{

    public FennebexGlobalDTM(FitsHdr fitsHeader)
    {
        super(fitsHeader, FitsHeaderType.DTMGLOBALALTWG);
    }
    
    @Override
    public List<HeaderCard> getSpatialInfo(String comment) throws HeaderCardException {
      List<HeaderCard> headers = new ArrayList<>();
      // An empty comment adds no card, and a null comment throws on length().
      if (comment.length()>0) headers.add(new HeaderCard("COMMENT", comment, false));
      headers.add(fitsHdr.getHeaderCardD(HeaderTag.CLON));
      headers.add(fitsHdr.getHeaderCardD(HeaderTag.CLAT));
      headers.addAll(getCornerCards());
      return headers;
    }
}
