/*
 * The constructor reads ChatMessage's column annotations once into a map from table name to column
 * name to field. onCreate builds a CREATE TABLE statement from that map when SQLiteOpenHelper
 * first creates the database file. getTablesInfo returns the same map.
 */
package com.belnoro.sdk.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.sqllite.annotation.DBField;
import com.belnoro.sdk.sqllite.annotation.DBTable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the SDK's database and makes its table from ChatMessage's DBTable and DBField
 * annotations. getTablesInfo maps each table name to its columns and their fields.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "belnoro_sdk.db";
    private static final int DB_VERSION = 1;

    private final Map<String, Map<String, Field>> tablesInfo = new HashMap<>();

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Insertion order keeps the columns in the order reflection returned the fields, and that
        // becomes the table's column order.
        Map<String, Field> columns = new LinkedHashMap<>();
        for (Field field : ChatMessage.class.getDeclaredFields()) {
            DBField column = field.getAnnotation(DBField.class);
            if (column != null) {
                // If two fields share a column name, only the later one is kept.
                columns.put(column.column(), field);
            }
        }
        tablesInfo.put(ChatMessage.class.getAnnotation(DBTable.class).table(), columns);
    }

    public Map<String, Map<String, Field>> getTablesInfo() {
        return tablesInfo;
    }

    public SQLiteDatabase createDatabase() {
        // Opens the database file, creating it and running onCreate the first time.
        return getWritableDatabase();
    }

    public void closeDatabase() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, Map<String, Field>> table : tablesInfo.entrySet()) {
            // For ChatMessage this gives CREATE TABLE IF NOT EXISTS chat_message (chat_msgid TEXT,
            // …, chat_latitude REAL, …).
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getKey()).append(" (");
            String separator = "";
            for (Map.Entry<String, Field> column : table.getValue().entrySet()) {
                sql.append(separator).append(column.getKey()).append(' ').append(columnType(column.getValue().getType()));
                separator = ", ";
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String columnType(Class<?> type) {
        // String maps to TEXT and double and float map to REAL. Every other type, including long,
        // int and boolean, maps to INTEGER.
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == float.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
