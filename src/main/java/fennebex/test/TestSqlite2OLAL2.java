/*
 * Runs the inherited static writeLabel on a fixed label path under /tmp, writing to a second path
 * with a -replaced suffix.
 */
package fennebex.test;

import fennebex.tools.Sqlite2OLAL2;

import java.io.IOException;

public class TestSqlite2OLAL2 extends Sqlite2OLAL2 {
	
	public static void main(String[] args) throws IOException {
		
		
		String oldlabelfile="/tmp/orx_ola_scil2_t00000_06124_v01.XML";
		String newlabelfile="/tmp/orx_ola_scil2_t00000_06124_v01-replaced.XML";
		writeLabel(oldlabelfile, newlabelfile);
	}

}
