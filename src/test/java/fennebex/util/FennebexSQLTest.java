/*
 * Runs the FennebexSQL job and checks that its SQLite database holds exactly one product row with
 * the expected names and time. The job writes to a fixed absolute directory, so the test creates
 * that directory itself and removes it afterwards.
 */
package fennebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FennebexSQL job. */
public class FennebexSQLTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** FennebexSQL's main uses a fixed database path; the folder is made here and removed after. */
  @Test
  public void fennebexSqlStoresOneProductRow() throws Exception {
    File dir = new File("/Users/jdoe/projects/osirisRex/fennebex/sampleData/dataProducts");
    // top climbs to the highest ancestor that does not exist yet, so the final delete removes only
    // directories this test creates.
    File top = dir;
    while (top.getParentFile() != null && !top.getParentFile().exists()) {
      top = top.getParentFile();
    }
    // The test is skipped when the directory already exists, which leaves existing data untouched
    // and undeleted.
    Assume.assumeFalse(dir.exists());
    Assume.assumeTrue(dir.mkdirs());
    try {
      JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.util.FennebexSQL");
      assertEquals(r.all(), 0, r.exitCode);
      assertTrue(r.out.contains("created fennebexProducts"));
      try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "fennebexPipeline.db"));
          Statement s = c.createStatement();
          ResultSet rs = s.executeQuery("select uniqID, oldName, pdsName, cDTime from fennebexProducts")) {
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("shape0", rs.getString(2));
        assertEquals("shape0new", rs.getString(3));
        assertEquals("20150915T000000", rs.getString(4));
        assertFalse(rs.next());
      }
    } finally {
      FileUtils.deleteDirectory(top);
    }
  }
}
