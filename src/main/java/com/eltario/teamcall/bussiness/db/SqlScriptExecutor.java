/*
 * Runs a SQL script from the app assets statement by statement inside a single transaction.
 */
package com.eltario.teamcall.bussiness.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 向数据库设备执行SQL脚本
 */

class SqlScriptExecutor {
	
	static void executeSqlScript(Context context, SQLiteDatabase db, String fileName) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(
					context.getAssets().open(fileName)));
			String line;
			String buffer = "";
			db.beginTransaction();
			// Lines accumulate in buffer until one ends with a semicolon; the whole buffer then
			// runs as one statement with its semicolons removed, because execSQL takes a single
			// statement.
			while ((line = in.readLine()) != null) {
				buffer += line;
				if (line.trim().endsWith(";")) {
					db.execSQL(buffer.replace(";", ""));
					buffer = "";
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// setTransactionSuccessful is reached only if every statement ran; otherwise
			// endTransaction rolls back the whole script.
			db.endTransaction();
			if(in != null){
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
