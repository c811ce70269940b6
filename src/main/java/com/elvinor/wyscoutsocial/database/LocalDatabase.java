/*
 * Caches the last JSON reply of each request in one SQLite table, keyed by request path and access
 * token together. onCreate builds the schema from the DbField constants, so the query and the
 * insert use the same column names. saveJson overwrites the row for the same pair, and
 * getCachedJson reads it back as a JSON array. A change of schema version drops the table and
 * starts over empty.
 */
package com.elvinor.wyscoutsocial.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvinor.wyscoutsocial.database.schema.DbField;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The local cache: the last JSON answer of each request, kept per url and access token with the
 * time it was saved.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "cached_json";
    /**
     * URL and TOKEN both carry the PRIMARY constraint, so the key is the pair: the same path saved
     * under two tokens gives two rows.
     */
    private static final DbField URL = field("url", "TEXT", 0, DbField.Constraint.PRIMARY);
    private static final DbField TOKEN = field("token", "TEXT", 1, DbField.Constraint.PRIMARY);
    private static final DbField JSON = field("json", "TEXT", 2, DbField.Constraint.NONE);
    private static final DbField SAVED_AT = field("saved_at", "INTEGER", 3, DbField.Constraint.NONE);

    public LocalDatabase(Context context) {
        // Schema version 1; raising it makes onUpgrade wipe the cache.
        super(context, "noisefeed_cache.db", null, 1);
    }

    private static DbField field(String name, String type, int columnIndex, DbField.Constraint constraint) {
        DbField field = new DbField();
        field.setName(name);
        field.setType(type);
        field.setColumnIndex(columnIndex);
        field.setConstraint(constraint);
        return field;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Arrays.asList gives a fixed-size list, which can still be sorted in place.
        List<DbField> fields = Arrays.asList(URL, TOKEN, JSON, SAVED_AT);
        // columns in the order of their column index
        Collections.sort(fields);
        StringBuilder columns = new StringBuilder();
        StringBuilder key = new StringBuilder();
        for (DbField field : fields) {
            columns.append(field.getName()).append(' ').append(field.getType()).append(", ");
            // Collects the PRIMARY columns, comma-separated, for the composite key clause.
            if (field.getConstraint() == DbField.Constraint.PRIMARY)
                key.append(key.length() > 0 ? ", " : "").append(field.getName());
        }
        // With the four fields this runs "CREATE TABLE cached_json (url TEXT, token TEXT, json
        // TEXT, saved_at INTEGER, PRIMARY KEY (url, token))". The trailing ", " after the last
        // column separates it from the key clause.
        db.execSQL("CREATE TABLE " + TABLE + " (" + columns + "PRIMARY KEY (" + key + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change throws away all cached rows and rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The JSON array last saved for this url and token, or null when none was saved.
     */
    public JSONArray getCachedJson(String url, String token) throws JSONException {
        // url and token are bound as ? arguments, so characters in the path such as quotes don't
        // change the SQL.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{JSON.getName()},
                URL.getName() + " = ? AND " + TOKEN.getName() + " = ?", new String[]{url, token}, null, null, null);
        try {
            // Reads the first row, and the primary key allows only one. Stored text that is not a
            // JSON array throws JSONException to the caller.
            return cursor.moveToFirst() ? new JSONArray(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves json for this url and token, replacing the earlier copy; millis is the time of saving.
     */
    public void saveJson(String url, String token, String json, long millis) {
        ContentValues values = new ContentValues();
        values.put(URL.getName(), url);
        values.put(TOKEN.getName(), token);
        values.put(JSON.getName(), json);
        values.put(SAVED_AT.getName(), millis);
        // CONFLICT_REPLACE deletes the existing row with the same url and token and inserts this
        // one, so each pair keeps only its newest copy.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
