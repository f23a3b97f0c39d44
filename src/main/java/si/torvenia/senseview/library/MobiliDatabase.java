/*
 * Wraps an Android SQLiteDatabase behind its own database, cursor and exception types, so callers
 * use one small set of methods. One of the open methods must run before any other call, since
 * every method forwards to the single db field, which is null until then. Queries come back as
 * MobiliCursor, which forwards each call to the platform cursor; loadLibs does nothing.
 */
package si.torvenia.senseview.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class MobiliDatabase {
 /**
  * Inner, non-static class, so instances come only from a MobiliDatabase, as rawQuery does.
  */
 public class MobiliCursor {
  private Cursor c;
  public MobiliCursor(Cursor c) { this.c = c; }
  public boolean moveToFirst() { return c.moveToFirst(); }
  public boolean moveToNext() { return c.moveToNext(); }
  public boolean moveToLast() { return c.moveToLast(); }
  public boolean moveToPosition(int position) { return c.moveToPosition(position); }
  public boolean moveToPrevious() { return c.moveToPrevious(); }
  public void close() { c.close(); }
  public byte[] getBlob(int columnIndex) { return c.getBlob(columnIndex); }
  public double getDouble(int columnIndex) { return c.getDouble(columnIndex); }
  public int getColumnCount() { return c.getColumnCount(); }
  public String[] getColumnNames() { return c.getColumnNames(); }
  public float getFloat(int columnIndex) { return c.getFloat(columnIndex); }
  public int getInt(int columnIndex) { return c.getInt(columnIndex); }
  public int getPosition() { return c.getPosition(); }
  public short getShort(int columnIndex) { return c.getShort(columnIndex); }
  public int getType(int columnIndex) { return c.getType(columnIndex); }
  public int getCount() { return c.getCount(); }
  public long getLong(int columnIndex) { return c.getLong(columnIndex); }
  public String getString(int columnIndex) { return c.getString(columnIndex); }
  public int getColumnIndex(String columnName) { return c.getColumnIndex(columnName); }

 }
 /**
  * SQLiteException is unchecked, so the throws clause on openDatabase does not force callers to
  * catch this.
  */
 public class MobiliDatabaseException extends SQLiteException {
  private static final long serialVersionUID = 1L;
 }

 /**
  * These values match SQLiteDatabase's own flags, so a mode can be passed straight through to the
  * platform call.
  */
 public static final int NO_LOCALIZED_COLLATORS = 16;
 public static final int CREATE_IF_NECESSARY = 0x10000000;
 public static final int OPEN_READONLY = 1;
 public static final int OPEN_READWRITE = 0;

 private SQLiteDatabase db;

 public static void loadLibs(Context context) {
 }

 public void openOrCreateDatabase(String file, SQLiteDatabase.CursorFactory factory) {
  db = SQLiteDatabase.openOrCreateDatabase(file, factory);
 }
 
 public void openDatabase(String file, SQLiteDatabase.CursorFactory factory, int mode) throws MobiliDatabaseException {
  try {
   db = SQLiteDatabase.openDatabase(file, factory, mode);
  } catch (SQLiteException e) {
   throw new MobiliDatabaseException();
  }
 }
 
 public void openOrCreateDatabase(File file, SQLiteDatabase.CursorFactory factory) {
  db = SQLiteDatabase.openOrCreateDatabase(file, factory);
 }

 public void close() {
  db.close();
 }

 public void execSQL(String query) {
  db.execSQL(query);
 }
 
 public MobiliCursor rawQuery(String sql, String[] selectionArgs) {
  // The caller owns the returned cursor and must close it.
  return new MobiliCursor(db.rawQuery(sql, selectionArgs));
 }

 public boolean isDbLockedByCurrentThread() {
  return db.isDbLockedByCurrentThread();
 }

 public void beginTransaction() {
  db.beginTransaction();
 }

 public void setTransactionSuccessful() {
  db.setTransactionSuccessful();
 }

 public void endTransaction() {
  db.endTransaction();
 }

}
