package app.storage;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigDbHelperTest {
    @Test
    public void opensConfigsTableThatKeepsKeyValueText() {
        ConfigDbHelper helper = new ConfigDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals("hglxx240729.db", helper.getDatabaseName());
        db.execSQL("insert into configs (config_key, config_value) values (?, ?)", new Object[]{"k", "v"});
        Cursor cursor = db.rawQuery("select config_value from configs where config_key = ?", new String[]{"k"});
        cursor.moveToFirst();
        assertEquals("v", cursor.getString(0));
    }
}
