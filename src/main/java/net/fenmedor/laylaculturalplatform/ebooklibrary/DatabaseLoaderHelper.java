/*
 * Keeps a local SQLite full-text table of book records in step with the server and returns the
 * open connection. getConnection opens the database file, creates the BookInfoTableFTS virtual
 * table if it is absent, and then calls updateLocalDatabase before it returns the connection.
 * updateLocalDatabase sends the last stored content version to the server. It replaces each
 * returned item by deleting and reinserting its row, then saves the highest version seen in user
 * preferences so the next request starts from there. The statement created in getConnection stays
 * in a public field for callers to query with, and progress and errors go to the form's status
 * bar.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseLoaderHelper {
	
	/**
	 * Relative endpoint name passed to ConnectionHelper.connectToServer, which builds the request
	 * from it.
	 */
	private static String URL_GET_ALL_BOOKS = "get_all_rows.php";
	
	/**
	 * Holds the items array of the most recent successful response.
	 */
	JSONArray items = null;	
	
	private MainForm form;
	
	/**
	 * Created by getConnection on the returned connection with a 30 second query timeout; callers
	 * such as DownloadAllBooks query through it, so getConnection must run first.
	 */
	public Statement statement;
	/**
	 * _id of the first item in the latest response whose version raised the stored one; stays -1
	 * when none did. It is reset only after the server reports success.
	 */
	public int updatedRowsStartAt;
	
    public DatabaseLoaderHelper(MainForm form) {
    	this.form = form;
    }
    
    /**
     * Returns true once the response was applied, even if nothing newer arrived; returns false
     * when skipped by preference, on an empty or failed response, or on a JSON or SQL error.
     */
    public boolean updateLocalDatabase(Connection connection, boolean manualUpdate)
	{
		Preferences prefs = Preferences.userNodeForPackage(MainForm.class);
		boolean autoUpdate = prefs.getBoolean(Utility.PREF_AUTO_UPDATE, true);
		
		// A manual update ignores the preference; when the preference is unset, auto update counts
		// as on.
		if(!manualUpdate && !autoUpdate)
		{
			// Only for manual update
			return false;
		}
		
		// 0 when no version has been stored yet; sent to the server as the "version" parameter.
		int contentVersion = prefs.getInt(Utility.PREF_CONTENT_VERSION, 0);
		
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", String.valueOf(contentVersion));
		
        JSONObject jsonObject = null;
        
        ConnectionHelper connectionHelper = new ConnectionHelper();
        
        // getting JSON Object
        String jsonString = connectionHelper.connectToServer(URL_GET_ALL_BOOKS, params, true);
               
        // An empty response means the request failed; the helper's lastError, if any, is shown in
        // the status bar.
        if(jsonString == null || jsonString.isEmpty())
        {
        	if(!connectionHelper.lastError.isEmpty())
        		form.getStatusBarTextField().setText(connectionHelper.lastError);
            return false;
        }
        
        form.getStatusBarTextField().setText("Checking for last version of database...");

        int newContentVersion = 0;
        boolean updated = false;
        
        try {
            jsonObject = new JSONObject(jsonString);
            
            if(jsonObject != null) {
        		// A missing "success" key throws JSONException, which the catch below turns into a
        		// status message and false.
        		int success = jsonObject.getInt("success");
        		
        		if(success != 1) {
        			String errMsg = jsonObject.getString("message");
        			System.out.println("updateLocalDatabase: errMsg = '" + errMsg + "'");
        			// The server's "No row(s) found." reply, matched case-insensitively, is shown
        			// as up to date, yet the method still returns false.
        			if(errMsg != null)
        				if(errMsg.equalsIgnoreCase("No row(s) found."))
                			form.getStatusBarTextField().setText("Database is uptodate");
                		else
                			form.getStatusBarTextField().setText("Failed to get updates (Server message: " + errMsg + ")");
        			return false;
        		}
        		
        		updatedRowsStartAt = -1;
        		// items is a JSONArray
            	items = jsonObject.getJSONArray("items");
                
                // looping through All Items
                for(int i = 0; i < items.length(); i++) {
                	
                    // Every field read below must be present; a missing one throws and ends the
                    // loop. Rows already written stay written, but the version is not saved, so
                    // the next run asks again from the old version.
                    JSONObject c = items.getJSONObject(i);
                    
                    // Store each json item in variable
                    int _id = c.getInt("_id");
                    String title = c.getString("title");
                    String author = c.getString("author");
                    String author2 = c.getString("author2");
                    String author3 = c.getString("author3");
                    String author4 = c.getString("author4");
                    String author5 = c.getString("author5");
                    String author6 = c.getString("author6");
                    String author7 = c.getString("author7");
                    String author8 = c.getString("author8");
                    String authorid = c.getString("authorid");
                    String authorid2 = c.getString("authorid2");
                    String authorid3 = c.getString("authorid3");
                    String authorid4 = c.getString("authorid4");
                    String authorid5 = c.getString("authorid5");
                    String authorid6 = c.getString("authorid6");
                    String authorid7 = c.getString("authorid7");
                    String authorid8 = c.getString("authorid8");
                    String summary = c.getString("summary");
                    int language = c.getInt("language");
                    int category = c.getInt("category");
                    String bookid = c.getString("bookid");
                    String cover = c.getString("cover");
                    
                    
                    // A newer version of a stored book, or a row fetched again after a failure,
                    // replaces the stored row
                    PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM BookInfoTableFTS WHERE _id = ?");
                    deleteStatement.setInt(1, _id);
                    deleteStatement.executeUpdate();
                    deleteStatement.close();

                    // Placeholder positions follow the column list, so cover is bound at 21 before
                    // category at 22; the 23 placeholders match the 23 columns.
                    PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO BookInfoTableFTS " +
    				"(_id, title, author, author2, author3, author4, author5, author6, author7, author8, " +
    				"authorid, authorid2, authorid3, authorid4, authorid5, authorid6, authorid7, authorid8, " +
    				"summary, language, cover, category, bookid) " +  
    				" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    				
                    preparedStatement.setInt(1, _id);
                    preparedStatement.setString(2, title);
                    preparedStatement.setString(3, author);
                    preparedStatement.setString(4, author2);
                    preparedStatement.setString(5, author3);
                    preparedStatement.setString(6, author4);
                    preparedStatement.setString(7, author5);
                    preparedStatement.setString(8, author6);
                    preparedStatement.setString(9, author7);
                    preparedStatement.setString(10, author8);
                    preparedStatement.setString(11, authorid);
                    preparedStatement.setString(12, authorid2);
                    preparedStatement.setString(13, authorid3);
                    preparedStatement.setString(14, authorid4);
                    preparedStatement.setString(15, authorid5);
                    preparedStatement.setString(16, authorid6);
                    preparedStatement.setString(17, authorid7);
                    preparedStatement.setString(18, authorid8);
                    preparedStatement.setString(19, summary);
                    preparedStatement.setInt(20, language);
                    preparedStatement.setString(21, cover);
                    preparedStatement.setInt(22, category);
                    preparedStatement.setString(23, bookid);
                    preparedStatement.executeUpdate();
                    preparedStatement.close();
                    
                    // Holds the version of the item just processed
                    newContentVersion = c.getInt("version");
                    
                    // Compares against the running maximum, not the starting value. Starting from
                    // 5 with item versions 6, 8, 7: 6 raises it to 6, 8 raises it to 8, and 7 is
                    // skipped. All three rows are still inserted, and 8 is saved.
                    if(newContentVersion > contentVersion) {
        	        	contentVersion = newContentVersion;
        	        	updated = true;
        	        	if(updatedRowsStartAt == -1)
        	        		updatedRowsStartAt = _id;
        	        	
        	        	System.out.println("updateLocalDatabase: vers = " + newContentVersion + ", " + contentVersion);
        	        }
                }
        	}

        } catch(JSONException | SQLException e) {
            // The version is not saved on this path, so the next call requests the same range
            // again.
            e.printStackTrace();
            form.getStatusBarTextField().setText(e.getLocalizedMessage());
            return false;
        }
        
        // Stores the highest version seen, so an empty items array leaves it as it was.
        prefs.putInt(Utility.PREF_CONTENT_VERSION, contentVersion);
        
        if(updated)
        {
        	// Shown only when some item raised the version, with the local time of the update.
        	form.getStatusBarTextField().setText("Database updated (at " + LocalDateTime.now() + ")");
        }
        
        return true;
	}
    
    /**
     * Returns null when the database file check fails or any SQL step here fails. Failures inside
     * updateLocalDatabase go only to the status bar and do not stop the connection from being
     * returned.
     */
    public Connection getConnection(boolean manualUpdate) {
    	Path dbFile = Utility.settingsDirPath.resolve(DatabaseLoader.databaseFileName);
    	
    	// Utility.checkDbFileExists receives the form, and a false result ends the call with null
    	// before any connection is opened.
    	if(!Utility.checkDbFileExists(form))
    		return null;
    	
    	Connection connection = null;
        
        try
	    {
	      // create a database connection
	      connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toString());
	      statement = connection.createStatement();
	      statement.setQueryTimeout(30);  // set timeout to 30 sec.
	      
	      // FTS3 virtual table; IF NOT EXISTS keeps the stored rows across calls, so only the
	      // first call on a new file creates it.
	      statement.executeUpdate("CREATE VIRTUAL TABLE IF NOT EXISTS BookInfoTableFTS " +
	    		  	"USING fts3 (_id INTEGER PRIMARY KEY, title TEXT, author TEXT, " +
	    		  	"author2 TEXT, author3 TEXT, author4 TEXT, author5 TEXT, author6 TEXT, " +
	    		  	"author7 TEXT, author8 TEXT, authorid INTEGER, authorid2 INTEGER, " +
	    		  	"authorid3 INTEGER, authorid4 INTEGER, authorid5 INTEGER, authorid6 INTEGER, " +
	    		  	"authorid7 INTEGER, authorid8 INTEGER, summary TEXT, language INTEGER, " +
	    		  	"cover TEXT, category INTEGER, bookid TEXT)");
	      
	      // The refresh runs on this same connection before the caller gets it, so its rows are
	      // already current when the caller queries.
	      updateLocalDatabase(connection, manualUpdate);

	    }
	    catch(SQLException e)
	    {
	      System.err.println(e.getMessage());
	      form.getStatusBarTextField().setText(e.getLocalizedMessage());
	      // No caller gets the connection, so it is closed here
	      try {
	        if(connection != null) connection.close();
	      } catch(SQLException e2) {
	        System.err.println(e2);
	      }
	      return null;
	    }
	    
	    return connection;
    }
}
