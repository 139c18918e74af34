package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in base for the host's content providers that Robolectric lacks: an in-memory SQLite table that
 * starts with the given columns and adds every other column a caller inserts or updates.
 */
public abstract class StoreProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** The table's name and its CREATE TABLE column list. */
    protected abstract String table();

    protected abstract String columns();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + table() + " (" + columns() + ")");
        return true;
    }

    protected void addMissingColumns(ContentValues values) {
        Cursor c = db.rawQuery("SELECT * FROM " + table() + " LIMIT 0", null);
        java.util.List<String> known = java.util.Arrays.asList(c.getColumnNames());
        c.close();
        for (String key : values.keySet()) {
            if (!known.contains(key)) db.execSQL("ALTER TABLE " + table() + " ADD COLUMN \"" + key.replace("\"", "") + "\"");
        }
    }

    protected Uri insertRow(Uri base, ContentValues values) {
        addMissingColumns(values);
        long id = db.insert(table(), null, values);
        return id < 0 ? null : Uri.withAppendedPath(base, String.valueOf(id));
    }

    protected static String and(String where, String more) {
        return where == null || where.length() == 0 ? more : "(" + where + ") AND " + more;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
