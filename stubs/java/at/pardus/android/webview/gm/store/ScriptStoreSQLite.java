// Stand-in for WebView-GM (at.pardus.android:webview-gm-lib) ScriptStoreSQLite: user scripts kept in
// an SQLite table, one row per name and namespace (adding a script again replaces it).
package at.pardus.android.webview.gm.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import at.pardus.android.webview.gm.model.Script;

public class ScriptStoreSQLite implements ScriptStore {

    private static final String DB_NAME = "webviewgm";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "script";

    private final Context context;
    private SQLiteDatabase db;

    public ScriptStoreSQLite(Context context) {
        this.context = context;
    }

    public void open() {
        db = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (name TEXT NOT NULL, namespace TEXT NOT NULL,"
                        + " downloadurl TEXT, content TEXT NOT NULL, PRIMARY KEY (name, namespace))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    @Override
    public Script[] getAll() {
        List<Script> scripts = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"content", "downloadurl"},
                null, null, null, null, "name, namespace")) {
            while (cursor.moveToNext()) {
                Script script = Script.parse(cursor.getString(0), cursor.getString(1));
                if (script != null) {
                    scripts.add(script);
                }
            }
        }
        return scripts.toArray(new Script[0]);
    }

    @Override
    public void add(Script script) {
        ContentValues values = new ContentValues();
        values.put("name", script.getName());
        values.put("namespace", script.getNamespace());
        values.put("downloadurl", script.getDownloadurl());
        values.put("content", script.getContent());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
