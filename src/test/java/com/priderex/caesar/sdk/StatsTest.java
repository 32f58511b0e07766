package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.priderex.caesar.sdk.stat.PriderexDBManager;
import com.priderex.caesar.sdk.stat.StatInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private static StatInfo stat(String name, long cost) {
        StatInfo info = new StatInfo();
        info.setAccount("user-1");
        info.setAccountType(2);
        info.setStatName(name);
        info.setStatType(1);
        info.setParams("{\"k\":\"v\"}");
        info.setAppVersion("7.0.1");
        info.setTimeCost(cost);
        info.setTimeStart(1000);
        info.setTimeEnd(1000 + cost);
        return info;
    }

    @Test
    public void rowsAreInsertedCountedReadAndDeletedByIds() {
        ReflectionHelpers.setStaticField(PriderexDBManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        PriderexDBManager db = PriderexDBManager.getInstance(app);
        db.insertData(stat("init", 5));
        db.insertData(stat("getDeviceId", 40));
        db.insertData(stat("generateDeviceId", 70));
        assertEquals(3, db.getDataCount());

        StatInfo last = db.queryLastData().get(0);
        assertEquals("generateDeviceId", last.getStatName());
        assertEquals(70, last.getTimeCost());
        assertEquals(1070, last.getTimeEnd());
        assertEquals("user-1", last.getAccount());
        assertEquals(2, last.getAccountType());

        List<StatInfo> all = db.queryAllDatas();
        assertEquals(3, all.size());
        db.deleteDatasById(new Long[]{all.get(0).getId(), all.get(2).getId()});
        assertEquals(1, db.getDataCount());
        assertEquals("getDeviceId", db.queryAllDatas().get(0).getStatName());
    }

    @Test
    public void aFailedCreateIsTriedAgainOnTheNextOpen() {
        ReflectionHelpers.setStaticField(PriderexDBManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase raw = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("priderex_stat"), null);
        raw.execSQL("create view stat as select 1 as id");
        raw.close();
        PriderexDBManager db = PriderexDBManager.getInstance(app);
        try {
            db.insertData(stat("init", 5));
            fail("the table could not be created");
        } catch (SQLException expected) {
        }

        raw = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("priderex_stat"), null);
        raw.execSQL("drop view stat");
        raw.close();
        db.insertData(stat("init", 5));
        assertEquals(1, db.getDataCount());
    }
}
