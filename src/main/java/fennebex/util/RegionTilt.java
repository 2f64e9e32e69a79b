/*
 * Computes, for one neighbourhood of mesh cells, an area-weighted mean normal and then statistics
 * of how each cell's normal tilts around it. The constructor walks the region's cells. It fills or
 * reads a shared TiltCellInfo cache of normals and areas, and weights each area with
 * computeCellNProjArea using the fitted-plane Rotation. createTiltStats must run after that
 * constructor, with the same cache and id list, because it throws for any cell left unfilled. It
 * then gathers per-cell tilt spreads and uncertainty estimates into a TiltStats.
 */
package fennebex.util;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.stat.descriptive.StatisticalSummaryValues;

import vtk.vtkIdList;
import vtk.vtkPolyData;

public class RegionTilt {
    /**
     * Stays {0,0,0} when the region has no points, so isValid(nAvg) is false and createTiltStats
     * returns an empty TiltStats.
     */
    private double[] nAvg = {0.0, 0.0, 0.0};
    private vtkPolyData regionalPolyData = null;
    /**
     * Used only by computeCellNProjArea, to weight each cell's area.
     */
    private Rotation rot;

    /**
     * cellIDSCopiedList must hold, at position ii, the mesh-wide cell number of the region's ii-th
     * cell. That number keys the cache, while ii itself is used to read geometry from
     * regionalPolyData.
     */
    public RegionTilt(vtkPolyData regionalPolyData, Rotation rot, vtkIdList cellIDSCopiedList, TiltCellInfo cellArrayInfo) {
        this.regionalPolyData = regionalPolyData;
        this.rot = rot;
        if(regionalPolyData.GetNumberOfPoints() > 0){
            final int numCells = (int)regionalPolyData.GetNumberOfCells();
            final vtkIdList cellPointIDS = new vtkIdList();

            double totalArea = 0;
            // Local accumulator that shadows the field; it reaches the field only through setNavg,
            // after division by the total weight.
            double[] nAvg = new double[3];
            for (int ii = 0; ii < numCells; ++ii) {
                int cellNumber = (int)cellIDSCopiedList.GetId(ii);
                double[] cellN = {0.0, 0.0, 0.0};
                double cellProjArea = 0.0;
                // TiltCellInfo starts every slot at -1, so a negative CELLID means this cell's
                // normal and area are not cached yet. Computing them here lets later regions that
                // share the cell reuse them.
                if(cellArrayInfo.getCell(cellNumber, TiltCellType.CELLID) < 0){
                    CellInfo cellInfo = CellInfo.getCellInfo(regionalPolyData, ii, cellPointIDS, true);
                    cellN = cellInfo.normal;
                    // vhat writes back into cellN, so the NHAT values cached below are the vector
                    // after vhat, not the raw normal.
                    MathUtil.vhat(cellN, cellN);
                    cellProjArea = cellInfo.area;
                    cellArrayInfo.fillCell(cellNumber, TiltCellType.CELLID, cellNumber);
                    cellArrayInfo.fillCell(cellNumber, TiltCellType.NHAT0, cellN[0]);
                    cellArrayInfo.fillCell(cellNumber, TiltCellType.NHAT1, cellN[1]);
                    cellArrayInfo.fillCell(cellNumber, TiltCellType.NHAT2, cellN[2]);
                    // The cache keeps the unweighted area; the projection weight depends on this
                    // region's rotation and is applied afresh below each time.
                    cellArrayInfo.fillCell(cellNumber, TiltCellType.AREA, cellInfo.area);
                } else {
                    cellN[0] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT0);
                    cellN[1] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT1);
                    cellN[2] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT2);
                    cellProjArea = cellArrayInfo.getCell(cellNumber, TiltCellType.AREA);
                }
                cellProjArea = computeCellNProjArea(cellN, cellProjArea);
                totalArea += cellProjArea;
                // Accumulates the sum of weight times normal; e.g. weights 1 and 3 with normals
                // (0,0,1) and (1,0,0) give (3,0,1) and a total weight of 4.
                MathUtil.vadd(nAvg, MathUtil.vscl(cellProjArea, cellN), nAvg);
            }
            // Checked after the loop because with no cells the loop does nothing; throwing here
            // keeps the 1/totalArea step below from dividing by zero.
            if(numCells <= 0){
                System.err.println("ERROR! No cells in new regionalPolyData!");
                throw new RuntimeException();
            }
            // Continuing the example, (3,0,1)/4 gives (0.75,0,0.25); a weighted mean of unit
            // vectors is generally shorter than unit length.
            MathUtil.vscl(1/totalArea, nAvg, nAvg);
            setNavg(nAvg);
        }
    }


    public void setNavg(double[] nAvg) {
        this.nAvg = nAvg;
    }

    public double[] getNAvg() {
        return nAvg;
    }

    public vtkPolyData getRegionData() {
        return regionalPolyData;
    }

    /**
     * Reads normals and areas only from the cache, so a constructor call must first have filled
     * every cell in cellIDSCopiedList. normalUncertainty is indexed by mesh-wide cell number, for
     * every listed cell and for thisCellIndex. radial, normal and radiusUncertainty are 3-vectors
     * for the cell being mapped.
     */
    public TiltStats createTiltStats(int thisCellIndex, double[] radial, double[] normal, double lonDeg,
                                     vtkIdList cellIDSCopiedList, TiltCellInfo cellArrayInfo,
                                     double[][] normalUncertainty, double[] radiusUncertainty) {
        TiltStats tiltStats = new TiltStats();
        StatisticalSummaryValues tStats;
        if (isValid(nAvg) && isValid(radial)) {
            // The mean tilt reported is the tilt of nAvg against radial, not the area-weighted
            // average of per-cell tilts computed below.
            double meanTilt = TiltUtil.basicTiltDeg(nAvg, radial);
            double meanTiltDir = TiltUtil.basicTiltDir(lonDeg, nAvg);

            double tiltAvg = 0.0;
            // Sentinel larger than any tilt or direction in degrees, so the first cell replaces
            // it; tiltMax starts at 0 for the same reason.
            double tiltMin = 10000.0;
            double tiltDirMin = 10000.0;
            double tiltMax = 0.0;
            double tiltDirMax = 0.0;
            double tiltSum = 0.0;
            double totalArea = 0;

            int numCells = (int)regionalPolyData.GetNumberOfCells();
            double[] areas = new double[numCells];
            double[] tilts = new double[numCells];
            double[] tiltDirs = new double[numCells];
            double sinTiltDirAvg = 0.0;
            double cosTiltDirAvg = 0.0;
            for (int ii = 0; ii < numCells; ++ii) {
                int cellNumber = (int)cellIDSCopiedList.GetId(ii);
                double[] cellN = {0.0, 0.0, 0.0};
                double cellProjArea = 0.0;
                if(cellArrayInfo.getCell(cellNumber, TiltCellType.CELLID) < 0){
                    throw new RuntimeException(String.format("RegionTilt: cellArrayInfo[%d] is not defined!", cellNumber));
                } else {
                    cellN[0] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT0);
                    cellN[1] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT1);
                    cellN[2] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT2);
                    cellProjArea = cellArrayInfo.getCell(cellNumber, TiltCellType.AREA);
                }
                cellProjArea = computeCellNProjArea(cellN, cellProjArea);
                areas[ii] = cellProjArea;
                // Per-cell tilt is measured against the region's mean normal, not against radial.
                tilts[ii] = TiltUtil.basicTiltDeg(cellN, nAvg);
                tiltDirs[ii] = TiltUtil.basicTiltDir(lonDeg, cellN);
                // Sums the unit vectors (cos, sin) of each direction, giving a circular mean that
                // copes with wrap-around.
                sinTiltDirAvg += Math.sin(Math.toRadians(tiltDirs[ii])); //should these be weighted by cell area??
                cosTiltDirAvg += Math.cos(Math.toRadians(tiltDirs[ii]));
                tiltSum += tilts[ii];
                if (tiltMin > tilts[ii]) {  //min tilt  over the region
                    tiltMin = tilts[ii];
                }
                if (tiltDirMin > tiltDirs[ii]) {  //min tilt direction over the region
                    tiltDirMin = tiltDirs[ii];
                }
                if (tiltMax < tilts[ii]) {  //max tilt over the region
                    tiltMax = tilts[ii];
                }
                if (tiltDirMax < tiltDirs[ii]) {  //max tilt direction over the region
                    tiltDirMax = tiltDirs[ii];
                }
                // Unlike tiltSum, this is weighted by projected area; tiltAvg only feeds the
                // variance below.
                tiltAvg += tilts[ii] * areas[ii];
                totalArea += areas[ii];
            }
            tiltAvg /= totalArea;

            // Direction deviations are angles from this summed vector. So 359° and 1° average to
            // about 0° and each deviates by 1°, where a plain arithmetic mean of 180° would give
            // 179°.
            double[] tiltDirAvg = new double[]{cosTiltDirAvg, sinTiltDirAvg, 0.0};
            double tiltVariance = 0;
            double tiltDirVariance = 0;
            for (int ii = 0; ii < numCells; ++ii) {
                // Area-weighted population variance about the weighted mean tilt.
                tiltVariance += areas[ii] * Math.pow(tiltAvg - tilts[ii], 2);
                double[] tiltDir = new double[]{Math.cos(Math.toRadians(tiltDirs[ii])), Math.sin(Math.toRadians(tiltDirs[ii])), 0.0};
                double tiltDirDiff = Math.toDegrees(MathUtil.vsep(tiltDirAvg, tiltDir));
                tiltDirVariance += areas[ii] * Math.pow(tiltDirDiff, 2);
            }
            tiltVariance /= totalArea;
            tiltDirVariance /= totalArea;

            //store tiltStats in TiltStats class
            tStats = new StatisticalSummaryValues(meanTilt, tiltVariance, numCells, tiltMax, tiltMin, tiltSum);
            // StatisticalSummaryValues takes mean, variance, count, max, min and sum. The
            // direction min and max are raw degree values, so they ignore wrap-around, and the
            // direction sum is left at 0.
            StatisticalSummaryValues tDirStats = new StatisticalSummaryValues(meanTiltDir, tiltDirVariance, numCells, tiltDirMax, tiltDirMin, 0.0);
            tiltStats.setTiltStats(tStats);
            tiltStats.setTiltDirStats(tDirStats);

            //todo: perhaps we should use the area-weighted avg of normalUncertainty
            double dnMag = 0;
            for (int ii = 0; ii < numCells; ++ii) {
                int cellNumber = (int)cellIDSCopiedList.GetId(ii);
                double[] cellN = {0.0, 0.0, 0.0};
                cellN[0] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT0);
                cellN[1] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT1);
                cellN[2] = cellArrayInfo.getCell(cellNumber, TiltCellType.NHAT2);
                // Adds the squared uncertainty relative to the squared length of the cell normal.
                dnMag += MathUtil.vdot(normalUncertainty[cellNumber], normalUncertainty[cellNumber]) / MathUtil.vdot(cellN, cellN);
            }
            // Divides by n-1, but by at least 1 so a single cell divides by 1, then takes the
            // root. This gives an RMS relative uncertainty, which scales nAvg into dnAvg.
            dnMag /= Math.max(numCells-1, 1);
            dnMag = Math.sqrt(dnMag);
            double[] dnAvg = new double[3];
            for (int jj = 0; jj < 3; jj++) {
                dnAvg[jj] = dnMag * nAvg[jj];
            }

            // Combines per axis, in quadrature, the normal term weighted by getUncertainty(radial,
            // nAvg) and the radial term weighted by getUncertainty(nAvg, radial). TiltCalculator
            // converts the result with Math.toDegrees.
            double[] ddn = MathUtil.getUncertainty(radial, nAvg);
            double[] ddr = MathUtil.getUncertainty(nAvg, radial);
            double meanTiltUncertainty = 0.0;
            for (int jj=0; jj<3; jj++) {
                double term1 = ddn[jj]*dnAvg[jj];
                double term2 = ddr[jj]*radiusUncertainty[jj];
                meanTiltUncertainty += term1*term1 + term2*term2;
            }
            meanTiltUncertainty = Math.sqrt(meanTiltUncertainty);
            tiltStats.setMeanTiltUncertainty(meanTiltUncertainty);

            // Same quadrature as above, but against this cell's own normal and its row of
            // normalUncertainty.
            ddn = MathUtil.getUncertainty(normal, nAvg);
            ddr = MathUtil.getUncertainty(nAvg, normal);
            double relativeTiltUncertainty = 0.0;
            for (int jj=0; jj<3; jj++) {
                double term1 = ddn[jj]*dnAvg[jj];
                double term2 = ddr[jj]*normalUncertainty[thisCellIndex][jj];
                relativeTiltUncertainty += term1*term1 + term2*term2;
            }
            relativeTiltUncertainty = Math.sqrt(relativeTiltUncertainty);
            tiltStats.setRelativeTiltUncertainty(relativeTiltUncertainty);
        }
        return tiltStats;
    }

    /**
     * Weights an area by the |cos| of the angle between the normal and that normal rotated by rot,
     * so an angle of 60° halves it. The abs keeps the weight non-negative once the angle passes
     * 90°.
     */
    private double computeCellNProjArea(double[] cellN, double cellArea){
        double[] cellNPrime = new double[3];
        rot.applyTo(cellN, cellNPrime);
        double angSep = MathUtil.vsep(cellN, cellNPrime);
        return cellArea * Math.abs(Math.cos(angSep));
    }

    /**
     * False for a zero-length vector or for a region without cells; createTiltStats then skips all
     * work.
     */
    public boolean isValid(double[] normal) {
        double magnitude = MathUtil.vnorm(normal);
        if (magnitude <= 0 || regionalPolyData.GetNumberOfCells() < 1) {
            return false;
        }
        return true;
    }
}
