/*
 * Stores and reads a pair of font asset paths in a private preferences file, using a context that
 * must be registered through setApplicationContext before any call stores or returns anything.
 */
package im.zego.zegowhiteboard.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil {

    companion object {
        // Preferences file name
        private const val PREFS_FILE_NAME = "ENV_SETTING"
        /**
         * Until this is set, getSharedPreferences returns null, so setters silently do nothing and
         * getters return an empty string.
         */
        private var context: Context? = null

        private fun getSharedPreferences(spFileName: String): SharedPreferences? {
            return context?.getSharedPreferences(spFileName, Context.MODE_PRIVATE)
        }

        fun setApplicationContext(applicationContext: Context) {
            context = applicationContext
        }

        @JvmStatic
        fun setCustomFontFromAsset(regularAssetPath: String, boldAssetPath: String) {
            // Each path goes through its own editor and apply(), so they are written as two
            // separate asynchronous commits.
            val sharedPreferences = getSharedPreferences(PREFS_FILE_NAME)
            sharedPreferences?.edit()?.putString("regularAssetPath", regularAssetPath)?.apply()
            sharedPreferences?.edit()?.putString("boldAssetPath", boldAssetPath)?.apply()
        }

        @JvmStatic
        fun getCustomRegularFontFromAsset(): String {
            // An empty string means either the key was never saved or no context was set.
            return getSharedPreferences(PREFS_FILE_NAME)?.getString("regularAssetPath", "") ?: ""
        }

        @JvmStatic
        fun getCustomBoldFontFromAsset(): String {
            return getSharedPreferences(PREFS_FILE_NAME)?.getString("boldAssetPath", "") ?: ""
        }
    }
}
