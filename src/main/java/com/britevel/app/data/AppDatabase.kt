/*
 * Gives the app one shared Room database that holds courses and schedule profiles, and exposes a
 * DAO for each. getDatabase builds it lazily and caches it in INSTANCE. When the database file is
 * first created, a callback inserts one active default profile on an IO coroutine. A schema
 * version change drops and rebuilds the tables instead of migrating them.
 */
package com.britevel.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.model.ScheduleProfileEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Database(
    entities = [CourseEntity::class, ScheduleProfileEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun courseDao(): CourseDao
    abstract fun scheduleDao(): ScheduleDao

    companion object {
        /**
         * Volatile makes the assignment at the end of the lock visible to threads that read
         * INSTANCE without locking.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // A cached instance is returned without taking the lock.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding on to an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "britevel_database"
                )
                .fallbackToDestructiveMigration() // 處理 Schema 改變，捨棄舊資料重建
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // 初始化預設課表檔案
                        CoroutineScope(Dispatchers.IO).launch {
                            // This reads INSTANCE because the local instance does not yet exist
                            // when the callback is built. If INSTANCE is still null, the safe
                            // calls skip the seed insert.
                            val scheduleDao = INSTANCE?.scheduleDao()
                            scheduleDao?.insertProfile(
                                ScheduleProfileEntity(
                                    name = "預設課表",
                                    semester = "當前學期",
                                    isActive = true
                                )
                            )
                        }
                    }
                })
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
