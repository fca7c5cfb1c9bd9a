/*
 * Part of the phone-provider stand-ins: how a row URI (.../#) narrows a selection.
 */
package phone;

import android.database.DatabaseUtils;
import android.net.Uri;

final class Rows {
    private Rows() {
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
