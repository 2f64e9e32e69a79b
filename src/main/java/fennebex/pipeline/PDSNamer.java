package fennebex.pipeline;

import fennebex.Fits.HeaderTag;
import fennebex.util.FennebexDataType;
import fennebex.util.FitsHdr;
import fennebex.util.StringUtil;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * FENNEBEX product names: region_gsd_source_product_center_version, all lower case, e.g.
 * g_01230mm_spc_dtm_0000n00000_v001. The region is g (global) or l (local), the GSD is in whole
 * millimetres padded to five digits (global) or whole centimetres padded to four (local, e.g.
 * l_0010cm_spc_dtm_0000n19500_v100), the center is the latitude in hundredths of a degree (four
 * digits) with its hemisphere and the east longitude in hundredths of a degree (five digits);
 * global products use 0000n00000.
 */
public class PDSNamer {

	private static final String GLOBAL_CENTER = "0000n00000";

	public static String fennebexBaseName(String region, String gsd, String dataSource, String productType,
			String center, String version) {
		String name = String.join("_", region, gsd, dataSource, productType, center, "v" + version);
		return name.toLowerCase();
	}

	/**
	 * Name from the header keywords GSD, DATASRC, CLAT/CLON (local only) and MAP_VER.
	 */
	public static String fennebexBaseName(FitsHdr.FitsHdrBuilder hdrBuilder, FennebexDataType altType, boolean isGlobal) {
		return basenameFromFitsHdr(isGlobal, altType, hdrBuilder.build());
	}

	public static String basenameFromFitsHdr(boolean isGlobal, FennebexDataType altType, FitsHdr fitsHdr) {
		try {
			String region = isGlobal ? "g" : "l";
			double gsd = gsdMM(fitsHdr.getHeaderCard(HeaderTag.GSD));
			String gsdFrag = Double.isNaN(gsd) || gsd < 0 ? (isGlobal ? "xxxxxmm" : "xxxxcm")
					: isGlobal ? String.format("%05dmm", Math.round(gsd)) : String.format("%04dcm", Math.round(gsd / 10));
			String source = fitsHdr.getHeaderCard(HeaderTag.DATASRC).getValue().trim();
			String center = GLOBAL_CENTER;
			if (!isGlobal) {
				double lat = StringUtil.parseSafeD(fitsHdr.getHeaderCard(HeaderTag.CLAT).getValue());
				double lon = StringUtil.parseSafeD(fitsHdr.getHeaderCard(HeaderTag.CLON).getValue());
				center = centerFrag(lat, lon);
			}
			String version = fitsHdr.getHeaderCard(HeaderTag.MAP_VER).getValue().trim();
			return fennebexBaseName(region, gsdFrag, source, altType.getFileFrag(), center, version);
		} catch (HeaderCardException e) {
			throw new RuntimeException("ERROR! Could not make FENNEBEX name from fits header:" + e.getMessage());
		}
	}

	/**
	 * e.g. -12.345, 233.5 gives 1235s23350. A latitude or longitude that is unknown gives the
	 * global center.
	 */
	static String centerFrag(double lat, double lon) {
		if (Double.isNaN(lat) || Double.isNaN(lon) || lat == -999.0 || lon == -999.0) return GLOBAL_CENTER;
		if (lon < 0) lon += 360.0;
		String hemi = lat < 0 ? "s" : "n";
		return String.format("%04d%s%05d", Math.round(Math.abs(lat) * 100), hemi, Math.round(lon * 100) % 36000);
	}

	/**
	 * @return the version held in MAP_VER
	 */
	public static String getVersion(FitsHdr.FitsHdrBuilder hdrBuilder) throws HeaderCardException {
		return hdrBuilder.build().getHeaderCard(HeaderTag.MAP_VER).getValue().trim();
	}

	/**
	 * @return GSD of the header in mm, or NaN when the header has no usable GSD
	 */
	public static double gsdFromHdr(FitsHdr.FitsHdrBuilder hdrBuilder) {
		double gsd = gsdMM(hdrBuilder.getCard(HeaderTag.GSD));
		if (Double.isNaN(gsd) || gsd <= 0) {
			System.out.println("WARNING! No valid GSD found in fits header!");
			return Double.NaN;
		}
		return gsd;
	}

	/**
	 * The card's value in mm; the units are read from the comment ([mm], [cm], [m] or [km]; none
	 * means mm).
	 */
	private static double gsdMM(HeaderCard gsdCard) {
		if (gsdCard == null) return Double.NaN;
		double gsd = StringUtil.parseSafeD(gsdCard.getValue());
		if (gsd == -999.0) return Double.NaN;
		String comment = gsdCard.getComment() == null ? "" : gsdCard.getComment();
		if (comment.contains("[cm]")) gsd *= 10.0;
		else if (comment.contains("[m]")) gsd *= 1000.0;
		else if (comment.contains("[km]")) gsd *= 1.0e6;
		return gsd;
	}

	/**
	 * @return the index-th '_' separated part of a FENNEBEX name (1 is the GSD), or "" when it has
	 *         fewer parts
	 */
	public static String getPdsFrag(String pdsBaseName, int index) {
		String[] parts = pdsBaseName.split("_");
		return index < parts.length ? parts[index] : "";
	}
}
