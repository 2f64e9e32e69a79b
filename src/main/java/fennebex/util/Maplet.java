package fennebex.util;

import fennebex.Fits.PlaneInfo;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import spice.basic.Matrix33;
import spice.basic.Vector3;

import vtk.vtkGenericCell;
import vtk.vtkPolyData;
import vtk.vtksbCellLocator;

/**
 * A Maplet is a HalfPlateRegionMap. This class is a mix of functionality
 * between objects needed for Mapolas and objects needed for general completeness.
 *
 * Once you read in a maplet, if you are using it for general purposes, you should remove any
 * planes that you will not be using. For a map, you will know the plane you want to use.
 * Hence, you can recompute the extra data values in the map from your selected plane.
 */

public class Maplet {
	private double[] center;
	private double[] normal;
	private vtksbCellLocator boundaryLocator;
	private vtkGenericCell genericCell;
	private vtkPolyData boundary;
	// Note, I always encapsulate the base data used by the maplet in a
	// vtkPoly
	private vtkPolyData mapletPolyData;

	// These are the base data elements used by the half plate region map
	// standard
	// This holds the scale size
	private float scale;
	// This is half the size. This needs to turn into the full size
	// i.e. 2*halfsize+1
	private short halfsize;
	// Landmark position
	private float[] landmark;
	private float[] ux;
	private float[] uy;
	private float[] uz;
	// This is the scale
	private float hscale;

	// Locate the map info
	private HashMap<PlaneInfo, double[][]> dataMap;

	/**
	 * Used only by readMapletFromFile. The landmark, axis arrays and dataMap exist only on this
	 * path. The OBJ constructor leaves them null, so translate, rotate, addLocationPlanes,
	 * getPlane and writeMaplet need a maplet read from a binary file.
	 */
	private Maplet() {
		center = new double[3];
		center[0] = 0;
		center[1] = 0;
		center[2] = 0;
		normal = new double[3];
		normal[0] = 0;
		normal[1] = 0;
		normal[2] = 1;
		landmark = new float[3];
		ux = new float[3];
		uy = new float[3];
		uz = new float[3];
		dataMap = new HashMap<PlaneInfo, double[][]>();
	}

	// Construct the file from a vtkPolyData file
	public Maplet(String mapolaOBJFile) throws Exception {
		// First, load the PolyData
		mapletPolyData = PolyDataUtil.loadOBJShapeModel(mapolaOBJFile);
		center = PolyDataUtil2.computePolyDataCentroid(mapletPolyData);
		normal = PolyDataUtil2.computeMeanPolyDataNormal(mapletPolyData);
		// The normal is made unit length because searchForPointsInsideMaplet offsets ray origins
		// by size times the normal.
		MathUtil.unorm(normal, normal);

		// Only the boundary edges go into the locator, so getDistanceToBoundary measures distance
		// to the maplet's rim, not to its interior.
		boundary = new vtkPolyData();
		PolyDataUtil.getBoundary(mapletPolyData, boundary);
		boundaryLocator = new vtksbCellLocator();
		boundaryLocator.FreeSearchStructure();
		boundaryLocator.SetDataSet(boundary);
		boundaryLocator.CacheCellBoundsOn();
		boundaryLocator.AutomaticOn();
		boundaryLocator.BuildLocator();
		genericCell = new vtkGenericCell();

	}

	/**
	 * Needs the locator built by the OBJ constructor. The distance is recomputed from the closest
	 * point rather than taken from dist2.
	 */
	private double getDistanceToBoundary(double point[]) {

		double[] closestPoint = new double[3];
		int[] cellId = new int[1];
		int[] subId = new int[1];
		double[] dist2 = new double[1];
		boundaryLocator.FindClosestPoint(point, closestPoint, genericCell, cellId, subId, dist2);
		return (MathUtil.distanceBetween(point, closestPoint));

	}

	/**
	 * Searches a database file for points that are likely to give matching rays and
	 * returns a list of them
	 * 
	 * @param sqlfile
	 * @param smallBodyModel
	 * @param minDistanceToBoundary
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Database.Record> searchForPointsInsideMaplet(String sqlfile, SmallBodyModel smallBodyModel,
			double minDistanceToBoundary) throws Exception {
		SmallBodyModel mapolaModel = new SmallBodyModel(mapletPolyData);

		System.out.println(normal[0] + " " + normal[1] + " " + normal[2]);
		double size = mapolaModel.getBoundingBoxDiagonalLength();
		AbstractEllipsePolygonModel.EllipsePolygon region = new AbstractEllipsePolygonModel.EllipsePolygon(20,
				"Selection", new int[] {0, 0, 0}, AbstractEllipsePolygonModel.Mode.CIRCLE_MODE, 0);
		// Only the region's bounds are used, to choose the cubes whose records the database
		// returns.
		region.updatePolygon(smallBodyModel, center, size, 1., 0.);
		// Get the cubes that intersect with the region and search within those cubes
		// for overlap
		// with other regions
		TreeSet<Integer> cubeList = smallBodyModel
				.getIntersectingCubes(new BoundingBox(region.interiorPolyData.GetBounds()));

		// Create the database
		Database database = new Database(sqlfile, cubeList);
		ArrayList<Database.Record> matchingRecords = new ArrayList<Database.Record>();
		long resultSetSize = 0;
		// get the list
		Database.Record record = null;
		// resultSetSize is both the record index and, after the loop, the count. The loop ends at
		// the first null record.
		while ((record = database.get(resultSetSize)) != null) {
			resultSetSize++;
			// Compute ray
			double pt[] = record.pt;
			// The ray starts one bounding box diagonal above the record point along the normal and
			// is cast back down, so the maplet is reached even where its surface lies above the
			// point.
			double origin[] = { pt[0] + size * normal[0], pt[1] + size * normal[1], pt[2] + size * normal[2] };
			double direction[] = new double[3];
			direction[0] = -normal[0];
			direction[1] = -normal[1];
			direction[2] = -normal[2];

			double intersectPoint[] = new double[3];
			int cellId = mapolaModel.computeRayIntersection(origin, direction, intersectPoint);
			// A negative cell id means the ray missed the maplet, and the record is dropped.
			if (cellId >= 0) {
				// If boundary larger than minDistanceToBoundary, then add the record
				// Otherwise we delete it
				double distanceToBoundary = getDistanceToBoundary(intersectPoint);
				// Records closer to the rim than minDistanceToBoundary are dropped, keeping only
				// points well inside.
				if (distanceToBoundary >= minDistanceToBoundary) {
					matchingRecords.add(record);
				}
			}
		}

		System.out.println("Number matching points to sql query: " + resultSetSize);
		System.out.println("Number matching points to mapola: " + matchingRecords.size());
		database.close();
		return matchingRecords;
	}

	/**
	 * This method constructs a maplet from a file. Note I assume the file is
	 * in a standard format
	 * 
	 * @param mapletFile
	 * @return
	 */
	public static Maplet readMapletFromFile(String mapletFile) {
		// I/O errors are only printed, so a missing or short file still yields a Maplet, possibly
		// without HEIGHT and ALBEDO planes.
		Maplet maplet = new Maplet();
		maplet.readMapletFile(mapletFile);
		return maplet;

	}

	private void readMapletFile(String mapletFile) {
		// Header layout in 1-based byte positions: 1-6 unused, 7-10 scale, 11-12 halfsize, 13-15
		// unused, 16-27 landmark, 28-63 ux, uy, uz, 64-67 hscale, 68-72 unused. The grid starts at
		// byte 73.
		try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(mapletFile)));) {
			// First skip 6 bytes that are not interesting
			// for any current projects
			// Fortran is 1 based index!
			is.readByte();
			is.readByte();
			is.readByte();
			is.readByte();
			is.readByte();
			is.readByte();
			// scale is read in DataInputStream's big-endian order. halfsize alone goes through
			// MathUtil.swap, matched by the same call in writeMaplet.
			scale = is.readFloat();
			// Halfsize is a short
			halfsize = MathUtil.swap(is.readShort());

			is.readByte();
			is.readByte();
			is.readByte();
			// Next is the landmark position vector
			landmark[0] = is.readFloat();
			landmark[1] = is.readFloat();
			landmark[2] = is.readFloat();
			// Next are the ux, uy and uz vectors
			ux[0] = is.readFloat();
			ux[1] = is.readFloat();
			ux[2] = is.readFloat();

			uy[0] = is.readFloat();
			uy[1] = is.readFloat();
			uy[2] = is.readFloat();
			uz[0] = is.readFloat();
			uz[1] = is.readFloat();
			uz[2] = is.readFloat();

			// Finally we have an hscale.
			// TODO: Rename
			hscale = is.readFloat();
			// The float at bytes 68-71 is read only to skip it.
			is.readFloat();
			// Finally one more byte to discard
			is.readByte();
			// Now we read in the (2*halfsize+1) x (2*halfsize+1) grid of data values
			int totalsize = 2 * halfsize + 1;
			// Height and albedo planes
			double data[][][] = new double[2][totalsize][totalsize];
			// The outer index i runs along ux and j along uy, as addLocationPlanes uses them,
			// offset by halfsize to index from 0. For halfsize 2 the grid is 5 by 5, or 75 bytes.
			for (int i = -halfsize; i <= halfsize; i++) {
				for (int j = -halfsize; j <= halfsize; j++) {
					// Each cell is 3 bytes: a signed short in units of scale times hscale, then an
					// unsigned albedo byte in hundredths. With scale 2 and hscale 0.5, a stored 400
					// gives height 400.0, and albedo byte 37 gives 0.37.
					double h = is.readShort() * scale * hscale;
					data[0][i + halfsize][j + halfsize] = h;
					double albedo = is.readUnsignedByte();
					albedo /= 100.;
					data[1][i + halfsize][j + halfsize] = albedo;
				}
			}

			// Place heights and albedos into map
			dataMap.put(PlaneInfo.HEIGHT, data[0]);
			dataMap.put(PlaneInfo.ALBEDO, data[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a plane
	 * 
	 * @param plane Type of plane
	 * @param file  Filename
	 */
	public void addPlane(PlaneInfo plane, String file) {
		// The file holds (2*halfsize+1)^2 big-endian floats in the grid's i, j order. An existing
		// plane is overwritten in place, so arrays already returned by getPlane see the new
		// values. A short file leaves it partly overwritten.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			double data[][] = dataMap.get(plane);
			if (data == null) {
				int totalsize = 2 * halfsize + 1;
				data = new double[totalsize][totalsize];
				dataMap.put(plane, data);
			}
			for (int i = -halfsize; i <= halfsize; i++) {
				for (int j = -halfsize; j <= halfsize; j++) {
					data[i + halfsize][j + halfsize] = dis.readFloat();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Adds location planes. Should be called after translation or rotation.
	 * 
	 */
	public void addLocationPlanes() {
		// X, Y, Z derive from landmark, axes and heights, so this must rerun after any change to
		// them; translate and rotate do so. Requires the HEIGHT plane.
		int totalsize = 2 * halfsize + 1;
		int numPlanes=6;
		// Lat Lon Rad X Y Z
		double data[][][] = new double[numPlanes][totalsize][totalsize];
		// First reinitialize the center data
		for (int k=0;k<3;k++) {
			// center is accumulated below, so it is zeroed first.
			center[k]=0;
		}
		double hArray[][] = dataMap.get(PlaneInfo.HEIGHT);
		// Iterate over the height values and create a point.
		for (int i = -halfsize; i <= halfsize; i++) {
			for (int j = -halfsize; j <= halfsize; j++) {

				double h=hArray[i + halfsize][j + halfsize];
				int n=0;
				double p[] = new double[3];
				// Grid point = landmark + i*scale*ux + j*scale*uy + h*uz. For scale 2, i = 1, j =
				// 0, h = 3 this is landmark + 2*ux + 3*uz.
				p[0] = landmark[0] + i * scale * ux[0] + j * scale * uy[0] + h * uz[0];
				p[1] = landmark[1] + i * scale * ux[1] + j * scale * uy[1] + h * uz[1];
				p[2] = landmark[2] + i * scale * ux[2] + j * scale * uy[2] + h * uz[2];
				LatLon llr = MathUtil.reclat(p).toDegrees();
				data[n++][i + halfsize][j + halfsize] = llr.lat;
				data[n++][i + halfsize][j + halfsize] = llr.lon;
				data[n++][i + halfsize][j + halfsize] = llr.rad;
				data[n++][i + halfsize][j + halfsize] = p[0];
				data[n++][i + halfsize][j + halfsize] = p[1];
				data[n++][i + halfsize][j + halfsize] = p[2];
				// Now add it to the center data
				for (int k=0;k<3;k++) {
					center[k]+=p[k];
				} 
			}
		}
		// Compute the center
		for (int i=0;i<3;i++) {
			// Mean over all grid points; for halfsize 1 the sum is divided by 9.
			center[i]/=((2*halfsize+1)*(2*halfsize+1));
		}

		int n = 0;
		// The put order must match the fill order above: lat, lon, rad, then x, y, z.
		dataMap.put(PlaneInfo.LAT, data[n++]);
		dataMap.put(PlaneInfo.LON, data[n++]);
		dataMap.put(PlaneInfo.RAD, data[n++]);

		dataMap.put(PlaneInfo.X, data[n++]);
		dataMap.put(PlaneInfo.Y, data[n++]);
		dataMap.put(PlaneInfo.Z, data[n++]);

	}

	public double[][] getPlane(PlaneInfo plane) {
		return dataMap.get(plane);
	}

	
	
	/**
	 * Applies a translation to the Maplet and recomputes the location planes
	 * @param v
	 */
	public void translate(Vector3 v) {
		// landmark stays float, so each translation passes through double and is rounded back to
		// float.
		Vector3 l = new Vector3(landmark[0], landmark[1], landmark[2]);
		l = l.add(v);
		double []tmp = l.toArray();
		for (int i=0;i<3;i++) {
			landmark[i]=(float) tmp[i];
		}
		addLocationPlanes();
	}
	
	private void rotateArray(float arr[],Matrix33 rotation) {
		Vector3 v = new Vector3(arr[0],arr[1],arr[2]);
		v=rotation.mxv(v);
		double tmp[] = v.toArray();
		for (int i=0;i<3;i++) {
			arr[i]=(float)tmp[i];
		}
	}
	
	/**
	 * Applies a rotation to the landmark and the ux, uy, uz vectors and
	 * recomputes the location planes
	 * @param rotation
	 */
	public void rotate(Matrix33 rotation) {
		// The landmark is rotated with the axes, so the rotation is about the body origin, not the
		// landmark. Heights lie along uz and need no change.
		rotateArray(landmark,rotation);
		rotateArray(ux,rotation);
		rotateArray(uy,rotation);
		rotateArray(uz,rotation);
		addLocationPlanes();
	}

	/**
	 * Writes out the maplet file to filename
	 * 
	 * @param filename
	 */
	public void writeMaplet(String filename) {
		// Writes the same 72-byte header readMapletFile reads. The byte loops count 1-based
		// positions 1-6, 13-15 and 68-72.
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));) {
			// First write 6 bytes that are not interesting
			// for any current projects
			// Fortran is 1 based index!
			for (int i = 1; i < 7; i++) {
				dos.writeByte(0);
			}

			dos.writeFloat(scale);
			// Halfsize is a short
			dos.writeShort(MathUtil.swap(halfsize));

			for (int i = 13; i < 16; i++) {
				dos.writeByte(0);
			}
			// Next is the landmark position vector
			for (int i = 0; i < 3; i++) {
				dos.writeFloat(landmark[i]);
			}
			// Next are the ux, uy and uz vectors
			for (int i = 0; i < 3; i++) {
				dos.writeFloat(ux[i]);
			}
			for (int i = 0; i < 3; i++) {
				dos.writeFloat(uy[i]);
			}
			for (int i = 0; i < 3; i++) {
				dos.writeFloat(uz[i]);
			}

			// Finally we have an hscale.
			// TODO: Rename
			dos.writeFloat(hscale);
			// Finally 5 more bytes to discard
			// Total bytes to this point is 68. So far so good
			for (int i = 68; i < 73; i++) {
				dos.writeByte(0);
			}

			// Finally, write out the data
			double height[][] = dataMap.get(PlaneInfo.HEIGHT);
			// HEIGHT and ALBEDO must both exist; other planes are not written.
			double albedo[][] = dataMap.get(PlaneInfo.ALBEDO);
			// Now we write out the (2*halfsize+1) x (2*halfsize+1) grid of data values
			for (int i = -halfsize; i <= halfsize; i++) {
				for (int j = -halfsize; j <= halfsize; j++) {
					// Inverse of the read scaling, rounded to the nearest unit. writeShort keeps
					// only the low 16 bits. Albedo is written as rounded hundredths.
					int heightShort = (int) Math.round(height[i + halfsize][j + halfsize] / scale / hscale);
					dos.writeShort(heightShort);
					int albedoByte = (int) Math.round(albedo[i + halfsize][j + halfsize] * 100);
					dos.writeByte(albedoByte);
				}
			}

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("scale: " + scale + "\n");
		buffer.append("halfsize: " + halfsize + "\n");
		// "V" labels the landmark vector.
		buffer.append("V: ");
		for (float f : landmark) {
			buffer.append(String.format("%f ", f));
		}
		buffer.append("\n");

		buffer.append("ux: ");
		for (float f : ux) {
			buffer.append(String.format("%f ", f));
		}
		buffer.append("\n");
		buffer.append("uy: ");
		for (float f : uy) {
			buffer.append(String.format("%f ", f));
		}
		buffer.append("\n");
		buffer.append("uz: ");
		for (float f : uz) {
			buffer.append(String.format("%f ", f));
		}
		buffer.append("\n");
		buffer.append("hscale: " + hscale + "\n");

		return buffer.toString();
	}

	public static void main(String[] args) {
		// Round trip: the two printed headers should match if read and write agree. tmp.map lands
		// in the working directory.
		Maplet maplet = Maplet.readMapletFromFile(args[0]);
		System.out.print(maplet.toString());
		maplet.writeMaplet("tmp.map");

		Maplet maplet2 = Maplet.readMapletFromFile("tmp.map");
		System.out.print(maplet2.toString());

	}

}
