/*
 * Ties each batch-job attribute to the keyword string returned by mauiKw, such as JOBSTATE to
 * "job_state"; the casing differs between keywords and must be kept as written.
 */
package fennebex.util;

public enum BatchJobStats {
	
	JOBNAME {
		public String mauiKw() {
			return "Job_Name";
		}
	},
	
	OWNER {
		public String mauiKw() {
			return "Job_Owner";
		}
	},
	
	JOBSTATE {
		public String mauiKw() {
			return "job_state";
		}
	},
	
	SERVER {
		public String mauiKw() {
			return "server";
		}
	};
	
	public abstract String mauiKw();

}
