/*
 * Converts netCDF grid data read through OsirisNCDF into FITS files with nom.tam.fits.
 * orexNCToFits6 turns the whole data cube into a float cube of lat/lon/radius/xyz planes via
 * makeAllPlanes and labels the planes with PLANEn cards. ncToFits instead writes single planes as
 * separate HDUs. It fills their headers through missionToHDU, ncGlobalToHDU and modifyHDU, which
 * send netCDF attributes through ncVarToHeader or globalAttToHeader into attToCard, and
 * valsToString for multi-valued doubles. Several bad inputs end the JVM with System.exit(1)
 * instead of throwing.
 */
package fennebex.Fits;

import fennebex.netCDF.OreGrid;
import fennebex.netCDF.OsirisNCDF;
import fennebex.util.FitsUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.BufferedDataOutputStream;
import nom.tam.util.BufferedFile;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;

public class GriddedFits {

	GriddedFits() {

	}
	/**
	 * Double-brace initialization builds an anonymous LinkedHashMap subclass, so iteration follows
	 * the GridTags declaration order.
	 */
	static final LinkedHashMap<GridTags,String> tagDataType = new LinkedHashMap<GridTags,String>() {{
		put(GridTags.MISSION, "string");
		put(GridTags.HOSTNAME, "string");
		put(GridTags.INSTRU, "string");
		put(GridTags.IMGID, "string");
		put(GridTags.ROWS, "integer");
		put(GridTags.COLS, "integer");
	}};


	/**
	 * Create a Fits File with the first 6 planes of data converted from the input OREX netCDF file
	 * @param ncFname path to netCDF file
	 * @param fitsFname path to output fits file (not compressed)
	 * @throws FitsException
	 * @throws IOException
	 */
	public static void orexNCToFits6(String ncFname, String fitsFname) throws FitsException, IOException {
		OsirisNCDF oCDF = new OsirisNCDF(ncFname);
		// An invalid input file stops the process with status 1 before any FITS output is created.
		if (!oCDF.isGood) {
			System.err.println("ERROR! File:"+ ncFname + " is not a valid Osiris-Rex NETCDF File!");
			System.err.println("STOPPING WITH ERROR!");
			System.exit(1);
		}


		double[][][] ncCube = oCDF.getCube();
		float[][][] fullSet = makeAllPlanes(ncCube, oCDF.getPlane2ID());

		Fits f = new Fits();
		// The HDU type and BITPIX are inferred from the float[][][] array, so the planes are
		// stored as 32-bit floats.
		BasicHDU hdu = FitsFactory.HDUFactory(fullSet);
	    // Add basic/core metadata for this HDU which needs to be done before writing
		int planeCounter = 1;
		// Cards are numbered PLANE1, PLANE2, … in the iteration order of first6HTags, so that
		// order decides which plane each card describes.
		for (PlaneInfo plane : PlaneInfo.first6HTags) {
			String fitsKey =  "PLANE"+planeCounter;
			hdu.getHeader().addValue(fitsKey, plane.value(), plane.comment());
			planeCounter += 1;
		}



		f.addHDU(hdu);
		// The file is opened "rw" and closed right after the write, which flushes the buffered
		// output.
		BufferedFile bf = new BufferedFile(fitsFname,"rw");
		f.write(bf);
		bf.close();
	}

	/**
	 * The 2D image is copied into a 1×rows×cols cube so it is written as one plane; image[0] sets
	 * the column count, so the image needs at least one row and rows of equal length.
	 */
	public static void writeImgPlane(BufferedFile buffFile, double[][] image) throws IOException {

		int numRows = image.length;
		int numCols = image[0].length;
		double[][][] imgPlane = new double[1][numRows][numCols];
		for (int rowi = 0 ; rowi < numRows ; rowi += 1) {
			for (int coli = 0 ; coli < numCols ; coli +=1) {
				imgPlane[0][rowi][coli] = image[rowi][coli];
			}
		}

		buffFile.writeArray(imgPlane);

	}

	public static double[][][] makellrxyz(OsirisNCDF oCDF) {
		double[][][] outPlanes = new double[1][1][1];
		return(outPlanes);
	}

	/**
	 * Only the first HDU, which becomes the primary HDU, gets the mission and global-attribute
	 * cards; the later HDUs get only the variable cards and the IMGID/ROWS/COLS cards.
	 */
	public static void ncToFits(String ncFname, String fitsFname) throws FitsException {

		OsirisNCDF oCDF = new OsirisNCDF(ncFname);

		double planeImg[][] = oCDF.getPlaneImg(oCDF.getPlane0ID());
		int imgRows = planeImg.length;
		System.out.println("plane0 rows:"+String.valueOf(imgRows));
		int imgCols = planeImg[0].length;
		System.out.println("plane0 cols:"+String.valueOf(imgCols));

		Fits fitFile = new Fits();
		BasicHDU basicHDU = Fits.makeHDU(planeImg);

		OreGrid planeID = oCDF.getPlane0ID();
		missionToHDU(basicHDU );
		ncGlobalToHDU(basicHDU, oCDF );
		modifyHDU(basicHDU, oCDF, planeID.stringName() );
		fitFile.addHDU(basicHDU);

		// The second HDU is built from the same plane-0 image and plane-0 variable name as the
		// primary HDU.
		BasicHDU plane1HDU = Fits.makeHDU(planeImg);

		modifyHDU(plane1HDU, oCDF, planeID.stringName() );
		fitFile.addHDU(plane1HDU);


		// plane 3 has 1d lat lon grid
		planeID = oCDF.getPlane1ID();
		// make1D2D returns a 2D array, so plane 1 can be written as an image HDU like plane 0.
		planeImg = oCDF.make1D2D(planeID);
		BasicHDU plane2HDU = Fits.makeHDU(planeImg);

		modifyHDU(plane2HDU, oCDF, planeID.stringName() );
		fitFile.addHDU(plane2HDU);

		// try-with-resources closes the stream even if the write fails; the IOException is printed
		// and rethrown as a FitsException carrying only the message.
		try (BufferedDataOutputStream outStream = new BufferedDataOutputStream(new FileOutputStream(fitsFname))) {
			fitFile.write(outStream);

		} catch (IOException e) {
			System.err.println("ERROR trying to write fits file:"+ fitsFname);
			e.printStackTrace();
			throw new FitsException("ERROR trying to write fits file:"+ fitsFname);
		}

	}

	/*
	 *
	 * Add and modify cards in the primary header
	 */
	public static void appendToHDU(BasicHDU basicHDU, OsirisNCDF oNcdf, String ncVarName) throws HeaderCardException {

		// Does the same as modifyHDU's variable step, but adds no IMGID/ROWS/COLS cards.
		Header defHeader = basicHDU.getHeader();
		String fitsComment = "ncdf var attribute";
		ncVarToHeader(oNcdf, ncVarName, defHeader, fitsComment);

	}

	public static float[][][] makeAllPlanes(double[][][] indata, OreGrid plane2) {
		double [][][] allPlanes = null;

		// A RADIUS plane means the cube holds lat/lon/radius, and a Z plane means it holds x/y/z;
		// both are expanded to the combined llrxyz set, and any other plane ID ends the process.
		if (plane2.equals(OreGrid.RADIUS)) {
			System.out.println("plane2 is "+plane2.name() +". calling llr2llrxyz");
			allPlanes = FitsUtil.llr2llrxyz(indata);

		} else if (plane2.equals(OreGrid.Z)) {
			System.out.println("plane2 is "+plane2.name() +". calling xyz2llrxyz");
			allPlanes = FitsUtil.xyz2llrxyz(indata);
		} else {
			System.err.println("Error! Could not parse plane2, therefore cannot makeAllPlanes!");
			System.err.println("Stopping with error!");
			System.exit(1);
		}

		// The sizes come from the first sub-arrays, so the cube returned by FitsUtil must be
		// rectangular.
		int iLen = allPlanes.length;
		int jLen = allPlanes[0].length;
		int kLen = allPlanes[0][0].length;

		float[][][] floatPlanes = new float[iLen][jLen][kLen];
		for (int i = 0; i < iLen ; i+=1) {
			for (int j = 0; j < jLen ; j+=1) {
				for (int k = 0; k < kLen ; k+=1) {
					// Narrowing to float keeps only about 7 significant digits of each value.
					floatPlanes[i][j][k] = (float)allPlanes[i][j][k];
				}
			}
		}

		return(floatPlanes);

	}
	public static void missionToHDU (BasicHDU basicHDU ) throws HeaderCardException {
		Header defHeader = basicHDU.getHeader();

		for (GridTags tag : GridTags.missionTags) {
			HeaderCard card =  null;
			
			// Each mission tag gets a constant value from getMissVal, so these cards are the same
			// for every file.
			card = new HeaderCard(tag.fitsName(), tag.getMissVal(), tag.fitsComment());
			
			if (card != null) {
				defHeader.addLine(card);
			}
		}
	}
	public static void ncGlobalToHDU (BasicHDU basicHDU, OsirisNCDF oNcdf ) throws HeaderCardException {
		Header defHeader = basicHDU.getHeader();

		String fitsComment = "ncdf global attribute";

		// Each global attribute is turned into one header card with the shared comment.
		for (Attribute att : oNcdf.getGlobalAtts() ) {
			globalAttToHeader(att, defHeader, fitsComment);
		}
	}

	public static void modifyHDU (BasicHDU basicHDU, OsirisNCDF oNcdf, String ncVarName) throws HeaderCardException {

		Header defHeader = basicHDU.getHeader();
		String fitsComment = "ncdf var attribute";
		// add plane info fields
		ncVarToHeader(oNcdf, ncVarName, defHeader, fitsComment);


		// mutaTags holds IMGID through COLS; ROWS and COLS come from oNcdf's image size, not from
		// the array inside this HDU.
		for (GridTags tag : GridTags.mutaTags) {
			String dataType = tagDataType.get(tag);
			HeaderCard card =  null;
			switch(tag) {
				case IMGID:
					card = new HeaderCard(tag.fitsName(), "MyImageID", tag.fitsComment());
					break;
				case ROWS:
					card = new HeaderCard(tag.fitsName(), oNcdf.getImgRows(), tag.fitsComment());
					break;
				case COLS:
					card = new HeaderCard(tag.fitsName(), oNcdf.getImgCols(), tag.fitsComment());
					break;
				default:
					break;
			}
			if (card != null) {
				defHeader.addLine(card);
			}
		}



	}

	public static void globalAttToHeader(Attribute att, Header header, String fitsComment) {
		DataType dataType = att.getDataType();
		String name = att.getFullName();

		// FITS keywords hold at most 8 characters, so for example "history_note" becomes
		// "HISTORY_".
		String fitsName = name.substring(0, Math.min(name.length(), 8));
		fitsName = fitsName.toUpperCase();
		HeaderCard card = attToCard(fitsName, att, fitsComment);
		
		if (card != null) {
			header.addLine(card);
		} else {
			System.out.println("Warning! attribute:" + name + " not added to HDU!");
		}

	}

	public static void ncVarToHeader(OsirisNCDF oNcdf, String ncVarname, Header header, String fitsComment) {
		System.out.println("trying to add variable:" + ncVarname);
		List<Attribute> varAtts = oNcdf.getVarAtts(ncVarname);
		if (varAtts == null) {
			System.out.println("ERROR! Could not find variable:"+ncVarname +" in the netcdf file!");
		} else {
			int index = 0;
			for (Attribute att : varAtts) {
				String name = att.getFullName();
				String fitsName = name.toUpperCase();
				boolean addAtt = true;


				// "long_name" maps to NCNAME and "actual_range" to DATARNG; names starting with
				// underscores, such as "_FillValue", are skipped.
				if (fitsName.equals("LONG_NAME")) {
					// long_name becomes the NCNAME keyword
					fitsName = "NCNAME";
				} else {

					// attributes starting with an underscore are skipped
					Pattern p = Pattern.compile("^_+.*");
					Matcher m = p.matcher(fitsName);
					if ( m.matches() ) {
						System.out.println("Skipping attribute:"+fitsName +" will not add to HDU Header!");
						addAtt = false;
					} else if (fitsName.equals("ACTUAL_RANGE")) {
						fitsName = "DATARNG";
					}
				}

				// The name is cut to 7 characters so that a one-digit suffix fits in 8, e.g.
				// "scale_factor" → "SCALE_F" → "SCALE_F0".
				fitsName = fitsName.substring(0, Math.min(fitsName.length(), 7));

				if (addAtt) {
					// make sure fits keyword does not exist, if it does, find one that doesn't
					String baseName = fitsName; // save what we got
					 // index is shared across the loop and only grows on a collision: if "UNITS0"
					 // already exists, "UNITS1" is tried, and later attributes start from 1.
					 fitsName = baseName + String.valueOf(index); // tack on an index as another possible name
					boolean nameExists = header.containsKey(fitsName); // see if just added name Exists
					while (nameExists) {
						index += 1;  // increment index
						fitsName = baseName + String.valueOf(index); // try a different index
						nameExists = header.containsKey(fitsName); // see if it is available now
					}
				} // if (addAtt)

				if (addAtt) {
					HeaderCard card = null;
					card = attToCard(fitsName, att, fitsComment);
					header.addLine(card);
				}
			}
		}

	}


	public static HeaderCard attToCard(String cardName, Attribute attribute, String cardComment) {

		DataType attType = attribute.getDataType();

		HeaderCard card = null;

		System.out.println("cardName:" + cardName);

		try {
			switch(attType) {
			case STRING:
				System.out.println("datatype: string");
				// Only the first value of a string attribute is written.
				String valS = (String) attribute.getValue(0); // value is always the first?
				int stringLen = cardName.length() + cardComment.length();
				// This caps keyword, comment and value at 70 characters; e.g. "NCNAME0" (7) plus
				// "ncdf var attribute" (18) leaves 45 characters for the value.
				int maxValLen = 70 - stringLen;
				String fitsVal = valS.substring(0, Math.min(valS.length(), maxValLen));
				card = new HeaderCard(cardName, fitsVal, cardComment);

				break;
			case DOUBLE:
				int numVals = attribute.getLength();
				// A multi-valued double becomes one comma-separated string card, while a single
				// value stays a numeric card.
				if (numVals > 1) {
					valS = valsToString(cardName, cardComment, attribute, attType, numVals);
					card = new HeaderCard(cardName, valS, cardComment);
				} else {
					double valD = (Double) attribute.getValue(0); // value is always the first?
					card = new HeaderCard(cardName, valD, cardComment);
					System.out.println("datatype: double");
				}


				break;
			case INT:

				// As with strings, only the first int value is used.
				int valI = (Integer) attribute.getValue(0); // value is always the first?
				card = new HeaderCard(cardName, valI, cardComment);
				System.out.println("datatype: int");

				break;
			// Any other type, such as FLOAT or SHORT, ends the process.
			default:
				System.err.println("ERROR! Attribute type:" + attType.toString() + " not recognized by attToCard()! Stopping with error...");
				System.exit(1);

				break;
			}
		} catch (HeaderCardException e) {

			e.printStackTrace();
		}


		return card;
	}

	public static String valsToString(String keyword, String comment, Attribute attribute, DataType dType, int numVals) {
		StringBuilder sb = new StringBuilder();
		String delim = ",";

		for (int ii = 0 ; ii < numVals; ii +=1) {
			String ithValS = "";
			switch(dType) {
				case DOUBLE:
					double dval = (Double) attribute.getValue(ii);
					ithValS = Double.toString(dval);
					// Values longer than 15 characters are reformatted; e.g. 0.12345678901234567
					// becomes "0.1234568" left-padded with spaces to width 15.
					if (ithValS.length() > 15) {
						ithValS = String.format("%15.7f", dval);
					}
					break;
				case INT:
					int ival = (Integer) attribute.getValue(ii);
					ithValS = String.valueOf(ival);
					if (ithValS.length() > 15) {
						ithValS = String.format("%15d", ival);
					}
					break;
				default:
					break;
			}

			// Empty strings from unhandled types are skipped, and a comma follows every value
			// except the last index.
			if (ithValS.length() > 0) {
				sb.append(ithValS);
				if (ii < numVals - 1) {
					sb.append(delim);
				}
			}
		}

		String valuesS = sb.toString();
		int recLen = keyword.length() + comment.length() + valuesS.length();
		// If the record is too long, the padding added by the %15 formats is stripped and the
		// length is checked again; if it is still over 80, the process ends.
		if (recLen > 80) {
			// remove any white space
			valuesS = valuesS.replaceAll("\\s", "");
			recLen = keyword.length() + comment.length() + valuesS.length();
			if (recLen > 80) {
				System.err.println("ERROR! Attribute values for "+attribute.getFullName() +
						 "are too long:"+valuesS+". Stopping with error!");
				System.exit(1);
			} // values too long
		}

		// An empty value list ends the process rather than writing an empty card.
		if ( valuesS.length() < 1) {
			System.err.println("ERROR! Attribute values for "+attribute.getFullName() +
					 "are nonexistent:'"+valuesS+"'. Stopping with error!");
			System.exit(1);
		}

		return valuesS;
	}

}
