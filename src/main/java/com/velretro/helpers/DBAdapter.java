/*
 * Keeps the app's local SQLite store behind one adapter. It holds a single-row Keys table with
 * encrypted key material, login token, user name and agreement flag; downloaded tracks with their
 * numbered control posts; finished runs copied into TrackExecutions and TrackExecutionDetails; and
 * earned badges. A caller constructs the adapter, calls open() to get the writable database kept
 * in db, then calls the query and update methods, and calls close() at the end. A run moves
 * through the Tracks row: makeTrackInExecution sets IsStarted, updateStartDateForTrack and
 * updateCheckedDateForControlPost record progress, and updateEndDateForTrackAndAddNewExecution
 * copies the finished run into the execution tables and resets the track. Secret and position
 * values pass through SecurityManager.encryptDb and decryptDb, and the removal methods ask Utils
 * to clear cached images once no execution refers to the track.
 */
package com.velretro.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velretro.pojos.BadgeInfo;
import com.velretro.pojos.DoneTrackPointsInfo;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.Keys;
import com.velretro.pojos.LocationPoint;
import com.velretro.pojos.TrackControlPost;
import com.velretro.pojos.TrackLargeImage;
import com.velretro.pojos.TracksFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Holds one DatabaseHelper for its whole life and one SQLiteDatabase handle that open() fills. No
 * method is synchronized, and every method shares that single handle, so callers that use one
 * adapter from several threads must order the calls themselves.
 */
public class DBAdapter { 
	
	private static final String TAG = "DBAdapter"; // for debugging 


    // //////////////////////////////////////  
    // Database Version and Name 
    // //////////////////////////////////////  
	private static final String DATABASE_NAME = "VOdb";
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade on devices whose
	 * database was created at a lower number, while fresh installs still go through onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

    // //////////////////////////////////////  
    // Table Keys
    // //////////////////////////////////////  
//	1.PubKey
//	2.PrivKey
//	3.XMLPubKey
//	4.LongToken
//	5.Agreed
//	6.UserName
	private static final String DB_CREATE_KEYS_SCRIPT = "create table Keys (Id integer primary key autoincrement, " +
			" PubKey text not null, " +
			" PrivKey text not null, " +
			" XMLPubKey text not null, " +
			" LongToken text , " +
			" Agreed int , " +
			" UserName text );)";

    // //////////////////////////////////////  
    // Table Tracks
    // //////////////////////////////////////  
//	1.Id
//	2.TrackName
//	3.TrackLength
//	4.Level
//	5.TrackImagePath
//	6.TrackCategoryId
//	7.TrackCategoryName
//	8.CreatedBy
//	9.CPs
//	10.IsFavorite
//	11.IsStarted
//  12.StartDate
//  13.EndDate
//  14.ExecutionId
//  15.CoordinateNELa
//  16.CoordinateNELo
//  17.CoordinateSWLa
//  18.CoordinateSWLo
//  19.TrackMap
	private static final String DB_CREATE_Tracks = "create table Tracks (Id text primary key, " +
			" TrackName text not null, " +
			" TrackLength text not null, " +
			" Level integer not null, " +
			" TrackImagePath text not null, " +
			" TrackCategoryId integer not null, " +
			" TrackCategoryName text not null, " +
			" CreatedBy text, " +
			" CPs int not null, " +
			" IsFavorite int, " +
			" IsStarted int, " +
			" StartDate text, " +
			" EndDate text, " +
			" ExecutionId text, " +
			" CoordinateNELa text, " +
		    " CoordinateNELo text, " +
		    " CoordinateSWLa text, " +
		    " CoordinateSWLo text, " +
		    " TrackMap text);)";

    // //////////////////////////////////////  
    // Table Track Execution Details
    // //////////////////////////////////////  
//	1.Id
//	2.ExecutionId
//	3.TrackId
//	4.CP
//	5.CheckedDate
//	6.CheckedLatitude
//	7.CheckedLongitude
	private static final String DB_CREATE_TrackExecutionDetails = "create table TrackExecutionDetails (Id integer primary key autoincrement, " +
			" ExecutionId text not null, " +
			" TrackId text not null, " +
			" CP integer not null, " +
			" CheckedDate text, " +
			" CheckedLatitude text, " +
			" CheckedLongitude text);)";
	
    // //////////////////////////////////////  
    // Table Track ControlPosts
    // //////////////////////////////////////  
//	1.Id
//	2.TrackId
//	3.CP
//	4.Latitude
//	5.Longitude
//	6.CheckedDate
//	7.CheckedLatitude
//	8.CheckedLongitude
	private static final String DB_CREATE_TrackControlPosts = "create table TrackControlPosts (Id integer primary key autoincrement, " +
			" TrackId text not null, " +
			" CP integer not null, " +
			" Latitude text not null, " +
			" Longitude text not null, " +
			" CheckedDate text, " +
			" CheckedLatitude text, " +
			" CheckedLongitude text);)";

    // //////////////////////////////////////  
    // Table Executions
    // //////////////////////////////////////  
//	1.ExecutionId
//	2.TrackId
//	3.TrackName
//	4.TrackLength
//	5.Level
//	6.TrackImagePath
//	7.TrackCategoryId
//	8.TrackCategoryName
//	9.CreatedBy
//	10.CPs
//  11.StartDate
//  12.EndDate
//  13.IsPublished
	private static final String DB_CREATE_TrackExecutions = "create table TrackExecutions (ExecutionId text primary key not null, " +
			" TrackId text not null, " +
			" TrackName text not null, " +
			" TrackLength text not null, " +
			" Level integer not null, " +
			" TrackImagePath text not null, " +
			" TrackCategoryId integer not null, " +
			" TrackCategoryName text not null, " +
			" CreatedBy text, " +
			" CPs int not null, " +
			" StartDate text, " +
			" EndDate text, " +
			" IsPublished int );)";

//  TrackBadges
//	1.Id
//	2.BadgeName
//	3.EarnDate
//	4.BadgeLogoPath
	private static final String DB_CREATE_Badges = "create table Badges (Id text primary key, " +
			" BadgeName text not null, " +
			" EarnDate text not null, " +
			" BadgeLogoPath text);)";
	
	// //////////////////////////////////////  
    // Table Indexes
    // ////////////////////////////////////// 
	
	private static final String DB_CREATE_INDEX_TrackControlPosts_TrackID = "CREATE INDEX TrackControlPosts_TrackId ON TrackControlPosts(TrackId)";
	/**
	 * The track lists split Tracks into personal rows (IsFavorite 0) and favourite rows
	 * (IsFavorite 1), and the started track is found through IsStarted, so both flags get an
	 * index.
	 */
	private static final String DB_CREATE_INDEX_TRACKS_IsFavorite = "CREATE INDEX TRACKS_IsFavorite ON Tracks(IsFavorite)";
	private static final String DB_CREATE_INDEX_TRACKS_IsStarted = "CREATE INDEX TRACKS_IsStarted ON Tracks(IsStarted)";
	/**
	 * Executions are looked up by TrackId in hasTrackExecution, and their details by ExecutionId
	 * in removeLocalTrackExecution and the done-track readers; these two indexes serve those
	 * lookups.
	 */
	private static final String DB_CREATE_INDEX_TrackExecutions_TrackID = "CREATE INDEX TrackExecutions_TrackId ON TrackExecutions(TrackId)";
	private static final String DB_CREATE_INDEX_TrackExecutionDetails_ExecutionId = "CREATE INDEX TrackExecutionDetails_ExecutionId ON TrackExecutionDetails(ExecutionId)";
	
	
	
    /**
     * A null typed as String, so ContentValues.put resolves to its String overload and the column
     * is written as SQL NULL instead of the key being left out of the insert or update.
     */
    private static String NULL = null;
    
	/**
	 * Kept only so the removal methods can hand it to Utils when they clear cached track and badge
	 * images.
	 */
	private final Context context;  
	
	private final DatabaseHelper DBHelper;  
	/**
	 * Stays null until open() runs, and every query and update method dereferences it, so open()
	 * must come before any other call.
	 */
	private SQLiteDatabase db; 
	
	/**
	 * Building the helper does not touch the database file; the file is created or opened only
	 * when open() asks for a writable database.
	 */
	public DBAdapter(Context ctx)   
	{  
		this.context = ctx; 
		DBHelper = new DatabaseHelper(context); 		
	} 	
	
	 
	/**
	 * Binds the database name and version to the table and index scripts, so SQLiteOpenHelper can
	 * run them the first time the database is opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper  
	{ 
		DatabaseHelper(Context context)  
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION); 		
		} 
		
		/**
		 * Runs once, when the helper opens a database file that does not exist yet. Each CREATE
		 * INDEX comes after its own CREATE TABLE because an index needs its table to exist
		 * already.
		 */
		@Override	
		public void onCreate(SQLiteDatabase db)  
		{
			db.execSQL(DB_CREATE_KEYS_SCRIPT);
			db.execSQL(DB_CREATE_Tracks); 
			db.execSQL(DB_CREATE_INDEX_TRACKS_IsFavorite); 
			db.execSQL(DB_CREATE_INDEX_TRACKS_IsStarted);
			db.execSQL(DB_CREATE_TrackControlPosts); 
			db.execSQL(DB_CREATE_INDEX_TrackControlPosts_TrackID); 
			db.execSQL(DB_CREATE_TrackExecutions); 
			db.execSQL(DB_CREATE_INDEX_TrackExecutions_TrackID); 
			db.execSQL(DB_CREATE_TrackExecutionDetails);
			db.execSQL(DB_CREATE_INDEX_TrackExecutionDetails_ExecutionId);
			db.execSQL(DB_CREATE_Badges); 
		} 
		

		 
		@Override	
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
		{   
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "  + newVersion    + ", which will destroy all old data");   
			onCreate(db);
		} 
	} 
	
	//---opens the database--- 
	public DBAdapter open() throws SQLException  
	{ 
		// getWritableDatabase creates the file and triggers onCreate on first use. Returning this
		// lets a caller write new DBAdapter(ctx).open() in one expression.
		db = DBHelper.getWritableDatabase();
		return this; 
	}
	
	//---closes the database---     
	public void close()  
	{ 

		// Closes the database that open() obtained; db keeps the old reference, so open() must be
		// called again before the next query.
		DBHelper.close(); 
	} 
	
	
	/**
	 * Every Keys getter expects exactly one row. With zero rows or several rows it returns null,
	 * and it also returns null when decryptDb throws, so callers cannot tell a missing key from a
	 * failed decryption.
	 */
	public String getXmlPubKey()
	{
		Cursor cursor= db.rawQuery("SELECT XMLPubKey FROM Keys",null);
		if (cursor == null)
    		return null;
    	else{
    		if (cursor.getCount() == 1){
    			if (cursor.moveToFirst()){
    				String XMLPubKey =  cursor.getString(cursor.getColumnIndex("XMLPubKey"));
    				cursor.close();
    				try {
						return SecurityManager.decryptDb(XMLPubKey);
					} catch (Exception e) {
						return null;
					}
    			}
    		}
    		else
    			cursor.close();
    	}
		return null;
	}
	
	/**
	 * Same single-row rule as getXmlPubKey. The stored private key is decrypted before it is
	 * returned, and any exception from decryptDb gives null.
	 */
	public String getPrivKey()
	{
		Cursor cursor= db.rawQuery("SELECT PrivKey FROM Keys",null);
		if (cursor == null)
    		return null;
    	else{
    		if (cursor.getCount() == 1){
    			if (cursor.moveToFirst()){
    				String privKey =  cursor.getString(cursor.getColumnIndex("PrivKey"));
    				cursor.close();
    				try {
    					return SecurityManager.decryptDb(privKey);
    				} catch (Exception e) {
    					return null;
    				}
    			}
    		}
    		else
    			cursor.close();
    	}
		return null;
	}
	
	/**
	 * A NULL token is returned as null without calling decryptDb. That is the state insertKey
	 * leaves and the state unAuthorize restores, so null here means no login token is stored.
	 */
	public String getLongToken()
	{
		Cursor cursor= db.rawQuery("SELECT LongToken FROM Keys",null);
		if (cursor == null)
    		return null;
    	else{
    		if (cursor.getCount() == 1){
    			if (cursor.moveToFirst()){
    				String longToken =  cursor.getString(cursor.getColumnIndex("LongToken"));
    				cursor.close();
    				if (longToken != null)
    					try {
    						return SecurityManager.decryptDb(longToken);
    					} catch (Exception e) {
    						return null;
    					}
    				return null;
    			}
    		}
    		else
    			cursor.close();
    	}
		return null;
	}
	
	/**
	 * The user name is stored as plain text, because updateUserName writes it without encryptDb,
	 * so it is returned as read. Zero or several Keys rows give null.
	 */
	public String getUserName()
	{
		Cursor cursor= db.rawQuery("SELECT UserName FROM Keys",null);
		if (cursor == null)
    		return null;
    	else{
    		if (cursor.getCount() == 1){
    			if (cursor.moveToFirst()){
    				String UserName =  cursor.getString(cursor.getColumnIndex("UserName"));
    				cursor.close();
    				return UserName;
    			}
    		}
    		else
    			cursor.close();
    	}
		return null;
	}
	
	/**
	 * A null where clause updates every Keys row, which is the single row the getters expect. The
	 * result is the number of rows changed, so 0 means no keys have been inserted yet.
	 */
	public long updateAgreement(){

        ContentValues contentValues = new ContentValues();  
        contentValues.put("Agreed", "1");
        long isok = db.update("Keys", contentValues, null, null);
        return isok;
    }
	
	/**
	 * Writes the name unencrypted into every Keys row. makeMyFavoriteAsMyTracksAfterActivation
	 * later compares this value with the CreatedBy column of the tracks.
	 */
	public long updateUserName(String username){

        ContentValues contentValues = new ContentValues();  
        contentValues.put("UserName", username);
        long isok = db.update("Keys", contentValues, null, null);
        return isok;
    }
	
	/**
	 * Builds one Keys object from the single row. Any decryptDb failure returns null even after
	 * some fields were already set, and zero or several rows also give null because keys is never
	 * created.
	 */
	public Keys getAllKeys(){
		
		Keys keys = null;
		Cursor cursor = db.rawQuery("SELECT PubKey,PrivKey,XMLPubKey,LongToken" +
				" FROM Keys",null);
		if (cursor != null){
			if (cursor.getCount() == 1){
	    		if (cursor.moveToFirst()){
	    			keys = new Keys();
	    			try {
	    				keys.setpubKey(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("PubKey"))));
						keys.setprivKey(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("PrivKey"))));
		    			keys.setxmlPubKey(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("XMLPubKey"))));
		    			// LongToken may be NULL before login or after unAuthorize. It is decrypted
		    			// only when present, and otherwise set to null explicitly.
		    			if (cursor.getString(cursor.getColumnIndex("LongToken")) != null)
		    				keys.setlongToken(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("LongToken"))));
		    			else
		    				keys.setlongToken(null);
	    			} catch (Exception e) {
						return null;
					}
	    		}
	    	}
			cursor.close();
		}
		
		return keys;
	}
	
	/**
	 * Only a stored 1 gives true. A missing or different value, or zero or several Keys rows,
	 * gives false, so the default for a fresh install is not agreed.
	 */
	public boolean hasAgreed(){
		
		Cursor cursor= db.rawQuery("SELECT Agreed FROM Keys",null);
		if (cursor == null)
    		return false;
    	else{
    		if (cursor.getCount() == 1){
    			if (cursor.moveToFirst()){
    				int agreed =  cursor.getInt(cursor.getColumnIndex("Agreed"));
    				cursor.close();
    				if (agreed == 1)
    					return true;
    				else
    					return false;
    			}
    		}
    		else
    			cursor.close();
    	}
		return false;
	}
	
	/**
	 * The token is encrypted before it is stored in every Keys row. The method returns -1 when
	 * encryptDb throws, otherwise the number of rows updated, which is 0 when no Keys row exists.
	 */
	public long updateLongToken(String longToken){
		ContentValues contentValues = new ContentValues();  
        try {
			contentValues.put("LongToken", SecurityManager.encryptDb(longToken));
		} catch (Exception e) {
			return -1;
		}
        long isok = db.update("Keys", contentValues, null, null);
        return isok;
	}
	
	/**
	 * Logs the user out locally. It clears the token and user name but keeps the key pair and the
	 * Agreed flag, then empties every track, execution and badge table and asks Utils to clear the
	 * cache. The return value is only the number of TrackExecutionDetails rows deleted, so 0 can
	 * come back even when other tables had rows.
	 */
	public long unAuthorize(Context ctx){
		ContentValues contentValues = new ContentValues();  
        contentValues.put("LongToken", NULL);
        contentValues.put("Username", NULL);
        db.update("Keys", contentValues, null, null);
        db.delete("Tracks", null, null);
        db.delete("TrackControlPosts", null, null);
        db.delete("TrackExecutions", null, null);
        db.delete("Badges", null, null);
        long isok = db.delete("TrackExecutionDetails", null, null);
        Utils.clearCache(ctx);
        return isok;
	}
	
	/**
	 * Stores all three key strings encrypted and leaves the token and user name NULL. It returns
	 * -1 when encryption fails, and otherwise the result of db.insert, which is also -1 on an
	 * insert error. Calling it a second time adds a second row, and every single-row getter then
	 * returns null.
	 */
	public long insertKey(String privKey,String pubKey,String xmlPubKey){
		ContentValues contentValues = new ContentValues();  
		try {
			contentValues.put("PrivKey", SecurityManager.encryptDb(privKey));
			contentValues.put("PubKey", SecurityManager.encryptDb(pubKey));
			contentValues.put("XMLPubKey", SecurityManager.encryptDb(xmlPubKey));
		} catch (Exception e) {
			return -1;	}
        contentValues.put("LongToken", NULL);
        contentValues.put("UserName", NULL);
        long isok = db.insert("Keys", null, contentValues);
        return isok;
	}
	
	/**
	 * Inserts a track, replacing any row with the same Id. Replacing also resets the run state:
	 * IsStarted goes back to 0, the dates, bounding box and TrackMap become NULL, and ExecutionId
	 * is left out, so the link to earlier executions is dropped from Tracks even though the
	 * execution rows remain.
	 */
	public long insertTrack(String Id,String TrackName,int TrackLength,String TrackImagePath,String CreatedBy,int TrackCategoryId,String TrackCategoryName,int IsFavorite,int CPs,int Level){
		
		// The delete runs first so the insert below does not fail on the Id primary key when a
		// track is downloaded again.
		Cursor cursor= db.rawQuery("Select Id from Tracks where Id=?", new String[]{String.valueOf(Id)});
    	if (cursor != null){
    		if (cursor.getCount() > 0)
    			db.delete("Tracks", "Id=?", new String[]{String.valueOf(Id)});
    		cursor.close();
    	}
			
		ContentValues contentValues = new ContentValues();  
        contentValues.put("Id", Id);
        contentValues.put("TrackName", TrackName);  
        // The length arrives as an int but the column is text, and the readers take it back with
        // getInt.
        contentValues.put("TrackLength", TrackLength);
        contentValues.put("TrackImagePath", TrackImagePath);
        contentValues.put("TrackCategoryId", TrackCategoryId);
        contentValues.put("TrackCategoryName", TrackCategoryName);  
        contentValues.put("CreatedBy", CreatedBy); 
        contentValues.put("CPs", CPs); 
        contentValues.put("Level", Level); 
        contentValues.put("IsFavorite", IsFavorite);
        contentValues.put("IsStarted", "0" );
        contentValues.put("StartDate", NULL);
        contentValues.put("EndDate", NULL);
        contentValues.put("CoordinateNELa", NULL );
        contentValues.put("CoordinateNELo", NULL );
        contentValues.put("CoordinateSWLa", NULL );
        contentValues.put("CoordinateSWLo", NULL );
        contentValues.put("TrackMap", NULL );
        return db.insert("Tracks", null, contentValues);
		
	}
	
	/**
	 * Replaces the post with the same TrackId and CP, so loading a track twice does not create
	 * duplicate posts. Latitude and Longitude are doubles written into text columns;
	 * getTrackStartPoint reads them back with Double.parseDouble and
	 * getControlPostsLocationForTrack with getDouble. CP 0 is the post getTrackStartPoint treats
	 * as the start.
	 */
	public long insertTrackControlPoint(String TrackId,int CP,double Longitude,double Latitude){
		
		Cursor cursor= db.rawQuery("Select TrackId from TrackControlPosts where TrackId=? and CP=" + CP, new String[]{String.valueOf(TrackId)});
    	if (cursor != null){
    		if (cursor.getCount() > 0)
    			db.delete("TrackControlPosts", "TrackId=? and CP=" + CP, new String[]{String.valueOf(TrackId)});
    		cursor.close();
    	}
		
		ContentValues contentValues = new ContentValues();  
        contentValues.put("TrackId", TrackId);
        contentValues.put("CP", CP);  
        contentValues.put("Longitude", Longitude);
        contentValues.put("Latitude", Latitude);
        contentValues.put("CheckedDate", NULL); 
        contentValues.put("CheckedLatitude", NULL); 
        contentValues.put("CheckedLongitude", NULL);
        return db.insert("TrackControlPosts", null, contentValues);
		
	}
	
	/**
	 * Deletes every personal track, meaning each row getAllTracks(null) returns, which is
	 * IsFavorite 0. getAllTracks returns null when there are none, and then the method returns 0
	 * without deleting anything.
	 */
	public long removeAllPersonalTracks(){
		long isok = 0;
		List<GeneralTrackInfo> tracks = getAllTracks(null);
		if(tracks!=null){
			for(GeneralTrackInfo tr : tracks){
				// The track row is deleted only when at least one control post was deleted, so a
				// track stored without posts stays in Tracks.
				isok = db.delete("TrackControlPosts", "TrackId=\"" + tr.getId() + "\"", null);
				if (isok > 0){
					isok = db.delete("Tracks", "Id=\"" + tr.getId() + "\"", null);
					if (isok > 0)
					{
						// Finished runs keep their own TrackImagePath, and getUsedCache lists it,
						// so the cached files are cleared only when no execution still refers to
						// this track.
						Boolean hasExec = hasTrackExecution(tr.getId());
						if (!hasExec){
							Utils.clearCacheForTrack(context, tr.getTrackImagePath(), tr.getTrackMap());
						}
					}
				}
		}
        // This is the result of the last delete in the loop, so it describes only the last track,
        // not the whole batch.
        return isok;
	}
		return isok;
	}
	
	/**
	 * Same flow as removeAllPersonalTracks, applied to the rows getAllFavoriteTracks(null)
	 * returns, meaning IsFavorite 1.
	 */
	public long removeAllFavoriteTracks(){
		long isok = 0;
		List<GeneralTrackInfo> tracks = getAllFavoriteTracks(null);
		if (tracks!=null){
			for(GeneralTrackInfo tr : tracks){
				isok = db.delete("TrackControlPosts", "TrackId=\"" + tr.getId() + "\"", null);
				if (isok > 0){
					isok = db.delete("Tracks", "Id=\"" + tr.getId() + "\"", null);
					if (isok > 0)
					{
						Boolean hasExec = hasTrackExecution(tr.getId());
						if (!hasExec){
							Utils.clearCacheForTrack(context, tr.getTrackImagePath(), tr.getTrackMap());
						}
					}
				}
			}
			return isok;
		}	
		return isok;
	}
	
	/**
	 * Returns the personal tracks (IsFavorite 0), each with its control post locations, sorted
	 * with GeneralTrackInfo.SortByDistance. It returns null only when the SQL finds no rows; when
	 * the distance check drops every row, the result is an empty list instead.
	 */
	public ArrayList<GeneralTrackInfo> getAllTracks(TracksFilter tracksFilter){

		
		String query = "SELECT Id,TrackName,TrackLength,TrackImagePath,TrackCategoryId,TrackCategoryName, CreatedBy, CPs,Level, TrackMap " +
		" FROM Tracks  Where IsFavorite=\"0\"";
		if(tracksFilter==null){}
		else 
		{
			// A category or level of 0 or below means that field is not filtered. For example,
			// category 3 with level 0 adds only the TrackCategoryId condition.
			if(tracksFilter.getCategory().intValue()>0)
				query+=" and TrackCategoryId=\"" + tracksFilter.getCategory() + "\"";
			if(tracksFilter.getLevel().intValue()>0)
				query+=" and Level=\"" + tracksFilter.getLevel() + "\"";
		}
		
		Cursor cursor= db.rawQuery(query,null);
		GeneralTrackInfo tracks=null;
		if (cursor != null){
			if (cursor.getCount() > 0){
				// The first row is built before the loop and the loop handles the rest. Any change
				// to the mapping must be made in both blocks.
				cursor.moveToFirst();
				ArrayList<GeneralTrackInfo> list = new ArrayList<GeneralTrackInfo>();
				tracks = new GeneralTrackInfo();
				tracks.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
				tracks.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
				tracks.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
				tracks.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
				tracks.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
				tracks.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
				tracks.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
				tracks.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
				tracks.setTrackMap(cursor.getString(cursor.getColumnIndex("TrackMap")));
				// Each track runs one more query for its posts, so listing N tracks costs N+1
				// queries.
				tracks.setListOfCPs(getControlPostsLocationForTrack(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")))));
				tracks.setIsFavorite(0);
				if(tracksFilter!=null){

					// A location with 0 as latitude or longitude switches the distance check off
					// and keeps every row. With a real location, a start 2.7 km away stores 2 as
					// DistanceToStart and is kept when the filter distance is 3000, because 2700
					// <= 3000; at 3.4 km, 3400 > 3000 drops it.
					if(tracksFilter.getLocationPoint().getLat() != 0 && tracksFilter.getLocationPoint().getLong() != 0){
						LocationPoint startPoint = getTrackStartPoint(tracks.getId());
						double distanceKm = GeoUtils.distanceKm(tracksFilter.getLocationPoint().getLat(), tracksFilter.getLocationPoint().getLong(), startPoint.getLat(), startPoint.getLong());
						tracks.setDistanceToStart((int)distanceKm);
						// The whole km are kept for display; the limit is checked on the exact distance.
						if (distanceKm*1000 <= tracksFilter.getDistance().intValue())
							list.add(tracks);
					}
					else
						list.add(tracks);
				}
				else
					list.add(tracks);
				
                while (cursor.moveToNext()) {
                	tracks = new GeneralTrackInfo();
                	tracks.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
                	tracks.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
                	tracks.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
                	tracks.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
                	tracks.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
                	tracks.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
                	tracks.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
                	tracks.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
                	tracks.setTrackMap(cursor.getString(cursor.getColumnIndex("TrackMap")));
                	tracks.setListOfCPs(getControlPostsLocationForTrack(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")))));
                	tracks.setIsFavorite(0);
                	if(tracksFilter!=null){

    					if(tracksFilter.getLocationPoint().getLat() != 0 && tracksFilter.getLocationPoint().getLong() != 0){
    						LocationPoint startPoint = getTrackStartPoint(tracks.getId());
    						double distanceKm = GeoUtils.distanceKm(tracksFilter.getLocationPoint().getLat(), tracksFilter.getLocationPoint().getLong(), startPoint.getLat(), startPoint.getLong());
    						tracks.setDistanceToStart((int)distanceKm);
    						if (distanceKm*1000 <= tracksFilter.getDistance().intValue())
    							list.add(tracks);
    					}
    					else
    						list.add(tracks);
    				}
    				else
    					list.add(tracks);
                }
                cursor.close();
                // The sort runs even without a filter. In that case DistanceToStart was never set
                // on any of the tracks.
                Collections.sort(list,GeneralTrackInfo.SortByDistance);
				return list;
			}
			else 
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Moves the IsStarted flag to the given track. Only the first row that already has IsStarted 1
	 * is reset. That is enough while this method is the only code here that sets the flag to 1,
	 * because each call clears the previous holder. The result is the number of rows marked, which
	 * is 0 for an unknown id.
	 */
	public long makeTrackInExecution(UUID trackId){
			
			Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where IsStarted=\"1\"",null);
			if(cursor != null){
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					UUID resumeId = UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")));
					ContentValues contentValues = new ContentValues();  
			        contentValues.put("IsStarted", "0" );
			        db.update("Tracks", contentValues, "Id=\"" + resumeId + "\"", null);
				}
				cursor.close();
			}
			ContentValues contentValues = new ContentValues();  
	        contentValues.put("IsStarted", "1" );
	        long isok = db.update("Tracks", contentValues, "Id=\"" + trackId + "\"", null);
	        return isok;
	}
	
	/**
	 * Deletes the track and its posts, and returns 0 when the track had no posts, because the
	 * track delete is skipped in that case. The image path and map are read so the cached files
	 * can be cleared, but only when no finished execution still uses this track.
	 */
	public long removeLocalTrack(UUID trackId){
		long isok = db.delete("TrackControlPosts", "TrackId=\"" + trackId + "\"", null);
		if (isok > 0){
				String mapPath = null;
				String map = null;
				Cursor cursor = db.rawQuery("SELECT TrackImagePath,TrackMap " +
 				" FROM Tracks Where Id=\"" + trackId  + "\"",null);
		
				isok = db.delete("Tracks", "Id=\"" + trackId + "\"", null);
				if (cursor != null){
					if (isok > 0){
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							mapPath = cursor.getString(cursor.getColumnIndex("TrackImagePath"));
							map = cursor.getString(cursor.getColumnIndex("TrackMap"));
						}
					}
					cursor.close();
					if (mapPath != null){
						Boolean hasExec = hasTrackExecution(trackId);
						if (!hasExec){
							Utils.clearCacheForTrack(context, mapPath, map);
						}
					}
				}
			}
		return isok;
	}
	
	/**
	 * Same deletes as removeLocalTrack, but without reading paths or clearing any cached files, so
	 * the images stay available.
	 */
	public long removeLocalTrackKeepCache(UUID trackId){
		long isok = db.delete("TrackControlPosts", "TrackId=\"" + trackId + "\"", null);
		if (isok > 0)
				isok = db.delete("Tracks", "Id=\"" + trackId + "\"", null);
		return isok;
	}
	
	/**
	 * Tells whether any finished run was copied from this track. The removal methods use it to
	 * decide whether cached images can be cleared.
	 */
	public Boolean hasTrackExecution(UUID trackId ){
		
		Cursor cursor = db.rawQuery("SELECT TrackId FROM TrackExecutions Where TrackId=\"" + trackId  + "\"",null);
		if (cursor.getCount() > 0)	{
			cursor.close();
			return true;
			}
		cursor.close();
		return false;
	}
	
	/**
	 * True when a Tracks row with this id exists, whatever its favourite or run state.
	 */
	public Boolean existsTrackinDb(UUID trackId ){
		
		Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where Id=\"" + trackId  + "\"",null);
		if (cursor.getCount() > 0){
			cursor.close();
			return true;
			}
		cursor.close();
		return false;
	}
	
	/**
	 * The execution row is deleted only when at least one detail row was deleted. An execution
	 * without details therefore stays, and the method returns 0 for it.
	 */
	public long removeLocalTrackExecution(UUID executionId){
		long isOk = db.delete("TrackExecutionDetails", "ExecutionId=\"" + executionId + "\"", null);
		if (isOk > 0){
			isOk = db.delete("TrackExecutions", "ExecutionId=\"" + executionId + "\"", null);
		}
		return isOk;
	}
	
	/**
	 * Mirror of getAllTracks for rows with IsFavorite 1. It uses the same filter rules, the same
	 * null-versus-empty result and the same sort, and it marks every result as favourite.
	 */
	public ArrayList<GeneralTrackInfo> getAllFavoriteTracks(TracksFilter tracksFilter){

		String query = "SELECT Id,TrackName,TrackLength,TrackImagePath,TrackCategoryId,TrackCategoryName, CreatedBy, CPs,Level, TrackMap " +
		" FROM Tracks  Where IsFavorite=\"1\"";
		if(tracksFilter==null){}
		else
		{
			if(tracksFilter.getCategory().intValue()>0)
				query+=" and TrackCategoryId=\"" + tracksFilter.getCategory() + "\"";
			if(tracksFilter.getLevel().intValue()>0)
				query+=" and Level=\"" + tracksFilter.getLevel() + "\"";
		}
			
		Cursor cursor= db.rawQuery(query,null);
		GeneralTrackInfo tracks=null;
		if (cursor != null){
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				ArrayList<GeneralTrackInfo> list = new ArrayList<GeneralTrackInfo>();
				tracks = new GeneralTrackInfo();
				tracks.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
				tracks.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
				tracks.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
				tracks.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
				tracks.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
				tracks.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
				tracks.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
				tracks.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
				tracks.setTrackMap(cursor.getString(cursor.getColumnIndex("TrackMap")));
				tracks.setListOfCPs(getControlPostsLocationForTrack(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")))));
				tracks.setIsFavorite(1);
				if(tracksFilter!=null){

					// Same distance rule as in getAllTracks. A zero coordinate keeps the row,
					// otherwise the exact distance in metres is compared with the filter distance.
					if(tracksFilter.getLocationPoint().getLat() != 0 && tracksFilter.getLocationPoint().getLong() != 0){
						LocationPoint startPoint = getTrackStartPoint(tracks.getId());
						double distanceKm = GeoUtils.distanceKm(tracksFilter.getLocationPoint().getLat(), tracksFilter.getLocationPoint().getLong(), startPoint.getLat(), startPoint.getLong());
						tracks.setDistanceToStart((int)distanceKm);
						if (distanceKm*1000 <= tracksFilter.getDistance().intValue())
							list.add(tracks);
					}
					else
						list.add(tracks);
				}
				else
					list.add(tracks);
                while (cursor.moveToNext()) {
                	tracks = new GeneralTrackInfo();
                	tracks.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
                	tracks.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
                	tracks.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
                	tracks.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
                	tracks.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
                	tracks.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
                	tracks.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
                	tracks.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
                	tracks.setTrackMap(cursor.getString(cursor.getColumnIndex("TrackMap")));
                	tracks.setListOfCPs(getControlPostsLocationForTrack(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")))));
                	tracks.setIsFavorite(1);
                	if(tracksFilter!=null){

    					if(tracksFilter.getLocationPoint().getLat() != 0 && tracksFilter.getLocationPoint().getLong() != 0){
    						LocationPoint startPoint = getTrackStartPoint(tracks.getId());
    						double distanceKm = GeoUtils.distanceKm(tracksFilter.getLocationPoint().getLat(), tracksFilter.getLocationPoint().getLong(), startPoint.getLat(), startPoint.getLong());
    						tracks.setDistanceToStart((int)distanceKm);
    						if (distanceKm*1000 <= tracksFilter.getDistance().intValue())
    							list.add(tracks);
    					}
    					else
    						list.add(tracks);
    				}
    				else
    					list.add(tracks);
                }
                cursor.close();
                Collections.sort(list,GeneralTrackInfo.SortByDistance);
				return list;
			}
			else 
				cursor.close();
		}
		return null;
	}
	
	/**
	 * After login, turns the favourites the current user created into personal tracks by setting
	 * IsFavorite to 0 where CreatedBy equals the stored user name. It returns 1 whenever any
	 * favourite existed, even if none of them matched, and 0 when there were no favourites.
	 */
	public long makeMyFavoriteAsMyTracksAfterActivation(){

		Cursor cursor = db.rawQuery("SELECT Id, CreatedBy FROM Tracks  Where IsFavorite=\"1\"",null);
		if (cursor != null){
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				// The user name comes from the Keys row. It is read again for every row in the
				// loop, so each comparison uses the value stored at that moment.
				String username = getUserName();
				String createdBy = cursor.getString(cursor.getColumnIndex("CreatedBy"));
				if (username.equals(createdBy))
				{
					UUID trackId = UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")));
					ContentValues contentValues = new ContentValues();  
			        contentValues.put("IsFavorite", "0" );
			        db.update("Tracks", contentValues, "Id=\"" + trackId + "\"", null);
				}

                while (cursor.moveToNext()) {
                	username = getUserName();
    				createdBy = cursor.getString(cursor.getColumnIndex("CreatedBy"));
    				if (username.equals(createdBy))
    				{
    					UUID trackId = UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")));
    					ContentValues contentValues = new ContentValues();  
    			        contentValues.put("IsFavorite", "0" );
    			        db.update("Tracks", contentValues, "Id=\"" + trackId + "\"", null);
    				}
                }
                cursor.close();
                return 1;
			}
			else 
				cursor.close();
		}
		return 0;
	}
	
	/**
	 * Lists every image path still referenced in the database: the TrackImagePath and TrackMap of
	 * each track, and then the TrackImagePath of each execution. It always returns a list, which
	 * is empty when both tables are empty.
	 */
	public ArrayList<GeneralTrackInfo> getUsedCache(){

		Cursor cursor = db.rawQuery("SELECT TrackImagePath, TrackMap " +
		" FROM Tracks",null);
		ArrayList<GeneralTrackInfo> lstTracks = new ArrayList<GeneralTrackInfo>();
    	if (cursor != null){	
    		if (cursor.getCount() > 0){
    			cursor.moveToFirst();
    			GeneralTrackInfo track = new GeneralTrackInfo();
    			track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
    			track.setTrackMap(cursor.getString(cursor.getColumnIndex("TrackMap")));
    			lstTracks.add(track);
			 
	            while (cursor.moveToNext()) {
	            	track = new GeneralTrackInfo();
	            	track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
	            	track.setTrackMap(cursor.getString(cursor.getColumnIndex("TrackMap")));
	            	lstTracks.add(track);
	            }
	            cursor.close();
    		}
    		else
    			cursor.close();
    	}
    	// Executions keep their own image path after the track is removed, so those paths are
    	// added to keep their files counted as in use. Execution entries carry no TrackMap.
    	cursor = db.rawQuery("SELECT TrackImagePath " +
    			" FROM TrackExecutions",null);
    	if (cursor != null){	
    		if (cursor.getCount() > 0){
    			cursor.moveToFirst();
    			GeneralTrackInfo track = new GeneralTrackInfo();
    			track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
    			lstTracks.add(track);
			 
	            while (cursor.moveToNext()) {
	            	track = new GeneralTrackInfo();
	            	track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
	            	lstTracks.add(track);
	            }
	            cursor.close();
    		}
    		else
    			cursor.close();
    	}
    	
    	return lstTracks;
		
	}
	
	/**
	 * Builds one entry per finished run from TrackExecutions, with formatted start and end times
	 * and the total time. It returns null when the table is empty, and also when any row's dates
	 * fail to decrypt or parse, so one bad row hides the whole list.
	 */
	public ArrayList<GeneralTrackInfo> getDoneTracks(){

		Cursor cursor = db.rawQuery("SELECT TrackId, ExecutionId,TrackName,TrackLength,TrackImagePath,TrackCategoryName, CreatedBy, CPs, Level, StartDate, EndDate, IsPublished " +
				" FROM TrackExecutions",null);
		if (cursor != null){
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				ArrayList<GeneralTrackInfo> list = new ArrayList<GeneralTrackInfo>();
				// The pattern uses the device's default locale and time zone. An end at 14:05:09
				// on 3 March 2021 local time prints as 03/03/21 14:05:09.
				SimpleDateFormat showFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
				GeneralTrackInfo tracks = new GeneralTrackInfo();
				tracks.setId( UUID.fromString(cursor.getString(cursor.getColumnIndex("TrackId"))));
				tracks.setExecutionId(UUID.fromString(cursor.getString(cursor.getColumnIndex("ExecutionId"))));
				tracks.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
				tracks.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
				tracks.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
				tracks.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
				tracks.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
				tracks.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
				tracks.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
				tracks.setIsPublished(cursor.getInt(cursor.getColumnIndex("IsPublished")));
				try {
					// The dates were copied still encrypted from Tracks, so they are decrypted
					// here and parsed as epoch milliseconds. For example, a start of 1,000,000 and
					// an end of 4,600,000 give a difference of 3,600,000 ms, which is 3600 s, and
					// that is passed to Utils.SecondsToTime.
					long StartDate = Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("StartDate"))));
					long EndDate = Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("EndDate"))));
					tracks.setStartDate(showFormat.format(new Date(StartDate)));
					tracks.setEndDate(showFormat.format(new Date(EndDate)));
					long diffInMs = EndDate - StartDate;
					long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					tracks.setTotalTime(Utils.SecondsToTime(diffInSec));
				} catch (ParseException e) {
					cursor.close();
					return null;
				} catch (Exception e) {
					cursor.close();
					return null;
				}
				list.add(tracks);
				
                while (cursor.moveToNext()) {
                	tracks = new GeneralTrackInfo();
                	tracks.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("TrackId"))));
                	tracks.setExecutionId(UUID.fromString(cursor.getString(cursor.getColumnIndex("ExecutionId"))));
                	tracks.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
                	tracks.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
                	tracks.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
                	tracks.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
                	tracks.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
                	tracks.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
                	tracks.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
                	tracks.setIsPublished(cursor.getInt(cursor.getColumnIndex("IsPublished")));
                	try {
    					long StartDate = Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("StartDate"))));
    					long EndDate = Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("EndDate"))));
    					tracks.setStartDate(showFormat.format(new Date(StartDate)));
    					tracks.setEndDate(showFormat.format(new Date(EndDate)));
    					long diffInMs = EndDate - StartDate;
    					long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
    					tracks.setTotalTime(Utils.SecondsToTime(diffInSec));
    				} catch (ParseException e) {
    					cursor.close();
    					return null;
    				} catch (Exception e) {
    					cursor.close();
    					return null;
    				}
    				list.add(tracks);
                }
                cursor.close();
                return list;
			}
			else 
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns the position of post CP 0, which serves as the start of the track, with both values
	 * parsed from their text columns. It returns null when the track has no post 0.
	 */
	public LocationPoint getTrackStartPoint(UUID myTrackId){
		Cursor cursor= db.rawQuery("SELECT Longitude, Latitude FROM TrackControlPosts Where CP=\"0\" And TrackId=\"" + myTrackId + "\"",null);
		LocationPoint loc = new LocationPoint();
		if(cursor.getCount() > 0){
    		cursor.moveToFirst();
    		loc.setLat(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude"))));
    		loc.setLong(Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude"))));
    		cursor.close();
		}
    	else{
    		cursor.close();
    		return null;
    	}
		return loc;
	}
	
	/**
	 * Returns all posts of a track with the planned coordinates as text and, for posts already
	 * reached, the decrypted check time and position. It returns null when the track has no posts,
	 * and also when any decryption fails, so one bad post hides the whole list.
	 */
	public List<TrackControlPost> getControlPostsForTrack(UUID myTrackId) {

		Cursor cursor= db.rawQuery("SELECT TrackId, CP, Longitude, Latitude, CheckedDate, CheckedLongitude, CheckedLatitude FROM TrackControlPosts Where TrackId=\"" + myTrackId + "\"",null);
	    	if(cursor.getCount() > 0){
	    		List<TrackControlPost> list = new ArrayList<TrackControlPost>();
    		cursor.moveToFirst();
    
    		TrackControlPost tCP = new TrackControlPost();
    		tCP.setTrackId(UUID.fromString(cursor.getString(cursor.getColumnIndex("TrackId"))));
    		tCP.setCP(cursor.getInt(cursor.getColumnIndex("CP")));
    		tCP.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
    		tCP.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
				try {
					String checkedDate = cursor.getString(cursor.getColumnIndex("CheckedDate"));
					// An unreached post has NULL check columns, so only a stored value is
					// decrypted. It holds epoch milliseconds, which are shown through
					// Date.toGMTString.
					if (checkedDate != null){
						Long checkeddate = Long.parseLong(SecurityManager.decryptDb(checkedDate));
            			tCP.setCheckedDate(new Date(checkeddate).toGMTString());
					}
            	String checkedLatitude = cursor.getString(cursor.getColumnIndex("CheckedLatitude"));
            		if (checkedDate != null)
            			tCP.setCheckedLatitude(SecurityManager.decryptDb(checkedLatitude));
            	String checkedLongitude = cursor.getString(cursor.getColumnIndex("CheckedLongitude"));
            		if (checkedLongitude != null)
            			tCP.setCheckedLongitude(SecurityManager.decryptDb(checkedLongitude));
            			
				} catch (Exception e) {
					cursor.close();
					return null;
				}
				
    		
    		list.add(tCP);
    		
    		
             while (cursor.moveToNext()) {
             	 tCP = new TrackControlPost();
            	 tCP.setTrackId(UUID.fromString(cursor.getString(cursor.getColumnIndex("TrackId"))));
            	 tCP.setCP(cursor.getInt(cursor.getColumnIndex("CP")));
            	 tCP.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
            	 tCP.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
                 try {
    					String checkedDate = cursor.getString(cursor.getColumnIndex("CheckedDate"));
    					if (checkedDate != null){
    						Long checkeddate = Long.parseLong(SecurityManager.decryptDb(checkedDate));
                			tCP.setCheckedDate(new Date(checkeddate).toGMTString());
    					}
                	String checkedLatitude = cursor.getString(cursor.getColumnIndex("CheckedLatitude"));
                		if (checkedDate != null)
                			tCP.setCheckedLatitude(SecurityManager.decryptDb(checkedLatitude));
                	String checkedLongitude = cursor.getString(cursor.getColumnIndex("CheckedLongitude"));
                		if (checkedLongitude != null)
                			tCP.setCheckedLongitude(SecurityManager.decryptDb(checkedLongitude));
                		
    				} catch (Exception e) {
    					cursor.close();
    					return null;
    				}
                list.add(tCP);
             }
             cursor.close();
             return list;
	    	}
	    	else 
	    		cursor.close();
	    	
		return null;
	}
	/**
	 * Reads only the planned coordinates of every post, in the order the cursor returns them,
	 * through getDouble. It returns null rather than an empty list when the track has no posts.
	 */
	public List<LocationPoint> getControlPostsLocationForTrack(UUID myTrackId) {
		List<LocationPoint> lstCP = null;
		Cursor cursor= db.rawQuery("SELECT Longitude, Latitude FROM TrackControlPosts Where TrackId=\"" + myTrackId + "\"",null);
	    	if(cursor.getCount() > 0){
	    		lstCP = new ArrayList<LocationPoint>();
	    		cursor.moveToFirst();
	    
	    		LocationPoint tCP = new LocationPoint();
	    		tCP.setLat( cursor.getDouble(cursor.getColumnIndex("Latitude")));
	    		tCP.setLong( cursor.getDouble(cursor.getColumnIndex("Longitude")));
	    		lstCP.add(tCP);
	    		
	    		
	             while (cursor.moveToNext()) {
	             	 tCP = new LocationPoint();
	            	 tCP.setLat(cursor.getDouble(cursor.getColumnIndex("Latitude")));
	            	 tCP.setLong(cursor.getDouble(cursor.getColumnIndex("Longitude")));
	                lstCP.add(tCP);
	             }
	             cursor.close();
	    	}
	    	else{
	    		cursor.close();
	    	}
		return lstCP;
	}
	
	/**
	 * Finds the next post to reach, which is the lowest CP whose CheckedLatitude is still NULL.
	 * With posts 0, 1 and 2 where 0 and 1 are checked, min(CP) is 2. With all three checked, it
	 * returns null.
	 */
	public TrackControlPost getLatestCPForTrack(UUID myTrackId) {

		TrackControlPost tCP=null;
		Cursor cursor= db.rawQuery("SELECT min(CP) as CP FROM TrackControlPosts Where CheckedLatitude is null AND TrackId=\"" + myTrackId + "\"",null);
		// The aggregate always gives one row; its CP is NULL when no post is left to reach.
		if(cursor.moveToFirst() && !cursor.isNull(0)){
			cursor.moveToFirst();
			int currentCP=cursor.getInt(cursor.getColumnIndex("CP"));
			// The aggregate returns only the number, so a second query fetches the track id and
			// coordinates of that post.
			Cursor cursorDet = db.rawQuery("SELECT TrackId, CP, Longitude, Latitude FROM TrackControlPosts Where CP=\"" + currentCP + "\" And TrackId=\"" + myTrackId + "\"",null);
			cursorDet.moveToFirst();
			
		
		tCP = new TrackControlPost();
		tCP.setTrackId(UUID.fromString(cursorDet.getString(cursorDet.getColumnIndex("TrackId"))));
		tCP.setCP(cursorDet.getInt(cursorDet.getColumnIndex("CP")));
		tCP.setLatitude(cursorDet.getString(cursorDet.getColumnIndex("Latitude")));
		tCP.setLongitude(cursorDet.getString(cursorDet.getColumnIndex("Longitude")));
		if (cursor != null)
			cursor.close();
		if (cursorDet != null)
			cursorDet.close();}
		else{
			if (cursor != null)
				cursor.close();
		}
			return tCP;
	}
			
	/**
	 * Records that a post was reached by storing the encrypted time and position. CheckedLatitude
	 * is no longer NULL after this, so getLatestCPForTrack moves on to the next higher CP. It
	 * returns -1 when encryption fails, otherwise the number of posts updated, which is 0 for an
	 * unknown CP or track.
	 */
	public long updateCheckedDateForControlPost(UUID trackId, String CP, long startGpDate, String checkedLatitude, String checkedLongitude){
		ContentValues contentValues = new ContentValues();  
		long result = -1;
        try {
			contentValues.put("CheckedDate", SecurityManager.encryptDb(String.valueOf(startGpDate)));
			contentValues.put("CheckedLatitude", SecurityManager.encryptDb(checkedLatitude));
			contentValues.put("CheckedLongitude", SecurityManager.encryptDb(checkedLongitude));
		} catch (Exception e) {
			return -1;
		}
        result = db.update("TrackControlPosts", contentValues, "CP=? And TrackId=?", new String[]{String.valueOf(CP), String.valueOf(trackId)});
        return result;
	}
	
	/**
	 * A non-null StartDate with a NULL EndDate is what getTrackInExecution, canResumeCurrentTrack
	 * and restartCurrentTrack treat as a running track. Returns -1 when encryption fails.
	 */
	public long updateStartDateForTrack(UUID trackId, long startGpDate){
		ContentValues contentValues = new ContentValues();  
		long result = -1;
        try {
			contentValues.put("StartDate", SecurityManager.encryptDb(String.valueOf(startGpDate)));
		} catch (Exception e) {
			return -1;
		}
        result = db.update("Tracks", contentValues, "Id=\"" + trackId + "\"", null);
        return result;
	}
	
	/**
	 * Finishes the run of a track. It stores the encrypted end time, snapshots the track and its
	 * posts under a new execution id in TrackExecutions and TrackExecutionDetails, links the track
	 * to that id and resets the running state. It returns -1 when encryption fails, and otherwise
	 * the result of the last step that ran, so 0 or -1 tells which stage stopped.
	 */
	public long updateEndDateForTrackAndAddNewExecution(UUID trackId, long gpsDate){
		ContentValues contentValues = new ContentValues();  
        long isOk = -1;
        try {
			contentValues.put("EndDate", SecurityManager.encryptDb(String.valueOf(gpsDate)));
		} catch (Exception e) {
			return isOk;
		}
		// The snapshot is taken only when the end date was written, which shows the track row
		// exists.
		isOk = db.update("Tracks", contentValues, "Id=\"" + trackId + "\"", null);
        if (isOk > 0)
        {
        	// A fresh random id per finish, so running the same track again adds a new execution
        	// and keeps the earlier ones.
        	UUID executionID = UUID.randomUUID();
    		GeneralTrackInfo track = null;
    		List<TrackControlPost> lstTrackPosts = null;
    		Cursor cursor= db.rawQuery("SELECT Id, TrackName, TrackLength, Level,TrackImagePath,TrackCategoryId,TrackCategoryName,CreatedBy, CPs, StartDate, EndDate " +
    				" FROM Tracks Where id=\"" + trackId + "\"",null);
    		if (cursor != null)
    			if (cursor.getCount() > 0){
            	
				cursor.moveToFirst();
            
    			track =  new GeneralTrackInfo();
    			track.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
    			track.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
    			track.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
    			track.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
    			track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
    			track.setCategoryId(cursor.getInt(cursor.getColumnIndex("TrackCategoryId")));
    			track.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
    			track.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")));
    			track.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
    			// StartDate and EndDate are copied as stored, still encrypted. getDoneTracks and
    			// getTrackTotalTime decrypt them when they read the execution.
    			track.setStartDate(cursor.getString(cursor.getColumnIndex("StartDate")));
    			track.setEndDate(cursor.getString(cursor.getColumnIndex("EndDate")));
    			cursor.close();
    			
    			cursor= db.rawQuery("SELECT CP, CheckedDate, CheckedLongitude, CheckedLatitude FROM TrackControlPosts Where TrackId=\"" + trackId + "\"",null);
    			if(cursor.getCount() > 0){
    				lstTrackPosts = new ArrayList<TrackControlPost>();
    				cursor.moveToFirst();
    				
    				TrackControlPost tCP = new TrackControlPost();
    				tCP.setCP(cursor.getInt(cursor.getColumnIndex("CP")));
    				// The check values are copied still encrypted too, and
    				// getDoneTrackControlPosts and getExecutionTrackControlPosts decrypt them
    				// later. Unreached posts copy their NULLs.
    				tCP.setCheckedDate(cursor.getString(cursor.getColumnIndex("CheckedDate")));
    				tCP.setCheckedLatitude(cursor.getString(cursor.getColumnIndex("CheckedLatitude")));
    				tCP.setCheckedLongitude(cursor.getString(cursor.getColumnIndex("CheckedLongitude")));
    				lstTrackPosts.add(tCP);
    				
                    while (cursor.moveToNext()) {
                    	tCP = new TrackControlPost();
                    	tCP.setCP(cursor.getInt(cursor.getColumnIndex("CP")));
                    	tCP.setCheckedDate(cursor.getString(cursor.getColumnIndex("CheckedDate")));
                    	tCP.setCheckedLatitude(cursor.getString(cursor.getColumnIndex("CheckedLatitude")));
                    	tCP.setCheckedLongitude(cursor.getString(cursor.getColumnIndex("CheckedLongitude")));
                    	lstTrackPosts.add(tCP);
                    }
                 cursor.close();
    			}
    			cursor.close();
    		}
    		// Both the track and its posts are needed. A track without posts gets its EndDate but
    		// no execution row.
    		if (track != null)
    			if (lstTrackPosts != null){
    				
    				ContentValues contentValuesTrack = new ContentValues();
    				contentValuesTrack.put("ExecutionId", executionID.toString());
    				contentValuesTrack.put("TrackId", track.getId().toString());
    				contentValuesTrack.put("TrackName", track.getTrackName());
    				contentValuesTrack.put("TrackLength", track.getTrackLength());
    				contentValuesTrack.put("Level", track.getLevel());
    				// The execution keeps the short form of the image path, which is the form
    				// getUsedCache reports for executions.
    				contentValuesTrack.put("TrackImagePath", track.getShortTrackImagePath());
    				contentValuesTrack.put("TrackCategoryId", track.getCategoryId());
    				contentValuesTrack.put("TrackCategoryName", track.getCategoryName());
    				contentValuesTrack.put("CreatedBy", track.getCreatedBy());
    				contentValuesTrack.put("CPs", track.getPCFull());
    				contentValuesTrack.put("StartDate", track.getStartDate());
    				contentValuesTrack.put("EndDate", track.getEndDate());
    				contentValuesTrack.put("IsPublished", "0");
    				
    				isOk = db.insert("TrackExecutions", null, contentValuesTrack);
    				if (isOk > 0){
    					for(TrackControlPost trackCP : lstTrackPosts){
    						ContentValues contentValuesExecution = new ContentValues();		
    						contentValuesExecution.put("ExecutionId", executionID.toString());
    						contentValuesExecution.put("TrackId", track.getId().toString());
    						contentValuesExecution.put("CP", trackCP.getCP());
    						contentValuesExecution.put("CheckedDate", trackCP.getCheckedDate());
    						contentValuesExecution.put("CheckedLatitude", trackCP.getCheckedLatitude());
    						contentValuesExecution.put("CheckedLongitude", trackCP.getCheckedLongitude());
							
    						// isOk keeps only the result of the last detail insert, so a failure
    						// on an earlier post does not stop the steps below.
    						isOk = db.insert("TrackExecutionDetails", null, contentValuesExecution);						
    					}
    					if (isOk > 0){
    						removeLocalTrackExecution(trackId);
    						ContentValues contentTr = new ContentValues();
    						contentTr.put("ExecutionId", executionID.toString());
    	    				// Tracks.ExecutionId now points at this latest run. getTrackTotalTime,
    	    				// getExecutionTrackControlPosts and updatePublishExecutionStatus
    	    				// follow this link.
    	    				isOk = db.update("Tracks", contentTr, "Id=\"" + trackId + "\"", null);
    	    				// discardCurrentTrack clears the checks, both dates and IsStarted of
    	    				// the track flagged as started, so that track can be run again from
    	    				// the beginning.
    	    				if (isOk > 0)
    	    					discardCurrentTrack();
    					}
    				}
    			}
        }
        return isOk;
	}
	
	/**
	 * Returns the decrypted start time in epoch milliseconds. It returns -1 when the track is
	 * missing, when more than one row matches, when no start is stored, or when decryption or
	 * parsing fails.
	 */
	public long getTrackStartDate(UUID trackId){
		Cursor cursor = db.rawQuery("SELECT StartDate FROM Tracks Where Id=\"" + trackId  + "\"",null);
		long startDateValue = -1;
		if (cursor != null){
			if (cursor.getCount() == 1){
	    		if (cursor.moveToFirst()){
	    			String startDate = cursor.getString(cursor.getColumnIndex("StartDate"));
	    			cursor.close();
	    			if (startDate != null)
	    				try {
	    					startDateValue = Long.parseLong(SecurityManager.decryptDb(startDate));
						} catch (Exception e) {
							return -1;
						}
	    		}
	    	}
			else
				cursor.close();
		}
		return startDateValue;
	}
	/**
	 * Reads the duration of the track's latest execution, found through Tracks.ExecutionId.
	 * Returns null when the track has no finished run, when the row count is not exactly 1 on
	 * either query or when decryption or parsing fails.
	 */
	public String getTrackTotalTime(UUID trackId){
		Cursor cursor = db.rawQuery("SELECT ExecutionId FROM Tracks Where Id=\"" + trackId  + "\"",null);
		if (cursor != null){
			if (cursor.getCount() == 1){
	    		if (cursor.moveToFirst()){
	    			// ExecutionId stays NULL until a run is finished, and UUID.fromString needs
	    			// text, so NULL is turned into null first.
	    			UUID executionId = cursor.isNull(cursor.getColumnIndex("ExecutionId")) ? null : UUID.fromString(cursor.getString(cursor.getColumnIndex("ExecutionId")));
	    			if (executionId != null){
	    				cursor.close();
	    				cursor = db.rawQuery("SELECT StartDate, EndDate FROM TrackExecutions Where ExecutionId=\"" + executionId + "\"",null);
	    				if (cursor != null){
	    					if (cursor.getCount() == 1){
	    			    		if (cursor.moveToFirst()){
	    			    			try {
	    			    				long startDate = Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("StartDate"))));
	    			    				long endDate = Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("EndDate"))));
	    			    				long diffInMs = endDate - startDate;
	    								long diffInSec = TimeUnit.MILLISECONDS
	    										.toSeconds(diffInMs);
	    								cursor.close();
	    								return Utils.SecondsToTime(diffInSec);
	    			    			} catch (ParseException e) {
	    			    				cursor.close();
	    			    				return null;
	    			    			} catch (Exception e) {
	    			    				cursor.close();
	    			    				return null;
	    			    			}
	    			    		}
	    					}
	    					else
	    						cursor.close();
	    				}
	    			}
	    			cursor.close();
	    		}
	    	}
			else
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns the stored map image and its bounding box. It returns null when the track is missing
	 * or when no TrackMap has been stored yet, which is the state insertTrack leaves until
	 * updateTrackImageDetails runs.
	 */
	public TrackLargeImage getTrackLargeImage(UUID trackId){
		
		TrackLargeImage track  = null;
		
		Cursor cursor = db.rawQuery("SELECT CoordinateNELa, CoordinateNELo, CoordinateSWLa, CoordinateSWLo, TrackMap FROM Tracks Where Id=\"" + trackId + "\"",null);
		if (cursor.getCount() > 0){
    		cursor.moveToFirst();
    		String trackImagePath = cursor.getString(cursor.getColumnIndex("TrackMap"));
    		if (trackImagePath != null){
    			track = new TrackLargeImage();
    			LocationPoint NE = new LocationPoint();
    			LocationPoint SW = new LocationPoint();
    			// The corners were written as doubles into text columns by
    			// updateTrackImageDetails, and getDouble converts them back.
    			NE.setLat(cursor.getDouble(cursor.getColumnIndex("CoordinateNELa")));
    			NE.setLong(cursor.getDouble(cursor.getColumnIndex("CoordinateNELo")));
    			SW.setLat(cursor.getDouble(cursor.getColumnIndex("CoordinateSWLa")));
    			SW.setLong(cursor.getDouble(cursor.getColumnIndex("CoordinateSWLo")));
    			track.setCoordinateNE(NE);
    			track.setCoordinateSW(SW);
    			track.setTrackImagePath(trackImagePath);
    			cursor.close();
    		}
    		else{
    			cursor.close();
    		}
    		
		}
		else 
			cursor.close();
		return track;
		
	}
	
	/**
	 * Stores the bounding box and the shortened map path on the track. It returns the number of
	 * rows updated, which is 0 for an unknown id.
	 */
	public long updateTrackImageDetails(UUID trackId, TrackLargeImage track){
		ContentValues contentValues = new ContentValues();  
		contentValues.put("CoordinateNELa", track.getCoordinateNE().getLat());
		contentValues.put("CoordinateNELo", track.getCoordinateNE().getLong());
		contentValues.put("CoordinateSWLa", track.getCoordinateSW().getLat());
		contentValues.put("CoordinateSWLo", track.getCoordinateSW().getLong());
		contentValues.put("TrackMap", track.getTrackImagePathShorted());
        long isok = db.update("Tracks", contentValues, "Id=\"" + trackId + "\"", null);
        return isok;
		
	}
	
	/**
	 * Returns the checked posts of the track's latest finished run, found through
	 * Tracks.ExecutionId. It returns null when the track row count is not 1, when no run is
	 * linked, or when the run has no details. A failure to decrypt or parse a check time also
	 * gives null, while a failure on a coordinate is thrown to the caller.
	 */
	public List<DoneTrackPointsInfo> getExecutionTrackControlPosts(UUID trackId) throws NumberFormatException, Exception{
		List<DoneTrackPointsInfo> lstCPs = new ArrayList<DoneTrackPointsInfo>(); 
		Cursor cursor = db.rawQuery("SELECT ExecutionId FROM Tracks Where Id=\"" + trackId  + "\"",null);
		if (cursor != null){
			// A track id must match exactly one row. Zero or several rows end the lookup here.
			if (cursor.getCount() != 1){
				cursor.close();
				return null;
			}
	    		if (cursor.moveToFirst()){
	    			UUID executionId = cursor.isNull(cursor.getColumnIndex("ExecutionId")) ? null : UUID.fromString(cursor.getString(cursor.getColumnIndex("ExecutionId")));
	    			cursor.close();
	    			if (executionId != null){
	    			
	    			cursor = db.rawQuery("SELECT CP, CheckedLatitude, CheckedLongitude, CheckedDate FROM TrackExecutionDetails Where ExecutionId=\"" + executionId + "\"",null);
	    			if(cursor.getCount() > 0){
	    				cursor.moveToFirst();
	    				DoneTrackPointsInfo trackCP = new DoneTrackPointsInfo();
	    				trackCP.setControlPostNumber(cursor.getInt(cursor.getColumnIndex("CP")));
	    				LocationPoint loc = new LocationPoint();
	    				String checkedLatitude = cursor.getString(cursor.getColumnIndex("CheckedLatitude"));
                		// A NULL coordinate from an unreached post leaves that value of the
                		// LocationPoint unset instead of failing.
                		if (checkedLatitude != null)
                			loc.setLat(Double.parseDouble(SecurityManager.decryptDb(checkedLatitude)));
                		String checkedLongitude = cursor.getString(cursor.getColumnIndex("CheckedLongitude"));
                		if (checkedLongitude != null)
                			loc.setLong(Double.parseDouble(SecurityManager.decryptDb(checkedLongitude)));
	    				trackCP.setLocation(loc);
	    				try {
	    					// The check time has no null guard. An unreached post, which has a
	    					// NULL CheckedDate, ends in the catch and makes the whole result null.
	    					trackCP.setTouchDateTime(new Date(Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("CheckedDate"))))));
	    				} catch (Exception e) {
	    					cursor.close();
	    					return null;
	    				}
	    				
	    				lstCPs.add(trackCP);
	    				
	                    while (cursor.moveToNext()) {
	                    	trackCP = new DoneTrackPointsInfo();
	                    	trackCP.setControlPostNumber(cursor.getInt(cursor.getColumnIndex("CP")));
	                    	loc = new LocationPoint();
	                    	checkedLatitude = cursor.getString(cursor.getColumnIndex("CheckedLatitude"));
	                		if (checkedLatitude != null)
	                			loc.setLat(Double.parseDouble(SecurityManager.decryptDb(checkedLatitude)));
	                		checkedLongitude = cursor.getString(cursor.getColumnIndex("CheckedLongitude"));
	                		if (checkedLongitude != null)
	                			loc.setLong(Double.parseDouble(SecurityManager.decryptDb(checkedLongitude)));
	                		trackCP.setLocation(loc);
	        				try {

	    						trackCP.setTouchDateTime(new Date(Long.parseLong(SecurityManager.decryptDb( cursor.getString(cursor.getColumnIndex("CheckedDate"))))));
	        				} catch (Exception e) {
	    						cursor.close();
	    						return null;
	        				}
	                    	lstCPs.add(trackCP);
	                    }
	                    cursor.close();
	                    return lstCPs;
	    			}
	    			}
	    		}
		}
		return null;
	}
	
	/**
	 * Reads the posts of one execution by its id, as used for entries from getDoneTracks. Unlike
	 * getExecutionTrackControlPosts, it returns an empty list when the execution has no details. A
	 * bad check time gives null, and a coordinate failure is thrown.
	 */
	public List<DoneTrackPointsInfo> getDoneTrackControlPosts(UUID executionId) throws NumberFormatException, Exception{
		List<DoneTrackPointsInfo> lstCPs = new ArrayList<DoneTrackPointsInfo>(); 
		Cursor cursor = db.rawQuery("SELECT CP, CheckedLatitude, CheckedLongitude, CheckedDate FROM TrackExecutionDetails Where ExecutionId=\"" + executionId + "\"",null);
		if (cursor != null){
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				DoneTrackPointsInfo trackCP = new DoneTrackPointsInfo();
				trackCP.setControlPostNumber(cursor.getInt(cursor.getColumnIndex("CP")));
				LocationPoint loc = new LocationPoint();
				String checkedLatitude = cursor.getString(cursor.getColumnIndex("CheckedLatitude"));
        		if (checkedLatitude != null)
        			loc.setLat(Double.parseDouble(SecurityManager.decryptDb(checkedLatitude)));
        		String checkedLongitude = cursor.getString(cursor.getColumnIndex("CheckedLongitude"));
        		if (checkedLongitude != null)
        			loc.setLong(Double.parseDouble(SecurityManager.decryptDb(checkedLongitude)));
				trackCP.setLocation(loc);
				try {
					trackCP.setTouchDateTime(new Date(Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("CheckedDate"))))));
				} catch (ParseException e) {
					cursor.close();
					return null;
				} catch (Exception e) {
					cursor.close();
					return null;
				}				
				lstCPs.add(trackCP);
				
                while (cursor.moveToNext()) {
                	trackCP = new DoneTrackPointsInfo();
                	trackCP.setControlPostNumber(cursor.getInt(cursor.getColumnIndex("CP")));
                	loc = new LocationPoint();
                	checkedLatitude = cursor.getString(cursor.getColumnIndex("CheckedLatitude"));
            		if (checkedLatitude != null)
            			loc.setLat(Double.parseDouble(SecurityManager.decryptDb(checkedLatitude)));
            		checkedLongitude = cursor.getString(cursor.getColumnIndex("CheckedLongitude"));
            		if (checkedLongitude != null)
            			loc.setLong(Double.parseDouble(SecurityManager.decryptDb(checkedLongitude)));
            		trackCP.setLocation(loc);
    				try {
						trackCP.setTouchDateTime(new Date(Long.parseLong(SecurityManager.decryptDb(cursor.getString(cursor.getColumnIndex("CheckedDate"))))));
    				} catch (ParseException e) {
    					cursor.close();
    					return null;
    				} catch (Exception e) {
						cursor.close();
						return null;
    				}
                	lstCPs.add(trackCP);
                }
                
			}
			cursor.close();
		}
		else{
			return null;
		}
		return lstCPs;
	}
	
	/**
	 * Returns the track the user is working on, or null. A running track, meaning one with a start
	 * date and no end date, comes first. Otherwise it returns the track only flagged IsStarted,
	 * which makeTrackInExecution sets before a start date exists and restartCurrentTrack leaves
	 * after clearing the start.
	 */
	public GeneralTrackInfo getTrackInExecution(){
		
		Cursor cursor= db.rawQuery("SELECT Id,TrackName,TrackLength,TrackImagePath,TrackCategoryId,TrackCategoryName,CPs,Level, IsFavorite " +
		" FROM Tracks Where StartDate IS NOT NULL and EndDate IS NULL",null);
		GeneralTrackInfo track = null;
		if(cursor.getCount() >0){
			cursor.moveToFirst();
			
			track = new GeneralTrackInfo();
			track.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
			track.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
			track.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
			track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
			track.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
			track.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
			track.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
			track.setIsFavorite(cursor.getInt(cursor.getColumnIndex("IsFavorite")));
			cursor.close();
		}
		else {
			cursor.close();
		// Fallback for a track that was selected but not started, or was restarted. The first
		// matching row is used.
		cursor= db.rawQuery("SELECT Id,TrackName,TrackLength,TrackImagePath,TrackCategoryId,TrackCategoryName,CPs,Level, IsFavorite " +
					" FROM Tracks Where IsStarted=\"1\"",null);
		if(cursor.getCount() >0){
				cursor.moveToFirst();
				
				track = new GeneralTrackInfo();
				track.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
				track.setCategoryName(cursor.getString(cursor.getColumnIndex("TrackCategoryName")));
				track.setLevel(cursor.getInt(cursor.getColumnIndex("Level")));
				track.setTrackImagePath(cursor.getString(cursor.getColumnIndex("TrackImagePath")));
				track.setTrackLength(cursor.getInt(cursor.getColumnIndex("TrackLength")));
				track.setTrackName(cursor.getString(cursor.getColumnIndex("TrackName")));
				track.setPC(cursor.getInt(cursor.getColumnIndex("CPs")));
				track.setIsFavorite(cursor.getInt(cursor.getColumnIndex("IsFavorite")));
				cursor.close();
		}
		else {
			cursor.close();
		}
    	}
		
		return track;
	}
	
	/**
	 * True when any track carries IsStarted 1, whether or not its run has a start date.
	 */
	public boolean hasTrackToResume(){
		Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where IsStarted=\"1\"",null);
		if(cursor.getCount() >0){
			cursor.close();
			return true;
		}
		else {
			cursor.close();
			return false;}
	}
	
	/**
	 * True only for a stored track with IsFavorite 1. An unknown id gives false.
	 */
	public boolean isTrackFavorite(UUID trackId){
		Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where IsFavorite=\"1\" and Id=\"" + trackId +"\"",null);
		if(cursor.getCount() >0){
			cursor.close();
			return true;
		}
		else {
			cursor.close();
			return false;}
	}
	
	/**
	 * Allows a start when this track is the one running, or when no track is running at all. For
	 * example, with track A started and not finished, canResumeCurrentTrack(A) is true and
	 * canResumeCurrentTrack(B) is false; with nothing running, both are true.
	 */
	public boolean canResumeCurrentTrack(UUID trackId){
		
		Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where StartDate IS NOT NULL and EndDate IS NULL and Id=\"" + trackId +"\"",null);
		if(cursor.getCount() >0){
			cursor.close();
			return true;
		}
		else {
			cursor.close();
		cursor = db.rawQuery("SELECT Id FROM Tracks Where StartDate IS NOT NULL and EndDate IS NULL",null);
		if(cursor.getCount() >0){
			cursor.close();
			return false;
		}
		else {
			cursor.close();
			return true;}
		}
	}
	
	/**
	 * Drops the progress of the track flagged IsStarted. Its checks and both dates become NULL and
	 * the flag goes back to 0, so neither getTrackInExecution query finds it any more. A track
	 * with IsStarted 1 has to exist, because the id is read from the first such row without
	 * checking that the cursor moved.
	 */
	public long discardCurrentTrack(){
		
		Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where IsStarted=\"1\"",null);
		cursor.moveToFirst();
		UUID trackId = UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")));
		
		ContentValues cpContentValues = new ContentValues();	
		cpContentValues.put("CheckedDate", NULL);
		cpContentValues.put("CheckedLatitude", NULL);
		cpContentValues.put("CheckedLongitude", NULL);
		db.update("TrackControlPosts", cpContentValues, "TrackId=\"" + trackId + "\"", null);
		
		ContentValues trackContentValues = new ContentValues();	
		trackContentValues.put("StartDate", NULL);
		trackContentValues.put("EndDate", NULL);
		trackContentValues.put("IsStarted","0");
		long isok = db.update("Tracks", trackContentValues, "Id=\"" + trackId + "\"", null);
		cursor.close();
		
		return isok;
	}
	
	/**
	 * Restarts the running track, meaning the one with a start date and no end date. It clears its
	 * checks and its start date but keeps IsStarted, so getTrackInExecution still finds it through
	 * the fallback and a new start can be recorded. A running track has to exist, because the id
	 * is read from the first row without checking that the cursor moved.
	 */
	public long restartCurrentTrack(){
		
		Cursor cursor = db.rawQuery("SELECT Id FROM Tracks Where StartDate IS NOT NULL and EndDate IS NULL",null);
		cursor.moveToFirst();
		UUID trackId = UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")));
		
		ContentValues cpContentValues = new ContentValues();	
		cpContentValues.put("CheckedDate", NULL);
		cpContentValues.put("CheckedLatitude", NULL);
		cpContentValues.put("CheckedLongitude", NULL);
		db.update("TrackControlPosts", cpContentValues, "TrackId=\"" + trackId + "\"", null);
		
		ContentValues trackContentValues = new ContentValues();	
		trackContentValues.put("StartDate", NULL);
		long isok = db.update("Tracks", trackContentValues, "Id=\"" + trackId + "\"", null);
		cursor.close();
		
		return isok;
	}
	
	/**
	 * insertBadge stores Date.toString(), whose English weekday, month, day, time, zone and year
	 * this pattern reads back whatever the device's language. One unparsable row makes the whole
	 * call return null, and so does an empty table.
	 */
	public ArrayList<BadgeInfo> getAllBadges(){
		
		Cursor cursor = db.rawQuery("Select Id, BadgeName, EarnDate, BadgeLogoPath From Badges ",null);
		SimpleDateFormat showFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		if (cursor != null)
			if (cursor.getCount() >0){
				cursor.moveToFirst();
				ArrayList<BadgeInfo> list = new ArrayList<BadgeInfo>();
				BadgeInfo badges= new BadgeInfo();
				badges.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
				badges.setBadgeName(cursor.getString(cursor.getColumnIndex("BadgeName")));
				badges.setBadgeLogoPath(cursor.getString(cursor.getColumnIndex("BadgeLogoPath")));
				try {
					badges.setEarnDate(showFormat.parse(cursor.getString(cursor.getColumnIndex("EarnDate"))));
				} catch (ParseException e) {
					cursor.close();
					return null;
				}
				list.add(badges);
				
	            while (cursor.moveToNext()) {
	            	badges= new BadgeInfo();
	            	badges.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("Id"))));
					badges.setBadgeName(cursor.getString(cursor.getColumnIndex("BadgeName")));
					badges.setBadgeLogoPath(cursor.getString(cursor.getColumnIndex("BadgeLogoPath")));
					try {
						badges.setEarnDate(showFormat.parse(cursor.getString(cursor.getColumnIndex("EarnDate"))));
					} catch (ParseException e) {
						cursor.close();
						return null;
					}
	                list.add(badges);
	            }
	            cursor.close();
				return list;
			}
			else cursor.close();
		return null;
	}

	/**
	 * Adds a badge with its UUID as text primary key. A duplicate id makes db.insert return -1
	 * instead of replacing the row. The date is stored through Date.toString, the form
	 * getAllBadges parses back.
	 */
	public long insertBadge(UUID id,String badgeName, Date earnDate, String badgeLogoPath){
		ContentValues contentValues = new ContentValues();   
		contentValues.put("Id",id.toString());
		contentValues.put("BadgeName",badgeName);
		contentValues.put("EarnDate",earnDate.toString());
		contentValues.put("BadgeLogoPath", badgeLogoPath);
	    long isok = db.insert("Badges", null, contentValues);
	    return isok;
	}
	
	/**
	 * Badges are read before the delete so their logo paths are still known. When the table is
	 * empty or a date does not parse, getAllBadges returns null and no logo is cleared.
	 */
	public long removeAllBadges(){
		List<BadgeInfo> lstBadges = getAllBadges();
		long isOk = db.delete("Badges", null, null);
		if (isOk > 0 && lstBadges != null)
			for (BadgeInfo badgeInfo : lstBadges) {
				Utils.clearCacheForBadge(context, badgeInfo.getBadgeLogoPath());
			}
		return isOk;
	}
	
	/**
	 * Marks only the execution linked to the track by Tracks.ExecutionId, which is the most recent
	 * finished run. Returns 0 when the track is missing or has no finished run.
	 */
	public long updatePublishExecutionStatus(UUID trackId){
		long isOk = 0;
		Cursor cursor = db.rawQuery("SELECT ExecutionId FROM Tracks Where Id=\"" + trackId  + "\"",null);
		if (cursor != null){
			if (cursor.moveToFirst()){
    			UUID executionId = cursor.isNull(cursor.getColumnIndex("ExecutionId")) ? null : UUID.fromString(cursor.getString(cursor.getColumnIndex("ExecutionId")));
    			if (executionId != null){
    				ContentValues contentValues = new ContentValues();   
    				contentValues.put("IsPublished","1");
    				isOk = db.update("TrackExecutions", contentValues, "ExecutionId=\"" + executionId + "\"", null);
    			}
    		}
			cursor.close();
		}
		return isOk;
	}
	
	/**
	 * Marks one execution as published directly by its id. It returns the number of rows changed,
	 * which is 0 for an unknown id.
	 */
	public long updatePublishDoneTrackStatus(UUID executionId){
		ContentValues contentValues = new ContentValues();   
		contentValues.put("IsPublished","1");
	    long isok = db.update("TrackExecutions", contentValues, "ExecutionId=\"" + executionId + "\"", null);
	    return isok;
	}
	
	
}
