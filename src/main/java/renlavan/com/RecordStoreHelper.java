/*
 * Creates and versions the SQLite file behind RecordStore, which holds one table of name, id and
 * value rows. At schema version 2, an older file is upgraded by dropping and recreating the table,
 * which discards all stored records.
 */
package renlavan.com;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RecordStoreHelper extends SQLiteOpenHelper {
    public RecordStoreHelper(Context context) {
        super(context, "RecordStore.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE RecordStore (RecordName TEXT,RecordID INTERGER,RecordValue TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int curVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS RecordStore");
        this.onCreate(db);
    }
}
