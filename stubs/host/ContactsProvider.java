package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the host's contacts provider (authority "com.android.contacts"), which Robolectric lacks: it
 * answers ContactsContract.CommonDataKinds.Phone.CONTENT_URI (content://com.android.contacts/data/phones)
 * from the phone rows a caller inserts there (display_name, data1 = the number, and any other column).
 */
public class ContactsProvider extends StoreProvider {
    @Override
    protected String table() {
        return "phones";
    }

    @Override
    protected String columns() {
        return "_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, data1 TEXT,"
                + " data2 INTEGER DEFAULT 2, mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2'";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(), projection == null ? allColumns() : projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertRow(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addMissingColumns(values);
        return db.update(table(), values, selection, selectionArgs);
    }
}
