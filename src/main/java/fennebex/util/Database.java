package fennebex.util;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import vtk.vtkCellArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 *
 * Class for handling the sqlite database of lidar records and the reference shape model
 */


public class Database
{

    //
    // Lidar Record structure
    //
    public static class Record
    {
        public double et;
        public double[] pt;
        public double[] scpos;
        public byte noise;
        public int cubeid;
        public long id;
        /**
         * Position among noise-free records, or -1 for noisy ones, as assigned by add.
         */
        public long idvalid;
        public double albedo;
        public Record()
        {
            pt=new double[3];
            scpos=new double[3];
            noise=0;
            // cubeid stays -1 unless the caller sets it. A noise value of 0 marks the record as
            // valid.
            cubeid=-1;
        }
    }




    /************** Fields and other variables go here ***********************/
    //
    // Data cache is implemented just a dictionary.
    //
    private final long MAX_CACHE_SIZE=1000000;
    private final int BATCH_SIZE=1000;
    private final String SELECT_PREFIX =
            "select id, idvalid, et, noise, cubeid, xtarget, ytarget, ztarget, xsc, ysc, zsc, albedo from lidar ";
    private Map<Long, Record> cache = new TreeMap<Long, Record>();

    private Connection db;
    private ResultSet rs;
    private Statement stmt;
    private PreparedStatement insert;
    private boolean validMode;
    private boolean searchCubesOnly = false;
    private String query;

    // Keys for going through the table
    private long mainKey=0;
    private long validKey=0;
    private long invalidKey=-1;

    private long printTime=0;
    private int printEvery=30;




    /***************** Constructors ****************/
    //
    // Creates a new database file (overwriting any existing one) for inserting records
    //
    public Database(String filename, vtkPolyData refShape) throws SQLException
    {
        // Removing the file and any leftover rollback journal makes SQLite start empty instead of
        // reopening or replaying an earlier file.
        new File(filename).delete();
        new File(filename+"-journal").delete();
        db = DriverManager.getConnection("jdbc:sqlite:" + filename);
        //
        // Comitting to database after every statement or every few milliseconds
        // is bad for performance.
        //
        db.setAutoCommit(false);
        createTable();
        insert = db.prepareStatement("insert into lidar values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // The shape rows go into the same open transaction as the lidar rows. They are committed
        // only by addFinalize.
        addReferenceShape(refShape);
    }




    //
    // Opens an existing database for reading, optionally only the valid records
    //
    public Database(String filename, boolean mode) throws SQLException
    {
        db = DriverManager.getConnection("jdbc:sqlite:" + filename);
        validMode = mode;
        // Valid mode reads only rows with idvalid >= 0, that is, records inserted with noise 0.
        if (mode)
            query = SELECT_PREFIX + "where idvalid >= 0;";
        else
        {
            query = SELECT_PREFIX + ";";
        }
        stmt = db.createStatement();
        rs = stmt.executeQuery(query);
    }




    //
    // Use this constructor with a tree set of cube ids to only get a subset of records
    //
    public Database(String filename, TreeSet<Integer> cubeList) throws SQLException
    {
        validMode = true;
        // Cube searches skip the index check in get, because the rows returned are not
        // consecutive.
        searchCubesOnly = true;
        db = DriverManager.getConnection("jdbc:sqlite:" + filename);
        // Each cube adds one OR term. For example, {3, 7} gives "where ( cubeid=3 or cubeid=7 )
        // and ( idvalid >= 0 );". At 500 or more cubes the query falls back to every valid record,
        // so results may include cubes outside the list.
        if (cubeList.size() < 500)
        {
            // Note that this is accessing the "cubeid" index to avoid
            // scanning the whole table
            query = SELECT_PREFIX + "indexed by cubeid_index where ( ";
            int i=0;
            for (Integer f : cubeList)
            {
                if (i>0) query+=" or";
                query+=" cubeid="+f;
                i++;
            }
            if (i==0) query+=" cubeid is null";
            query+=" ) and ( idvalid >= 0 );";
        }
        else
        {
           System.out.println("Warning: Too many cubes in search. Number of cubes: "+cubeList.size());
           query = SELECT_PREFIX+"where idvalid >= 0;";
        }
        System.out.println(query);
        stmt = db.createStatement();
        rs = stmt.executeQuery(query);
    }




    /**************** Import and general methods ******************/
    public void update(String expression) throws SQLException
    {
        Statement st = null;

        st = db.createStatement();
        int i = st.executeUpdate(expression);
        // A result of -1 is only printed. SQL failures reach the caller as SQLException.
        if (i == -1)
            System.out.println("db error : " + expression);
        st.close();
    }




    private void dropTable(String table) throws SQLException
    {
        update("DROP TABLE IF EXISTS " + table);
    }



    private void createTable()
    {
        System.out.println("creating database");
        try
        {
        // A failed drop is printed and table creation still goes ahead. Create failures are also
        // only printed, so the constructor continues either way.
        try
        {
        dropTable("lidar");
        }
        catch (Exception e) { e.printStackTrace(); }
        update("create table lidar(id bigint PRIMARY KEY, idvalid bigint, et real, noise tinyint, cubeid int, xtarget real, ytarget real, ztarget real, xsc real, ysc real, zsc real, albedo real)");
        update("create table shape_vertex(id int PRIMARY KEY, x real, y real, z real)");
        update("create table shape_face(id int PRIMARY KEY, v1 int, v2 int, v3 int)");
        }
        catch (SQLException ex2)
        {
           ex2.printStackTrace();
        }
   }




   /**
    @param record: lidar record

    This method will insert a record into the database.
    It uses the prepared statement syntax, with batches
    also known as "bulk inserts" for improved performance.
    */
    public void add(Record record) throws Exception
    {
        int col = 1;
        insert.setLong(col++, mainKey++);
        // Only noise-free records use up a valid key, so valid ids run 0, 1, 2... without gaps
        // while noisy rows all share -1.
        insert.setLong(col++, record.noise==0 ? validKey++ : invalidKey);
        insert.setDouble(col++, record.et);
        insert.setByte(col++, record.noise);
        insert.setInt(col++, record.cubeid);
        insert.setDouble(col++, record.pt[0]);
        insert.setDouble(col++, record.pt[1]);
        insert.setDouble(col++, record.pt[2]);
        insert.setDouble(col++, record.scpos[0]);
        insert.setDouble(col++, record.scpos[1]);
        insert.setDouble(col++, record.scpos[2]);
        insert.setDouble(col++, record.albedo);
        insert.addBatch();
        // mainKey is already incremented here, so a batch is sent after records 1000, 2000, and so
        // on. A trailing partial batch waits for addFinalize.
        if ((mainKey)%BATCH_SIZE==0)
        {
            insert.executeBatch();
            // Progress is printed at most once every printEvery (30) seconds.
            if (System.currentTimeMillis()>printTime)
            {
                System.out.printf("%s: %d valid records of %d total\n", new Date(), validKey, mainKey);
                printTime = System.currentTimeMillis()+printEvery*1000;
            }
        }
    }


    //
    //
    // Note: It is essential to call this function to make sure to enter
    //       the final records!
    //
    public void addFinalize() throws SQLException
    {
        // Sends the last partial batch. Without this call nothing is committed, because
        // auto-commit is off.
        insert.executeBatch();
        insert.close();
        // Make the cubeid index, we will be using it to speed up searches.
        // It's faster to add the index AFTER put all the records in the table
        // than it is to add each record to it as we go...
        update("create index cubeid_index on lidar (cubeid)");
        update("create index idvalid_index on lidar (idvalid)");

        // This single commit covers the shape model, all records and both indexes.
        db.commit();
        System.out.printf("%s: %d valid records of %d total\n", new Date(), validKey, mainKey);
    }




    //
    // Database getter methods with cache of most recent results
    //
    private Long getFirstKey()
    {
        // Returns the smallest cached index, or -1 for an empty cache.
        long out=-1;
        Iterator iterator = cache.keySet().iterator();
        if (iterator.hasNext())
        {
            long key = (Long)iterator.next();
            out = key;
        }
        return out;
    }


    /**
     * Reads the next row of the open result set regardless of i, so uncached indices must be
     * requested in increasing order from 0. The check below throws if i does not match the row's
     * id, or its idvalid in valid mode. Returns null once the rows run out.
     */
    public Record get(long i) throws Exception
    {
        if (cache.containsKey(i)) return cache.get(i);
        Record r = new Record();
        if (!rs.next()) return null;
        if (!searchCubesOnly)
        {
            if (!validMode && i!=rs.getLong(1)) throw new Exception("Error: Index + "+i+" not equal to id "+rs.getLong(1));
            if (validMode && i!=rs.getLong(2)) throw new Exception("Error: Index + "+i+" not equal to idvalid "+rs.getLong(2));
        }
        int j=1;
        r.id = rs.getLong(j++);
        r.idvalid = rs.getLong(j++);
        r.et = rs.getDouble(j++);
        r.noise = rs.getByte(j++);
        r.cubeid = rs.getInt(j++);
        r.pt[0] = rs.getDouble(j++);
        r.pt[1] = rs.getDouble(j++);
        r.pt[2] = rs.getDouble(j++);
        r.scpos[0] = rs.getDouble(j++);
        r.scpos[1] = rs.getDouble(j++);
        r.scpos[2] = rs.getDouble(j++);
        r.albedo = rs.getDouble(j++);
        cache.put(i, r);
        // The lowest index is evicted once the cache exceeds MAX_CACHE_SIZE. This suits forward
        // scans that rarely revisit old records.
        if (cache.size()>MAX_CACHE_SIZE)
            cache.remove(getFirstKey());
        return r;
    }


    //
    // Getter without cache for when we want to save memory
    //
    public Record noCacheget(long i) throws Exception
    {
        Record r = new Record();
        if (!rs.next()) return null;
        if (!searchCubesOnly)
        {
            if (!validMode && i!=rs.getLong(1)) throw new Exception("Error: Index + "+i+" not equal to id "+rs.getLong(1));
            if (validMode && i!=rs.getLong(2)) throw new Exception("Error: Index + "+i+" not equal to idvalid "+rs.getLong(2));
        }
        int j=1;
        r.id = rs.getLong(j++);
        r.idvalid = rs.getLong(j++);
        r.et = rs.getDouble(j++);
        r.noise = rs.getByte(j++);
        r.cubeid = rs.getInt(j++);
        r.pt[0] = rs.getDouble(j++);
        r.pt[1] = rs.getDouble(j++);
        r.pt[2] = rs.getDouble(j++);
        r.scpos[0] = rs.getDouble(j++);
        r.scpos[1] = rs.getDouble(j++);
        r.scpos[2] = rs.getDouble(j++);
        r.albedo = rs.getDouble(j++);
        return r;
    }



    public long size() throws SQLException
    {
        Statement stmt = db.createStatement();
        // Reuses the filter of the open query from "from lidar" onward, so the count matches the
        // rows get will walk through.
        String query = "select count(*) "+this.query.substring(this.query.indexOf("from lidar"));
        ResultSet rs = stmt.executeQuery(query);
        long count = 0L;
        while (rs.next()) count = rs.getLong(1);
        rs.close();
        stmt.close();
        return count;
    }




    public void close() throws SQLException
    {
        cache.clear();
        if (rs!=null) rs.close();
        if (stmt!=null) stmt.close();
        db.close();
    }


    /**
        @param records: lidar records
        @param filename: name of the (new) sqlite file, filename will be overwritten
        @throws Exception
    * This method will take arraylist of lidar records
    * and produce a sqlite file at filename
    */
   public static Database createDatabase(ArrayList<Record> records, String filename, vtkPolyData refShape) throws Exception
   {
       // The returned database is still open, and the caller must close it.
       Database database = new Database(filename, refShape);
       for (Record r : records)
       {
           database.add(r);
       }
       database.addFinalize();
       return database;
   }



   // ----------------------------------------------------------------------
   // Stores the vertex and face data of the reference shape model
   // ----------------------------------------------------------------------
   public void addReferenceShape(vtkPolyData vtkRefShape) throws SQLException
   {
       PreparedStatement insert1 = db.prepareStatement("insert into shape_vertex values (?, ?, ?, ?)");
       PreparedStatement insert2 = db.prepareStatement("insert into shape_face values (?, ?, ?, ?)");

       vtkPoints points = vtkRefShape.GetPoints();
       int np = (int) vtkRefShape.GetNumberOfPoints();
       int nc = (int) vtkRefShape.GetNumberOfCells();
       double[] p = new double[3];
       for (int i=0; i<np; ++i)
       {
           points.GetPoint(i, p);
           // Vertex and face ids are their VTK indices, so face rows refer to vertices by
           // position.
           insert1.setInt(1, i);
           insert1.setDouble(2, p[0]);
           insert1.setDouble(3, p[1]);
           insert1.setDouble(4, p[2]);
           insert1.addBatch();
           // This also flushes at i == 0. The final executeBatch sends the remainder.
           if (i % BATCH_SIZE == 0)
               insert1.executeBatch();
       }
       insert1.executeBatch();

       // Only the first three point ids of each cell are stored, so every cell is treated as a
       // triangle.
       vtkRefShape.BuildCells();
       vtkIdList idList = new vtkIdList();
       for (int i=0; i<nc; ++i)
       {
           vtkRefShape.GetCellPoints(i, idList);
           int v1 = (int) idList.GetId(0);
           int v2 = (int) idList.GetId(1);
           int v3 = (int) idList.GetId(2);
           insert2.setInt(1, i);
           insert2.setInt(2, v1);
           insert2.setInt(3, v2);
           insert2.setInt(4, v3);
           insert2.addBatch();
           if (i % BATCH_SIZE == 0)
               insert2.executeBatch();
       }
       insert2.executeBatch();

       idList.Delete();
       insert1.close();
       insert2.close();
   }



   public vtkPolyData getReferenceShape() throws SQLException
   {
       vtkPolyData polydata = new vtkPolyData();
       vtkPoints points = new vtkPoints();
       vtkCellArray cells = new vtkCellArray();
       polydata.SetPoints(points);
       polydata.SetPolys(cells);
       //
       // Get all vertices
       //
       Statement stmt = db.createStatement();
       String query = "select x, y, z from shape_vertex;";
       ResultSet rs = stmt.executeQuery(query);
       // Points are appended in the order the rows arrive. Face indices are correct only while
       // shape_vertex rows come back in id order.
       while (rs.next())
       {
           double x = rs.getDouble(1);
           double y = rs.getDouble(2);
           double z = rs.getDouble(3);
           points.InsertNextPoint(x, y, z);
       }
       rs.close();
       stmt.close();
       //
       // Get facets
       //
       vtkIdList idList = new vtkIdList();
       idList.SetNumberOfIds(3);
       stmt = db.createStatement();
       query = "select v1, v2, v3 from shape_face;";
       rs = stmt.executeQuery(query);
       while (rs.next())
       {
           int v1 = rs.getInt(1);
           int v2 = rs.getInt(2);
           int v3 = rs.getInt(3);
           idList.SetId(0, v1);
           idList.SetId(1, v2);
           idList.SetId(2, v3);
           cells.InsertNextCell(idList);
       }
       rs.close();
       stmt.close();
       idList.Delete();
       // Normals are computed after loading, because they are not stored in the database.
       PolyDataUtil.addPointNormalsToShapeModel(polydata);
       return polydata;
   }




}
