/*
 * Computes tilt columns for one contiguous range of mesh cells and returns them as a TiltMap, so
 * ranges can run as separate Callable tasks. For each cell it records the cell's own tilt, gathers
 * the neighbourhood within tiltRadius and fits a plane to it. It passes that region to RegionTilt
 * for the mean normal and spread, then adds relative tilt, maximum height above the plane and
 * uncertainty columns. A per-task TiltCellInfo cache spans the whole mesh, so normals and areas of
 * cells shared between neighbourhoods are computed once per task.
 */
package fennebex.util;

import fennebex.tools.Shape2Tilt;

import java.awt.geom.Point2D;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;

import vtk.vtkIdList;
import vtk.vtkOctreePointLocator;
import vtk.vtkPolyData;

public class TiltCalculator implements Callable<TiltMap>
{
    private int thread;
    /**
     * Inclusive start and exclusive stop of the cell range this task handles; an empty or reversed
     * range produces no iterations.
     */
    private int startFacet;
    private int stopFacet;
    private vtkPolyData polydata;
    private vtkOctreePointLocator pointLocator;
    private double tiltRadius;
    /**
     * One row per mesh cell, indexed by cell id.
     */
    private double[][] normalUncertainty;
    /**
     * One value per mesh cell, indexed by cell id.
     */
    private double[] radiusUncertainty;
    private Shape2Tilt.TiltErrorEvaluation method;


    public TiltCalculator(int thread, 
      int startFacet, 
      int stopFacet, 
      vtkPolyData polydata,
      vtkOctreePointLocator pointLocator, 
      double tiltRadius, 
      double[][] normalUncertainty,
      double[] radiusUncertainty,
      Shape2Tilt.TiltErrorEvaluation method)
    {
        this.thread = thread;
        this.startFacet = startFacet;
        this.stopFacet = stopFacet;
        this.polydata = polydata;
        this.pointLocator = pointLocator;
        this.tiltRadius = tiltRadius;
        this.normalUncertainty = normalUncertainty;
        this.radiusUncertainty = radiusUncertainty;
        this.method = method;
    }

    @Override
    public TiltMap call() throws Exception
    {
        final int numCells = (int)polydata.GetNumberOfCells();

        TiltMap tiltMap = new TiltMap(startFacet, stopFacet);
        vtkIdList cellPointIDS = new vtkIdList();
        // Refilled by getRegionPolyData for each neighbourhood, then read by RegionTilt and
        // maxHeightAbovePlane within the same iteration.
        vtkIdList cellIDSCopiedList = new vtkIdList();
        //array for storing CELLID, NHAT, AREA
        TiltCellInfo cellArrayInfo = new TiltCellInfo(numCells);

        int pctComplete = 0;
        for(int cellID = startFacet; cellID < stopFacet; cellID++)
        {
            int i = cellID - startFacet;
            // Integer percentage that prints only when it rises, so the first cell (0%) prints
            // nothing and a range of 50 cells prints every 2%.
            if (pctComplete < (100 * i / (stopFacet - startFacet)))    //prints every 1%
            {
                pctComplete = 100 * i / (stopFacet - startFacet);
                System.out.printf("%s: Thread %d cell %d/%d (%d%% complete)\n", new Date(), thread, cellID, stopFacet, pctComplete);
            }
            CellInfo ci = CellInfo.getCellInfo(polydata, cellID, cellPointIDS, true);
            double[] radiusUncertaintyXYZ = new double[3];
            // Scales the cell centre by radiusUncertainty/radius, giving a vector along the centre
            // direction that serves as the per-axis radial uncertainty.
            MathUtil.vscl(radiusUncertainty[cellID]/ci.radius, ci.center, radiusUncertaintyXYZ);

            //add cell by cell
            tiltMap.add(cellID, Tilt.TILTDEG, ci.tiltDeg);
            tiltMap.add(cellID, Tilt.SIN_TILTDIR, Math.sin(Math.toRadians(ci.tiltDirDeg)));
            tiltMap.add(cellID, Tilt.COS_TILTDIR, Math.cos(Math.toRadians(ci.tiltDirDeg)));

            //note: for each cell, the local plane is generally different, here Plane Information is extracted for regionalPolyData.
            vtkPolyData regionalPolyData = TiltUtil.getRegionPolyData(pointLocator, polydata, ci.center, tiltRadius, cellIDSCopiedList);
            // With no neighbouring points, only the three columns above are set for this cell.
            if(regionalPolyData.GetNumberOfPoints()>0){
                double[] pointOnPlane = new double[3];
                // fitPlaneToPolyData also writes a point on the fitted plane into pointOnPlane,
                // which maxHeightAbovePlane needs.
                Rotation rot = PolyDataUtil2.fitPlaneToPolyData(regionalPolyData, pointOnPlane);
                RegionTilt regionTilt = new RegionTilt(regionalPolyData, rot, cellIDSCopiedList, cellArrayInfo);
                TiltStats tiltStats = regionTilt.createTiltStats(cellID, ci.center, ci.normal, ci.longitude,
                    cellIDSCopiedList, cellArrayInfo, normalUncertainty, radiusUncertaintyXYZ);

                tiltMap.add(cellID, Tilt.MEAN_TILT, tiltStats.getTiltMean());
                tiltMap.add(cellID, Tilt.TILT_STD, tiltStats.getTiltStd());
                tiltMap.add(cellID, Tilt.SIN_AVG_TILTDIR, Math.sin(Math.toRadians(tiltStats.getTiltDirMean())));
                tiltMap.add(cellID, Tilt.COS_AVG_TILTDIR, Math.cos(Math.toRadians(tiltStats.getTiltDirMean())));
                tiltMap.add(cellID, Tilt.TILTDIR_STD, tiltStats.getTiltDirSampleStd());

                // show the tilt relative to the average normal vector of regionalPolyData
                tiltMap.add(cellID, Tilt.REL_TILT, TiltUtil.basicTiltDeg(regionTilt.getNAvg(), ci.normal));

                // The difference is only used through sin and cos, so 350 - 10 = 340 behaves like
                // -20.
                double relativeTiltDirDeg = ci.tiltDirDeg - tiltStats.getTiltDirMean();
                tiltMap.add(cellID, Tilt.SIN_REL_TILTDIR, Math.sin(Math.toRadians(relativeTiltDirDeg)));
                tiltMap.add(cellID, Tilt.COS_REL_TILTDIR, Math.cos(Math.toRadians(relativeTiltDirDeg)));

                // Returns the height as x and its uncertainty as y.
                Point2D maxHt = TiltUtil.maxHeightAbovePlane(polydata, regionalPolyData, rot, pointOnPlane, cellIDSCopiedList, radiusUncertainty);
                tiltMap.add(cellID, Tilt.MAX_HT, maxHt.getX());
                tiltMap.add(cellID, Tilt.MAX_HT_UNCERT, maxHt.getY());

                // NOLAN takes the angle whose rise is twice this cell's radius uncertainty, over
                // the mean edge length of its three vertices; e.g. an uncertainty of 0.5 and a
                // mean edge of 1 give atan2(1, 1) = 45°.
                if(method == Shape2Tilt.TiltErrorEvaluation.NOLAN){
                    double[] tmp = new double[3];
                    MathUtil.vsub(ci.pt0,ci.pt1,tmp);
                    double meanEdgeLength = MathUtil.vnorm(tmp);
                    MathUtil.vsub(ci.pt1,ci.pt2,tmp);
                    meanEdgeLength += MathUtil.vnorm(tmp);
                    MathUtil.vsub(ci.pt2,ci.pt0,tmp);
                    meanEdgeLength += MathUtil.vnorm(tmp);
                    meanEdgeLength /= 3.0;
                    tiltMap.add(cellID, Tilt.TILT_UNCERT, Math.toDegrees(Math.atan2(2 * radiusUncertainty[cellID], meanEdgeLength)));
                } else {
                    // Otherwise combines, per axis and in quadrature, the normal uncertainty and
                    // the radial uncertainty vector, each weighted by MathUtil.getUncertainty, as
                    // RegionTilt does for the region.
                    double[] ddn = MathUtil.getUncertainty(ci.center, ci.normal);
                    double[] ddr = MathUtil.getUncertainty(ci.normal, ci.center);
                    double tiltUncertainty = 0.0;
                    for (int jj=0; jj<3; jj++) {
                        double term1 = ddn[jj]*normalUncertainty[cellID][jj];
                        double term2 = ddr[jj]*radiusUncertaintyXYZ[jj];
                        tiltUncertainty += term1*term1 + term2*term2;
                    }
                    tiltUncertainty = Math.sqrt(tiltUncertainty);
                    tiltMap.add(cellID, Tilt.TILT_UNCERT, Math.toDegrees(tiltUncertainty));
                }

                // RegionTilt leaves these uncertainties unconverted, so both are turned into
                // degrees here.
                tiltMap.add(cellID, Tilt.MEAN_TILT_UNCERT, Math.toDegrees(tiltStats.getMeanTiltUncertainty()));
                tiltMap.add(cellID, Tilt.REL_TILT_UNCERT, Math.toDegrees(tiltStats.getRelativeTiltUncertainty()));

                // Runs only after every use of this regionalPolyData, including RegionTilt and
                // maxHeightAbovePlane.
                CellInfo.removeKey(regionalPolyData);
            }
        }
   
        return tiltMap;
    }
}
