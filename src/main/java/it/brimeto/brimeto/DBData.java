/*
 * Wraps a single SQLite table of queued web-service calls, stored as rows of url, params, method,
 * operation, status, object and message. open must run before any insert, query, delete or update,
 * because those use the db field, which stays null until then. close shuts the helper, and a later
 * open reopens it. Rows are inserted with the status their Utils row carries, read back by status
 * in insertion order, and then either deleted or marked failed with a message.
 */
package it.brimeto.brimeto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the web-service calls queued while offline: status "1" pending, "2" failed (with message).
 */
public class DBData {

    private static final String TABLE = "queue";
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DBData(Context ctx) {
        // Version 1 database; onCreate runs only when the file does not exist yet.
        helper = new SQLiteOpenHelper(ctx, "brimeto_queue.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, params TEXT,"
                        + " method TEXT, operation TEXT, status TEXT, object TEXT, message TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    public DBData open() {
        // Reopens only when there is no handle or the handle was closed, so repeated calls reuse
        // one connection.
        if (db == null || !db.isOpen())
            db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    /**
     * The message column is not written, so it stays NULL until UpdateStatusQueue sets it. Returns
     * the new row id, or -1 when SQLite rejects the insert.
     */
    public long insertData(Utils u) {
        ContentValues v = new ContentValues();
        v.put("url", u.getUrl());
        v.put("params", u.getParams());
        v.put("method", u.getMethod());
        v.put("operation", u.getOperation());
        v.put("status", u.getStatus());
        v.put("object", u.getObject());
        return db.insert(TABLE, null, v);
    }

    public List<Utils> getListDataInfo(int status) {
        List<Utils> list = new ArrayList<>();
        // Status is stored as text, so the int is turned into its string form (1 matches "1").
        // Ordering by id ASC returns rows in the order they were inserted.
        Cursor c = db.query(TABLE, null, "status = ?", new String[]{String.valueOf(status)}, null, null, "id ASC");
        while (c.moveToNext()) {
            Utils u = new Utils();
            u.setID(c.getLong(c.getColumnIndexOrThrow("id")));
            u.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
            u.setParams(c.getString(c.getColumnIndexOrThrow("params")));
            u.setMethod(c.getString(c.getColumnIndexOrThrow("method")));
            u.setOperation(c.getString(c.getColumnIndexOrThrow("operation")));
            u.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
            u.setObject(c.getString(c.getColumnIndexOrThrow("object")));
            u.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
            list.add(u);
        }
        c.close();
        return list;
    }

    public void deleteListFromID(long id) {
        db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Marks a row as failed: status becomes "2" and the message is stored beside it, while the row
     * stays in the table.
     */
    public void UpdateStatusQueue(long id, String message) {
        ContentValues v = new ContentValues();
        v.put("status", "2");
        v.put("message", message);
        db.update(TABLE, v, "id = ?", new String[]{String.valueOf(id)});
    }
}
