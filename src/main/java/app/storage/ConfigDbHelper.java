/*
 * Opens a version-1 SQLite database whose onCreate builds one configs table of key/value text
 * columns. The column names are also kept in a map keyed by table name.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class ConfigDbHelper extends SQLiteOpenHelper {
    private HashMap<String, String[]> tableColumns = new HashMap<>();

    public ConfigDbHelper(Context context) {
        super(context, "hglxx240729.db", null, 1);
        tableColumns.put("configs", new String[] {
                "config_key",
                "config_value",
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file does not yet exist, and each
        // statement in the array runs in order.
        String sqls[] = new String[]{"create table configs (id integer primary key autoincrement,config_key varchar(255),config_value varchar(255))"};
        for (String sql: sqls) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
