/*
 * Holds the app's single Room database over the queue_messages and settings tables, built lazily
 * under a lock on the companion object. Callers run init or getInstance(context) with an
 * application context before any code uses the no-argument getInstance, which throws until then;
 * the DAO accessors then give the queries.
 */
package com.lanlalix.reach.extension.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanlalix.reach.extension.core.database.converters.DatabaseTypeConverter
import com.lanlalix.reach.extension.core.database.dao.QueueMessageDao
import com.lanlalix.reach.extension.core.database.dao.SettingDao
import com.lanlalix.reach.extension.core.database.models.QueueMessage
import com.lanlalix.reach.extension.core.database.models.Setting

@Database(entities = [
    QueueMessage::class,
    Setting::class
     ], version = 1)

@TypeConverters(DatabaseTypeConverter::class)

abstract class ReachDatabase : RoomDatabase() {
    abstract fun queueMessageDao(): QueueMessageDao
    abstract fun settingDao(): SettingDao

    companion object {
        const val DATABASE_NAME = "reach_database"
        /**
         * Volatile so that an instance built inside one synchronized block is seen by threads that
         * read the field later.
         */
        @Volatile private var reachDatabaseInstance: ReachDatabase? = null

        fun init (applicationContext: Context) : ReachDatabase {
            return synchronized(this) {
                internalInit (applicationContext)
            }
        }

        /**
         * Expects the caller to hold the companion lock; it builds only when the field is null, so
         * repeat calls return the same instance.
         */
        private fun internalInit (applicationContext: Context) : ReachDatabase {
            reachDatabaseInstance ?:
            Room.databaseBuilder(applicationContext, ReachDatabase::class.java, DATABASE_NAME)
                .build().also { reachDatabaseInstance = it }
            return reachDatabaseInstance!!
        }

        fun getInstance (context: Context) : ReachDatabase {
            return synchronized(this) {
                reachDatabaseInstance ?: internalInit (context)
            }
        }

        fun getInstance (): ReachDatabase {
            return synchronized(this) {
                reachDatabaseInstance ?: throw Exception("Please, init DB first.")
            }
        }
    }
}
