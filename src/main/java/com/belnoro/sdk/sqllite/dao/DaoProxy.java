/*
 * Wraps another DAO so that callers need not manage connections: most calls open a database
 * through DBHelper, inject it into the wrapped DAO, delegate, call closeDatabase, then return the
 * delegate's result. The constructor hands the helper to the wrapped DAO so that its table
 * metadata is loaded before any call. A four-argument queryByConditions builds the full column
 * list from the helper's table info before delegating.
 */
package com.belnoro.sdk.sqllite.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belnoro.sdk.sqllite.DBHelper;
import com.belnoro.sdk.sqllite.annotation.DBTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DaoProxy<T, D extends AbstractDao> implements AbstractDao<T> {

    private D mDao;
    private Context mContext;
    private DBHelper mHelper;

    public DaoProxy(D dao, DBHelper helper, Context context) {
        this.mDao = dao;
        mContext = context;
        mHelper = helper;

        setHelper(mHelper);
    }

    @Override
    public void setDataBase(SQLiteDatabase database) {
        mDao.setDataBase(database);
    }

    @Override
    public void setHelper(DBHelper helper) {
        mDao.setHelper(helper);
    }

    @Override
    public int insert(T t) {
        // Each call opens the helper's database, injects it, and calls closeDatabase once the
        // wrapped DAO returns.
        setDataBase(mHelper.createDatabase());
        int insert = mDao.insert(t);
        mHelper.closeDatabase();
        return insert;
    }

    @Override
    public int update(T t) {
        setDataBase(mHelper.createDatabase());
        int update = mDao.update(t);
        mHelper.closeDatabase();
        return update;
    }

    @Override
    public int delete(T t) {
        setDataBase(mHelper.createDatabase());
        int delete = mDao.delete(t);
        mHelper.closeDatabase();
        return delete;
    }

    @Override
    public T query(T t) {
        setDataBase(mHelper.createDatabase());
        // The cast is unchecked because D is bound to the raw AbstractDao, whose query returns
        // Object.
        T query = (T) mDao.query(t);
        mHelper.closeDatabase();
        return query;
    }

    @Override
    public List<T> queryAll(SQLiteDatabase db) {
        // Uses the caller's database, then calls the helper's closeDatabase after reading.
        List<T> list = mDao.queryAll(db);
        mHelper.closeDatabase();
        return list;
    }

    public List<T> queryAll() {
        // Opens the helper's database and passes it straight to the wrapped DAO's queryAll.
        return mDao.queryAll(mHelper.createDatabase());
    }

    @Override
    public List<T> queryByConditions(T t, String[] column, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        setDataBase(mHelper.createDatabase());
        List<T> ts = mDao.queryByConditions(t, column, selection, selectionArgs, groupBy, having, orderBy, limit);
        mHelper.closeDatabase();
        return ts;
    }

    @Override
    public long queryCount(String selection, String[] selectionArgs) {
        setDataBase(mHelper.createDatabase());
        long ts = mDao.queryCount(selection, selectionArgs);
        mHelper.closeDatabase();
        return ts;
    }

    /**
     * Queries all known columns of the table mapped to t's class.
     */
    public List<T> queryByConditions(T t, String selection, String[] selectionArgs, String limit) {
        // t must be non-null and its class must carry DBTable; the column list is every key of
        // that table's field map, and grouping, having and ordering are left null.
        Class<?> aClass = t.getClass();
        DBTable annotation = aClass.getAnnotation(DBTable.class);
        Map<String, Field> fieldMap = mHelper.getTablesInfo().get(annotation.table());
        Iterator<Map.Entry<String, Field>> iterator = fieldMap.entrySet().iterator();
        List<String> resultCols = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<String, Field> next = iterator.next();
            resultCols.add(next.getKey());
        }
        return queryByConditions(t, resultCols.toArray(new String[resultCols.size()]), selection, selectionArgs, null, null, null, limit);
    }
}
