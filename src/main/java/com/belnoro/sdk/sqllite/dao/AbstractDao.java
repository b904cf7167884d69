/*
 * Generic data-access contract: a database and a helper are injected, then rows of T are inserted,
 * updated, deleted, fetched singly, listed, filtered or counted.
 */
package com.belnoro.sdk.sqllite.dao;

import android.database.sqlite.SQLiteDatabase;

import com.belnoro.sdk.sqllite.DBHelper;

import java.util.List;

public interface AbstractDao<T> {

    void setDataBase(SQLiteDatabase database);

    void setHelper(DBHelper helper);

    int insert(T t);

    int update(T t);

    int delete(T t);

    T query(T t);

    List<T> queryAll(SQLiteDatabase database);

    List<T> queryByConditions(T t, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    long queryCount(String selection, String[] selectionArgs);
}
