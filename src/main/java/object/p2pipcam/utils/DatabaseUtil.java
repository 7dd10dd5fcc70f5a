package object.p2pipcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite data: cameras added while logged out, alarm records (with the path of their
 * picture, "not_download" until fetched), the first picture of each camera for the device list,
 * and the pictures and videos taken, by date. Call open() before and close() after use.
 */
public class DatabaseUtil {
	private static final String DB_NAME = "p2pclient.db";
	private static final int DB_VERSION = 1;

	private final Context mContext;
	private DbHelper mHelper;
	private SQLiteDatabase mDb;

	/** The context is used only from open() on, so an Activity may pass itself from a field initialiser. */
	public DatabaseUtil(Context context) {
		mContext = context;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE camera (did TEXT PRIMARY KEY, name TEXT, user TEXT, pwd TEXT)");
			db.execSQL("CREATE TABLE alarmlog (id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, content TEXT, createtime TEXT, filepath TEXT)");
			db.execSQL("CREATE TABLE firstpic (did TEXT PRIMARY KEY, filepath TEXT)");
			db.execSQL("CREATE TABLE media (id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, type TEXT, filepath TEXT, createdate TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void open() {
		if (mHelper == null) {
			mHelper = new DbHelper(mContext);
		}
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	public Cursor queryAllCamera() {
		return mDb.query("camera", null, null, null, null, null, null);
	}

	/** Adds the camera, or replaces the one with the same did. */
	public void saveCamera(String did, String name, String user, String pwd) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("name", name);
		values.put("user", user);
		values.put("pwd", pwd);
		mDb.replace("camera", null, values);
	}

	public void deleteCamera(String did) {
		mDb.delete("camera", "did = ?", new String[]{did});
	}

	/** Columns did, createtime ("yyyy-MM-dd HH:mm:ss"), content, filepath; oldest first. */
	public Cursor queryAllAlarmLog(String did) {
		return mDb.query("alarmlog", null, "did = ?", new String[]{did}, null, null, "createtime");
	}

	/** Stores an alarm record not yet known; false when the camera already has one at createtime. */
	public boolean addAlarmLog(String did, String content, String createtime) {
		Cursor cursor = mDb.query("alarmlog", null, "did = ? AND createtime = ?", new String[]{did, createtime}, null, null, null);
		boolean known = cursor.getCount() > 0;
		cursor.close();
		if (known) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("content", content);
		values.put("createtime", createtime);
		values.put("filepath", "not_download");
		mDb.insert("alarmlog", null, values);
		return true;
	}

	public void updateAlarmLogToDB(String did, String createtime, String path) {
		ContentValues values = new ContentValues();
		values.put("filepath", path);
		mDb.update("alarmlog", values, "did = ? AND createtime = ?", new String[]{did, createtime});
	}

	public void delAlarmLog(String did, String createtime) {
		mDb.delete("alarmlog", "did = ? AND createtime = ?", new String[]{did, createtime});
	}

	public void delAlarmLogDid(String did) {
		mDb.delete("alarmlog", "did = ?", new String[]{did});
	}

	/** For a table made before records had a picture path. */
	public void AddColumFilePath() {
		mDb.execSQL("ALTER TABLE alarmlog ADD COLUMN filepath TEXT");
	}

	/** Column filepath: the camera's picture shown in the device list (at most one row). */
	public Cursor queryFirstpic(String did) {
		return mDb.query("firstpic", null, "did = ?", new String[]{did}, null, null, null);
	}

	public void saveFirstpic(String did, String path) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("filepath", path);
		mDb.replace("firstpic", null, values);
	}

	/** type is "picture" or "video"; date is the time stamp the file was named with. */
	public void addVideoOrPicture(String did, String type, String path, String date) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("type", type);
		values.put("filepath", path);
		values.put("createdate", date);
		mDb.insert("media", null, values);
	}

	/** The camera's pictures and videos (columns type, filepath, createdate), newest first. */
	public Cursor queryAllVideoOrPicture(String did) {
		return mDb.query("media", null, "did = ?", new String[]{did}, null, null, "createdate DESC");
	}

	public Cursor queryVideoOrPictureByDate(String did, String date, String type) {
		return mDb.query("media", null, "did = ? AND createdate = ? AND type = ?", new String[]{did, date, type}, null, null, null);
	}
}
