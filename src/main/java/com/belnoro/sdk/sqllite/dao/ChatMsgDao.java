/*
 * Stores ChatMessage objects in a SQLite table through reflection, using a column-name-to-Field
 * map that setHelper fetches from the helper's table info under the DBTable name. Writes turn each
 * mapped field into ContentValues, and reads turn each cursor row back into a new ChatMessage;
 * both walk that same map and branch on the field's Java type. Single-row insert, update, delete
 * and query are keyed on the chat_msgid column, which holds MsgId. setHelper must run before any
 * read or write, and setDataBase before every method except queryAll, which takes its database as
 * an argument.
 */
package com.belnoro.sdk.sqllite.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.sqllite.DBHelper;
import com.belnoro.sdk.sqllite.annotation.DBTable;
import com.lc.commonlib.AppUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatMsgDao implements AbstractDao<ChatMessage> {

    /**
     * Injected by setDataBase; while it is null, checkArgs rejects single-row operations and
     * queryByConditions returns an empty list.
     */
    private SQLiteDatabase database;
    /**
     * Maps each column name to the ChatMessage Field stored there, and stays null until setHelper
     * runs; column order in projections and ContentValues follows this map's iteration order.
     */
    private Map<String, Field> mFieldMap;

    @Override
    public void setDataBase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void setHelper(DBHelper helper) {
        // The table name is read from ChatMessage.class itself rather than from an instance, then
        // used as the key into the helper's per-table field maps.
        DBTable annotation = ChatMessage.class.getAnnotation(DBTable.class);
        mFieldMap = helper.getTablesInfo().get(annotation.table());
    }

    @Override
    public int insert(ChatMessage chatMessage) {
        long result;
        // A null message, a missing database or a null MsgId makes the insert a no-op that returns
        // 0.
        if (checkArgs(chatMessage)) return 0;
        Class<? extends ChatMessage> aClass = chatMessage.getClass();
        // getAnnotation on the runtime class finds DBTable only if that class carries it itself,
        // since DBTable is not marked @Inherited; a subclass without its own annotation therefore
        // returns 0 here.
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return 0;
        String tableName = annotation.table();
        ContentValues contentValues = new ContentValues();
        // Fields that are null or numerically zero are left out, so this insert gives those
        // columns no value.
        createContentValues(chatMessage, aClass, contentValues);

        result = database.insert(tableName, null, contentValues);
        // SQLiteDatabase.insert returns the new row ID, or -1 on failure, and the long is narrowed
        // to int for the interface.
        return (int) result;
    }

    @Override
    public int update(ChatMessage chatMessage) {
        if (checkArgs(chatMessage)) return 0;
        Class<? extends ChatMessage> aClass = chatMessage.getClass();
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return 0;
        String tableName = annotation.table();
        ContentValues contentValues = new ContentValues();
        createContentValues(chatMessage, aClass, contentValues);
        // Only rows whose chat_msgid equals MsgId change, and only in the columns present in the
        // values, so a field left at zero or null keeps its stored value; the return value is the
        // number of rows changed.
        return database.update(tableName, contentValues, "chat_msgid=?", new String[]{chatMessage.MsgId});
    }

    @Override
    public int delete(ChatMessage chatMessage) {
        if (checkArgs(chatMessage)) return 0;
        Class<? extends ChatMessage> aClass = chatMessage.getClass();
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return 0;
        String tableName = annotation.table();

        // Returns the number of rows removed, which is 0 when no row has this MsgId.
        return database.delete(tableName, "chat_msgid=?", new String[]{chatMessage.MsgId});
    }

    @Override
    public ChatMessage query(ChatMessage chatMessage) {
        if (checkArgs(chatMessage)) return null;
        Class<? extends ChatMessage> aClass = chatMessage.getClass();
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return null;
        String tableName = annotation.table();
        List<String> columns = createColumns();
        Cursor cursor = database.query(tableName, columns.toArray(new String[columns.size()]), "chat_msgid=?", new String[]{chatMessage.MsgId}, null, null, null);
        if (AppUtil.checkNull(cursor)) return null;
        ChatMessage result = null;
        // Only the first matching row is converted; when no row matches, the result stays null.
        if (cursor.moveToNext()) {
            result = createMessage(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Lists every key of mFieldMap in its iteration order; an empty map gives an empty list.
     */
    private List<String> createColumns() {

        final Set<Map.Entry<String, Field>> entries = mFieldMap.entrySet();
        Iterator<Map.Entry<String, Field>> iterator = entries.iterator();
        List<String> resultCols = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<String, Field> next = iterator.next();
            resultCols.add(next.getKey());
        }
        return resultCols;

    }

    /**
     * Builds a fresh ChatMessage from the cursor's current row, so the caller must position the
     * cursor first. The cursor must also contain every mapped column, because getColumnIndex
     * returns -1 for a missing one.
     */
    private ChatMessage createMessage(Cursor cursor) {
        ChatMessage chatMessage = new ChatMessage();
        final Set<Map.Entry<String, Field>> entries = mFieldMap.entrySet();
        Iterator<Map.Entry<String, Field>> iterator = entries.iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, Field> next = iterator.next();
            String column = next.getKey();
            Field field = next.getValue();
            Class<?> type = field.getType();
            int columnIndex = cursor.getColumnIndex(column);
            Object value = null;
            // The getter is chosen by the field's declared type; a type that matches no branch
            // leaves value null and the field untouched.
            if (type == String.class) {
                value = cursor.getString(columnIndex);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(columnIndex);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(columnIndex);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(columnIndex);
            } else if (type == byte[].class || type == Byte[].class) {
                value = cursor.getBlob(columnIndex);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(columnIndex);
            } else if (type == byte.class || type == Byte.class) {
                value = cursor.getBlob(columnIndex);
            } else if (type == boolean.class || type == Boolean.class) {
                // Booleans are compared as text: a stored 1 reads as "1" and gives true, while 0
                // or any other text gives false.
                value = cursor.getString(columnIndex).equals("1") ? true : false;

            }
            try {
                // A null value is skipped, leaving the field as the no-argument constructor set
                // it; an IllegalAccessException is printed and the loop moves on to the next
                // column.
                if (!AppUtil.checkNull(value))
                    field.set(chatMessage, value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return chatMessage;
    }

    @Override
    public List<ChatMessage> queryAll(SQLiteDatabase database) {
        List<ChatMessage> queryResult = new ArrayList<>();
        Class<? extends ChatMessage> aClass = ChatMessage.class;
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return queryResult;
        String tableName = annotation.table();
        List<String> columns = createColumns();
        Cursor cursor = database.query(tableName, columns.toArray(new String[columns.size()]), null, null, null, null, null);
        if (AppUtil.checkNull(cursor)) return queryResult;
        ChatMessage result = null;
        while (cursor.moveToNext()) {
            result = createMessage(cursor);
            queryResult.add(result);
        }
        cursor.close();
        return queryResult;
    }

    @Override
    public List<ChatMessage> queryByConditions(ChatMessage chatMessage, String[] colum, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {

        List<ChatMessage> queryResult = new ArrayList<>();
        if (AppUtil.checkNull(database))return queryResult;
        Class<? extends ChatMessage> aClass = ChatMessage.class;
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return queryResult;
        String tableName = annotation.table();
        Cursor cursor = database.query(tableName,colum, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (AppUtil.checkNull(cursor)) return queryResult;
        ChatMessage result = null;
        while (cursor.moveToNext()) {
            result = createMessage(cursor);
            queryResult.add(result);
        }
        cursor.close();
        return queryResult;
    }

    @Override
    public long queryCount(String selection, String[] selectionArgs) {
        Class<? extends ChatMessage> aClass = ChatMessage.class;
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        if (AppUtil.checkNull(annotation)) return 0;
        String tableName = annotation.table();
        Cursor cursor = database.query(tableName, new String[]{"chat_msgid"}, selection, selectionArgs, null, null, null);
        if (AppUtil.checkNull(cursor))return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    /**
     * Copies each mapped field into contentValues under its column name, skipping values that
     * count as absent so that they are not written.
     */
    private void createContentValues(ChatMessage chatMessage, Class<? extends ChatMessage> aClass, ContentValues contentValues) {
        final Set<Map.Entry<String, Field>> entries = mFieldMap.entrySet();
        Iterator<Map.Entry<String, Field>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Field> next = iterator.next();
            String column = next.getKey();
            Field field = next.getValue();
            Class<?> type = field.getType();
            Object value = null;
            try {
                value = field.get(chatMessage);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // field.get boxes primitives, so this null check only drops reference-typed fields
            // whose value is null.
            if (AppUtil.checkNull(value)) continue;
            if (type == String.class) {

                try {
                    String msgBody;
                    msgBody = (String) field.get(chatMessage);
                    // A String is written only when it is non-null and free of the substring
                    // "EventACK"; a body such as "xEventACKy" leaves the column out.
                    if(!AppUtil.checkNull(msgBody)&&!msgBody.contains("EventACK")){
                        contentValues.put(column, msgBody);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == int.class || type == Integer.class) {
                try {
                    int o = field.getInt(chatMessage);
                    // Zero counts as unset: an int of 0 is not put, and the same holds for double
                    // and long below, while float, byte and boolean values are always written.
                    if (o != 0) contentValues.put(column, o);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == double.class || type == Double.class) {

                try {
                    double aDouble = field.getDouble(chatMessage);
                    if (aDouble != 0)
                        contentValues.put(column, aDouble);

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == long.class || type == Long.class) {

                try {
                    long aLong = field.getLong(chatMessage);
                    if (aLong != 0)
                        contentValues.put(column, aLong);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == byte[].class || type == Byte[].class) {
                try {
                    contentValues.put(column, (byte[]) field.get(chatMessage));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == float.class || type == Float.class) {
                try {
                    contentValues.put(column, field.getFloat(chatMessage));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == byte.class || type == Byte.class) {
                try {
                    contentValues.put(column, field.getByte(chatMessage));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else if (type == boolean.class || type == Boolean.class) {
                try {
                    // ContentValues binds a boolean as 1 or 0, which matches the "1" check in
                    // createMessage.
                    contentValues.put(column, field.getBoolean(chatMessage));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when the call must be refused: the message is null, no database has been
     * injected, or its MsgId is null.
     */
    private boolean checkArgs(ChatMessage chatMessage) {
        if (AppUtil.checkNull(chatMessage)) return true;
        if (AppUtil.checkNull(database)) return true;
        if (AppUtil.checkNull(chatMessage.MsgId)) return true;
        return false;
    }
}
