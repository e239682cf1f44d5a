/*
 * Stores crash reports in one SQLite table and hands them out in batches. insertExeption adds a
 * row with status 3. getExceptions returns every row with status 2 or 3, then sets them all to 2.
 * updateExceptionStatus moves rows at 2 to a status the caller gives, and can delete rows at 1.
 * Every method shares the single dBase field, which openDB fills and closeDB closes and clears, so
 * each open must be paired with a close before the next method runs.
 */
package com.evnelia.image.camera.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.Manager.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		// Database name and schema version come from Constants; raising dbversion makes
		// SQLiteOpenHelper call onUpgrade on devices that already have the database.
		super(context, Constants.dbName, null, Constants.dbversion);
	}
	/**
	 * Connection used by every query; it is null outside an openDB/closeDB pair.
	 */
	SQLiteDatabase dBase=null;
	

	/*
	 * fileds of exception table
	 */
	public static final String exceptionTable = "Exceptions";
	public static final String colException_ID = "ExceptionId";
	public static final String colException_Class = "Class";
	public static final String colException_Message = "Message";
	public static final String colException_Debug = "DebugInfo";
	public static final String colException_AppVersion  = "AppVersion";
	public static final String colException_CreationDate = "CreationDate";
	public static final String colException_Status = "Status";
	public static final String colException_UUID = "UUID";
	public static final String colException_Country="Country";

	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{

		// Runs once, when the database file is first created; CreationDate stores text in
		// yyyy-MM-dd HH:mm:ss form, as written by insertExeption.
		db.execSQL("CREATE TABLE " + exceptionTable + " ( " + colException_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + colException_Class
				+ " TEXT, " + colException_Message + " TEXT, "
				+ colException_Debug + " TEXT, " + colException_AppVersion
				+ " TEXT, " + colException_CreationDate + " DATETIME,"+
				colException_Status+" INTEGER, "+
				colException_UUID+ " TEXT, "+ colException_Country+" TEXT" +"  )");
		}
		
		catch(Exception ex)
		{
			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			ContentValues cvStreetAddType = new ContentValues();
		}
	}
	
	/*
	 * insertion of record in exception table
	 */
	public void insertExeption(ExceptionBO content) throws Exception {

		try {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat dateformat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			openDB(false);
			ContentValues cv = new ContentValues();
			cv.put(colException_Class, content.getJavaClass());
			cv.put(colException_Message, content.getMessage());
			cv.put(colException_Debug, content.getDebugInfo());
			cv.put(colException_AppVersion, content.getAppVersion());
			cv.put(colException_CreationDate,
					dateformat.format(c.getTime()));
			// New rows start at status 3, which getExceptions picks up on its next call.
			cv.put(colException_Status, 3);
			cv.put(colException_UUID, content.getUUID());
			cv.put(colException_Country, content.getCountry());
			dBase.insert(exceptionTable, colException_ID, cv);
		} catch (Exception ex) {
			throw ex;
		} finally {
			closeDB();
		}
	}
	
	
	public void openDB(boolean isReadable) {
		if (isReadable)
			dBase = this.getReadableDatabase();
		else
			dBase = this.getWritableDatabase();
	}
	
	/**
	 * Must follow openDB: when dBase is null, the close call throws a NullPointerException.
	 */
	public void closeDB() {
		dBase.close();
		this.dBase = null;
	}
	/*
	 * it is used to get exceptions from databasr
	 */ 
	public ExceptionBO[] getExceptions() throws Exception {
		Cursor cur = null;
		ExceptionBO[] Bo = null;
		try {

			openDB(true);
			// The column order in this query fixes the indexes 0 to 8 read below, so a change here
			// needs the same change in the setters.
			cur = dBase
					.rawQuery(
							"Select " + colException_ID
									+ ","+colException_AppVersion+","+colException_Class+","+colException_CreationDate
									+"," + colException_Debug +","+
									""+colException_Message+","+colException_Status+","+
									""+colException_UUID+","+colException_Country+	" from " 
									+ exceptionTable + " where status=3 or status =2"
									,null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Reached only when at least one row matched; with no rows, Bo stays null and
					// null is returned.
					Bo = new ExceptionBO[cur.getCount()];
					for (int i = 0; i < cur.getCount(); i++) {
						Bo[i] = new ExceptionBO();
						Bo[i].setExceptionId(cur.getLong(0));
						Bo[i].setAppVersion(cur.getString(1));
						Bo[i].setJavaClass(cur.getString(2));
						Bo[i].setCreationDate(cur.getString(3));
						Bo[i].setDebugInfo(cur.getString(4));
						Bo[i].setMessage(cur.getString(5));
						Bo[i].setStatus(cur.getInt(6));
						Bo[i].setUUID(cur.getString(7));
						Bo[i].setCountry(cur.getString(8));
						cur.moveToNext();
					}
					cur.close();
					// The rows just read are set to 2, so a later updateExceptionStatus acts on
					// this batch; rows already at 2 are selected again by the next call too.
					openDB(false);
					ContentValues cv = new ContentValues();
					cv.put("status", 2);
					dBase.update(exceptionTable, cv, colException_Status+" in (2,3)", null);
					closeDB();
				}

			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (cur != null)
				cur.close();
			// closeDB above already sets dBase to null, so this close runs only when an exception
			// skipped it.
			if (dBase != null)
				closeDB();
		}

		return Bo;
	}
	/*
	 * update exceptions status
	 */
	public void updateExceptionStatus(int status, boolean delete) throws Exception{
		// Example: updateExceptionStatus(1, true) moves the batch at status 2 to 1, then the
		// delete below removes those same rows.
		openDB(false);
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		dBase.update(exceptionTable, cv, colException_Status +" =2", null);
		closeDB();
		if (delete) {
			openDB(false);
			dBase.delete(exceptionTable, colException_Status +" =1", null);
			closeDB();
		}
	}
}
