/*
 * Gives the process one access point to the stat table created by PriderexDBHelper, sharing one
 * SQLiteDatabase among callers through a reference count. Each data method opens through
 * getWritableDatabase or getReadableDatabase, does its work, then calls closeDatabase. The
 * connection closes only when the count drops back to zero. All methods synchronize on the single
 * instance, so inserts, deletes, counts and queries run one at a time, and the nested calls
 * re-enter the same lock. Reads map cursor columns by position into StatInfo objects.
 */
package com.priderex.caesar.sdk.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PriderexDBManager {
    private static PriderexDBManager mInstance;

    /**
     * Open calls not yet matched by closeDatabase; zero means mDatabase has to be reopened before
     * use.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLiteDatabase mDatabase;

    private PriderexDBHelper dbHelper = null;

    /**
     * The application context is kept so the singleton does not hold on to an Activity or other
     * short-lived context.
     */
    private PriderexDBManager(Context context){
        dbHelper = new PriderexDBHelper(context.getApplicationContext());
    }

    public static synchronized PriderexDBManager getInstance(Context context){
        // Only the first call's context is used; later calls ignore their argument.
        if (mInstance == null){
            mInstance = new PriderexDBManager(context);
        }
        return mInstance;
    }

    public synchronized SQLiteDatabase getWritableDatabase(){
        // Only the first opener asks the helper for a connection; later callers get that same
        // object, whichever way it was opened.
        if (mOpenCounter.get() == 0){
            mDatabase = dbHelper.getWritableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return mDatabase;
    }

    public synchronized SQLiteDatabase getReadableDatabase(){
        // If a connection is already open it is returned as is, even when it was opened writable.
        if (mOpenCounter.get() == 0){
            mDatabase = dbHelper.getReadableDatabase();
        }
        mOpenCounter.incrementAndGet();
        return mDatabase;
    }

    public synchronized void closeDatabase(){
        // Each open must be matched by one close: after two opens, the first close leaves the
        // count at 1 and only the second closes the connection.
        if (mOpenCounter.decrementAndGet() == 0){
            mDatabase.close();
        }
    }

    public synchronized void insertData(StatInfo statInfo){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put( PriderexDBHelper.FIELD_ACCOUNT, statInfo.getAccount() );
        cv.put( PriderexDBHelper.FIELD_ACCOUNT_TYPE, statInfo.getAccountType());
        cv.put( PriderexDBHelper.FIELD_STAT_NAME, statInfo.getStatName() );
        cv.put( PriderexDBHelper.FIELD_STAT_TYPE, statInfo.getStatType() );
        cv.put( PriderexDBHelper.FIELD_PARAMS, statInfo.getParams());
        cv.put( PriderexDBHelper.FIELD_APP_VERSION, statInfo.getAppVersion() );
        cv.put( PriderexDBHelper.FIELD_TIME_COST, statInfo.getTimeCost() );
        cv.put( PriderexDBHelper.FIELD_TIME_START, statInfo.getTimeStart() );
        cv.put( PriderexDBHelper.FIELD_TIME_END, statInfo.getTimeEnd() );
        // timestamp records the insert time; state, upload_state and comment are not set and stay
        // null.
        cv.put( PriderexDBHelper.FIELD_TIMESTAMP, System.currentTimeMillis() );
        db.insert( PriderexDBHelper.TABLE_NAME, null, cv );
        closeDatabase();
    }

    public synchronized void deleteDatasById(Long[] ids) {
        StringBuffer whereBuffer = new StringBuffer();
        // Builds "id in (...)" with the ids joined by StringUtil.idJoin using ','; the values go
        // into the SQL text rather than being bound as arguments.
        whereBuffer.append(PriderexDBHelper.FIELD_ID).append(" in ")
                .append("(").append(StringUtil.idJoin(ids, ',')).append(")");
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(PriderexDBHelper.TABLE_NAME, whereBuffer.toString(), null);
        Log.e("PriderexLog", "delete count:" + count);
        closeDatabase();
    }

    public synchronized long getDataCount(){
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(*) from "+PriderexDBHelper.TABLE_NAME;
        // count(*) returns one row even for an empty table, so moveToFirst and getLong(0) have a
        // row to read.
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        closeDatabase();
        return count;
    }

    public synchronized List<StatInfo> queryLastData(){
        // Ordering by id descending with limit "0,1" (offset 0, one row) yields the newest insert,
        // as a list of zero or one items.
        return queryDatasByCondition(null,null,null,null,
                PriderexDBHelper.FIELD_ID+" desc","0,1");
    }

    public synchronized List<StatInfo> queryAllDatas() {
        return queryDatasByCondition(null,null,null,null,
                null,null);
    }

    private synchronized List<StatInfo> queryDatasByCondition( String selection, String[] selectionArgs,
                                                               String groupBy, String having, String orderBy, String limit){
        List<StatInfo> dataList = new ArrayList<StatInfo>();
        StatInfo data;
        // Cursor indices 0 to 12 below follow this array's order, and comment is not read, so
        // adding a column means changing both places.
        String[] columns = { PriderexDBHelper.FIELD_ID, PriderexDBHelper.FIELD_ACCOUNT,
                PriderexDBHelper.FIELD_ACCOUNT_TYPE, PriderexDBHelper.FIELD_STAT_NAME,
                PriderexDBHelper.FIELD_STAT_TYPE, PriderexDBHelper.FIELD_PARAMS,
                PriderexDBHelper.FIELD_APP_VERSION, PriderexDBHelper.FIELD_TIME_COST,
                PriderexDBHelper.FIELD_TIME_START, PriderexDBHelper.FIELD_TIME_END,
                PriderexDBHelper.FIELD_STATE, PriderexDBHelper.FIELD_UPLOAD_STATE,
                PriderexDBHelper.FIELD_TIMESTAMP };
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(PriderexDBHelper.TABLE_NAME, columns, selection,
                    selectionArgs, groupBy, having, orderBy, limit);
            while (cursor.moveToNext()) {
                data = new StatInfo();
                data.setId(cursor.getLong(0));
                data.setAccount(cursor.getString(1));
                data.setAccountType(cursor.getInt(2));
                data.setStatName(cursor.getString(3));
                data.setStatType(cursor.getInt(4));
                data.setParams(cursor.getString(5));
                data.setAppVersion(cursor.getString(6));
                data.setTimeCost(cursor.getLong(7));
                data.setTimeStart(cursor.getLong(8));
                data.setTimeEnd(cursor.getLong(9));
                data.setState(cursor.getInt(10));
                data.setUploadState(cursor.getInt(11));
                data.setTimeStamp(cursor.getLong(12));
                dataList.add(data);
            }
        } catch (SQLException statError){
            PriderexLogger.e("queryDatas" + statError.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Releases this method's open count only after the cursor has been closed in finally.
        closeDatabase();
        return dataList;
    }

    /**
     * Runs one raw SQL statement under its own open/close pair.
     */
    private synchronized void execSQL(String sql){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
        closeDatabase();
    }
}
