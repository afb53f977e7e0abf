/*
 * Holds the app's single Room database and exposes its two DAOs. getInstance builds it lazily on
 * first use and returns the same object afterwards. The DAO methods are supplied by the concrete
 * subclass that Room.databaseBuilder instantiates.
 */
package com.fenrivia.chinawisdom.core.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.fenrivia.chinawisdom.core.room.dao.DeviceInfoDao;
import com.fenrivia.chinawisdom.core.room.dao.TaskRecordDao;
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

/**
 * The app's Room database: task_record and device_info. Room finds AppDatabase_Impl by name; it is
 * kept as source, since the build runs no room-compiler.
 */
@Database(entities = {TaskRecordEntity.class, DeviceInfoEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "app_database";

    // volatile, so a thread that skips the lock still sees a fully built instance rather than a
    // partly constructed one.
    private static volatile AppDatabase instance;

    public abstract TaskRecordDao taskRecordDao();

    public abstract DeviceInfoDao deviceInfoDao();

    /**
     * One instance for the process, built on the application context whatever context is passed
     * (an Activity, the application or a React context).
     */
    public static AppDatabase getInstance(Context context) {
        // Double-checked: the outer test avoids locking once the database exists, and the inner
        // test stops two threads that both saw null from building two databases.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return instance;
    }
}
