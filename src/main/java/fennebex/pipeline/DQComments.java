/*
 * Supplies the fixed FITS header comment text for each data quality metric, one enum constant per
 * metric, through getComment.
 */
package fennebex.pipeline;

public enum DQComments {
	ALTSPC_LOCAL_DTM_DQ1 {
		public String getComment() {
			String comment = "Data quality metric: Number of pictures used";
			return comment;
		}
	},
	
	ALTSPC_LOCAL_DTM_DQ2 {
		public String getComment() {
			String comment = "Data quality metric: Number of maplets used";
			return comment;
		}
	};
	
	public abstract String getComment();

}
