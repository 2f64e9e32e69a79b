/*
 * Times two ways of selecting lidar rows for 400 cube ids from a SQLite file: one query with an OR
 * term per id, and a join against a table filled with the ids. The constructor opens the
 * connection. Each query method keeps its open statement and result set in fields, and close
 * releases them and the connection, which main calls in a finally block. The timings cover query
 * execution only, since no rows are read.
 */
package fennebex.test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TestTempTable {
	
	private Connection db;
	/**
	 * Holds the latest query's open results until the next query or close.
	 */
	private ResultSet rs ;
	private Statement stmt ;
	private PreparedStatement insert;
	private boolean validOnly;
	private boolean searchCubesOnly = false;
	private String  query;
	private final String SELECT_PREFIX="select id, idvalid, et, noise, cubeid, xtarget, ytarget, ztarget, xsc, ysc, zsc"
			+ " from lidar ";
	
	
	TestTempTable() throws SQLException{
		String sqlFile="/Users/someuser/projects/osirisRex/fennebex/software/fennebex/sql/ola.sqlite.db";
			db = DriverManager.getConnection("jdbc:sqlite:" + sqlFile);
			
	}
	
	public static void main(String[] args) throws IOException, SQLException {
		List<Integer> cubeids=new ArrayList<Integer>();
		
		for(int ii=0;ii<400;ii++){
			cubeids.add(ii);
		}
		
		TestTempTable ttt = new TestTempTable();
		try {
		
		long startTime = System.currentTimeMillis();
		ttt.queryWithOr(cubeids);
		long endTime = System.currentTimeMillis();
		double durSec = (endTime - startTime) / 1000.0;
		System.out.println("Total processing time using ORs: ");
		System.out.println(" millisec:" + (endTime - startTime));
		System.out.println(" or sec:" + durSec);
		System.out.println("or :" + durSec / 60 + " minutes");
		System.out.println("done.");
		
		startTime = System.currentTimeMillis();
		ttt.queryWithTempTable(cubeids);
		endTime = System.currentTimeMillis();
		durSec = (endTime - startTime) / 1000.0;
		System.out.println("Total processing time using temp table: ");
		System.out.println(" millisec:" + (endTime - startTime));
		System.out.println(" or sec:" + durSec);
		System.out.println("or :" + durSec / 60 + " minutes");
		System.out.println("done.");
		} finally {
			ttt.close();
		}
				
	}

	
	
	public void queryWithOr(List<Integer> cubeList) throws SQLException{
		

		// Below 500 ids the filter is spelled out; from 500 on, every row with idvalid >= 0 is
		// selected with no cube filter.
		if (cubeList.size() < 500) {
			query =SELECT_PREFIX
					+ "indexed by cubeid_index where ( ";
			int count = 0;
			for (Integer cubeid : cubeList) {
				if (count > 0) {
					query += " or";
				}
				// For ids 3 and 7 the clause becomes: where (  cubeid=3 or cubeid=7 ) and (
				// idvalid >= 0 );
				query+=" cubeid=" + cubeid;
				count++;
			}
			// This filter is always on (i.e. no option to turn it off)
			query += " ) and ( idvalid >= 0 );";
		} else {
			System.out
					.println("Warning: Too many cubes in search. Number of cubes: "
							+ cubeList.size());
			query = SELECT_PREFIX
					+ "where idvalid >= 0;";
		}
		System.out.println(query);
		stmt = db.createStatement();
		rs = stmt.executeQuery(query);

	}

	
	/* Temp Table routine */
	public void queryWithTempTable(List<Integer> cubeList)
					throws SQLException {
		/*
		 * store the cube ids in a table and join against it
		 */
			Statement statement = db.createStatement();
			try {
			statement.setQueryTimeout(30); // set timeout to 30 sec.

			// Dropping first lets repeated runs recreate idTable; it is an ordinary table, so it
			// stays in the database file afterwards.
			statement.executeUpdate("drop table if exists idTable");
			String createString = "create table idTable("
					+ " uniqID integer primary key,"
					+ "tempidInt integer not null) ";
			// As an integer primary key, uniqID is assigned by SQLite on each insert that omits
			// it, so duplicate cube ids get separate rows.
			statement.executeUpdate(createString);

			String updateString = "create index idIndex on idTable (tempidInt)";
			statement.executeUpdate(updateString);
			} finally {
				statement.close();
			}

			PreparedStatement prepStatement = db
					.prepareStatement("INSERT INTO idTable (tempidInt) VALUES(?)");
			try {
			for (Integer element: cubeList){
				int cubeID=element;
			
				prepStatement.setInt(1, cubeID);
				// Each id goes in through its own executeUpdate; under JDBC's default auto-commit,
				// each insert is its own transaction.
				prepStatement.executeUpdate();
			}
			} finally {
				prepStatement.close();
			}
			// A cube id listed twice joins twice, so its lidar rows come back twice, where the OR
			// form returns them once.
			query = SELECT_PREFIX
					+ " inner join idTable on lidar.cubeid = idTable.tempidInt";

			// Closing the earlier handles first leaves only this query's statement and result set
			// open.
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			stmt = db.createStatement();
			rs = stmt.executeQuery(query);

		
	}

	/**
	 * close returned query db result set
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		if (rs != null)
			rs.close();
		if (stmt != null)
			stmt.close();
		db.close();
	}

}
