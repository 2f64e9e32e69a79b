/*
 * Runs CrefNamer in a temporary folder and checks how it names files after the product name held
 * in a .crf cross-reference file. The cases are: a copy with a new product-type field, a rename
 * using the name as stored, a missing cross-reference file, and too few arguments. Each call sees
 * the files left by the calls before it.
 */
package fennebex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrefNamerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void renamesToTheCrossReferenceNameWithTheNewProductType() throws Exception {
    File dir = tmp.getRoot();
    // The cross-reference name is made of underscore-separated fields. The fourth field, DTM, is
    // the one --productType replaces.
    Files.write(new File(dir, "shape1.obj.crf").toPath(), "G_00880MM_ALT_DTM_0000N00000_V020\n".getBytes());
    Files.write(new File(dir, "shape1.OBJ").toPath(), "v 1 0 0\n".getBytes());
    Files.write(new File(dir, "shape2.fits").toPath(), "fits".getBytes());

    // copy, swapping the product type field: the extension is kept and the name lower-cased
    JobRunner.Result r = JobRunner.run(dir, "fennebex.pipeline.CrefNamer", "--productType", "obj", "--copyFile",
        "shape1.OBJ", "shape1.obj.crf");
    assertEquals(r.all(), 0, r.exitCode);
    // DTM becomes obj, the whole name is lower-cased, and the source extension .OBJ comes out as
    // .obj.
    File copy = new File(dir, "g_00880mm_alt_obj_0000n00000_v020.obj");
    assertEquals("v 1 0 0\n", new String(Files.readAllBytes(copy.toPath())));
    // Copying leaves the source file in place.
    assertTrue(new File(dir, "shape1.OBJ").exists());

    // rename, keeping the cross-reference name
    r = JobRunner.run(dir, "fennebex.pipeline.CrefNamer", "shape2.fits", "shape1.obj.crf");
    assertEquals(r.all(), 0, r.exitCode);
    // Without options the file is moved, not copied.
    assertFalse(new File(dir, "shape2.fits").exists());
    assertEquals("fits", new String(Files.readAllBytes(
        new File(dir, "g_00880mm_alt_dtm_0000n00000_v020.fits").toPath())));

    // a missing cross-reference file only warns and leaves the file alone
    r = JobRunner.run(dir, "fennebex.pipeline.CrefNamer", "shape1.OBJ", "none.crf");
    // The status is 0 even though nothing was renamed. The warning goes to standard output.
    assertEquals(0, r.exitCode);
    assertTrue(r.out.contains("Cross reference file:none.crf cannot be found"));
    assertTrue(new File(dir, "shape1.OBJ").exists());

    // one argument: usage, status 1
    r = JobRunner.run(dir, "fennebex.pipeline.CrefNamer", "shape1.OBJ");
    // The usage text goes to standard output, not standard error.
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: CrefNamer"));
  }
}
