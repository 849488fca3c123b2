/*
 * Keeps named on/off flags in one private SharedPreferences file, where enableState and
 * disableState both write through setState and getState reads the same file back.
 */
package com.vellafen.spmoja010;

import android.content.Context;
import android.content.SharedPreferences;

public class ExternalServiceStateModel {
        /**
         * Used as the preferences file name by both the writer and the reader, so they must agree.
         */
        static final String PREFERENCE_KEY = "external_state";
        public static void setState(String key, boolean state, Context con){
           SharedPreferences sharedPref = con.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
           SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, state);
            // commit writes synchronously, so a getState call made right after it sees the new
            // value.
            editor.commit();
        }
        public static void enableState(String key, Context con){
            setState(key, true , con); 
        }
        public static void disableState(String key, Context con){
            setState(key , false, con);
        }

        // A state that was never stored counts as enabled.
        public static boolean getState(String key, Context con){
            return con.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE).getBoolean(key, true);
        }
}
