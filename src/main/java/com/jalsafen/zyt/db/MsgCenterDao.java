/*
 * Reads and writes message-centre records in three SQLite tables, one per category, opened through
 * MsgDbHelper when the DAO is built. Callers pass a category key ("jiesuan", "tie" or "gonggao"),
 * and tableFor maps it to the real table name. The notice table is sorted and pruned by sendTime
 * and the other two by createTime. Most methods catch and log exceptions, returning an empty list
 * or doing nothing rather than throwing.
 */
package com.jalsafen.zyt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MsgCenterListVO;

import java.util.ArrayList;
import java.util.List;

public class MsgCenterDao {
    private MsgDbHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Each new DAO builds its own helper and opens a writable database on it.
     */
    public MsgCenterDao(Context standContext) {
        if (dbHelper == null)
            dbHelper = new MsgDbHelper(standContext);
        if (db == null)
            db = dbHelper.getWritableDatabase();
        AppLog.logInfo("初始化数据库成功");
    }

    /**
     * The match ignores case. A null, empty or unknown key yields "", so the SQL built from it by
     * callers fails and ends in their catch blocks.
     */
    private String tableFor(String nameTab) {
        String tableStr = "";
        if (TextUtils.isEmpty(nameTab)) {
            AppLog.logError("table is empty error");
        } else if (nameTab.equalsIgnoreCase("jiesuan")) {
            tableStr = MsgDbHelper.TABLE_SETTLEMENT;
        } else if (nameTab.equalsIgnoreCase("tie")) {
            tableStr = MsgDbHelper.TABLE_TIE;
        } else if (nameTab.equalsIgnoreCase("gonggao")) {
            tableStr = MsgDbHelper.TABLE_NOTICE;
        }
        return tableStr;
    }


    /**
     * query all data
     */
    public List<MsgCenterListVO> queryMessages(String nameTab) {
        ArrayList<MsgCenterListVO> returnMessages = new ArrayList<MsgCenterListVO>();
        try {
            String tableStr = tableFor(nameTab);
            // queryCursor receives the resolved table name, not the category key, because it
            // compares its argument with TABLE_NOTICE.
            Cursor cursor = queryCursor(tableStr);
            // Rows are copied by column name, so the order of columns in the table does not matter
            // here. _id is the row key SQLite assigns, and id is the stored message value.
            while (cursor.moveToNext()) {
                MsgCenterListVO msgs = new MsgCenterListVO();
                int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                msgs._id = _id;
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                msgs.id = id;
                String userNo = cursor.getString(cursor.getColumnIndex("userNo"));
                msgs.userNo = userNo;
                String contentTxt = cursor.getString(cursor.getColumnIndex("contentTxt"));
                msgs.contentTxt = contentTxt;
                String title = cursor.getString(cursor.getColumnIndex("title"));
                msgs.title = title;
                String summary = cursor.getString(cursor.getColumnIndex("summary"));
                msgs.summary = summary;
                String sendTime = cursor.getString(cursor.getColumnIndex("sendTime"));
                msgs.sendTime = sendTime;
                String msgGroup = cursor.getString(cursor.getColumnIndex("msgGroup"));
                msgs.msgGroup = msgGroup;
                int announceId = cursor.getInt(cursor.getColumnIndex("announceId"));
                msgs.announceId = announceId;
                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                msgs.createTime = createTime;
                String url = cursor.getString(cursor.getColumnIndex("url"));
                msgs.url = url;
                int userRead = cursor.getInt(cursor.getColumnIndex("userRead"));
                msgs.userRead = userRead;
                returnMessages.add(msgs);
            }
            cursor.close();
            AppLog.logInfo("查询数据成功");
        } catch (Exception e) {
            AppLog.logError("query----ERRR===" + e);
        }
        // An unknown table and any failure both return an empty list, just like an empty table.
        return returnMessages;
    }

    /**
     * close the database
     */
    public void close() {
        if (db != null)
            db.close();
    }

    /**
     * Only the notice table is updated. Rows are matched on the stored id rather than _id, so
     * every row with that id gets the new userRead value.
     */
    public void updateUserRead(int read, int id) {
        try {
            ContentValues values = new ContentValues();
            values.put("userRead", read);
            AppLog.logInfo("updateUserRead---==" + read);
            db.update(MsgDbHelper.TABLE_NOTICE, values, "id = ?", new String[]{id + ""});
        } catch (Exception e) {
            AppLog.logError("updateUserRead---err");
        }

    }

    /**
     * Delete the data older than the given time
     *
     * @param createdTime
     */
    public void deleteOldData(String createdTime, String nameTab) {
        try {
            String tableStr = tableFor(nameTab);
            if (tableStr.equals(MsgDbHelper.TABLE_NOTICE)) {
                // The time columns are TEXT, so "<" compares strings. This matches time order only
                // when createdTime and the stored values share the same fixed-width format.
                db.delete(tableStr, "sendTime < ?", new String[]{createdTime});
                AppLog.logInfo("delete db name by sendTime" + tableStr + createdTime);
            } else {
                AppLog.logInfo("delete db name by createTime" + tableStr + createdTime);
                db.delete(tableStr, "createTime < ?", new String[]{createdTime});
            }
            AppLog.logInfo("deleteOldDataByTime成功");
        } catch (Exception e) {
            AppLog.logError("deleteOldData---err");
        }
    }

    /**
     * add messages
     *
     * @param messages
     */
    public void insertMessages(List<MsgCenterListVO> messages, String nameTab) {
        String tableStr = tableFor(nameTab);
        // All rows go into one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row in the batch.
        db.beginTransaction();
        try {
            for (MsgCenterListVO msgs : messages) {
                // This positional insert relies on the column order in MsgDbHelper's CREATE TABLE.
                // The null lets _id autoincrement, and the eleven values follow in the same order.
                db.execSQL("INSERT INTO " + tableStr + " VALUES(null,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{msgs.id, msgs.userNo, msgs.contentTxt, msgs.title, msgs.summary, msgs.sendTime, msgs.msgGroup,
                                msgs.announceId, msgs.createTime, msgs.url, msgs.userRead});
            }
            AppLog.logInfo("添加数据成功");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.logError("db--add -err==" + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes a real table name, not a category key. The caller owns the returned cursor and must
     * close it.
     */
    public Cursor queryCursor(String nameTab) {
        Cursor pagerCursor;
        if (TextUtils.equals(nameTab, MsgDbHelper.TABLE_NOTICE)) {
            pagerCursor = db.rawQuery("SELECT * FROM " + nameTab + " order by sendTime desc", null);
        } else {
            pagerCursor = db.rawQuery("SELECT * FROM " + nameTab + " order by createTime desc", null);
        }
        return pagerCursor;
    }

    /**
     * query id and createTime of all records, ordered by id descending
     */
    public List<MsgCenterListVO> queryMaxIdRecords(String nameTab) {
        ArrayList<MsgCenterListVO> returnMessages = new ArrayList<MsgCenterListVO>();
        try {
            String tableStr = tableFor(nameTab);
            // Only id and createTime are read from each row. With ids sorted in descending order,
            // element 0 holds the largest id.
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableStr + " order by id desc", null);
            while (cursor.moveToNext()) {
                MsgCenterListVO msgs = new MsgCenterListVO();
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                msgs.id = id;
                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                msgs.createTime = createTime;
                returnMessages.add(msgs);
            }
            cursor.close();
            AppLog.logInfo("queryMaxOrMinById成功");
        } catch (Exception e) {
            AppLog.logError("query--max--id--ERRR===" + e);
        }
        return returnMessages;
    }

    public void clearTable(String nameTab) {
        try {
            db.beginTransaction();
            String tableStr = tableFor(nameTab);
            // A null where clause deletes every row in the table.
            db.delete(tableStr, null, null);
            db.setTransactionSuccessful();
            AppLog.logInfo("clearDataByTable成功");
        } catch (Exception e) {
            AppLog.logError("clear data exception" + e);
        } finally {
            db.endTransaction();
        }
    }

}
