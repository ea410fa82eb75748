// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher) SQLiteDatabase, whose
// library is native Android code only: the calls go to android.database.sqlite.SQLiteDatabase; the
// password is taken but not used (files are read unencrypted).
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

/**
 * A thin wrapper: rawQuery and close pass straight through to the platform database it holds.
 */
public class SQLiteDatabase {

    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** There is no native library to load on this platform. */
    public static void loadLibs(Context context) {
    }

    /**
     * The cursor factory is ignored as well as the password; SQLCipher itself opens the file with
     * that key and its own cursors.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    /** An empty in-memory database. */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void close() {
        database.close();
    }

    /** Builds cursors for queries; the project passes none (null). */
    public interface CursorFactory {
    }
}
