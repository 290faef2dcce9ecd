package cyralix.servo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FeedDatabaseHelper extends SQLiteOpenHelper {
   /**
    * Database version 2. Any version change calls onUpgrade or onDowngrade, and both only add
    * wishlistCreator.
    */
   public FeedDatabaseHelper(Context context) {
       // calls the super constructor, requesting the default cursor factory.
       super(context, "FeedReader.db", null, 2);
   }

   /**
    * Called when there is no database and the {@link SQLiteOpenHelper} class needs to create a new
    * one. Creates the entries table.
    *
    * @param db The database.
    */
   @Override
   public void onCreate(SQLiteDatabase db) {
       try {
           // A failure is logged and thrown again, so the open fails and the database is not
           // marked current without the entries table.
           db.execSQL("CREATE TABLE "
           + "entries" + " ("
           + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
           + "date" + " INTEGER, "
           + "category" + " INTEGER, "
           + "offerId" + " INTEGER, "
           + "description" + " TEXT, "
           + "title" + " TEXT, "
           + "creator" + " TEXT, "
           + "creatorName" + " TEXT, "
           + "wishlistCreator" + " INTEGER, "
           + "price" + " REAL, "
           + "latitude" + " REAL, "
           + "longitude" + " REAL)");
       } catch (Exception e) {
           Log.e("DATABASE", "Exception thrown: "+e.toString());
           throw e;
       }
   }

   /**
    * Called when there is a database version mismatch. Inherited from {@link SQLiteOpenHelper}.
    * Adds the wishlistCreator column to the entries table.
    *
    * @param db The database.
    * @param oldVersion The old database version.
    * @param newVersion The new database version.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // The column is added for every version pair. If it already exists the ALTER fails, and the
       // error is only logged.
       Log.d("DATABASE", "onUpgrade() from " + oldVersion + " to " + newVersion);
       try {
           db.execSQL("ALTER TABLE "
                + "entries" + " ADD COLUMN "
                + "wishlistCreator" + " INTEGER");
       } catch (Exception e) {
           Log.e("DATABASE", "Exception thrown: "+e.toString());
       }
   }

   @Override
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // Reuses the upgrade step instead of the default downgrade, which throws. An existing
       // column only produces a logged error.
       onUpgrade(db, oldVersion, newVersion);
   }
}
