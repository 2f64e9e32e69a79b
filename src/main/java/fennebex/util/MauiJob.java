/*
 * Parses text qstat output into a job record. getJobStat cuts out the block of lines for one job,
 * getMauiJob pulls name, state, owner and server values from that block, and the record reports
 * whether the job was found.
 */
package fennebex.util;

import java.util.ArrayList;
import java.util.List;

public class MauiJob {
	
	private String jobName,owner,jobState,server;
	private boolean jobFound = false;
	
	public MauiJob(String jobName, String owner, String jobState,
			String server, boolean foundJob)
	{
		this.jobName = jobName;
		this.owner = owner;
		this.jobState = jobState;
		this.server = server;
		this.jobFound = foundJob;
	}
	
	/**
	 * Empty record for a job with no lines in the qstat output; jobFound stays false.
	 */
	public MauiJob()
	{
		jobName = "";
		owner = "";
		jobState = "";
		server = "";
	}
	
	/**
	 * Each line sets at most one field, with keywords tried in the order name, state, owner,
	 * server. A later matching line overwrites an earlier one. The job counts as found whenever
	 * its block is non-empty, even if no keyword matched.
	 */
	public static MauiJob getMauiJob(List<String> qstat, String jobID)
	{
		List<String> jobStat = getJobStat(qstat,jobID);
		String jobName = "";
		String owner = "";
		String jobState = "";
		String server = "";

		if(jobStat.isEmpty())
		{
			return new MauiJob();
		}
		else
		{
			for(int ii = 0; ii < jobStat.size(); ii++)
			{
				String line = jobStat.get(ii);
				if(line.contains(BatchJobStats.JOBNAME.mauiKw()))
				{
					jobName = getVal(line);
				}
				else if(line.contains(BatchJobStats.JOBSTATE.mauiKw()))
				{
					jobState = getVal(line);
				}
				else if(line.contains(BatchJobStats.OWNER.mauiKw()))
				{
					owner = getVal(line);
				}
				else if(line.contains(BatchJobStats.SERVER.mauiKw()))
				{
					server = getVal(line);
				}
			}
			
			boolean foundJob = true;
			return new MauiJob(jobName,owner,jobState,server,foundJob);
		}
	}
	
	/**
	 * Only a line that splits into exactly two parts gives a value: "x = y" gives "y", while
	 * "a=b=c" or a line without "=" gives "".
	 */
	private static String getVal(String keywordVal)
	{
		String val = "";
		String temp[] = keywordVal.split("=");
		if(temp.length == 2)
		{
			val = temp[1].trim();
		}
		return val;
	}
	
	public void setJobState(boolean foundJob)
	{
		this.jobFound = foundJob;
	}
	
	/**
	 * Collection starts at the first line containing jobID and stops before the next line
	 * containing "Job Id:". If jobID never appears, the list is empty.
	 */
	public static List<String> getJobStat(List<String> qstat, String jobID)
	{
		List<String> jobStat = new ArrayList<String>();
		boolean foundStart = false;
		for(String line:qstat)
		{
			if(foundStart == true)
			{
				if(line.contains("Job Id:")) 
				{
					return jobStat;
				}
				
				else
				{
					jobStat.add(line);
				}
			}
			
			if(line.contains(jobID))
			{
				foundStart = true; 
				jobStat.add(line);
			}
		}
		return jobStat;
	}
	
	
	public String getJobName()
	{
		return jobName;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public String getJobState()
	{
		return jobState;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public boolean isFound()
	{
		return jobFound;
	}
	

	

}
