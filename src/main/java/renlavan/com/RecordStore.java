/*
 * Keyed record store on SQLite: rows that share a RecordName form one store, with records numbered
 * from 1 by RecordID and values kept as UTF-8 text. The constructor opens a writable database and
 * counts existing rows. addRecord takes its next id from that count, so ids run 1 to n while
 * records are only appended or all cleared. Each method catches and prints its own exceptions, so
 * failures show up only as null, unchanged data or a count that no longer matches. close releases
 * the database, and no method reopens it.
 */
package renlavan.com;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class RecordStore {
    private String sql;
    private RecordStoreHelper dbHelper;
    private SQLiteDatabase database;
    private Cursor cursor;
    private String recordName;
    private int recordCount;

    public RecordStore(Context context, String recordName) {
        try {
            this.recordName = recordName;
            this.dbHelper = new RecordStoreHelper(context);
            this.database = this.dbHelper.getWritableDatabase();

            this.sql = "select * from RecordStore where RecordName =?";
            this.cursor = this.database.rawQuery(this.sql, new String[] {this.recordName});

            // The cursor is used only for its row count and is closed at once.
            this.recordCount = this.cursor.getCount();

            this.cursor.close();
        } catch (Exception rs1) {
            System.out.println("rs1 " + rs1.getMessage());
        }

    }

    public final void close() {
        // After this, later calls fail inside their own catches and only print.
        this.database.close();
    }

    /**
     * Replaces the value of an existing record; an id with no row updates nothing and adds
     * nothing.
     */
    public final void setRecord(int recordID, byte[] data, int dataLen) {
        try {
            this.sql = "update RecordStore set RecordValue =? where RecordName =? and RecordID =?";
            // Only the first dataLen bytes are decoded as UTF-8 and stored as text.
            this.database.execSQL(this.sql, new Object[] {new String(data, 0, dataLen, "UTF-8"), this.recordName, recordID});
        } catch (Exception rs3) {
            System.out.println("rs3 " + rs3.getMessage());
        }

    }

    public final void addRecord(byte[] data, int dataLen) {
        try {
            // The count is raised before the insert: with 2 records the new one gets id 3.
            this.recordCount += 1;
            int recordID = this.recordCount;
            String dataStr = new String(data, 0, dataLen, "UTF-8");
            this.sql = "insert into RecordStore values (?,?,?)";
            // Values are bound in column order: name, id, value.
            this.database.execSQL(this.sql, new Object[] {this.recordName, recordID, dataStr});
        } catch (Exception rs2) {
            System.out.println("rs2 " + rs2.getMessage());
        }

    }

    public final byte[] getRecord(int recordID) {
        byte[] returnData = null;

        try {
            this.sql = "select * from RecordStore where RecordName =? and RecordID =?";
            this.cursor = this.database.rawQuery(this.sql, new String[] {this.recordName, Integer.toString(recordID)});
            // With no matching row the method returns null.
            if (this.cursor.moveToFirst()) {
                // Column 2 is RecordValue in the table RecordStoreHelper creates.
                String tempData = this.cursor.getString(2);
                byte[] dataBytes = tempData.getBytes("UTF-8");
                returnData = dataBytes;
            }

            this.cursor.close();
        } catch (Exception rs4) {
            System.out.println("rs4 " + rs4.getMessage());
        }

        return returnData;
    }

    public final int getRecordCount() {
        return this.recordCount;
    }

    /**
     * Removes every record of this name and resets the count, so the next addRecord uses id 1.
     */
    public final void deleteAll() {
        try {
            this.recordCount = 0;
            this.sql = "delete from RecordStore where RecordName =?";
            this.database.execSQL(this.sql, new Object[] {this.recordName});
        } catch (Exception rs5) {
            System.out.println("rs5 " + rs5.getMessage());
        }

    }
}
