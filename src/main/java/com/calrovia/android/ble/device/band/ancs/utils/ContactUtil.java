/*
 * Resolves a phone number to a contact display name through the contacts content provider. The
 * one-argument form uses the application-wide context and returns the number itself when no name
 * is found. The two-argument form returns an empty string in that case.
 */
package com.calrovia.android.ble.device.band.ancs.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

public class ContactUtil {


    /**
     * 根据联系人获取姓名
     */
    public static String getContactNameByNumber(String number) {
        String name = getContactNameByNumber(ApplicationContext.context, number);
        if (null == name || name.length() == 0) {
            name = number;
        }
        return name;

    }

    public static String getContactNameByNumber(Context context, String number) {
        String name =  "";
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { "_id", "display_name" };
        try {
            // The number is URL-encoded into the PhoneLookup filter path. If building or running
            // this query throws, the legacy Contacts.Phones filter is tried with the same
            // projection. If that also fails, the cursor stays null and the result is "".
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = contentResolver.query(uri, projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
                cursor = contentResolver.query(uri, projection, null, null, null);
            } catch (Exception e2) {
                Log.e(EventType.NOR, Optional.ofNullable(e2.getMessage()).orElse("NPE"));
            }
        }
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Column 1 is display_name from the projection, and only the first matching row is
                // used. A query with no rows leaves the name as "".
                name = cursor.getString(1);
            }
            cursor.close();
        }

        return name;

    }
    
}
