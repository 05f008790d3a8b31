package de.tsenger.androsmex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the androsmex CAN store: the remembered CANs, in SQLite, one row per CAN. */
public class CANSpecDOStore {

	private static final String TABLE = "cans";
	private final SQLiteOpenHelper helper;

	public CANSpecDOStore(Context context) {
		helper = new SQLiteOpenHelper(context, "CANs.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (can TEXT PRIMARY KEY, name TEXT, nif TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			}
		};
	}

	/** Inserts the CAN, or replaces the row that has the same CAN. */
	public void save(CANSpecDO c) {
		ContentValues v = new ContentValues();
		v.put("can", c.getCanNumber());
		v.put("name", c.getUserName());
		v.put("nif", c.getUserNif());
		try (SQLiteDatabase db = helper.getWritableDatabase()) {
			db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/** Deletes the row with the CAN of the argument (name and NIF are not compared). */
	public void delete(CANSpecDO c) {
		try (SQLiteDatabase db = helper.getWritableDatabase()) {
			db.delete(TABLE, "can=?", new String[] { c.getCanNumber() });
		}
	}

	public List<CANSpecDO> getAll() {
		List<CANSpecDO> l = new ArrayList<>();
		try (SQLiteDatabase db = helper.getReadableDatabase();
				Cursor c = db.query(TABLE, new String[] { "can", "name", "nif" }, null, null, null, null, "rowid")) {
			while (c.moveToNext()) l.add(new CANSpecDO(c.getString(0), c.getString(1), c.getString(2)));
		}
		return l;
	}
}
