package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the host's SMS provider (authority "sms"), which Robolectric lacks: content://sms and its
 * inbox/sent/draft/outbox boxes, content://sms/N for one message, and content://sms/conversations (one row
 * per thread, derived from the sms rows) with content://sms/conversations/N for one thread's messages.
 * A message inserted without a thread_id joins the thread of its address.
 */
public class SmsProvider extends StoreProvider {
    private static final String[] BOXES = { "", "inbox", "sent", "draft", "outbox" };

    @Override
    protected String table() {
        return "sms";
    }

    @Override
    protected String columns() {
        return "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0";
    }

    /** The extra WHERE clause that a path under content://sms stands for, with its argument. */
    private String where(Uri uri, String selection, java.util.List<String> args) {
        java.util.List<String> path = uri.getPathSegments();
        if (path.isEmpty()) return selection;
        String first = path.get(0);
        if (first.equals("conversations")) {
            if (path.size() < 2) return selection;
            args.add(path.get(1));
            return and(selection, "thread_id = ?");
        }
        int box = java.util.Arrays.asList(BOXES).indexOf(first);
        if (box > 0) {
            args.add(String.valueOf(box));
            selection = and(selection, "type = ?");
            first = path.size() > 1 ? path.get(1) : null;
            if (first == null) return selection;
        }
        args.add(first);
        return and(selection, "_id = ?");
    }

    private static String[] args(String[] given, java.util.List<String> extra) {
        java.util.List<String> all = new java.util.ArrayList<String>();
        if (given != null) all.addAll(java.util.Arrays.asList(given));
        all.addAll(extra);
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        java.util.List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("conversations")) {
            String threads = "SELECT thread_id AS _id, thread_id, COUNT(*) AS msg_count, MAX(date) AS date,"
                    + " (SELECT body FROM sms s2 WHERE s2.thread_id = sms.thread_id ORDER BY date DESC LIMIT 1) AS snippet"
                    + " FROM sms GROUP BY thread_id";
            return db.query("(" + threads + ")", projection, selection, selectionArgs, null, null, sortOrder);
        }
        java.util.List<String> extra = new java.util.ArrayList<String>();
        String where = where(uri, selection, extra);
        return db.query("sms", projection == null ? allColumns() : projection, where, args(selectionArgs, extra), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        java.util.List<String> path = uri.getPathSegments();
        int box = path.isEmpty() ? -1 : java.util.Arrays.asList(BOXES).indexOf(path.get(0));
        if (box > 0 && !values.containsKey("type")) values.put("type", box);
        if (values.get("thread_id") == null) values.put("thread_id", threadFor(values.getAsString("address")));
        return insertRow(Uri.parse("content://sms"), values);
    }

    private long threadFor(String address) {
        Cursor c = address == null ? null
                : db.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", new String[] { address });
        try {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } finally {
            if (c != null) c.close();
        }
        Cursor max = db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
        max.moveToFirst();
        long thread = max.getLong(0);
        max.close();
        return thread;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        java.util.List<String> extra = new java.util.ArrayList<String>();
        String where = where(uri, selection, extra);
        return db.delete("sms", where, args(selectionArgs, extra));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addMissingColumns(values);
        java.util.List<String> extra = new java.util.ArrayList<String>();
        String where = where(uri, selection, extra);
        return db.update("sms", values, where, args(selectionArgs, extra));
    }
}
