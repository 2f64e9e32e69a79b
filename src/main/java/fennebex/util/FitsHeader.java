package fennebex.util;

import java.io.File;
import java.util.Map;

/**
 * The older name of FitsHdr, kept while callers still use it; it adds nothing to FitsHdr.
 */
public class FitsHeader extends FitsHdr {

	private FitsHeader(FitsHeaderBuilder builder) {
		super(builder);
	}

	public static FitsHeaderBuilder copyFitsHeader(File fitsFile) {
		return addToFitsHeader(fitsFile, new FitsHeaderBuilder());
	}

	public static FitsHeaderBuilder copyFitsHeader(Map<String, nom.tam.fits.HeaderCard> map) {
		return addToFitsHeader(map, new FitsHeaderBuilder());
	}

	public static class FitsHeaderBuilder extends FitsHdrBuilder {
		@Override
		public FitsHeader build() {
			return new FitsHeader(this);
		}
	}
}
