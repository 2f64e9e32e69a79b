package fennebex.util;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.XML.AsciiFile;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.PDSNamer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;

import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPolyData;

/**
 * Writing and reading FENNEBEX products: data cubes whose planes are named by PLANEn keywords,
 * and ancillary files, a primary header followed by a binary table with the columns FACET_NUM,
 * LATITUDE, LONGITUDE, RADIUS and then value and sigma (VALUE, SIGMA) or a vector (VALUEX,
 * SIGMAX, VALUEY, SIGMAY, VALUEZ, SIGMAZ, with the data type's column name instead of VALUE).
 * Ancillary files are named basename_frag.fits, or by the FENNEBEX naming convention when the
 * pipeline configuration holds PDSNAMING; ANCITXTTABLE there writes ASCII instead of binary tables.
 */
public class FennebexFits {

	public static final String PLANE = "PLANE";

	// ---------- data cubes

	/**
	 * Writes the cube with a FENNEBEX DTM header (global or local layout; a global cube centered at
	 * 0,0 unless its header says otherwise) and a PLANEn card per plane. With fennebexName the file is named by the FENNEBEX convention, in the folder of
	 * outFile, and outFile.crf holds that name without extension (the cross-reference the pipeline reads).
	 */
	public static void saveDataCubeFits(FitsData fitsData, List<PlaneInfo> planeList, String outFile,
			FitsHdr.FitsHdrBuilder hdrBuilder, FitsHeaderType hdrType, boolean fennebexName)
			throws FitsException, IOException {
		double[][][] data = fitsData.getData();
		List<HeaderCard> planeCards = planeCards(planeList, data);
		FennebexDataType altType = fitsData.getAltProdType();
		if (altType != FennebexDataType.NA) hdrBuilder.setVbyHeaderTag(HeaderTag.MAP_NAME, altType.getDesc());
		if (fitsData.getSrcProdType() != SrcProductType.UNKNOWN && !hdrBuilder.containsKey(HeaderTag.DATASRC.toString()))
			hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, fitsData.getSrcProdType().toString());
		if (!Double.isNaN(fitsData.getGSD()) && fitsData.getGSD() > 0) hdrBuilder.setGSD(fitsData.getGSD());
		hdrBuilder.setDateprod();
		boolean isGlobal = hdrType == FitsHeaderType.DTMGLOBALALTWG;
		if (isGlobal) FitsHdr.FitsHdrBuilder.checkGlobalLatLon(hdrBuilder);
		String crfFile = outFile + ".crf";
		if (fennebexName) {
			String name = PDSNamer.fennebexBaseName(hdrBuilder, altType, isGlobal) + ".fits";
			File parent = new File(outFile).getAbsoluteFile().getParentFile();
			outFile = new File(parent, name).getPath();
		}
		hdrBuilder.setVbyHeaderTag(HeaderTag.PRODNAME, new File(outFile).getName());

		DTMHeader dtmHeader;
		if (isGlobal) {
			dtmHeader = new FennebexGlobalDTM(hdrBuilder.build());
		} else {
			dtmHeader = new DTMFits(hdrBuilder.build(), hdrType);
		}
		dtmHeader.setData(fitsData);
		System.out.println("writing data cube to:" + outFile);
		FitsUtil.saveFits(data, outFile, dtmHeader.createFitsHeader(planeCards));
		if (fennebexName) {
			AsciiFile crf = new AsciiFile(crfFile);
			crf.streamSToFile(FileUtil.getBaseName(outFile), 0);
			crf.closeFile();
		}
	}

	/**
	 * Writes the cube with the header of prevHdrFits (only when savePrevHeader) whose PLANEn cards
	 * are replaced by one per plane of planeList. With fennebexName the file is named by the
	 * FENNEBEX convention from that header (a DTM, global when MAP_TYPE says so), in the folder of
	 * outFile.
	 */
	public static void saveDataCubeFits(double[][][] data, List<PlaneInfo> planeList, String outFile,
			String prevHdrFits, boolean fennebexName, boolean savePrevHeader) throws FitsException, IOException {
		List<HeaderCard> planeCards = planeCards(planeList, data);
		if (fennebexName) {
			FitsHdr.FitsHdrBuilder prevHeader = FitsHdr.copyFitsHeader(FitsUtil.getFitsHeaderAsMap(prevHdrFits));
			String name = PDSNamer.fennebexBaseName(prevHeader, FennebexDataType.DTM, FitsUtil.isGlobal(prevHeader));
			outFile = new File(new File(outFile).getAbsoluteFile().getParentFile(), name + ".fits").getPath();
		}
		List<HeaderCard> headers = new ArrayList<>();
		if (savePrevHeader) {
			for (HeaderCard card : FitsUtil.getFitsHeader(prevHdrFits)) {
				if (card.getKey() == null || !card.getKey().matches(PLANE + "[0-9]+")) headers.add(card);
			}
		}
		headers.addAll(planeCards);
		System.out.println("writing data cube to:" + outFile);
		FitsUtil.saveFits(data, outFile, headers);
	}

	/**
	 * A PLANEn card per plane of the cube; throws when the list does not name every plane.
	 */
	private static List<HeaderCard> planeCards(List<PlaneInfo> planeList, double[][][] data) throws FitsException {
		if (planeList.size() != data.length) {
			throw new RuntimeException("ERROR! " + planeList.size() + " plane names for " + data.length
					+ " planes in the data cube!");
		}
		List<HeaderCard> planeCards = new ArrayList<>();
		for (int ii = 0; ii < planeList.size(); ii++) {
			PlaneInfo plane = planeList.get(ii);
			planeCards.add(new HeaderCard(PLANE + (ii + 1), plane.value(), plane.comment()));
		}
		return planeCards;
	}

	/**
	 * @return the PLANE1, PLANE2, ... cards of the primary header, in plane order
	 */
	public static List<HeaderCard> getPlaneHeaderCards(String fitsFile) throws FitsException, IOException {
		Map<String, HeaderCard> map = FitsUtil.getFitsHeaderAsMap(fitsFile);
		List<HeaderCard> planes = new ArrayList<>();
		for (int ii = 1; map.containsKey(PLANE + ii); ii++) {
			planes.add(map.get(PLANE + ii));
		}
		return planes;
	}

	/**
	 * @return the values of the PLANEn cards, in plane order
	 */
	public static List<String> getFitsPlaneNames(String fitsFile) throws FitsException, IOException {
		List<String> names = new ArrayList<>();
		for (HeaderCard card : getPlaneHeaderCards(fitsFile)) {
			names.add(card.getValue());
		}
		return names;
	}

	/**
	 * @return the planes named by the PLANEn cards, in plane order. A name that is not a known
	 *         plane throws.
	 */
	public static List<PlaneInfo> planesFromFits(String fitsFile) {
		List<String> names;
		try {
			names = getFitsPlaneNames(fitsFile);
		} catch (FitsException | IOException e) {
			throw new RuntimeException("ERROR! Could not read plane names from:" + fitsFile + ": " + e.getMessage());
		}
		List<PlaneInfo> planes = new ArrayList<>();
		for (String name : names) {
			PlaneInfo plane = PlaneInfo.fromValue(name);
			if (plane == null) {
				throw new RuntimeException("ERROR! Plane name:" + name + " in " + fitsFile + " is not a known plane!");
			}
			planes.add(plane);
		}
		return planes;
	}

	// ---------- ancillary files

	/**
	 * Writes a primary header then the table of columns: facet number, latitude, longitude,
	 * radius, then value and sigma, or three value/sigma pairs when isVector.
	 */
	public static void saveAncillaryFits(Object[] columns, List<HeaderCard> headerCards, String outFile,
			boolean isAscii, String colName, String colUnits, String sigmaUnits, boolean isVector)
			throws FitsException, IOException {
		String[] names = {AnciFitsColumn.FACETNUM.colName(), AnciFitsColumn.LAT.colName(),
				AnciFitsColumn.LON.colName(), AnciFitsColumn.RAD.colName()};
		String[] units = {null, "deg", "deg", "km"};
		List<String> colNames = new ArrayList<>(Arrays.asList(names));
		List<String> colUnitList = new ArrayList<>(Arrays.asList(units));
		if (isVector) {
			for (String axis : new String[] {"X", "Y", "Z"}) {
				colNames.add(colName + axis);
				colUnitList.add(colUnits);
				colNames.add(AnciFitsColumn.SIGMA.colName() + axis);
				colUnitList.add(sigmaUnits);
			}
		} else {
			colNames.add(colName);
			colUnitList.add(colUnits);
			colNames.add(AnciFitsColumn.SIGMA.colName());
			colUnitList.add(sigmaUnits);
		}
		if (columns.length != colNames.size()) {
			throw new FitsException("ERROR! " + columns.length + " data columns for the " + colNames.size()
					+ " columns of a" + (isVector ? " vector" : " scalar") + " ancillary file");
		}

		Fits fits = new Fits();
		fits.addHDU(primaryHDU(headerCards));
		FitsFactory.setUseAsciiTables(isAscii);
		TableHDU<?> table;
		try {
			table = (TableHDU<?>) FitsFactory.hduFactory(columns);
		} finally {
			// back to the library's default
			FitsFactory.setUseAsciiTables(true);
		}
		for (int ii = 0; ii < colNames.size(); ii++) {
			table.setColumnName(ii, colNames.get(ii), null);
			if (colUnitList.get(ii) != null) table.setColumnMeta(ii, "TUNIT", colUnitList.get(ii), null);
		}
		fits.addHDU(table);
		FitsUtil.write(fits, outFile);
	}

	/**
	 * An ancillary file that holds only the header.
	 */
	public static void saveBlankAnciFits(List<AltPipelnEnum> fennebexConfig, String outFile,
			FitsHdr.FitsHdrBuilder hdrBuilder, FitsHeaderType hdrType) throws FitsException, IOException {
		hdrBuilder.setVbyHeaderTag(HeaderTag.PRODNAME, new File(outFile).getName());
		List<HeaderCard> headerCards = FitsHeaderFactory.getAnciHeader(hdrBuilder.build(), hdrType).createFitsHeader();
		Fits fits = new Fits();
		fits.addHDU(primaryHDU(headerCards));
		FitsUtil.write(fits, outFile);
		System.out.println("wrote blank ancillary fits file:" + outFile);
	}

	/**
	 * One ancillary file per product, the facets of polydata as rows. Sigmas come from the
	 * product's uncertainty type in cellData (FennebexCalcErrors), or are NaN with forceNan. A
	 * vector product (X of a normal or gravity vector) writes X, Y and Z into one file; its Y and Z
	 * entries are skipped. Products without data in cellData are skipped with a warning.
	 */
	public static void saveAnciFitsSetwithErrors(vtkPolyData polydata, List<AltPipelnEnum> fennebexConfig,
			FitsHdr.FitsHdrBuilder hdrBuilder, FitsHeaderType hdrType, Map<FennebexDataType, float[]> cellData,
			boolean forceNan, Collection<FennebexDataType> products, String basename)
			throws FitsException, IOException {
		Object[] facets = facetLLR(polydata);
		for (FennebexDataType product : products) {
			FennebexDataType[] vector = vectorOf(product);
			if (vector == null && isVectorPart(product)) continue;
			FennebexDataType[] parts = vector == null ? new FennebexDataType[] {product} : vector;
			boolean haveData = true;
			for (FennebexDataType part : parts) {
				if (!cellData.containsKey(part)) haveData = false;
			}
			if (!haveData) {
				System.out.println("WARNING! No data for " + product + ". Not writing its ancillary fits file!");
				continue;
			}
			Object[] columns = new Object[4 + 2 * parts.length];
			System.arraycopy(facets, 0, columns, 0, 4);
			for (int ii = 0; ii < parts.length; ii++) {
				columns[4 + 2 * ii] = cellData.get(parts[ii]);
				columns[5 + 2 * ii] = FennebexCalcErrors.errorForDataType(cellData, parts[ii], forceNan);
			}
			String colName = product.getAnciColName();
			if (vector != null) colName = colName.substring(0, colName.length() - 1);
			writeAnci(fennebexConfig, hdrBuilder, hdrType, product, basename, columns, colName, vector != null);
		}
	}

	/**
	 * As saveAnciFitsSetwithErrors without forced NaN sigmas; the layout is global when the
	 * configuration holds ANCIGLOBAL, else local. Vertex errors are written by saveAnciFitsbyVertex
	 * and are skipped here.
	 */
	public static void saveFennebexAnciFitsbyList(vtkPolyData polydata, List<AltPipelnEnum> fennebexConfig,
			FitsHdr.FitsHdrBuilder hdrBuilder, Map<FennebexDataType, float[]> cellData,
			List<FennebexDataType> products, String outfilePrefix) throws FitsException, IOException {
		List<FennebexDataType> facetProducts = new ArrayList<>(products);
		facetProducts.remove(FennebexDataType.VERTEX_ERROR);
		saveAnciFitsSetwithErrors(polydata, fennebexConfig, hdrBuilder, anciType(fennebexConfig), cellData, false,
				facetProducts, outfilePrefix);
	}

	/**
	 * Vertex error file from the point data of a local DTM: the sigma plane (HEIGHT_STDERR, else
	 * SIGMA) becomes the value of each vertex.
	 */
	public static void saveAnciFitsbyVertex(vtkPolyData polydata, List<AltPipelnEnum> fennebexConfig,
			FitsHdr.FitsHdrBuilder hdrBuilder, List<vtkFloatArray> pointDataArrays, String outfilePrefix)
			throws FitsException, IOException {
		vtkFloatArray sigmas = null;
		for (PlaneInfo plane : new PlaneInfo[] {PlaneInfo.SIGMA, PlaneInfo.HEIGHT_STDERR}) {
			for (vtkFloatArray array : pointDataArrays) {
				String name = array.GetName();
				if (name != null && (name.equalsIgnoreCase(plane.value()) || name.equalsIgnoreCase(plane.toString())))
					sigmas = array;
			}
		}
		if (sigmas == null) {
			System.out.println("WARNING! No sigma plane found. Not writing vertex error ancillary fits file!");
			return;
		}
		saveAnciFitsbyVertex2(polydata, fennebexConfig, hdrBuilder, sigmas, false, false,
				FennebexDataType.VERTEX_ERROR, outfilePrefix);
	}

	/**
	 * One row per vertex of polydata holding its sigma (NaN with forceSigmaNan); the sigma column
	 * is zero. DSIG_DEF records whether the sigma is along the radial vector or normal to the
	 * plane. The layout is global when the configuration holds ANCIGLOBAL.
	 */
	public static void saveAnciFitsbyVertex2(vtkPolyData polydata, List<AltPipelnEnum> fennebexConfig,
			FitsHdr.FitsHdrBuilder hdrBuilder, vtkFloatArray sigmaData, boolean radialSigma, boolean forceSigmaNan,
			FennebexDataType anciType, String basename) throws FitsException, IOException {
		int numPoints = (int) polydata.GetNumberOfPoints();
		int[] ids = new int[numPoints];
		float[] lats = new float[numPoints];
		float[] lons = new float[numPoints];
		float[] rads = new float[numPoints];
		float[] values = new float[numPoints];
		float[] sigmas = new float[numPoints];
		double[] pt = new double[3];
		for (int ii = 0; ii < numPoints; ii++) {
			polydata.GetPoint(ii, pt);
			LatLon llr = MathUtil.reclat(pt).toDegrees();
			ids[ii] = ii;
			lats[ii] = (float) llr.lat;
			lons[ii] = (float) llr.lon;
			rads[ii] = (float) llr.rad;
			values[ii] = forceSigmaNan ? Float.NaN : sigmaData.GetValue(ii);
		}
		hdrBuilder.setVbyHeaderTag(HeaderTag.DSIG_DEF,
				radialSigma ? "uncertainty along radial vector" : "uncertainty normal to plane");
		Object[] columns = {ids, lats, lons, rads, values, sigmas};
		writeAnci(fennebexConfig, hdrBuilder, anciType(fennebexConfig), anciType, basename, columns,
				anciType.getAnciColName(), false);
	}

	// ---------- helpers

	private static void writeAnci(List<AltPipelnEnum> fennebexConfig, FitsHdr.FitsHdrBuilder hdrBuilder,
			FitsHeaderType hdrType, FennebexDataType product, String basename, Object[] columns, String colName,
			boolean isVector) throws FitsException, IOException {
		String outFile = basename + "_" + product.getFileFrag() + ".fits";
		if (fennebexConfig.contains(AltPipelnEnum.PDSNAMING)) {
			File parent = new File(basename).getAbsoluteFile().getParentFile();
			outFile = new File(parent, PDSNamer.fennebexBaseName(hdrBuilder, product, fennebexConfig.contains(AltPipelnEnum.ANCIGLOBAL)) + ".fits").getPath();
		}
		hdrBuilder.setVbyHeaderTag(HeaderTag.MAP_NAME, product.getDesc());
		hdrBuilder.setVbyHeaderTag(HeaderTag.PRODNAME, new File(outFile).getName());
		List<HeaderCard> headerCards = FitsHeaderFactory.getAnciHeader(hdrBuilder.build(), hdrType).createFitsHeader();
		System.out.println("writing " + product + " to:" + outFile);
		boolean isAscii = fennebexConfig.contains(AltPipelnEnum.ANCITXTTABLE);
		saveAncillaryFits(columns, headerCards, outFile, isAscii, colName, product.getUnits(), product.getUnits(), isVector);
	}

	private static FitsHeaderType anciType(List<AltPipelnEnum> fennebexConfig) {
		boolean isGlobal = fennebexConfig.contains(AltPipelnEnum.ANCIGLOBAL);
		return isGlobal ? FitsHeaderType.ANCIGLOBALALTWG : FitsHeaderType.ANCILOCALALTWG;
	}

	/** X, Y, Z types of a vector product named by its X type, else null. */
	private static FennebexDataType[] vectorOf(FennebexDataType type) {
		switch (type) {
		case NORMAL_VECTOR_X:
			return new FennebexDataType[] {FennebexDataType.NORMAL_VECTOR_X, FennebexDataType.NORMAL_VECTOR_Y,
					FennebexDataType.NORMAL_VECTOR_Z};
		case GRAVITY_VECTOR_X:
			return new FennebexDataType[] {FennebexDataType.GRAVITY_VECTOR_X, FennebexDataType.GRAVITY_VECTOR_Y,
					FennebexDataType.GRAVITY_VECTOR_Z};
		default:
			return null;
		}
	}

	private static boolean isVectorPart(FennebexDataType type) {
		return type == FennebexDataType.NORMAL_VECTOR_Y || type == FennebexDataType.NORMAL_VECTOR_Z
				|| type == FennebexDataType.GRAVITY_VECTOR_Y || type == FennebexDataType.GRAVITY_VECTOR_Z;
	}

	/** Facet number, latitude, longitude (deg) and radius of each facet center. */
	private static Object[] facetLLR(vtkPolyData polydata) {
		int numCells = (int) polydata.GetNumberOfCells();
		int[] ids = new int[numCells];
		float[] lats = new float[numCells];
		float[] lons = new float[numCells];
		float[] rads = new float[numCells];
		vtkIdList idList = new vtkIdList();
		double[] pt = new double[3];
		for (int ii = 0; ii < numCells; ii++) {
			polydata.GetCellPoints(ii, idList);
			double[] center = new double[3];
			int numIds = (int) idList.GetNumberOfIds();
			for (int jj = 0; jj < numIds; jj++) {
				polydata.GetPoint(idList.GetId(jj), pt);
				for (int kk = 0; kk < 3; kk++)
					center[kk] += pt[kk] / numIds;
			}
			LatLon llr = MathUtil.reclat(center).toDegrees();
			ids[ii] = ii;
			lats[ii] = (float) llr.lat;
			lons[ii] = (float) llr.lon;
			rads[ii] = (float) llr.rad;
		}
		return new Object[] {ids, lats, lons, rads};
	}

	private static BasicHDU<?> primaryHDU(List<HeaderCard> headerCards) throws FitsException {
		Header header = new Header();
		header.setSimple(true);
		header.setBitpix(8);
		header.setNaxes(0);
		header.addValue("EXTEND", true, "Extensions are permitted");
		for (HeaderCard card : headerCards) {
			header.addLine(card);
		}
		return Fits.makeHDU(header);
	}
}
