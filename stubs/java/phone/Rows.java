/*
 * Part of the phone-provider stand-ins: how a row URI (.../#) narrows a selection.
 * Also the SQLite database each stand-in keeps its tables in.
 */
package phone;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The three providers share this so that a row URI narrows queries, updates and deletes the same
 * way.
 */
final class Rows {
    private Rows() {
    }

    /** A stand-in's database (version 1, never upgraded), its tables made by these statements in order. */
    static SQLiteOpenHelper database(Context context, String name, String... schema) {
        return new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** For a row URI, the selection is narrowed to that row... */
    static String where(boolean row, String selection) {
        return row ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
    }

    /** ...whose id goes first among the arguments. */
    static String[] args(boolean row, Uri uri, String[] selectionArgs) {
        if (!row) {
            return selectionArgs;
        }
        String[] id = {uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }
}
