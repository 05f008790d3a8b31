/*
 * Stores CitizenDO records in one SQLite table, with text columns for date, capture time, document
 * number and type, and four blob columns for the DG data. The nested helper creates the table and
 * rebuilds it on a version change. save calls has to look up the document number, then calls
 * update or insert. The read methods build CitizenDO objects row by row through the private column
 * getters. The write methods open the database through the shared helper and close it before
 * returning.
 */
package com.torsanor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.MiscHelpers;

import java.util.Vector;

public class CitizenDOStore  {
	private static final String DB_NAME = "DGPCiudadanosRed.db";
	private static final String TABLE_CITIZENS = "ciudadanos";
	/**
	 * Raising this value makes the helper run onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * These names are used both in the CREATE TABLE statement and in every query, so a change here
	 * must keep the two consistent.
	 */
	private static final String COL_DOC_INDEX = "COL_INDEX";
	private static final String COL_DOC_DATE = "COL_DATE";
	private static final String COL_DOC_CAPTURE_MILLIS = "COL_CAPTURE_MILLIS";
	private static final String COL_DOC_NUMBER = "COL_NUMBER";
	private static final String COL_DOC_TYPE = "COL_TYPE";
	private static final String COL_DOC_DG1 = "COL_DG1";
	private static final String COL_DOC_DG2 = "COL_DG2";
	private static final String COL_DOC_DG11 = "COL_DG11";
	private static final String COL_DOC_DG13 = "COL_DG13";
	
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, CitizenDOStore.DB_NAME, null,
					CitizenDOStore.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// COL_INDEX is the primary key, so an insert with an index that already exists is
			// rejected by SQLite and adds no row.
			db.execSQL("CREATE TABLE "
					+ CitizenDOStore.TABLE_CITIZENS
					+ " ("
					+ CitizenDOStore.COL_DOC_INDEX + " INT PRIMARY KEY,"
					+ CitizenDOStore.COL_DOC_DATE + " TEXT,"
					+ CitizenDOStore.COL_DOC_CAPTURE_MILLIS+ " TEXT,"
					+ CitizenDOStore.COL_DOC_NUMBER + " TEXT,"
					+ CitizenDOStore.COL_DOC_TYPE + " TEXT,"
					+ CitizenDOStore.COL_DOC_DG1 + " BLOB,"
					+ CitizenDOStore.COL_DOC_DG2 + " BLOB,"
					+ CitizenDOStore.COL_DOC_DG11 + " BLOB,"
					+ CitizenDOStore.COL_DOC_DG13 + " BLOB" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and its data before recreating it, so nothing is
			// migrated.
			db.execSQL("DROP TABLE IF EXISTS "
					+ CitizenDOStore.TABLE_CITIZENS);
			onCreate(db);
		}
	}

	private final DatabaseHelper helper;

	public CitizenDOStore(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * Each getter looks up its column by name on every call, and it needs the cursor to be
	 * positioned on a row.
	 */
	private byte[] getDG1(Cursor cursor) {
		return cursor.getBlob(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_DG1));
	}

	private byte[] getDG11(Cursor cursor) {
		return cursor.getBlob(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_DG11));
	}

	private byte[] getDG13(Cursor cursor) {
		return cursor.getBlob(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_DG13));
	}

	private byte[] getDG2(Cursor cursor) {
		return cursor.getBlob(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_DG2));
	}

	private String getDate(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_DATE));
	}
	
	private String getDateMillis(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_CAPTURE_MILLIS));
	}

	private String getDocNumber(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_NUMBER));
	}

	private String getDocType(Cursor cursor) {
		return cursor.getString(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_TYPE));
	}

	private int getIndex(Cursor cursor) {
		return cursor.getInt(cursor
				.getColumnIndex(CitizenDOStore.COL_DOC_INDEX));
	}

	/**
	 * Uses an exact match on the document number, and opens and closes the database itself. A
	 * count of one or more gives true.
	 */
	private boolean has(String docNumber) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String query = COL_DOC_NUMBER + "=?";
		Cursor cursor = db.query(CitizenDOStore.TABLE_CITIZENS, null, query,
				new String[]{docNumber}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies all nine fields into one new row, with the blob getters stored as BLOB values.
	 */
	private void insert(CitizenDO citizenDO) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CitizenDOStore.COL_DOC_INDEX,
				citizenDO.getIndex());
		values.put(CitizenDOStore.COL_DOC_DATE,
				citizenDO.getDate());
		values.put(CitizenDOStore.COL_DOC_CAPTURE_MILLIS,
				citizenDO.getDateMillis());
		values.put(CitizenDOStore.COL_DOC_NUMBER,
				citizenDO.getDocNumber());
		values.put(CitizenDOStore.COL_DOC_TYPE,
				citizenDO.getDocType());
		values.put(CitizenDOStore.COL_DOC_DG1,
				citizenDO.getDG1());
		values.put(CitizenDOStore.COL_DOC_DG2,
				citizenDO.getDG2());
		values.put(CitizenDOStore.COL_DOC_DG11,
				citizenDO.getDG11());
		values.put(CitizenDOStore.COL_DOC_DG13,
				citizenDO.getDG13());
		db.insert(CitizenDOStore.TABLE_CITIZENS, null, values);
		db.close();
	}

	/**
	 * Rewrites every column, the index included, in each row whose document number equals the
	 * record's. If no row matches, nothing changes.
	 */
	private void update(CitizenDO citizenDO) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String whereClause = CitizenDOStore.COL_DOC_NUMBER + "=?";
		ContentValues values = new ContentValues();
		values.put(CitizenDOStore.COL_DOC_INDEX,
				citizenDO.getIndex());
		values.put(CitizenDOStore.COL_DOC_DATE,
				citizenDO.getDate());
		values.put(CitizenDOStore.COL_DOC_CAPTURE_MILLIS,
				citizenDO.getDateMillis());

		values.put(CitizenDOStore.COL_DOC_NUMBER,
				citizenDO.getDocNumber());
		values.put(CitizenDOStore.COL_DOC_TYPE,
				citizenDO.getDocType());
		values.put(CitizenDOStore.COL_DOC_DG1,
				citizenDO.getDG1());
		values.put(CitizenDOStore.COL_DOC_DG2,
				citizenDO.getDG2());
		values.put(CitizenDOStore.COL_DOC_DG11,
				citizenDO.getDG11());
		values.put(CitizenDOStore.COL_DOC_DG13,
				citizenDO.getDG13());
		db.update(CitizenDOStore.TABLE_CITIZENS, values, whereClause,
				new String[]{String.valueOf(citizenDO.getDocNumber())});
		db.close();
	}

	/**
	 * Matches rows on the capture-millis column rather than the document number, so every row that
	 * shares this capture value is removed.
	 */
	public void delete(CitizenDO citizenDO) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String whereArg = CitizenDOStore.COL_DOC_CAPTURE_MILLIS + "=?";
		db.delete(CitizenDOStore.TABLE_CITIZENS, whereArg,
				new String[]{String.valueOf(citizenDO.getDateMillis())});
		db.close();
	}
	
	public void deleteAll()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_CITIZENS, null, null);
		db.close();
	}
	
	/**
	 * The argument is compared with the capture-millis column, so callers must pass a capture
	 * value and not a document number.
	 */
	public void deleteItem(String docId)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String whereArg = CitizenDOStore.COL_DOC_CAPTURE_MILLIS + "=?";
		db.delete(CitizenDOStore.TABLE_CITIZENS, whereArg,
				new String[]{String.valueOf(docId)});
		db.close();
	}

	/**
	 * Reads the whole table in storage order. An empty table returns an empty Vector, never null.
	 */
	public Vector<CitizenDO> getAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(CitizenDOStore.TABLE_CITIZENS,
				null, null, null, null, null, null);

		Vector<CitizenDO> items = new Vector<CitizenDO>();

		// The count check is needed because the do-while reads a row before testing moveToNext,
		// and on an empty cursor that first read would fail.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {
				items.add(new CitizenDO(getIndex(cursor), getDate(cursor), getDateMillis(cursor),
						getDocNumber(cursor), getDocType(cursor), getDG1(cursor),
						getDG2(cursor), getDG11(cursor), getDG13(cursor)));
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return items;
	}
	
	/**
	 * Counts rows with a COUNT query and loads none of them.
	 */
	public long getDBnumDocuments()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		return DatabaseUtils.queryNumEntries(db, TABLE_CITIZENS);
	}
	
	/**
	 * The date is compared as an exact string, so the caller must pass the same text format that
	 * was stored.
	 */
	public Vector<CitizenDO> getFromDate(String dateStr)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(CitizenDOStore.TABLE_CITIZENS,
				null, CitizenDOStore.COL_DOC_DATE + "=?", new String[]{dateStr}, null, null, null);

		Vector<CitizenDO> items = new Vector<CitizenDO>();

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {
				items.add(new CitizenDO(getIndex(cursor), getDate(cursor), getDateMillis(cursor),
						getDocNumber(cursor), getDocType(cursor), getDG1(cursor),
						getDG2(cursor), getDG11(cursor), getDG13(cursor)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return items;
	}
	
	/**
	 * Does a substring search. docId is passed between two % signs to MiscHelpers.concat3 to build
	 * the LIKE pattern, so "123" would match a stored "X1234".
	 */
	public Vector<CitizenDO> hasAttribute(String docId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String query = COL_DOC_NUMBER + " LIKE ?";
		String params[] = {MiscHelpers.concat3("%",docId,"%")};

		Cursor cursor = db.query(CitizenDOStore.TABLE_CITIZENS, null, query,
				params, null, null, null);
		Vector<CitizenDO> items = new Vector<CitizenDO>();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {
				items.add(new CitizenDO(getIndex(cursor), getDate(cursor),
						getDateMillis(cursor), getDocNumber(cursor),
						getDocType(cursor), getDG1(cursor),
						getDG2(cursor), getDG11(cursor), getDG13(cursor)));
			} while (cursor.moveToNext());
		} else {
			// When the LIKE search finds nothing, has checks for an exact match. Null is returned
			// when that also finds nothing, so callers must check for null as well as for an empty
			// Vector.
			if (!has(docId)) {
				cursor.close();
				return null;
			}
		}
		cursor.close();
		db.close();
		return items;
	}
	
	/**
	 * Updates when has reports an existing row for the document number, otherwise inserts a new row.
	 */
	public void save(CitizenDO citizenDO) {
		// has and the write that follows each open and close the database separately, so the check
		// and the write do not run in one transaction.
		if (has(citizenDO.getDocNumber())) {
			update(citizenDO);
		}else
		{
			insert(citizenDO);
		}		
	}

}
