/*
 * Reads the device contacts from the contacts content provider and returns those that have both a
 * name and a valid mobile number. For each contact id from the first query, it queries that
 * contact's data rows and picks the name and phone rows by MIME type. It keeps the contact only if
 * both are present and the phone passes the mobile check. Each per-contact cursor is closed before
 * the next contact is read.
 */
package com.drarono.cheguwen.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.ValidateUtils;
import com.drarono.cheguwen.bean.SortContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录获取
 */
public class ContactReader {

    public static List<SortContact> readContacts(Context context) {
        Uri uri = Uri.parse("content://com.android.contacts/contacts");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{"_id"},
                null, null, null);
        List<SortContact> contactList = new ArrayList<SortContact>();
        while (cursor.moveToNext()) {
            SortContact contact = new SortContact();
            // 1、请求联系人的信息
            int contactId = cursor.getInt(0);
            contact.setContactId("0");
            // 2、请求电话信息
            Uri phoneUri = Uri.parse("content://com.android.contacts/contacts/"
                    + contactId + "/data");
            Cursor phoneCursor = resolver.query(
                    phoneUri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE}, null,
                    null, null);
            while (phoneCursor.moveToNext()) {
                // The projection's NUMBER column is named data1, so this column holds the row's
                // main value whatever its kind: a name, an email or a number.
                String content = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                String type = phoneCursor.getString(phoneCursor
                        .getColumnIndex("mimetype"));

                // Spaces are removed before the mobile check, so "123 456" becomes "123456".
                if(!TextUtils.isEmpty(content) && content.contains(" ")) {
                    content = content.replace(" ", "").trim();
                }

                if(!TextUtils.isEmpty(type) && type.contains(" ")) {
                    type = type.replace(" ", "").trim();
                }

                if ("vnd.android.cursor.item/name".equals(type)) { // 是姓名
                    contact.setName(content);
                } else if ("vnd.android.cursor.item/email_v2".equals(type)) { // 邮箱
                    LogUtil.debug(",email=" + content);
                } else if ("vnd.android.cursor.item/phone_v2".equals(type)) { // 是手机
                    // If a contact has several phone rows, the last one read is kept.
                    contact.setPhone(content);
                }

            }

            if(!TextUtils.isEmpty(contact.getName()) && !TextUtils.isEmpty(contact.getPhone()) && ValidateUtils.isMobile(contact.getPhone())) {
                contactList.add(contact);
            }

            phoneCursor.close();
        }
        cursor.close();
        return contactList;
    }
}
