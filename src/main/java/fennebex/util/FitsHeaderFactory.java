/*
 * Builds the ordered FITS header cards of an ancillary table file from a FitsHdr, grouped into
 * sections that each open with a COMMENT card. getAnciHeader checks the layout type up front, then
 * returns a lambda that builds the mission, source, product, spatial and product-specific sections
 * in that order whenever it is called. section reads each tag's card from fitsHdr. productInfo
 * appends a MAP_TYPE card made from the layout, not read from fitsHdr. The tag arrays fix both
 * which keywords appear and their order.
 */
package fennebex.util;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;

import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * Header layouts of FENNEBEX products: which keywords, in which order and sections. MAP_TYPE is
 * always written from the layout (global or local).
 */
public class FitsHeaderFactory {

	static final HeaderTag[] MISSION_TAGS = {HeaderTag.MISSION, HeaderTag.TARGET, HeaderTag.ORIGIN};
	static final HeaderTag[] SOURCE_TAGS = {HeaderTag.MPHASE, HeaderTag.DATASRC, HeaderTag.DATASRCF, HeaderTag.DATASRCS,
			HeaderTag.DATASRCV, HeaderTag.OBJ_FILE, HeaderTag.SOFTWARE, HeaderTag.SOFT_VER};
	static final HeaderTag[] PRODUCT_TAGS = {HeaderTag.DATEPRD, HeaderTag.PRODNAME, HeaderTag.MAP_VER, HeaderTag.CREATOR,
			HeaderTag.MAP_NAME};
	static final HeaderTag[] GLOBAL_TAGS = {HeaderTag.CLON, HeaderTag.CLAT, HeaderTag.MINLON, HeaderTag.MAXLON,
			HeaderTag.MINLAT, HeaderTag.MAXLAT};
	/**
	 * The local layout gives the four corner coordinates plus the centre vector and the three unit
	 * axis vectors in place of the global min/max bounds.
	 */
	static final HeaderTag[] LOCAL_TAGS = {HeaderTag.CLON, HeaderTag.CLAT, HeaderTag.LLCLNG, HeaderTag.LLCLAT,
			HeaderTag.URCLNG, HeaderTag.URCLAT, HeaderTag.LRCLNG, HeaderTag.LRCLAT, HeaderTag.ULCLNG, HeaderTag.ULCLAT,
			HeaderTag.CNTR_V_X, HeaderTag.CNTR_V_Y, HeaderTag.CNTR_V_Z, HeaderTag.UX_X, HeaderTag.UX_Y, HeaderTag.UX_Z,
			HeaderTag.UY_X, HeaderTag.UY_Y, HeaderTag.UY_Z, HeaderTag.UZ_X, HeaderTag.UZ_Y, HeaderTag.UZ_Z};
	static final HeaderTag[] ANCI_TAGS = {HeaderTag.GSD, HeaderTag.GSDI, HeaderTag.SIGMA, HeaderTag.SIG_DEF,
			HeaderTag.DSIG_DEF, HeaderTag.DQUAL_1, HeaderTag.DQUAL_2, HeaderTag.DENSITY, HeaderTag.ROT_RATE,
			HeaderTag.REF_POT, HeaderTag.TILT_RAD, HeaderTag.TILT_MAJ, HeaderTag.TILT_MIN, HeaderTag.TILT_PA};
	static final HeaderTag[] GENERIC_TAGS = {HeaderTag.GSD, HeaderTag.GSDI, HeaderTag.SIGMA, HeaderTag.SIG_DEF,
			HeaderTag.DSIG_DEF, HeaderTag.DQUAL_1, HeaderTag.DQUAL_2};
	static final HeaderTag[] FACETRELATION_TAGS = {HeaderTag.GSD, HeaderTag.GSDI, HeaderTag.GSDINDX,
			HeaderTag.GSDINDXI, HeaderTag.SIG_DEF, HeaderTag.DSIG_DEF, HeaderTag.DQUAL_1, HeaderTag.DQUAL_2};

	/**
	 * @return the header of an ancillary table file of this layout, filled from fitsHdr
	 */
	public static AnciFitsHeader getAnciHeader(final FitsHdr fitsHdr, final FitsHeaderType type) {
		// The type is checked when the header object is made, so an unsupported type fails at once
		// rather than later when the cards are built.
		switch (type) {
		case ANCIGLOBALALTWG:
		case ANCILOCALALTWG:
		case ANCIGLOBALGENERIC:
		case ANCILOCALGENERIC:
		case ANCIG_FACETRELATION_FENNEBEX:
			break;
		default:
			throw new IllegalArgumentException("ERROR! " + type + " is not an ancillary fits header type");
		}
		return () -> {
			List<HeaderCard> headers = new ArrayList<>();
			headers.addAll(section(fitsHdr, "Mission Information", MISSION_TAGS));
			headers.addAll(section(fitsHdr, "Source Data Information", SOURCE_TAGS));
			// OBJINDX goes between the source and product sections, with no COMMENT card of its
			// own.
			if (type == FitsHeaderType.ANCIG_FACETRELATION_FENNEBEX) headers.add(fitsHdr.getHeaderCard(HeaderTag.OBJINDX));
			// The same isGlobal() result picks the MAP_TYPE value here and the spatial tag set
			// below, so the two always agree.
			headers.addAll(productInfo(fitsHdr, type.isGlobal()));
			if (type.isGlobal()) {
				headers.addAll(section(fitsHdr, "Spatial Information", GLOBAL_TAGS));
			} else {
				headers.addAll(section(fitsHdr, "Spatial Information", LOCAL_TAGS));
			}
			// The two ALTWG types keep ANCI_TAGS. The generic types drop the density, rotation,
			// potential and tilt tags, and facet relation adds GSDINDX/GSDINDXI but drops SIGMA.
			HeaderTag[] specific = ANCI_TAGS;
			if (type == FitsHeaderType.ANCIGLOBALGENERIC || type == FitsHeaderType.ANCILOCALGENERIC) specific = GENERIC_TAGS;
			if (type == FitsHeaderType.ANCIG_FACETRELATION_FENNEBEX) specific = FACETRELATION_TAGS;
			headers.addAll(section(fitsHdr, "Product Specific Information", specific));
			return headers;
		};
	}

	/**
	 * A COMMENT card followed by the cards of the tags.
	 */
	static List<HeaderCard> section(FitsHdr fitsHdr, String comment, HeaderTag... tags) throws HeaderCardException {
		List<HeaderCard> headers = new ArrayList<>();
		headers.add(new HeaderCard("COMMENT", comment, false));
		for (HeaderTag tag : tags) {
			headers.add(fitsHdr.getHeaderCard(tag));
		}
		return headers;
	}

	static List<HeaderCard> productInfo(FitsHdr fitsHdr, boolean isGlobal) throws HeaderCardException {
		// section returns a new ArrayList, so the MAP_TYPE card can be appended to it directly.
		List<HeaderCard> headers = section(fitsHdr, "Product Information", PRODUCT_TAGS);
		headers.add(new HeaderCard(HeaderTag.MAP_TYPE.toString(), isGlobal ? "global" : "local", HeaderTag.MAP_TYPE.comment()));
		return headers;
	}
}
