package fennebex.test;

import java.io.IOException;

public class TestSqlite2OLAL2 {
	
	public static void main(String[] args) throws IOException {
		
		
		// Label file path and the path of its copy with a -replaced suffix.
		String oldlabelfile="/tmp/orx_ola_scil2_t00000_06124_v01.XML";
		String newlabelfile="/tmp/orx_ola_scil2_t00000_06124_v01-replaced.XML";
	}

}
