/*
 * Wraps a SQLite database, reached through JDBC, that cross-references product files by old name,
 * PDS name and a cDTime string. makeProductTable rebuilds the fennebexProducts table over its own
 * connection. The constructor opens the connection that the insert and lookup methods then share,
 * and those methods bind values through prepared statements. SQL errors are printed to standard
 * error, not thrown, so a failed lookup looks the same as a missing row: an empty string.
 */
package fennebex.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FennebexSQL {

	/**
	 * Shared by every instance method; stays null when the connect in the constructor fails.
	 */
	Connection connection = null;
	Statement statement = null;
	PreparedStatement prepStatement = null;
	private String connectString = "";

	//constructor
	public FennebexSQL(String dbFname){

		//connect to database
		try{
			// The SQLite driver creates the database file if it does not exist yet.
			connectString = "jdbc:sqlite:" + dbFname;
			connection = DriverManager.getConnection(connectString);
		}catch(SQLException e){
			System.err.println(e.getMessage());
		}
	}

	public static void makeProductTable(String dbName){
		System.out.println("making product table for cross-referencing files in old and new naming convention");
		Connection connection = null;
		try{
			//create db if not found
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbName);

			Statement statement = connection.createStatement();
			// Any statement run through this object is abandoned after 30 seconds.
			statement.setQueryTimeout(30);  // set timeout to 30 sec.

			//drop table if it exists, then make it
			String tableName = "fennebexProducts";
			// Dropping first means each call discards all rows already stored.
			statement.executeUpdate("drop table if exists " + tableName);
			// An integer primary key in SQLite aliases the rowid, so uniqID is assigned
			// automatically when an insert leaves it out, as addFennebexProduct does.
			String createString = "create table " + tableName + 
					"( uniqID integer primary key," +
					"oldName varchar(300) not null, " +
					"pdsName varchar(300) not null, " +
					"cDTime varchar(300) not null)" ;

			statement.executeUpdate(createString);

			System.out.println("created " + tableName);

		}catch(SQLException e)
		{
			// if the error message is "out of memory", 
			// it probably means no database file is found
			System.err.println(e.getMessage());
		}
	}


	/**
	 * The table name is concatenated because identifiers cannot be bound; only the three values
	 * are parameters. Nothing enforces a unique oldName, so repeated calls add duplicate rows.
	 */
	public void addFennebexProduct(String sqlTable, String oldName, String pdsName, String cDTime){

		//start prep statement
		PreparedStatement prepStatement = null;
		String insertQuery = "Insert into " + sqlTable + " (oldName, pdsName, cDTime) VALUES (?,?,?)";


		try {

			prepStatement = connection.prepareStatement(insertQuery);
			
			prepStatement.setString(1, oldName);
			prepStatement.setString(2, pdsName);
			prepStatement.setString(3, cDTime);

			prepStatement.execute();
			prepStatement.close();

		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} 
	}

	
	/**
	 * Returns the cDTime of the first row the query yields for oldName. It gives "" when no row
	 * matches or the query fails, and any later duplicate rows are not read.
	 */
	public String getCDTimeForOld(String oldName, String sqlTable) {
		
		String sqlQuery = "Select cDTime from " + sqlTable + " where oldName=?";
		
		PreparedStatement selectStmt = null;
		String cDTime = "";
		
		try {

			selectStmt = connection.prepareStatement(sqlQuery);
			selectStmt.setString(1, oldName);
			ResultSet rs = selectStmt.executeQuery();
			boolean nextRow = rs.next(); //get the row
			if(nextRow)  cDTime = rs.getString(1);

        } catch (SQLException e) {
			System.err.println("ERROR: Could not execute query:" + sqlQuery + "!");
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
		    // Closing the statement also closes its ResultSet.
		    if (selectStmt != null) {
				try {
					selectStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		    }
		}
		
		return cDTime;
	}

	/**
	 * Same lookup as getCDTimeForOld but returns pdsName, with "" for no match or an error.
	 */
	public String getPdsForOld(String oldName, String sqlTable) {
		
		String sqlQuery = "Select pdsName from " + sqlTable + " where oldName=?";
		
		PreparedStatement selectStmt = null;
		String pdsFileName = "";
		
		try {

			selectStmt = connection.prepareStatement(sqlQuery);
			selectStmt.setString(1, oldName);
			ResultSet rs = selectStmt.executeQuery();
			boolean nextRow = rs.next(); //get the row
			if(nextRow)  pdsFileName = rs.getString(1);

        } catch (SQLException e) {
			System.err.println("ERROR: Could not execute query:" + sqlQuery + "!");
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
		    if (selectStmt != null) {
				try {
					selectStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		    }
		}
		
		return pdsFileName;
	}


	/**
	 * just for testing basic functionality
	 * @throws IOException 
	 */
	public static void main (String[] arg) throws IOException{
		
		//make new SQLite object
		String dbName = "/Users/jdoe/projects/osirisRex/fennebex/sampleData/dataProducts/fennebexPipeline.db";
		// Opens the connection, rebuilds the table, which wipes earlier rows, and inserts one
		// sample row. makeProductTable is static, so the instance is used only for the insert.
		FennebexSQL fennebexSQL = new FennebexSQL(dbName);
		fennebexSQL.makeProductTable(dbName);

		String oldName = "shape0";
		String pdsName = "shape0new";
		String cDTime = "20150915T000000";
		String sqlTable = "fennebexProducts";

		fennebexSQL.addFennebexProduct(sqlTable, oldName, pdsName, cDTime);

	}


}
