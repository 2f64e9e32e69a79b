package fennebex.util;

/**
 * Axis-aligned box {xmin, xmax, ymin, ymax, zmin, zmax} (the order of vtkPolyData.GetBounds()).
 * A new empty box grows to hold each point given to update().
 */
public class BoundingBox {

    private final double[] bounds;

    /** An empty box: the first update() sets it to that point. */
    public BoundingBox() {
        bounds = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE,
                Double.MAX_VALUE, -Double.MAX_VALUE };
    }

    public BoundingBox(double[] bounds) {
        this.bounds = bounds.clone();
    }

    /** Grows the box to hold the point. */
    public void update(double x, double y, double z) {
        double[] p = { x, y, z };
        for (int i = 0; i < 3; i++) {
            bounds[2 * i] = Math.min(bounds[2 * i], p[i]);
            bounds[2 * i + 1] = Math.max(bounds[2 * i + 1], p[i]);
        }
    }

    public double[] getBounds() {
        return bounds.clone();
    }

    /** Length of the box's diagonal; 0 for an empty box. */
    public double getDiagonalLength() {
        if (bounds[0] > bounds[1]) {
            return 0.0;
        }
        double dx = bounds[1] - bounds[0];
        double dy = bounds[3] - bounds[2];
        double dz = bounds[5] - bounds[4];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
