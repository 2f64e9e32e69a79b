/*
 * Builds a lidar database by pulling records from a subclass until it gets null, tagging each
 * record with a cube id from the small body model, and adding it to a Database. Subclasses supply
 * the records, model and output path. run drives the fixed order: load native libraries, build
 * model and database, add records, finalize, close.
 */
package fennebex.util;

public abstract class LidarSqlDatabaseGenerator
{
    /**
     * Must return null once records run out, since that null is the only way the loop in run ends.
     */
    protected abstract Database.Record getNextRecord();

    protected abstract SmallBodyModel getSmallBodyModel();
    
    protected abstract String getDatabasePath();
    
    public void run()
    {
        try
        {
            NativeLibraryLoader.loadVtkLibraries();

            SmallBodyModel smallBodyModel = getSmallBodyModel();
            Database database = new Database(getDatabasePath(), smallBodyModel.getSmallBodyPolyData());
            try
            {

            Database.Record record = null;
            while ((record = getNextRecord()) != null)
            {
                // -1 marks a record with no cube. Only records whose noise is 0 are looked up, so
                // noisy ones keep -1.
                record.cubeid = -1;
                if (record.noise == 0)
                {
                    // The cube comes from the model vertex closest to the point, not from the
                    // point itself.
                    double[] closest = smallBodyModel.findClosestVertex(record.pt);
                    record.cubeid = smallBodyModel.getCubeId(closest);
                }
                database.add(record);
            }
            // Reached only if every add succeeded, while the finally block closes the database
            // either way.
            database.addFinalize();
            }
            finally
            {
                database.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, from library loading to close, is only printed, and run returns
            // normally.
            e.printStackTrace();
        }
    }

}
