/*
 * Tracks which item ids have been read in a private SharedPreferences file. Each id is stored
 * under the file name, an underscore and the id, with the id itself as the value. Marking,
 * unmarking and clearing each commit synchronously and return whether the write succeeded.
 */
package com.elvinor.wyscoutsocial.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ReadListCache
{

    public static boolean clearReadList(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences( "READ_LIST_CACHE", Context.MODE_PRIVATE );
        SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
        prefsPrivateEditor.clear();
        return prefsPrivateEditor.commit();
    }

    public static boolean markAsRead(String id, Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences( "READ_LIST_CACHE", Context.MODE_PRIVATE );
        SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
        prefsPrivateEditor.putString( "READ_LIST_CACHE"+ "_" +id, id );
        return prefsPrivateEditor.commit();
    }

    public static boolean isRead(String id, Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences( "READ_LIST_CACHE", Context.MODE_PRIVATE );
        // A missing key reads as an empty string, so an id that was never marked compares unequal
        // and counts as unread.
        String storedItem = sharedPrefs.getString( "READ_LIST_CACHE"+ "_" +id, "" );
        return storedItem.equals( id );
    }

    public static boolean unmarkAsRead(String id, Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences( "READ_LIST_CACHE", Context.MODE_PRIVATE );
        SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
        prefsPrivateEditor.remove( "READ_LIST_CACHE"+ "_" +id );
        return prefsPrivateEditor.commit();
    }
}
