/*
 * Reads and writes rows of the settings table, looking one up by its name column or loading all of
 * them.
 */
package com.lanlalix.reach.extension.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanlalix.reach.extension.core.database.models.Setting

@Dao abstract class SettingDao {
    @Insert suspend abstract fun insert(setting: Setting) : Long
    @Update suspend abstract fun update(setting: Setting)
    /**
     * Returns null when no row has that name.
     */
    @Query("SELECT * FROM settings WHERE name=:name") suspend abstract fun get(name:String): Setting?
    @Query("SELECT * FROM settings") suspend abstract fun getAll(): MutableList<Setting>
}
