/*
 * Stores favourite articles as title and URL rows in the favourites table of a SQLite database
 * named newsapp. The table is created on first open and dropped and rebuilt when the schema
 * version changes. Callers add rows, read every row through a cursor, and delete rows by _id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

/**
 * Data access object for favourites table
 */
public final class FavouritesDbHelper extends SQLiteOpenHelper {
    private final Context context;

    public FavouritesDbHelper(Context context) {
        super(context, "newsapp", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique constraint on url makes a second insert of the same URL fail, and
        // addFavourite reports that failure.
        db.execSQL("CREATE TABLE favourites(_id INTEGER  PRIMARY KEY AUTOINCREMENT,title TEXT ,url TEXT not null unique)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading throws away every saved favourite.
        db.execSQL("DROP TABLE IF EXISTS favourites");
        onCreate(db);
    }

    public Cursor queryFavourites() {
        // The database is left open here because the returned cursor still reads from it.
        return getReadableDatabase().rawQuery("SELECT * FROM favourites", null);
    }

    public void deleteFavourite(int favourite_id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("favourites", "_id=?", new String[]{String.valueOf(favourite_id)});
        database.close();
    }

    public void addFavourite(String title, String url) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("url", url);
        // insert returns -1 when the row is rejected, for example because the url is a duplicate,
        // and that value picks the toast text.
        long res = database.insert("favourites", null, cv);
        Toast.makeText(context, res != -1 ? "Added to Favourites 🖤": "Already added", Toast.LENGTH_SHORT).show();
        database.close();
    }
}
