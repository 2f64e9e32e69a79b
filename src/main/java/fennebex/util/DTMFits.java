package fennebex.util;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;

import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * Header of a local DTM cube; FennebexGlobalDTM changes the spatial section for global cubes.
 * Values come from the cube (FitsData) where it has them, and from the header keywords otherwise.
 */
public class DTMFits implements DTMHeader {

	protected final FitsHdr fitsHdr;
	protected final FitsHeaderType headerType;
	protected FitsData dtm;

	public DTMFits(FitsHdr fitsHdr, FitsHeaderType headerType) {
		this.fitsHdr = fitsHdr;
		this.headerType = headerType;
	}

	@Override
	public void setData(FitsData dtm) {
		this.dtm = dtm;
	}

	/**
	 * @param planeCards the PLANEn cards of the cube; they end the header
	 */
	@Override
	public List<HeaderCard> createFitsHeader(List<HeaderCard> planeCards) throws HeaderCardException {
		List<HeaderCard> headers = new ArrayList<>();
		headers.addAll(FitsHeaderFactory.section(fitsHdr, "Mission Information", FitsHeaderFactory.MISSION_TAGS));
		headers.addAll(FitsHeaderFactory.section(fitsHdr, "Source Data Information", FitsHeaderFactory.SOURCE_TAGS));
		headers.addAll(FitsHeaderFactory.productInfo(fitsHdr, headerType == FitsHeaderType.DTMGLOBALALTWG));
		headers.addAll(getSpatialInfo("Spatial Information"));
		headers.addAll(getProductInfo("Product Specific Information"));
		headers.add(new HeaderCard("COMMENT", "Data Cube Planes", false));
		headers.addAll(planeCards);
		return headers;
	}

	/**
	 * Center, corners, center vector and unit vectors of the map.
	 */
	public List<HeaderCard> getSpatialInfo(String comment) throws HeaderCardException {
		List<HeaderCard> headers = new ArrayList<>();
		if (comment.length() > 0) headers.add(new HeaderCard("COMMENT", comment, false));
		double[] V = dtm == null ? null : dtm.getV();
		if (V != null) {
			headers.addAll(DataToHdr.centerLatLon(V, dtm.getAltProdType()));
		} else {
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.CLON));
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.CLAT));
		}
		headers.addAll(getCornerCards());
		if (V != null) {
			headers.addAll(DataToHdr.getvecDTMCards(V));
		} else {
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.CNTR_V_X));
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.CNTR_V_Y));
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.CNTR_V_Z));
		}
		HeaderTag[][] unitTags = {{HeaderTag.UX_X, HeaderTag.UX_Y, HeaderTag.UX_Z},
				{HeaderTag.UY_X, HeaderTag.UY_Y, HeaderTag.UY_Z}, {HeaderTag.UZ_X, HeaderTag.UZ_Y, HeaderTag.UZ_Z}};
		for (UnitDir dir : UnitDir.values()) {
			double[] u = dtm == null ? null : dtm.getUnit(dir);
			if (u != null) {
				headers.addAll(DataToHdr.getUnitVCards(u, dir.getAxis()));
			} else {
				for (HeaderTag tag : unitTags[dir.getAxis() - 1])
					headers.add(fitsHdr.getHeaderCardD(tag));
			}
		}
		return headers;
	}

	/**
	 * Corner latitudes and longitudes, read from planes 0 (latitude) and 1 (longitude) of the cube.
	 */
	public List<HeaderCard> getCornerCards() throws HeaderCardException {
		return DataToHdr.getCornerCards(dtm == null ? null : dtm.getData());
	}

	/**
	 * GSD and GSDI (from the cube's GSD, else its scale in km converted to whole mm, else the
	 * header), then the keywords of the product.
	 */
	protected List<HeaderCard> getProductInfo(String comment) throws HeaderCardException {
		List<HeaderCard> headers = new ArrayList<>();
		headers.add(new HeaderCard("COMMENT", comment, false));
		double gsd = dtm == null ? Double.NaN : dtm.getGSD();
		if (Double.isNaN(gsd) && dtm != null && dtm.getScale() > 0) gsd = Math.round(dtm.getScale() * 1e6);
		if (!Double.isNaN(gsd) && gsd > 0) {
			headers.add(new HeaderCard(HeaderTag.GSD.toString(), gsd, HeaderTag.GSD.comment()));
			headers.add(new HeaderCard(HeaderTag.GSDI.toString(), (int) Math.round(gsd),
					HeaderTag.GSDI.comment().replace("[unk]", "[mm]")));
		} else {
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.GSD));
			headers.add(fitsHdr.getHeaderCardD(HeaderTag.GSDI));
		}
		List<HeaderTag> tags = new ArrayList<>();
		if (headerType == FitsHeaderType.DTMGLOBALALTWG) tags.add(HeaderTag.PXPERDEG);
		tags.add(HeaderTag.SIGMA);
		tags.add(HeaderTag.SIG_DEF);
		tags.add(HeaderTag.DQUAL_1);
		tags.add(HeaderTag.DQUAL_2);
		tags.add(HeaderTag.DENSITY);
		tags.add(HeaderTag.ROT_RATE);
		tags.add(HeaderTag.REF_POT);
		tags.add(HeaderTag.TILT_MAJ);
		tags.add(HeaderTag.TILT_MIN);
		tags.add(HeaderTag.TILT_PA);
		for (HeaderTag tag : tags)
			headers.add(fitsHdr.getHeaderCard(tag));
		return headers;
	}
}
