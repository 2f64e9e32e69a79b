package fennebex.util;

/**
 * Axis numbers are one-based (UX 1, UY 2, UZ 3) and differ from ordinal().
 */
public enum UnitDir {
	
	UX {
		@Override
		public int getAxis() {
			return 1;
		}
	}, 
	UY {
		@Override
		public int getAxis() {
			return 2;
		}
	}, 
	UZ {
		@Override
		public int getAxis() {
			return 3;
		}
	};
	
	/**
	 * Returns the axis number corresponding to the unit vector (1,2,3 --> X,Y,Z).
	 * @return {@link Integer}
	 */
	public abstract int getAxis();

}
