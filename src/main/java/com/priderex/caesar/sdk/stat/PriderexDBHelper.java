package com.priderex.caesar.sdk.stat;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

/**
 * Creates the single "stat" table that PriderexDBManager reads and writes.
 */
public class PriderexDBHelper extends SQLiteOpenHelper {


    // 数据库名
    private static final String DB_NAME = "priderex_stat";

    // 数据库版本
    private static final int DB_VERSION = 1;

    //日志TAG
    private static final String TAG = "DatabaseHelper";

    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "stat";

    /**
     * 统计表
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_ACCOUNT = "account";
    public static final String FIELD_ACCOUNT_TYPE = "account_type";
    public static final String FIELD_STAT_NAME = "name";
    public static final String FIELD_STAT_TYPE = "type";
    public static final String FIELD_PARAMS = "params";
    public static final String FIELD_APP_VERSION = "app_version";
    public static final String FIELD_TIME_COST = "time_cost";
    public static final String FIELD_TIME_START = "time_start";
    public static final String FIELD_TIME_END = "time_end";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_UPLOAD_STATE = "upload_state";
    public static final String FIELD_COMMENT = "comment";
    public static final String FIELD_TIMESTAMP = "timestamp";

    public PriderexDBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here does not drive reads, because PriderexDBManager names its columns
        // explicitly. A new column needs a schema version change, since onCreate runs only once
        // per install.
        String createAppTemple = "CREATE TABLE " + TABLE_NAME +"("
                +FIELD_ID + " integer primary key autoincrement , "//自增id
                +FIELD_ACCOUNT + " varchar(255) , "//账号
                +FIELD_ACCOUNT_TYPE + " int , "//账户类型
                +FIELD_STAT_NAME + " varchar(255) , "//统计名称
                +FIELD_STAT_TYPE + " int , "//统计类型
                +FIELD_PARAMS + " text , "//参数
                +FIELD_APP_VERSION + " varchar(50) , "//app版本
                +FIELD_TIME_COST + " long , "//时长
                +FIELD_TIME_START + " long , "//开始时间
                +FIELD_TIME_END + " long , "//结束时间
                +FIELD_STATE + " int , "//状态
                +FIELD_UPLOAD_STATE + " int , "//上传状态
                +FIELD_COMMENT + " text , "
                +FIELD_TIMESTAMP + " long);";//插入时间
        // A failed create is logged and thrown on, so the database is not marked created and the
        // next open tries again.
        try{
            db.execSQL(createAppTemple);
        }catch (SQLException statError){
            PriderexLogger.e(TAG, "onCreate statError"+statError.toString());
            throw statError;
        }
    }

    /**
     * Left empty: raising DB_VERSION keeps the old schema unchanged, so any new column would be
     * missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
