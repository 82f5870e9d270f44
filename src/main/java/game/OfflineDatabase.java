/*
 * Provides a SQLite store driven by JSON requests. dispatch reads the "handle" and routes to init,
 * executeSql, insertRow, deleteRows, updateRows or queryRows, and query rows go back as a Lua
 * event named by the request's "key". init must come first, because it supplies the version and
 * the create statements that DbHelper runs. Until then openDatabase returns null and each
 * operation does nothing. Each operation opens the database lazily, does its work inside one
 * transaction, marks it successful only if every step succeeded, and ends it in finally. All of
 * this runs under the OfflineDatabase class lock.
 */
package game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.brarolia.debug.R;

import game.base.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDatabase {
    /**
     * dispatch ignores every request until getInstance has created this.
     */
    public static OfflineDatabase instance = null;

    public static OfflineDatabase getInstance() {
        if (instance == null) {
            instance = new OfflineDatabase();
        }
        return instance;
    }

    // db info
    private int version;
    /**
     * The app_name string plus ".db".
     */
    private String dbName;
    // tools
    private DbHelper helper;
    private SQLiteDatabase database;
    /**
     * Static so that the static DbHelper can read it. init fills it, and each new OfflineDatabase
     * replaces it with an empty list.
     */
    private static List<String> createSqlList;

    public OfflineDatabase() {
        // -1 marks "not initialized". openDatabase refuses versions below 1.
        version = -1;

        createSqlList = new ArrayList<String>();
        dbName = MyApplication.getAppContext().getString(R.string.app_name) + ".db";

    }

    /**
     * Each request runs on its own new thread, so two requests sent in a row may run in either
     * order. Every request, init included, takes the class lock.
     */
    public static void dispatch(String json) {
        if (instance == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject(json);
                    String handle = request.getString("handle");
                    int type = -1;
                    // Maps the handle to a code. An unknown handle gets -1, which no case in the
                    // second switch matches, so it is ignored.
                    switch (handle) {
                        case "init":
                            type = 0;
                            break;
                        case "createTable":
                            type = 1;
                            break;
                        case "insert":
                            type = 2;
                            break;
                        case "delete":
                            type = 3;
                            break;
                        case "update":
                            type = 4;
                            break;
                        case "query":
                            type = 5;
                            break;
                        default:
                            type = -1;
                            break;
                    }
                    switch (type) {
                        case 0:
                            instance.init(json);
                            break;
                        case 1:
                            instance.executeSql(json);
                            break;
                        case 2:
                            instance.insertRow(json);
                            break;
                        case 3:
                            instance.deleteRows(json);
                            break;
                        case 4:
                            instance.updateRows(json);
                            break;
                        case 5:
                            // Query results go back as the JSON text of an array of row objects.
                            AppUtils.dispatchLuaEvent(request.getString("key"), instance.queryRows(json).toString());
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context, String dbName, int version) {
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs the create statements as they are when the file is first opened, so init must
            // have filled them before then.
            Iterator<String> iterator = createSqlList.iterator();
            while (iterator.hasNext()) {
                String sql = iterator.next();
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade reruns every create statement on the existing database, without dropping
            // anything first.
            onCreate(db);
        }
    }

    /**
     * SQLite commits if setTransactionSuccessful was called since the transaction began, and
     * otherwise rolls back.
     */
    public void endTransaction() {
        synchronized (OfflineDatabase.class) {
            if (database == null) {
                return;
            }
            database.endTransaction();
        }
    }

    /**
     * Runs each statement of the "sql" array in one transaction. If any statement throws, the
     * statements before it are rolled back as well.
     */
    public void executeSql(String json) {
        synchronized (OfflineDatabase.class) {
            SQLiteDatabase db = openDatabase();
            if (db == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(json);
                JSONArray sqlList = object.getJSONArray("sql");
                for (int i = 0; i < sqlList.length(); i++) {
                    db.execSQL(sqlList.getString(i));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }
    }

    /**
     * Each item in "data" carries a where clause and comma-joined arguments. For example,
     * "3,alice" becomes ["3","alice"], so an argument cannot itself contain a comma. All the items
     * are committed or rolled back together.
     */
    public void deleteRows(String json) {
        synchronized (OfflineDatabase.class) {
            SQLiteDatabase db = openDatabase();
            if (db == null) {
                return;
            }
            try {
                JSONObject request = new JSONObject(json);
                String tableName = request.getString("tableName");
                JSONArray data = request.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    db.delete(tableName, item.getString("where"), item.getString("whereArgs").split(","));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }
    }

    /**
     * Ends any open transaction and drops both handles. The next openDatabase builds a new helper
     * from the current version.
     */
    public void close() {
        synchronized (OfflineDatabase.class) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            database.close();
            database = null;
            helper.close();
            helper = null;
        }
    }

    /**
     * Replaces the version and the create statements. A helper that is already open keeps its old
     * version until close.
     */
    public void init(String json) {
        synchronized (OfflineDatabase.class) {
            try {
                JSONObject request = new JSONObject(json);
                version = request.getInt("version");
                createSqlList.clear();
                JSONArray array = request.getJSONArray("create_sql");
                for (int i = 0; i < array.length(); i++) {
                    createSqlList.add(array.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the new row id, or 0 when the database is not ready or the insert failed.
     */
    public long insertRow(String json) {
        synchronized (OfflineDatabase.class) {
            SQLiteDatabase db = openDatabase();
            if (db == null) {
                return 0;
            }
            long id = 0;
            try {
                JSONObject request = new JSONObject(json);
                JSONObject data = request.getJSONObject("data");
                String tableName = request.getString("tableName");
                ContentValues values = new ContentValues();
                Iterator<String> dataIterator = data.keys();
                String key = "";
                while (dataIterator.hasNext()) {
                    key = dataIterator.next();
                    // Every value is stored as its string form, e.g. 42 becomes "42", and the
                    // column affinity does any conversion. A JSON null is stored as NULL.
                    values.put(key, data.isNull(key) ? null : String.valueOf(data.get(key)));
                }
                // insertOrThrow throws on failure, so the failure rolls back and id stays 0.
                id = db.insertOrThrow(tableName, null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
                // The return sits in finally, so the id is returned after the transaction has
                // ended.
                return id;
            }
        }
    }

    /**
     * Opens lazily and always begins a transaction, so each caller must call endTransaction
     * exactly once. The lock is reentrant, so callers that already hold it can call this. Returns
     * null, with no transaction, while init has not yet supplied a version.
     */
    public SQLiteDatabase openDatabase() {
        synchronized (OfflineDatabase.class) {
            if (helper == null) {
                if (version < 1) {
                    return null;
                }
                helper = new DbHelper(MyApplication.getAppContext(), dbName, version);
            }
            if (database == null) {
                database = helper.getWritableDatabase();
            }
            // Each call starts a transaction, even when the database is already open.
            database.beginTransaction();
            return database;
        }
    }

    /**
     * Returns an empty array when the database is not ready.
     */
    public JSONArray queryRows(String json) {
        synchronized (OfflineDatabase.class) {
            SQLiteDatabase db = openDatabase();
            if (db == null) {
                return new JSONArray();
            }
            Cursor cursor = null;
            JSONArray array = new JSONArray();
            try {
                JSONObject object = new JSONObject(json);
                String tableName = object.getString("tableName");
                JSONObject params = object.getJSONObject("params");
                // Every param is optional. columns defaults to "*", and columns and selectionArgs
                // are split on commas, so for example "name,score" gives two columns.
                cursor = db.query(tableName, params.has("columns") ? params.getString("columns").split(",") : new String[]{"*"}, params.has("selection") ? params.getString("selection") : null, params.has("selectionArgs") ? params.getString("selectionArgs").split(",") : null, params.has("groupBy") ? params.getString("groupBy") : null, params.has("having") ? params.getString("having") : null, params.has("orderBy") ? params.getString("orderBy") : null, params.has("limit") ? params.getString("limit") : null);
                String[] columns = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (String column : columns) {
                        int index = cursor.getColumnIndex(column);
                        // Only a column named exactly "id" is read as an int, and all the others
                        // are read as strings. A NULL string value leaves its key out, because
                        // org.json's put with null removes the mapping.
                        if (column.equals("id")) {
                            row.put(column, cursor.getInt(index));
                        } else {
                            row.put(column, cursor.getString(index));
                        }
                    }
                    array.put(row);
                }
                // Even a read is committed, so that the transaction started by openDatabase ends
                // normally.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // On an error, the rows collected before the failure are still returned.
                AppUtils.reportException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                endTransaction();
            }
            return array;
        }
    }

    /**
     * Applies one "content" map to the rows that match "where" and "whereArgs", with the arguments
     * split on commas as in deleteRows.
     */
    public void updateRows(String json) {
        synchronized (OfflineDatabase.class) {
            SQLiteDatabase db = openDatabase();
            if (db == null) {
                return;
            }
            try {
                JSONObject request = new JSONObject(json);
                String tableName = request.getString("tableName");
                JSONObject data = request.getJSONObject("data");
                JSONObject content = data.getJSONObject("content");
                ContentValues contentValues = new ContentValues();
                Iterator<String> contentIterator = content.keys();
                String column = "";
                String contentValue = null;
                while (contentIterator.hasNext()) {
                    column = contentIterator.next();
                    contentValue = content.getString(column);
                    // Empty strings are skipped, so the column keeps its value. If every value is
                    // empty, the update has no columns, throws and rolls back.
                    if (contentValue.equals("")) {
                        continue;
                    }
                    contentValues.put(column, contentValue);
                }
                db.update(tableName, contentValues, data.getString("where"), data.getString("whereArgs").split(","));
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }
    }

}
