/*
 * Builds a lookup from normalized phone numbers to contact display names by reading every phone
 * row of the contacts provider, and normalizes message addresses into the same form. Numbers are
 * reduced to digits, with one leading plus kept when the raw value had a plus anywhere, so map
 * keys and normalized addresses can be compared directly.
 */
package com.valvorio.smsbackuprestore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactNameMap {
	private ContentResolver resolver;
	ContactNameMap(Context context) {
		resolver = context.getContentResolver();
	}
	/**
	 * Returns the number-to-name map. A later row with the same normalized number overwrites an
	 * earlier one, and an exception stops the scan and returns what was gathered so far.
	 */
	protected ContentValues loadContactNames() {
		ContentValues contactList = new ContentValues();
		Cursor cursor = null;
		String[] columns = new String[] {
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		};
		String sortOrder = "_id";
        try { 
        	cursor = resolver.query(
        			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        			columns,
        			null,
        			null,
        			sortOrder
        			);
        	if (cursor.getCount() != 0) {
        		cursor.moveToFirst();
        		do {
        			String number = cursor.getString(
        					cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        			if (number != null) {
        				String name = cursor.getString(
        						cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        				// For example "+1 (555) 123-4567" becomes "+15551234567", and "555-1234"
        				// becomes "5551234".
        				if (number.contains("+"))
        					number = "+" + number.replaceAll("[^0-9]","");
        				else
        					number = number.replaceAll("[^0-9]","");
        				contactList.put(number, name);
        			}	
        		} 
        		while (cursor.moveToNext());
        	}
        	else {
        		contactList.put("", "");
        	}
        }
        catch (Exception e) {
        } finally {
			if (cursor != null) {
				cursor.close();
			}
        }
        return contactList;
	}
	/**
	 * Values with '@' only lose whitespace. Values with digits and no letters become digits, with
	 * a leading plus if one was present. Values with both letters and digits, or with no digits,
	 * are returned unchanged. Null becomes an empty string.
	 */
	protected String normalizeAddress(String address) {
		String normalized;
		if (address == null) 
			normalized = "";
		else {
			if (1 + address.indexOf('@') > 0) {
				normalized = address.replaceAll("\\s+","");
			}
			else if (address.matches(".*\\d.*")) {
				if (!(address.matches(".*\\d.*")) 
						|| !(address.matches(".*[a-zA-Z].*"))) {
					normalized = address.replaceAll("[^0-9]","");
					if (address.contains("+"))
						normalized = "+" + normalized;
				}
				else
				normalized = address;
			}
			else {
				normalized = address;
			}
		}
		return normalized;	
	}
}
