/*
 * Inserts a file row through MagSQLiteUtils and reads it back with its generic query helper,
 * checking column order and values.
 */
package cn.com.milania.magnitymx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.milania.magnitymx.MagApp;

@RunWith(RobolectricTestRunner.class)
public class MagSQLiteUtilsTest {

    @Test
    public void theQueryHelpersCursorReadsTheRows() {
        MagSQLiteUtils db = MagApp.getmMagSQLiteUtils();
        // The empty third argument is passed as given; only serial and status are read back.
        db.insertFile("16001", "a.jpg", "", MagSQLiteUtils.STATUS_UPLOADED);
        // Columns come back in the order asked for: serial at 0, status at 1.
        try (Cursor cursor = db.query("file", new String[]{"device_sn", "upload_status"},
                "file_name = ?", new String[]{"a.jpg"}, null, null, null)) {
            assertTrue(cursor.moveToNext());
            assertEquals("16001", cursor.getString(0));
            assertEquals(MagSQLiteUtils.STATUS_UPLOADED, cursor.getInt(1));
        }
    }
}
