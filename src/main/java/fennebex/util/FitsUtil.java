package fennebex.util;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.BufferedFile;
import nom.tam.util.Cursor;

/**
 * Reading and writing FITS data cubes and headers with nom-tam-fits. A cube is indexed
 * [plane][row][col]; axes are returned in that order.
 */
public class FitsUtil {

	/** Keywords nom-tam-fits writes itself from the data; they are never copied. */
	private static final List<String> STRUCTURE_KEYS = Arrays.asList("SIMPLE", "BITPIX", "EXTEND", "END", "XTENSION",
			"PCOUNT", "GCOUNT", "BSCALE", "BZERO");

	/**
	 * Loads the primary image as doubles. A 2-D image becomes a cube of one plane. axes receives
	 * the plane, row and column counts.
	 */
	public static double[][][] loadFits(String fitsFile, int[] axes) throws FitsException, IOException {
		try (Fits fits = new Fits(fitsFile)) {
			BasicHDU<?> hdu = fits.getHDU(0);
			Object data = hdu.getKernel();
			double[][][] cube;
			if (data instanceof double[][][]) {
				cube = (double[][][]) data;
			} else if (data instanceof float[][][]) {
				cube = float2double((float[][][]) data);
			} else if (data instanceof double[][]) {
				cube = new double[][][] {(double[][]) data};
			} else if (data instanceof float[][]) {
				cube = float2double(new float[][][] {(float[][]) data});
			} else {
				throw new FitsException("FITS file:" + fitsFile + " does not hold a float or double image cube");
			}
			axes[0] = cube.length;
			axes[1] = cube[0].length;
			axes[2] = cube[0][0].length;
			return cube;
		}
	}

	/**
	 * Writes the cube as the primary image, with the given cards after the structural ones
	 * (structural cards in the list are skipped, so a header read back from a FITS file can be
	 * passed as is).
	 */
	public static void saveFits(double[][][] data, String outFile, List<HeaderCard> headers) throws FitsException, IOException {
		Fits fits = new Fits();
		BasicHDU<?> hdu = FitsFactory.hduFactory(data);
		Header header = hdu.getHeader();
		for (HeaderCard card : headers) {
			if (card == null) continue;
			String key = card.getKey();
			if (key == null || STRUCTURE_KEYS.contains(key) || key.startsWith("NAXIS")) continue;
			header.addLine(card);
		}
		fits.addHDU(hdu);
		write(fits, outFile);
	}

	/**
	 * Writes the HDUs to outFile, replacing any file of that name, and closes fits.
	 */
	static void write(Fits fits, String outFile) throws FitsException, IOException {
		File file = new File(outFile);
		if (file.exists()) file.delete();
		try (BufferedFile bf = new BufferedFile(outFile, "rw")) {
			fits.write(bf);
		}
		fits.close();
	}

	/**
	 * @return every card of the primary header, in file order
	 */
	public static List<HeaderCard> getFitsHeader(String fitsFile) throws FitsException, IOException {
		List<HeaderCard> cards = new ArrayList<>();
		try (Fits fits = new Fits(fitsFile)) {
			Cursor<String, HeaderCard> iter = fits.getHDU(0).getHeader().iterator();
			while (iter.hasNext()) {
				cards.add(iter.next());
			}
		}
		return cards;
	}

	/**
	 * @return the keyword cards of the primary header by keyword, in file order. Cards without a
	 *         value (COMMENT, HISTORY, blank) are left out.
	 */
	public static Map<String, HeaderCard> getFitsHeaderAsMap(String fitsFile) throws FitsException, IOException {
		Map<String, HeaderCard> map = new LinkedHashMap<>();
		for (HeaderCard card : getFitsHeader(fitsFile)) {
			if (card.getKey() != null && card.isKeyValuePair()) map.put(card.getKey(), card);
		}
		return map;
	}

	public static List<HeaderCard> map2HeaderCards(Map<String, HeaderCard> map) {
		return new ArrayList<>(map.values());
	}

	/**
	 * @return the card with this keyword; null when it is missing, unless failOnMissing, which
	 *         throws instead
	 */
	public static HeaderCard getCard(Map<String, HeaderCard> map, String keyword, boolean failOnMissing)
			throws FitsException {
		HeaderCard card = map.get(keyword);
		if (card == null && failOnMissing) {
			throw new FitsException("Keyword " + keyword + " not found in fits header");
		}
		return card;
	}

	/**
	 * Reverses the row order of every plane.
	 */
	public static double[][][] flipVertical(double[][][] data) {
		double[][][] out = new double[data.length][][];
		for (int p = 0; p < data.length; p++) {
			int rows = data[p].length;
			out[p] = new double[rows][];
			for (int r = 0; r < rows; r++) {
				out[p][r] = data[p][rows - 1 - r].clone();
			}
		}
		return out;
	}

	public static double[][][] float2double(float[][][] data) {
		double[][][] out = new double[data.length][][];
		for (int p = 0; p < data.length; p++) {
			out[p] = new double[data[p].length][];
			for (int r = 0; r < data[p].length; r++) {
				out[p][r] = new double[data[p][r].length];
				for (int c = 0; c < data[p][r].length; c++)
					out[p][r][c] = data[p][r][c];
			}
		}
		return out;
	}

	/**
	 * Takes planes lat [deg], lon [deg], radius and returns lat, lon, radius, x, y, z.
	 */
	public static double[][][] llr2llrxyz(double[][][] llr) {
		int rows = llr[0].length;
		int cols = llr[0][0].length;
		double[][][] out = new double[6][rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				double lat = Math.toRadians(llr[0][r][c]);
				double lon = Math.toRadians(llr[1][r][c]);
				double rad = llr[2][r][c];
				out[0][r][c] = llr[0][r][c];
				out[1][r][c] = llr[1][r][c];
				out[2][r][c] = rad;
				out[3][r][c] = rad * Math.cos(lat) * Math.cos(lon);
				out[4][r][c] = rad * Math.cos(lat) * Math.sin(lon);
				out[5][r][c] = rad * Math.sin(lat);
			}
		}
		return out;
	}

	/**
	 * Takes planes x, y, z and returns lat [deg], lon [deg, 0 to 360], radius, x, y, z.
	 */
	public static double[][][] xyz2llrxyz(double[][][] xyz) {
		int rows = xyz[0].length;
		int cols = xyz[0][0].length;
		double[][][] out = new double[6][rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				double x = xyz[0][r][c];
				double y = xyz[1][r][c];
				double z = xyz[2][r][c];
				double rad = Math.sqrt(x * x + y * y + z * z);
				double lon = Math.toDegrees(Math.atan2(y, x));
				if (lon < 0) lon += 360.0;
				out[0][r][c] = rad > 0 ? Math.toDegrees(Math.asin(z / rad)) : 0.0;
				out[1][r][c] = lon;
				out[2][r][c] = rad;
				out[3][r][c] = x;
				out[4][r][c] = y;
				out[5][r][c] = z;
			}
		}
		return out;
	}

	/**
	 * Header cards of a FENNEBEX ancillary file for this product. PRODNAME is set to the output
	 * file name and MAP_NAME to the product's description (unless the product is NA); the map type
	 * comes from MAP_TYPE.
	 */
	public static List<HeaderCard> buildAnciHeaderCards(FitsHdr.FitsHdrBuilder hdrBuilder, FennebexDataType dataType,
			String outFile) throws HeaderCardException {
		FitsHeaderType type = isGlobal(hdrBuilder) ? FitsHeaderType.ANCIGLOBALALTWG : FitsHeaderType.ANCILOCALALTWG;
		return anciCards(hdrBuilder, dataType, outFile, type);
	}

	/**
	 * As buildAnciHeaderCards, with the GENERIC template layout.
	 */
	public static List<HeaderCard> buildAnciTemplateHeader(FitsHdr.FitsHdrBuilder hdrBuilder, FennebexDataType dataType,
			String outFile) throws HeaderCardException {
		FitsHeaderType type = isGlobal(hdrBuilder) ? FitsHeaderType.ANCIGLOBALGENERIC : FitsHeaderType.ANCILOCALGENERIC;
		return anciCards(hdrBuilder, dataType, outFile, type);
	}

	private static List<HeaderCard> anciCards(FitsHdr.FitsHdrBuilder hdrBuilder, FennebexDataType dataType,
			String outFile, FitsHeaderType type) throws HeaderCardException {
		hdrBuilder.setVbyHeaderTag(HeaderTag.PRODNAME, new File(outFile).getName());
		if (dataType != FennebexDataType.NA) hdrBuilder.setVbyHeaderTag(HeaderTag.MAP_NAME, dataType.getDesc());
		return FitsHeaderFactory.getAnciHeader(hdrBuilder.build(), type).createFitsHeader();
	}

	/**
	 * True when MAP_TYPE is global.
	 */
	static boolean isGlobal(FitsHdr.FitsHdrBuilder hdrBuilder) {
		HeaderCard mapType = hdrBuilder.getCard(HeaderTag.MAP_TYPE);
		return mapType != null && mapType.getValue().equalsIgnoreCase("global");
	}
}
