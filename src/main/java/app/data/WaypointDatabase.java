/*
 * Shares one SQLite handle among all callers through a use count. Every openDatabase call must be
 * matched by exactly one closeDatabase call. The file closes when the count returns to zero. Both
 * methods synchronize on the class, so callers on different threads get the same handle.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The one database that holds the WAYPOINTS table. Callers create the table themselves and open and
 * close around each use, some on background threads, so the handle is shared and counted: it is
 * closed when the last user closes it.
 */
public class WaypointDatabase {
    private static final String NAME = "waypoints.db";
    private static SQLiteDatabase database;
    private static int users;

    public static synchronized SQLiteDatabase openDatabase(Context context) {
        // A handle closed by other code is replaced, and the count restarts, because earlier users
        // no longer hold a live handle.
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
            users = 0;
        }
        users++;
        return database;
    }

    public static synchronized void closeDatabase() {
        // A call with no open handle does nothing. Extra calls cannot push the count below zero,
        // because it is reset on close.
        if (database != null && --users <= 0) {
            database.close();
            database = null;
            users = 0;
        }
    }
}
