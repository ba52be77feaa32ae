/*
 * Resolves string resources by name at run time: the first lookup fills a static map from every
 * R.string field name to its resource id, and later lookups go through that map. Unknown keys and
 * failures fall back to the key itself.
 */
package com.selnerix.utils;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Translate {
    public static class Translations {
        static Map<String, Integer> strMap = new HashMap<>();
        private static void checkInit() {
            // A nonempty map means the scan already ran, so the reflection pass happens once per
            // process.
            if(strMap.size() > 0) { return; }
            strMap.clear();
            Field[] fields = R.string.class.getFields();
            for(int i=0;i<fields.length;i++){
                // Requires MainActivity.mainActivity to be set, because ids are resolved through
                // its resources and package name.
                int id = MainActivity.mainActivity.getResources().getIdentifier(fields[i].getName(), "string", MainActivity.mainActivity.getPackageName());
                final String name = fields[i].getName();
                strMap.put(name, id);
            }
        }
        public static String getString(String strKey) {
            try {
                checkInit();
                if(!strMap.containsKey(strKey)) {
                    return strKey;
                }
                return MainActivity.mainActivity.getString(strMap.get(strKey));
            } catch (Exception ex) {
                Tools.handleException(ex);
                return strKey;
            }
        }
        public static String getString(int intKey) {
            try {
                return MainActivity.mainActivity.getString(intKey);
            } catch (Exception ex) {
                Tools.handleException(ex);
                // If the id cannot be resolved, the numeric id is returned as text instead.
                return Tools.toStringCultureVariant(intKey);
            }
        }
    }
}
