/*
 * Collects every eBook's files from the server and queues them in the download manager after the
 * user confirms. The constructor shows a small progress window right away. doDownloadAll then
 * works on a background thread: it refreshes the local book table, asks the server for each book's
 * file list, and adds up the file count and size. It keeps the remote and local path pairs whose
 * targets fall inside the eBooks directory. The Cancel button sets a shared volatile flag that the
 * row loop checks, and every path ends by disposing the progress window.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

import net.fenmedor.laylaculturalplatform.DownloadManager.DownloadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAllBooks {
    private MainForm form;
    
    /**
     * Progress window shown by the constructor and disposed by discardFrame.
     */
    JFrame frame = new JFrame("Downloading all eBooks...");
    
    JLabel label = new JLabel();
    final JProgressBar jProgressBar = new JProgressBar();
    JButton jButton = new JButton("Cancel");
    
    JSONArray items = null;
    
    /**
     * Counted only for files that pass the eBooks directory check, and reset at the start of each
     * run.
     */
    int totalFiles;
    long totalSize;
    
    /**
     * Written on the Swing event thread by the Cancel button and read by the worker thread, hence
     * volatile.
     */
    volatile boolean cancelled = false;
    
    /**
     * Gathers the pairs from all books in row order; this list is what gets handed to the download
     * manager.
     */
    ArrayList<DownloadFileUrlPair> downloadFileUrlPairs = new ArrayList<>();
    
    public DownloadAllBooks(MainForm form) {
        this.form = form;
        
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel contentPanel = new JPanel(new BorderLayout());
        // create a border around the content of the dialog
        Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        contentPanel.setBorder(padding);
        frame.setContentPane(contentPanel);
        
        jProgressBar.setMaximum(100);
        jProgressBar.setStringPainted(true);
        // Indeterminate, since the total is not known until all sizes have been fetched.
        jProgressBar.setIndeterminate(true);
        
        // HTML text lets long messages wrap inside the fixed-width window.
        label.setText("<html>Getting books list...</html>");
        
        jButton.setSize(150, jButton.getHeight());
        jButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	cancelled = true;
            }
        });
        
        final Container contentPane = frame.getContentPane();
        
        contentPane.add(label, BorderLayout.NORTH);
        contentPane.add(jButton, BorderLayout.SOUTH);
        
        frame.setSize(350, 150);
        frame.setLocationRelativeTo(null);
        
        Utility.setFrameIcon(frame);
        
        // Shown from the constructor, so the window is up before doDownloadAll starts its thread.
        frame.setVisible(true);
        
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    
    /**
     * Wraps the message in HTML so long book titles wrap instead of being cut off.
     */
    private void updateProgress(String msg) {
    	label.setText("<html>" + msg + "</html>");
    }
    
    private void discardFrame() {
    	frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	frame.setVisible(false);
    	frame.dispose();
    }
    
    /**
     * Does all work on a new thread and returns immediately. Its connection is opened with
     * getConnection(true), which refreshes the local table from the server regardless of the
     * auto-update preference.
     */
    public void doDownloadAll() {
    	Runnable loadThread = new Runnable() {
	    	@Override
		    public void run() {
	    		DatabaseLoaderHelper databaseLoaderHelper = new DatabaseLoaderHelper(form);
	    		Connection connection = databaseLoaderHelper.getConnection(true);
	    		
	    		// Counts rows visited, including books whose size lookup failed.
	    		int count = 0;
	    		
	    		if(connection == null) {
	    			JOptionPane.showMessageDialog(frame, "Failed to connect to the database");
	    			discardFrame();
	    			return;
	    		}
	    		
	    		totalFiles = 0;
	    		totalSize = 0;
	    		
	    		try
        		{
        			// Uses the statement that getConnection left on the helper, so this must come
        			// after getConnection.
        			ResultSet rs = databaseLoaderHelper.statement.executeQuery("select * from BookInfoTableFTS");
        	      
        			// rs.next() runs before the flag is checked, and a size lookup already in
        			// progress finishes before a Cancel click takes effect.
        			while(rs.next() && !cancelled)
        			{
        				// read the result set
        				String title = rs.getString("title");
        				String bookId = rs.getString("bookid");
        				
        				updateProgress("Getting book's size for '" + title + "'");
        				// The boolean result is ignored; a failed lookup only shows in the label
        				// and adds no files.
        				getBookSize(bookId);
        				
        				count++;
        			}
        		}
        		catch(SQLException e)
        		{
        			System.err.println(e.getMessage());
        			// A list cut short by the error is not offered for download
        			JOptionPane.showMessageDialog(frame, "Error: " + e.getLocalizedMessage());
        			cancelled = true;
        		} finally {
        		      try
        		      {
        		        if(connection != null) {
        		        	// A cancelled or failed run, or one that found no books, closes without asking.
        		        	if(!cancelled) {
        		        		if(count > 0) {
        		        		// Example: 3 books whose files total 1572864 bytes across 12 files
        		        		// ask "You are about to download 3 eBook(s). Total download size
        		        		// is 1.5 MB (in 12 files). Proceed?".
        		        		int i = JOptionPane.showConfirmDialog(
        		        		        frame, "You are about to download " + count + " eBook(s). Total " +
        		        		                "download size is " + getTotalSize() + " (in " + totalFiles + " files). Proceed?",
        		        		                "Confirm download", JOptionPane.YES_NO_OPTION);
        		        		        if(i == JOptionPane.YES_OPTION) {
        		        		        	updateProgress("Constructing download list...");
        		        		        	
        		        		        	DownloadManager downloadManager = DownloadManager.getDownloadManager(false);
        		        		        	
        		        		        	// i is reused as a 1-based counter for the progress
        		        		        	// text.
        		        		        	i = 1;
        		        		        	for(DownloadFileUrlPair file : downloadFileUrlPairs) {
        		        		        		updateProgress("Adding file " + i + " of " + totalFiles + "...");
            		        		        	downloadManager.addDownload(file.remoteUrl, file.localUrl);
            		        		        	i++;
        		        		        	}
        		        		        	
        		        		        	// The download manager's window takes over; the
        		        		        	// progress window is still disposed at the end of this
        		        		        	// block.
        		        		        	downloadManager.setVisible(true);
        		        		        } else {
        		        		        	discardFrame();
        		        		        }
        		        		} else { 
        		        			discardFrame();
        		        		}
        		        	}
        		          // Closed only after the dialogs, because the confirm step still needs
        		          // totals gathered while the connection was open.
        		          connection.close();
        		        } else {
        			        discardFrame();
        		        }
        		          
        		       }
        		       catch(SQLException e)
        		       {
        		          // connection close failed.
        		          System.err.println(e);
        		          JOptionPane.showMessageDialog(frame, "Error: " + e.getLocalizedMessage());
        		          discardFrame();
        		       }
        		        // Runs after every path above, so the progress window always goes away
        		        // when the thread ends.
        		        discardFrame();
        		    }
	    	}
	    };
	    
	    new Thread(loadThread).start();
    }
    
    /**
     * Path.normalize collapses ".." segments, and Path.startsWith compares whole name elements.
     * For a base of /x/ebooks, /x/ebooks/a/b/ab1/f.pdf passes, while /x/ebooks/a/../../etc/f and
     * /x/ebooks2/f fail. The base itself is rejected, and strings that Paths.get cannot parse
     * return false.
     */
    private static boolean isInsideEBooksDir(String localPath) {
    	try {
    		Path base = Utility.eBooksDirPath.toAbsolutePath().normalize();
    		Path target = Paths.get(localPath).toAbsolutePath().normalize();
    		return target.startsWith(base) && !target.equals(base);
    	} catch(InvalidPathException e) {
    		return false;
    	}
    }
    
    private String getTotalSize() {
    	// log10 of 0 is negative infinity, which would make digitGroups unusable as an array
    	// index.
    	if(totalSize <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    // Picks the power of 1024 from the magnitude: 1572864 bytes gives log10 ratio 2.06, so the
	    // unit is MB, and 1572864 / 1048576 formats as "1.5 MB".
	    int digitGroups = (int) (Math.log10(totalSize) / Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(totalSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    /**
     * Asks the server for one book's file list and adds each accepted file to the running totals
     * and download list. Returns false on an empty response, a server failure or malformed JSON. A
     * zero-file reply still returns true.
     */
    private boolean getBookSize(String bookId)
	{
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("bookid", bookId);
		
        JSONObject jsonObject = null;
        
        ConnectionHelper connectionHelper = new ConnectionHelper();
        
        // getting JSON Object
        String jsonString = connectionHelper.connectToServer(DownloadFiles.URL_GET_BOOK_METADATA, params, false);
               
        if(jsonString == null || jsonString.isEmpty())
        {
        	if(!connectionHelper.lastError.isEmpty())
        		updateProgress(connectionHelper.lastError);
            return false;
        }
        
        try {
            jsonObject = new JSONObject(jsonString);
            
            if(jsonObject == null) {
            	updateProgress("Failed to get file list...");
        		return false;
            }
            
    		int success = jsonObject.getInt("success");
    		
    		if(success != 1) {
    			String errMsg = jsonObject.getString("message");
    			System.out.println("getBookSize: errMsg = '" + errMsg + "'");
    			updateProgress("Failed to get eBook (Server message: " + errMsg + ")");
    			return false;
    		}
    		
    		// items is a JSONArray
        	items = jsonObject.getJSONArray("items");
        	
        	// Both paths split on the first two characters of bookId, so bookId needs at least two
        	// characters. For example, "ab123" maps to archive/a/b/ab123/ on the server and to
        	// a/b/ab123 under the eBooks directory.
        	String remoteBaseUrl = ConnectionHelper.getServerUrl() + "archive/" +
    				bookId.charAt(0) + "/" + bookId.charAt(1) + "/" + bookId + "/";
        	
        	String localBaseUrl = Utility.eBooksDirPath.toString() + File.separator +
    				bookId.charAt(0) + File.separator + bookId.charAt(1) + File.separator + bookId + "/";
            
            // looping through All Items
            for(int i = 0; i < items.length(); i++) {
            	
                JSONObject c = items.getJSONObject(i);
                
                String fileName = c.getString("name");
                // A missing name or size throws JSONException, but files of this book added before
                // that point stay counted.
                Long fileSize = c.getLong("size");
                
                // Skips any file whose name would place it outside the eBooks directory once
                // normalized, such as one containing "../..".
                if(!isInsideEBooksDir(localBaseUrl + fileName)) {
                	continue;
                }
                    
        		totalFiles++;
        		totalSize += fileSize;
        		
        		downloadFileUrlPairs.add(new DownloadFileUrlPair(remoteBaseUrl + fileName, localBaseUrl + fileName));
            }
            
            if(items.length() == 0)
	    	{
            	// Only reported here; the book still counts in the confirmation total of books.
            	updateProgress("Failed to get eBook size (Server returned 0 files)");
	    	}

        } catch(JSONException e) {
            e.printStackTrace();
            updateProgress("Error: " + e.getLocalizedMessage());
            return false;
        }
        
        return true;
	}
}
