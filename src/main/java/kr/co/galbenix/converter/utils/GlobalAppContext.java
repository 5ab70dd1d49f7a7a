/*
 * Keeps one Context in a lazily created, process-wide instance; getInstance has to run before
 * getApplicationContext, which otherwise throws NullPointerException.
 */
package kr.co.galbenix.converter.utils;

import android.content.Context;

public class GlobalAppContext {

    public static volatile GlobalAppContext s_global_app_context = null;
    public Context m_context;

    public static Context getApplicationContext() {
        return s_global_app_context.m_context;
    }

    /**
     * Double-checked locking on the volatile field: only the first call's context is stored, and
     * later arguments are ignored.
     */
    public static GlobalAppContext getInstance(Context context) {
        if(s_global_app_context == null) {
            synchronized (GlobalAppContext.class) {
                if(s_global_app_context == null) {
                    s_global_app_context = new GlobalAppContext(context);
                }
            }
        }
        return s_global_app_context;
    }
    public GlobalAppContext(Context context) {
        m_context = context;
    }
}
