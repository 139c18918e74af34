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

    /**
     * The table's columns now. Read from the schema, as a cached "SELECT *" keeps the columns it was first
     * prepared with; queries without a projection name these columns instead.
     */
    protected String[] allColumns() {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table() + ")", null);
        String[] names = new String[c.getCount()];
        while (c.moveToNext()) names[c.getPosition()] = c.getString(c.getColumnIndexOrThrow("name"));
        c.close();
        return names;
    }

    protected void addMissingColumns(ContentValues values) {
        java.util.List<String> known = java.util.Arrays.asList(allColumns());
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
