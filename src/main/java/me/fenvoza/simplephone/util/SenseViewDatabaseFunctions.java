/*
 * Reads the newest sensor values from SQLite files in a BrineTra folder on external storage. Each
 * file is opened read-only and queried on table "data", columns time and val, ordered by time
 * descending so that the first row is the newest. getSteps takes today's count as the newest value
 * since midnight minus the newest value from yesterday; getData and getHr return the newest value
 * of a named or fixed file. All three return 0 when there are no rows or an exception occurs, and
 * they close their cursor and database themselves.
 */
package me.fenvoza.simplephone.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.util.GregorianCalendar;

public class SenseViewDatabaseFunctions {
	
	private static final String TAG = "BrineTra-SenseViewDBFun";
		
	/**
	 * Treats val as a running total: newest today 5200 and newest yesterday 4000 give 1200. With
	 * no row since midnight it returns 0.
	 */
	public static int getSteps() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		int diffInt=0;
		try {
			db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().toString()+"/BrineTra/BCNAPRTS.sqlite", null, SQLiteDatabase.OPEN_READONLY);
            String[] columns = { "val"};
            GregorianCalendar c = new GregorianCalendar();
            //set to start of day:
            c.set(GregorianCalendar.HOUR_OF_DAY,0);
            c.set(GregorianCalendar.MINUTE,0);
            c.set(GregorianCalendar.SECOND,0);
            c.set(GregorianCalendar.MILLISECOND,0);
            // Local midnight in milliseconds since the epoch; it is compared directly with the
            // time column, so both must use the same unit.
            long unixTimeStampToday = c.getTimeInMillis();
            cur = db.query("data",  columns, "time > " + unixTimeStampToday, null,
                    null, null, "time DESC");
            // A fresh cursor sits before its first row, and isAfterLast is true only when there
            // are no rows, so this tests for an empty result.
            if(cur != null && !cur.isAfterLast()) {
            	cur.moveToFirst();
            	double stepsUntilToday = cur.getDouble(0);
            	Log.w(TAG,"Steps today:"+stepsUntilToday);
            	cur.close();
            	double stepsUntilYesterday = 0;
            	// Steps back one day to yesterday's midnight, giving the window between yesterday
            	// 00:00 and today 00:00, both ends excluded.
            	c.add(GregorianCalendar.DAY_OF_MONTH, -1);
            	long unixTimeStampYesterday = c.getTimeInMillis();
            	Log.w(TAG,"times- yesterday:"+unixTimeStampYesterday+", today:"+unixTimeStampToday);
                cur = db.query("data",  columns, "time > " + unixTimeStampYesterday + " AND time < " + unixTimeStampToday, null,
                        null, null, "time DESC");
                // If yesterday has no rows, stepsUntilYesterday stays 0 and the whole newest value
                // counts for today.
                if(cur != null && !cur.isAfterLast()) {
                	cur.moveToFirst();
                	stepsUntilYesterday = cur.getDouble(0);
                	Log.w(TAG,"Steps yesterday:"+stepsUntilYesterday);
                }
				//diff cannot be negative:
				double diff = stepsUntilToday - stepsUntilYesterday;
				Log.w(TAG,"Diff:"+diff);
				cur.close();
				db.close();
	        	// A difference of -300 leaves the result at 0, and 1200.7 becomes 1200 through the
	        	// int cast.
	        	if (diff>0) {
	        		diffInt = (int)diff;
	        	}
	        	Log.w(TAG,"Steps before return:"+diffInt);
			}
            else {
				cur.close();
				db.close();
				Log.w(TAG,"No steps today - cursor after last or null");
			}
		}
		catch(Exception ex) {
			// cur or db may still be null at this point, so each close is wrapped and its failure
			// ignored.
			ex.printStackTrace();
			try {
				cur.close();
			}catch (Exception e){} 
			try {
				db.close();
			}catch (Exception e){}
			return 0;
		}
		return diffInt;
	}
	
	/**
	 * dbName selects BrineTra/<dbName>.sqlite; returns the newest val, or 0 if the table is empty
	 * or anything fails, and the finally block closes both resources on every path.
	 */
	public static double getData(String dbName) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		double data = 0;
		try {
			db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().toString()+"/BrineTra/"+dbName+".sqlite", null, SQLiteDatabase.OPEN_READONLY);
            String[] columns = { "val"};
            cur = db.query("data",  columns, null, null,
                    null, null, "time DESC");
            if(cur != null && !cur.isAfterLast()) {
            	cur.moveToFirst();
            	data = cur.getDouble(0);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
	        
		}finally{
			try {
				cur.close();
			}catch (Exception e){}
			try {
				db.close();
			}catch (Exception e){}
		}
		return data;
	}
	
	/**
	 * Returns the newest val from a fixed file, truncated to an int; 0 if the table is empty or an
	 * exception occurs.
	 */
	public static int getHr() {
		SQLiteDatabase db = null;
		Cursor cur = null;
		int diffInt=0;
		try {
			db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().toString()+"/BrineTra/LEHHRMHR.sqlite", null, SQLiteDatabase.OPEN_READONLY);
            String[] columns = { "val"};
            cur = db.query("data",  columns, null, null,
                    null, null, "time DESC");
            if(cur != null && !cur.isAfterLast()) {
            	cur.moveToFirst();
            	double stepsUntilToday = cur.getDouble(0);
            	Log.w(TAG,"Last HR:"+stepsUntilToday);
				cur.close();
				cur.close();
				db.close();
				diffInt = (int)stepsUntilToday;
			}
            else {
				cur.close();
				db.close();
				Log.w(TAG,"No steps today - cursor after last or null");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			try {
				cur.close();
			}catch(Exception e){}
			try {
				db.close();
			}catch(Exception e){}
			diffInt = 0;
		}
		return diffInt;
	}
}
