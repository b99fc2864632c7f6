package com.lorranix.android.retro.dao.suggester

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.commonsware.cwac.saferoom.SafeHelperFactory
import com.lorranix.android.resources.AppResources

import java.nio.charset.StandardCharsets

@Database(
    entities = [Address::class],
    version = 2,
    exportSchema = true
)
abstract class AddressDatabase : RoomDatabase() {
    abstract fun addressDAO() : AddressDAO

    companion object {
        // Volatile annotation ensures that the value of "instance" is always up-to-date and the same to all execution threads.
        // It means that changes made by one thread to instance are visible to all other threads immediately, and the same value is there to all.
        @Volatile
        private var instance: AddressDatabase? = null

        /**
         * Returns the shared instance. The first call opens the database through a helper factory
         * built from the UTF-8 bytes of the enc_key string.
         */
        fun getDatabase(context: Context): AddressDatabase {
            if (instance != null)
                return instance as AddressDatabase
            synchronized(this) {
                instance?.let { return it }
                val passphrase: ByteArray =
                    context.getString(AppResources.Strings.enc_key).toByteArray(StandardCharsets.UTF_8)
                val factory = SafeHelperFactory(passphrase)
                // applicationContext keeps the singleton from holding on to an Activity.
                val database = Room
                    .databaseBuilder(context.applicationContext,
                        AddressDatabase::class.java, "recent_searches_db")
                    .openHelperFactory(factory)
                    .setJournalMode(JournalMode.TRUNCATE) // TUrn off wal
                    .build()
                // Later calls return this instance without entering the lock.
                instance = database
                return database
            }
        }
    }
}
