/*
 * Persists certificate records in a local SQLite table and rebuilds them as CertificateDO objects.
 * Each public method gets a writable database from the shared helper and runs one query, insert,
 * update or delete on it. Records are matched by document number when saving or searching, and by
 * capture millis when deleting one record or fetching by date. save() picks update or insert by
 * first checking whether the document number is already stored.
 */
package com.torsanor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class CertificatesDOStore
{
	private static final String DB_NAME = "DGPCertificados.db";
	private static final String TABLE_CERTIFICATES = "certificados";
	private static final String COL_DOC_INDEX = "COL_INDEX";
	private static final String COL_DOC_DATE = "COL_DATE";
	private static final String COL_DOC_CAPTURE_MILLIS = "COL_CAPTURE_MILLIS";
	private static final String COL_DOC_NUMBER = "COL_DOCNUMBER";
	private static final String COL_DOC_CN = "COL_CN";
	private static final String COL_DOC_ISSUER = "COL_ISSUER";
	private static final String COL_DOC_CERT = "COL_CERTX509";
	private static final int DATABASE_VERSION = 1;

 	/**
 	 * Creates the table on first open and recreates it when the version changes.
 	 */
 	private final DatabaseHelper helper;

	//==============================================================================================
	// Private Methods
	//==============================================================================================

	public CertificatesDOStore( Context context )
	{
		helper = new DatabaseHelper( context );
	}

	private String getCN( Cursor c )
	{
		// The queries select all columns, so getColumnIndex finds each name here.
		return c.getString( c.getColumnIndex( COL_DOC_CN ) );
	}

	private byte[] getCert( Cursor c )
	{
		return c.getBlob( c.getColumnIndex( COL_DOC_CERT ) );
	}

	private String getDate( Cursor c )
	{
		return c.getString( c.getColumnIndex( COL_DOC_DATE ) );
	}

	private String getDateMillis( Cursor c )
	{
		return c.getString( c.getColumnIndex( COL_DOC_CAPTURE_MILLIS ) );
	}

	private String getDocNumber( Cursor c )
	{
		return c.getString( c.getColumnIndex( COL_DOC_NUMBER ) );
	}

	private int getIndex( Cursor c )
	{
		return c.getInt( c.getColumnIndex( COL_DOC_INDEX ) );
	}

	private String getIssuer( Cursor c )
	{
		return c.getString( c.getColumnIndex( COL_DOC_ISSUER ) );
	}

	/**
	 * Compares the argument with the document number column for exact equality; true when at least
	 * one row matches.
	 */
	private boolean has( String dateMillis )
	{
		boolean res = false;

		SQLiteDatabase db = helper.getWritableDatabase();
		String where = COL_DOC_NUMBER + "=?";
		Cursor cursor = db.query( TABLE_CERTIFICATES, null, where, new String[]{ String.valueOf( dateMillis ) }, null, null, null );

		if( cursor.getCount() > 0 )
		{
			res = true;
		}

		cursor.close();
		db.close();

		return res;
	}

	private void insert( CertificateDO p )
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put( COL_DOC_INDEX, p.getIndex() );
		values.put( COL_DOC_DATE, p.getDate() );
		values.put( COL_DOC_CAPTURE_MILLIS, p.getDateMillis() );
		values.put( COL_DOC_NUMBER, p.getDocNumber() );
		values.put( COL_DOC_CN, p.getCN() );
		values.put( COL_DOC_ISSUER, p.getIssuer() );
		values.put( COL_DOC_CERT, p.getCert() );

		// COL_INDEX is the primary key, so a record whose index already exists is not stored;
		// SQLiteDatabase.insert returns -1 in that case rather than throwing.
		db.insert( TABLE_CERTIFICATES, null, values );
		db.close();
	}

	private void update( CertificateDO c )
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		String where = COL_DOC_NUMBER + "=?";

		ContentValues values = new ContentValues();
		values.put( COL_DOC_INDEX, c.getIndex() );
		values.put( COL_DOC_DATE, c.getDate() );
		values.put( COL_DOC_CAPTURE_MILLIS, c.getDateMillis() );
		values.put( COL_DOC_NUMBER, c.getDocNumber() );
		values.put( COL_DOC_CN, c.getCN() );
		values.put( COL_DOC_ISSUER, c.getIssuer() );
		values.put( COL_DOC_CERT, c.getCert() );

		// Every row sharing the document number gets the same values, including the index.
		db.update( TABLE_CERTIFICATES, values, where, new String[]{ String.valueOf( c.getDocNumber() ) } );
		db.close();
	}

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public void delete( CertificateDO cert )
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = COL_DOC_CAPTURE_MILLIS + "=?";
		// Removes every row whose capture millis equals the record's, whatever its other fields
		// hold.
		db.delete( TABLE_CERTIFICATES, where, new String[]{ String.valueOf( cert.getDateMillis() ) } );
		db.close();
	}

	public void deleteAll()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null where clause deletes every row.
		db.delete( TABLE_CERTIFICATES, null, null );
		db.close();
	}

	public void deleteItem( String timeStamp )
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = COL_DOC_CAPTURE_MILLIS + "=?";
		db.delete( TABLE_CERTIFICATES, where, new String[]{ String.valueOf( timeStamp ) } );
		db.close();
	}

	public Vector<CertificateDO> getAll()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query( TABLE_CERTIFICATES, null, null, null, null, null, null);

		Vector<CertificateDO> out = new Vector<>();
		// The count check keeps an empty cursor from being read; moveToFirst and the do-while then
		// visit each row once.
		if( c.getCount() > 0 )
		{
			c.moveToFirst();
			do {
				out.add( new CertificateDO( getIndex( c ), getDate( c ), getDateMillis( c ), getDocNumber( c ), getCN( c ), getIssuer( c ), getCert( c ) ));
			} while( c.moveToNext() );
		}

		c.close();
		db.close();
		return out;
	}

	public long getDBnumDocuments()
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		// Counts rows without loading them.
		return DatabaseUtils.queryNumEntries( db, TABLE_CERTIFICATES );
	}

	public Vector<CertificateDO> getFromDate( String millis )
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		String where = COL_DOC_CAPTURE_MILLIS + "=?";
		// Exact string match on capture millis; no match gives an empty vector.
		Cursor c = db.query( TABLE_CERTIFICATES, null, where, new String[]{ String.valueOf( millis ) }, null, null, null);

		Vector<CertificateDO> out = new Vector<>();
		if( c.getCount() > 0 )
		{
			c.moveToFirst();
			do {
				out.add( new CertificateDO( getIndex( c ), getDate( c ), getDateMillis( c ), getDocNumber( c ), getCN( c ), getIssuer( c ), getCert( c ) ));
			} while( c.moveToNext() );
		}

		c.close();
		db.close();
		return out;
	}

	public Vector<CertificateDO> hasAttribute( String docNumber )
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		// The pattern wraps the number in % wildcards, so "123" matches "A1234"; a % or _ inside
		// the argument also acts as a wildcard.
		final String[] args = {
				"%" + docNumber + "%"
		};
		String where = COL_DOC_NUMBER + " LIKE ?";
		Cursor c = db.query( TABLE_CERTIFICATES, null, where, args, null, null, null );

		Vector<CertificateDO> res = new Vector<>();
		if( c.getCount() > 0 )
		{
			c.moveToFirst();
			do {
				res.add( new CertificateDO( getIndex( c ), getDate( c ), getDateMillis( c ), getDocNumber( c ), getCN( c ), getIssuer( c ), getCert( c ) ));
			} while( c.moveToNext() );
		}
		else
		{
			// With no substring match, falls back to the exact check in has, returning null when
			// that also finds nothing and the empty vector otherwise.
			if( !has( docNumber ) )
			{
				c.close();
				return null;
			}
		}
		c.close();
		db.close();
		return res;
	}

	public void save( CertificateDO p )
	{
		// An exact document number match decides between update and insert.
		if( has( p.getDocNumber() ) )
		{
			update( p );
		}
		else
		{
			insert( p );
		}
	}

	//==============================================================================================
	// Public Class - SQLite Helper
	//==============================================================================================

	public static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper( Context context )
		{
			super( context, DB_NAME, null, DATABASE_VERSION );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			// Dates and capture millis are TEXT columns, so lookups on them compare strings.
			db.execSQL( "CREATE TABLE " + TABLE_CERTIFICATES + " (" + COL_DOC_INDEX + " INT PRIMARY KEY,"
							+ COL_DOC_DATE + " TEXT," + COL_DOC_CAPTURE_MILLIS + " TEXT," + COL_DOC_NUMBER + " TEXT," + COL_DOC_CN + " TEXT," + COL_DOC_ISSUER + " TEXT,"
							+ COL_DOC_CERT + " BLOB" + ");" );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// Any version change drops the table and every stored record before recreating it.
			db.execSQL( "DROP TABLE IF EXISTS " + TABLE_CERTIFICATES );
			onCreate( db );
		}
	}
}
