package fennebex.util;

/**
 * A data cube [plane][row][col] with what its header needs: product and source type, center
 * vector V, the map's unit vectors, scale (km per pixel) and ground sample distance (mm). Unset
 * vectors are null and an unset GSD or scale is NaN. Whether the cube is global is decided by the
 * header type it is saved with.
 */
public class FitsData {
	private final double[][][] data;
	private final FennebexDataType altProdType;
	private final SrcProductType srcProdType;
	private final double[] V;
	private final double[] ux;
	private final double[] uy;
	private final double[] uz;
	private final double scale;
	private final double gsd;

	private FitsData(FitsDataBuilder b) {
		this.data = b.data;
		this.altProdType = b.altProdType;
		this.srcProdType = b.srcProdType;
		this.V = b.V;
		this.ux = b.ux;
		this.uy = b.uy;
		this.uz = b.uz;
		this.scale = b.scale;
		this.gsd = b.gsd;
	}

	public double[][][] getData() {
		return data;
	}

	public FennebexDataType getAltProdType() {
		return altProdType;
	}

	public SrcProductType getSrcProdType() {
		return srcProdType;
	}

	public double[] getV() {
		return V;
	}

	public double[] getUnit(UnitDir dir) {
		switch (dir) {
		case UX: return ux;
		case UY: return uy;
		default: return uz;
		}
	}

	public double getScale() {
		return scale;
	}

	public double getGSD() {
		return gsd;
	}

	public static class FitsDataBuilder {
		private final double[][][] data;
		private FennebexDataType altProdType = FennebexDataType.NA;
		private SrcProductType srcProdType = SrcProductType.UNKNOWN;
		private double[] V;
		private double[] ux;
		private double[] uy;
		private double[] uz;
		private double scale = Double.NaN;
		private double gsd = Double.NaN;

		public FitsDataBuilder(double[][][] data, boolean isGlobal) {
			this.data = data;
		}

		public FitsDataBuilder setAltProdType(FennebexDataType altProdType) {
			this.altProdType = altProdType;
			return this;
		}

		public FitsDataBuilder setSrcProdType(SrcProductType srcProdType) {
			this.srcProdType = srcProdType;
			return this;
		}

		public FitsDataBuilder setV(double[] V) {
			this.V = V;
			return this;
		}

		public FitsDataBuilder setU(double[] u, UnitDir dir) {
			switch (dir) {
			case UX: ux = u; break;
			case UY: uy = u; break;
			default: uz = u; break;
			}
			return this;
		}

		public FitsDataBuilder setScale(double scale) {
			this.scale = scale;
			return this;
		}

		/** @param gsd ground sample distance in mm */
		public FitsDataBuilder setGSD(double gsd) {
			this.gsd = gsd;
			return this;
		}

		public FitsData build() {
			return new FitsData(this);
		}
	}
}
