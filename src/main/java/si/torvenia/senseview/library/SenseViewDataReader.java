/*
 * Reads time-stamped sensor samples from the per-sensor SQLite file appDir/sensorID.sqlite, table
 * data. A row holds one or more samples: type S one value, type P a semicolon list of values
 * spaced by a fixed interval stored in times, and type T a value list with a matching time list.
 * executeSQL opens a query, moveToFirst and moveToNext walk it sample by sample by unpacking each
 * row into two buffers, and getValue and getTime read the current sample. The count and timestamp
 * methods query the whole table apart from the open cursor.
 */
package si.torvenia.senseview.library;

import java.io.File;

public class SenseViewDataReader {

 private File dbDir;
 private String sensorID;
 private MobiliDatabase db = null;
 private MobiliDatabase.MobiliCursor cursor = null;
 private String[] bufferValues;
 private String[] bufferTimes;
 private int bufferPosition;
 /**
  * Index of the current sample across all rows, -1 before the first move.
  */
 private long position;
 /**
  * When set, only the first sample of each row is visited.
  */
 private boolean dataReduction;
 
 public SenseViewDataReader(String sensorname, File appDir) {
  sensorID = sensorname;
  dbDir = appDir;

  File dbFile = new File(appDir.toString() + "/" + sensorID + ".sqlite");
  // A read-only open does not create the file, so a missing one is passed to
  // SenseViewSensor.checkAndCreateDB first.
  if(!dbFile.exists()) {
   SenseViewSensor.checkAndCreateDB(sensorID, appDir.toString());
  }
  db = new MobiliDatabase();
  db.openDatabase(appDir.toString() + "/" + sensorID + ".sqlite", null, MobiliDatabase.OPEN_READONLY);
  position = -1;
  dataReduction = false;
 }

 public void close() {
  if (db != null)
   try { db.close(); } catch (Exception e) {}
  if (cursor != null)
   try { cursor.close(); } catch (Exception e) {}
 }

 /**
  * where and order are inserted as raw SQL and must not be null; a limit of 0 or below adds no
  * LIMIT clause. Position resets, so moveToFirst must be called before reading.
  */
 public void executeSQL(String where, String order, boolean reduceData, long limit) {
  if (cursor != null) cursor.close(); 
  cursor = db.rawQuery("SELECT * FROM data" + (where.length() > 0 ? " WHERE " + where : "") + (order.length() > 0 ? " ORDER BY " + order : "") + (limit > 0 ? " LIMIT " + limit : ""), null);
  position = -1;
  bufferPosition = -1;
  bufferValues = new String[] {};
  bufferTimes = new String[] {};
  dataReduction = reduceData;
 }
 
 public void executeSQL(String where, String order, boolean reduceData) {
  executeSQL(where, order, reduceData, 10000);
 }
 
 public boolean moveToFirst() {
  boolean success = true;
  if (cursor != null && cursor.moveToFirst()) {
   readBuffer();
  } else success = false;
  if (success) position = 0;
  return success;
 }

 /**
  * Steps within the current row's buffer and fetches the next row only when it is used up.
  * Example: a P row with vals 1;2;3, interval 100 and timestamp 1000 yields times 1000, 1100 and
  * 1200 over three steps. With data reduction the buffer is marked used up at once, so each call
  * moves a whole row.
  */
 public boolean moveToNext() {
  boolean success = true;
  if (cursor != null) {
   if (dataReduction)
    bufferPosition = bufferValues.length;
   else
    bufferPosition++;
   if (bufferPosition >= bufferValues.length) {
    if (cursor.moveToNext()) {
     readBuffer();
    } else success = false;
   }
  } else success = false;
  if (success) position++;
  return success;
 }

 private void readBuffer() {
  String dataType = cursor.getString(cursor.getColumnIndex("type"));
  bufferPosition = 0;
  if (dataType.compareTo("S") == 0) {
   bufferValues = new String[] {cursor.getString(cursor.getColumnIndex("vals"))};
   bufferTimes = new String[] {""+cursor.getLong(cursor.getColumnIndex("timestamp"))};
  } else if (dataType.compareTo("P") == 0) {
   bufferValues = cursor.getString(cursor.getColumnIndex("vals")).split(";");
   int len = bufferValues.length;
   // For P rows the times column holds one interval, not a list.
   int interval = Integer.parseInt(cursor.getString(cursor.getColumnIndex("times")));
   long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
   bufferTimes = new String[len];
   for (int i=0;i<len;i++) {
    bufferTimes[i] = ""+timestamp;
    timestamp+=interval;
   }
  } else if (dataType.compareTo("T") == 0) {
   bufferValues = cursor.getString(cursor.getColumnIndex("vals")).split(";");
   bufferTimes = cursor.getString(cursor.getColumnIndex("times")).split(";");
  }
 }

 public double getValue() {
  return Double.parseDouble(bufferValues[bufferPosition]);
 }

 public long getTime() {
  return Long.parseLong(bufferTimes[bufferPosition]);
 }

 public long getCount() {
  long count = 0;
  // TOTAL sums the count column over the whole table, ignoring the current query, and yields 0.0
  // for an empty table.
  MobiliDatabase.MobiliCursor c = db.rawQuery("SELECT TOTAL(count) AS total FROM data;", null);
  if (c.moveToFirst()) {
   count = Math.round(c.getDouble(c.getColumnIndex("total")));
  }
  c.close();
  return count;
 }

 public long getPosition() {
  return position;
 }

 /**
  * Needs a cursor from executeSQL positioned on a row.
  */
 public long getRecordId() {
  return cursor.getLong(cursor.getColumnIndex("id"));
 }

 public int getRecordCount() {
  return cursor.getCount();
 }

 public int getRecordPosition() {
  return cursor.getPosition();
 }

 public long getMaxRecordTimestamp() {
  long maxRecordTimestamp = 0;
  try {
   MobiliDatabase.MobiliCursor c = db.rawQuery("SELECT MAX(timestamp) AS max FROM data;", null);
   if (c.moveToFirst()) {
    maxRecordTimestamp = c.getLong(c.getColumnIndex("max"));
   }
   c.close();
  } catch (Exception e) {}
  return maxRecordTimestamp;
 }

 /**
  * Finds the time of the last sample in the row that starts latest. For a P row this is start plus
  * (count - 1) times the interval, e.g. 1000 + 2 * 100 = 1200 for count 3; any error gives 0.
  */
 public long getMaxTimestamp() {
  long maxTimestamp = 0;
  try {
   long maxRecordTimestamp = getMaxRecordTimestamp();
   MobiliDatabase.MobiliCursor c = db.rawQuery("SELECT * FROM data WHERE timestamp = " + maxRecordTimestamp + ";", null);
   if (c.moveToFirst()) {
    String dataType = c.getString(c.getColumnIndex("type"));
    if (dataType.compareTo("S") == 0)
     maxTimestamp = c.getLong(c.getColumnIndex("timestamp"));
    else if (dataType.compareTo("P") == 0) {
     maxTimestamp = c.getLong(c.getColumnIndex("timestamp"));
     int count = c.getInt(c.getColumnIndex("count"));
     int interval = Integer.parseInt(c.getString(c.getColumnIndex("times")));
     maxTimestamp += (count-1)*interval;
    } else if (dataType.compareTo("T") == 0) {
     String[] times = c.getString(c.getColumnIndex("times")).split(";");
     maxTimestamp = Long.parseLong(times[times.length-1]);
    }
   }
   c.close();
  } catch (Exception e) {}
  return maxTimestamp;
 }
 
 public void deleteSQL(String where) {
  // Opened separately in read-write mode because the reader's own connection is read-only; where
  // is raw SQL.
  MobiliDatabase deldb = new MobiliDatabase();
  deldb.openDatabase(dbDir.toString() + "/" + sensorID + ".sqlite", null, MobiliDatabase.OPEN_READWRITE);
  deldb.execSQL("DELETE FROM data WHERE " + where + ";");
  deldb.close();
 }

}
