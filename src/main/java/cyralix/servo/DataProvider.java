package cyralix.servo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The chat's local store: the "profile" table (one row per chat thread: the other person, the signed-in
 * user's e-mail, the offer, the last message's time, the number of messages and whether one is unread) and
 * the "messages" table (text and base64 picture, from email to email2).
 */
public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "cyralix.offeria.provider";

    private DatabaseHelper helper;

    /** The profile (chat thread) table. */
    public static Uri getContentUri() {
        return Uri.parse("content://" + AUTHORITY + "/profile");
    }

    public static Uri getMessagesUri() {
        return Uri.parse("content://" + AUTHORITY + "/messages");
    }

    /** The profile table too, as where a sent or received message is counted into its thread. */
    public static Uri getArchiveUri() {
        return Uri.parse("content://" + AUTHORITY + "/archive");
    }

    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        if ("archive".equals(name)) return "profile";
        if ("profile".equals(name) || "messages".equals(name)) return name;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A message is added as given. A profile row is one thread per (email, my_email, offer_id): an insert
     * updates the thread and counts one more message, or starts it with count 1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        if (table.equals("messages")) return ContentUris.withAppendedId(uri, db.insert(table, null, values));
        String[] thread = {values.getAsString("email"), values.getAsString("my_email"), values.getAsString("offer_id")};
        try (Cursor c = db.query(table, new String[] {"_id", "count"}, "email = ? and my_email = ? and offer_id = ?",
                thread, null, null, null)) {
            if (c.moveToFirst()) {
                values.put("count", c.getInt(1) + 1);
                db.update(table, values, "_id = ?", new String[] {c.getString(0)});
                return ContentUris.withAppendedId(uri, c.getLong(0));
            }
        }
        values.put("count", 1);
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    /** The chat database. */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "chat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, "
                    + "my_email TEXT, reg_id TEXT, offer_id INTEGER, last_timestamp INTEGER, count INTEGER, is_unread INTEGER)");
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, img TEXT, email TEXT, email2 TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
