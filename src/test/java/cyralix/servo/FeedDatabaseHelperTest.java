/*
 * Checks the entries table of FeedDatabaseHelper: a newly created database has the offerId and
 * wishlistCreator columns, and onUpgrade from version 1 to 2 adds wishlistCreator to an older
 * table.
 */
package cyralix.servo;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedDatabaseHelperTest {
    private static boolean hasColumn(SQLiteDatabase db, String column) {
        // LIMIT 0 returns no rows, but the cursor still lists the table's columns, so only the
        // schema is read.
        try (Cursor c = db.rawQuery("SELECT * FROM entries LIMIT 0", null)) {
            return c.getColumnIndex(column) >= 0;
        }
    }

    @Test
    public void createsTheEntriesTable() {
        SQLiteDatabase db = new FeedDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertTrue(hasColumn(db, "offerId") && hasColumn(db, "wishlistCreator"));
    }

    @Test
    public void upgradeAddsTheWishlistColumn() {
        // A null path gives an in-memory database apart from the helper's own file, so the
        // old-shaped table has to be created by hand.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY, title TEXT)");
        new FeedDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 2);
        assertTrue(hasColumn(db, "wishlistCreator"));
    }
}
