/*
 * Stores the last status string for each named task in a private SharedPreferences file, keyed by
 * the task name. The first call to init opens that file and creates the single instance. It also
 * registers that instance on the default EventBus, so that Logout and InvalidCredentials events
 * wipe every stored status. init must run before any other member is used, since mPrefs is only
 * assigned there.
 */
package com.bd.android.connect.commands

import android.content.Context
import android.content.SharedPreferences

import com.bd.android.connect.eventbus.Events

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CommandsSettings private constructor() {

    fun updateTask(taskName: String, taskStatus: String) {
        mPrefs.edit().putString(taskName, taskStatus).apply()
    }

    /**
     * Returns null if the task was never recorded or the store was cleared after it was written.
     */
    fun getLastTaskStatus(taskName: String): String? {
        return mPrefs.getString(taskName, null)
    }

    fun clearData() {
        mPrefs.edit().clear().apply()
    }

    @Subscribe
    fun onLogout(event: Events.Logout) {
        clearData()
    }

    @Subscribe
    fun onInvalidCredentials(event: Events.InvalidCredentials) {
        clearData()
    }

    companion object {
        const val PREF_COMMANDS_SETTINGS = "PREF_COMMANDS_SETTINGS"
        @Volatile
        private var mInstance: CommandsSettings? = null
        lateinit var mPrefs: SharedPreferences
        @JvmStatic
        fun init(context: Context): CommandsSettings {
            // Double-checked locking: the Volatile field lets later calls skip the lock, and the
            // inner check stops two racing callers from both creating and registering an instance.
            if (mInstance == null) {
                synchronized(this) {
                    if (mInstance == null) {
                        mPrefs = context.getSharedPreferences(PREF_COMMANDS_SETTINGS, Context.MODE_PRIVATE)
                        mInstance = CommandsSettings()
                        EventBus.getDefault().register(mInstance)
                    }
                }
            }
            return mInstance!!
        }
    }
}
