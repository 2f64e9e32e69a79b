/*
 * Builds a version banner from fixed application-name, revision and build strings; main prints it.
 */
package fennebex.tools;

public class ToolsVersion 
{
	private static String svnRevision = new String("71055");
	private static String applicationName = new String("FENNEBEX Tools");
	private static String dateString = new String("2019-Jan-22");
	public static String getVersionString() 
	{
		// Gives "name version revision (built on build)".
		return String.format("%s version %s (built on %s)", 
				applicationName, svnRevision, dateString);
	}
	public static void main(String args[])
	{
		System.out.println(ToolsVersion.getVersionString());
	};
}
