/*
 * Opens a per-company SQLite database and makes sure its three message tables exist. The database
 * name and all three table names add AppContext.getCompanyName() when the class loads, so each
 * company gets its own file and tables. createTables builds three CREATE TABLE statements with the
 * same column layout and runs them on the static sqlDatabase. It is called both when the database
 * is created and each time it is opened.
 */
package com.jalsafen.zyt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dornenex.push.socket.PushConfig;
import com.jalsafen.app.AppContext;

public class MsgDbHelper extends SQLiteOpenHelper {
	/**
	 * Set in onCreate and read by createTables in place of the database passed to onOpen.
	 */
	public static SQLiteDatabase sqlDatabase;
	// 数据库名称
	private static String DB_NAME = "msg_center" + AppContext.getCompanyName() + ".db";
	// 各消息分类的表名
	public static String  TABLE_SETTLEMENT= "ttf_js" + AppContext.getCompanyName();
	public static String  TABLE_TIE="ttf_te" + AppContext.getCompanyName();
	public static String  TABLE_NOTICE="ttf_gg" + AppContext.getCompanyName();
	
	public MsgDbHelper(Context context) {
		// The schema version is 1. onUpgrade does nothing, so raising the version changes no
		// tables.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		sqlDatabase=db;
		createTables();

	}

	private void createTables() {
		try {
			StringBuffer nameTable = new StringBuffer();
			// The loop index picks the table: 0 for settlement, 1 for tie, 2 for notice. The
			// column order here is the order MsgCenterDao's positional INSERT depends on.
			for (int i = 0; i < 3; i++) {
				if (i == 0) {
					// 生成建表语句并执行
					nameTable.append("CREATE TABLE [" + TABLE_SETTLEMENT + "] (");
					// The brackets quote identifiers. _id autoincrements, so inserts pass null for
					// it.
					nameTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
					nameTable.append("[id] INTEGER, ");
					nameTable.append("[userNo] TEXT, ");
					nameTable.append("[contentTxt] TEXT, ");
					nameTable.append("[title] TEXT, ");
					nameTable.append("[summary] TEXT, ");
					nameTable.append("[sendTime] TEXT, ");
					nameTable.append("[msgGroup] TEXT, ");
					nameTable.append("[announceId] INTEGER, ");
					nameTable.append("[createTime] TEXT, ");
					nameTable.append("[url] TEXT, ");
					nameTable.append("[userRead] INTEGER) ");
					// A CREATE TABLE for a table that already exists throws. The catch then logs
					// it, and the remaining tables in the loop are not tried.
					sqlDatabase.execSQL(nameTable.toString());
					PushConfig.logInfo("onCreate---DB--==" + i + nameTable.toString());
					// Clearing the buffer lets the next table's statement start empty.
					nameTable.delete(0, nameTable.length());
				} else if (1 == i) {
					nameTable.append("CREATE TABLE [" + TABLE_TIE + "] (");
					nameTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
					nameTable.append("[id] INTEGER, ");
					nameTable.append("[userNo] TEXT, ");
					nameTable.append("[contentTxt] TEXT, ");
					nameTable.append("[title] TEXT, ");
					nameTable.append("[summary] TEXT, ");
					nameTable.append("[sendTime] TEXT, ");
					nameTable.append("[msgGroup] TEXT, ");
					nameTable.append("[announceId] INTEGER, ");
					nameTable.append("[createTime] TEXT, ");
					nameTable.append("[url] TEXT, ");
					nameTable.append("[userRead] INTEGER) ");
					sqlDatabase.execSQL(nameTable.toString());
					PushConfig.logInfo("onCreate---DB--==" + i + nameTable.toString());
					nameTable.delete(0, nameTable.length());
				} else if (2 == i) {
					nameTable.append("CREATE TABLE [" + TABLE_NOTICE + "] (");
					nameTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
					nameTable.append("[id] INTEGER, ");
					nameTable.append("[userNo] TEXT, ");
					nameTable.append("[contentTxt] TEXT, ");
					nameTable.append("[title] TEXT, ");
					nameTable.append("[summary] TEXT, ");
					nameTable.append("[sendTime] TEXT, ");
					nameTable.append("[msgGroup] TEXT, ");
					nameTable.append("[announceId] INTEGER, ");
					nameTable.append("[createTime] TEXT, ");
					nameTable.append("[url] TEXT, ");
					nameTable.append("[userRead] INTEGER) ");
					sqlDatabase.execSQL(nameTable.toString());
					PushConfig.logInfo("onCreate---DB--==" + i + nameTable.toString());
					nameTable.delete(0, nameTable.length());
				}
			}

		} catch (Exception e) {
			PushConfig.logError("create msg center db fail" + e);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// The base onOpen runs first, and then the table creation is attempted again.
		super.onOpen(db);
		createTables();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
