// Stand-in for SQLCipher's SQLException: SQLCipher's native part can't load here, so the
// databases run on android.database.sqlite (see database/SQLiteDatabase).
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }
}
