/*
 * Runs XMLtableMaker as a separate process on a small CSV of field descriptions and checks the XML
 * table description it writes. It then checks that an output path ending in a folder separator is
 * refused.
 */
package fennebex.XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLtableMakerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesOneFieldBlockPerCsvRowWithRunningByteLocations() throws Exception {
    File dir = tmp.getRoot();
    // A header row comes first, then three complete rows. The two-column row between them gets no
    // field block, as the count of four split pieces below shows.
    Files.write(new File(dir, "t.csv").toPath(), ("num,type,length,name\n"
        + "1,ASCII_Integer,8,facet\n"
        + "2,IEEE754MSBDouble,4,lat\n"
        + "short,row\n"
        + "3,ASCII_Real,12,value\n").getBytes());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.XML.XMLtableMaker", "--csvIn", "t.csv", "--xmlOut", "t.xml");
    assertEquals(r.all(), 0, r.exitCode);
    String xml = new String(Files.readAllBytes(new File(dir, "t.xml").toPath()));
    // The text before the first <Field_Binary> is piece 0, so three field blocks give four pieces.
    String[] fields = xml.split("<Field_Binary>");
    assertEquals(4, fields.length);
    assertTrue(fields[1].contains("<name>facet</name>"));
    assertTrue(fields[2].contains("<field_number>2</field_number>"));
    // Locations run on from the previous lengths. Field 1 starts at byte 1 with length 8, so field
    // 2 starts at 9, and adding its length 4 puts field 3 at 13.
    assertTrue(fields[2].contains("<field_location unit=\"byte\">9</field_location>"));
    assertTrue(fields[3].contains("<name>value</name>"));
    assertTrue(fields[3].contains("<field_number>3</field_number>"));
    assertTrue(fields[3].contains("<field_location unit=\"byte\">13</field_location>"));
    // Lines of the written XML end in CR LF.
    assertTrue(fields[3].contains("<data_type>ASCII_Real</data_type>\r\n"));

    // no output file given
    r = JobRunner.run(dir, "fennebex.XML.XMLtableMaker", "--csvIn", "t.csv", "--xmlOut", "out/");
    // The refusal gives status 1, a message on standard error and no folder on disk.
    assertEquals(1, r.exitCode);
    assertTrue(r.err.contains("Error in xmlOut string"));
    assertFalse(new File(dir, "out").exists());
  }
}
