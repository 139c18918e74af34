/*
 * Reads the SMS backup database to build two views of it: conversation addresses paired with
 * display names, and HTML-formatted lines for messages that match a search query. Each of the two
 * methods opens its own database handle, loads a fresh contact-name cache into the shared fields
 * and resolves addresses through resolveContactName against that cache. It then clears the cache
 * and closes the cursor and database in a finally block. Failures are absorbed and turned into
 * placeholder arrays rather than thrown.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.Map;

public class ContactRepository
{
    /**
     * The database handle, contact lookup and name cache are reassigned on every load or search
     * call; nameCache maps addresses to contact names and must be loaded before resolveContactName
     * reads it.
     */
    private SmsBackupDatabase database;
    private ContactNameMap contacts;
    private ContentValues nameCache;
    private Context context;
    /**
     * Date pattern for message and backup timestamps in search results, fixed when the repository
     * is constructed.
     */
    private String dateFormat;

    ContactRepository(Activity context)
    {
        this.context = context;
        this.dateFormat = new AppUtils(context).getListDateFormat();
    }
    /**
     * Returns parallel arrays in which names[i] is the display name for addresses[i], falling back
     * to the raw address when no contact matches. An empty table or any exception yields
     * one-element arrays holding an empty string.
     */
    protected ContactListing loadConversations()
    {
        int parseIndex = 0;
        ContactListing listing = new ContactListing();
        Cursor cursor = null;
        String[] addresses;
        String[] names;
        try {
            database = new SmsBackupDatabase(context);
            database.openDatabase();
            cursor = database.getSmsAddresses();
            contacts = new ContactNameMap(context);
            nameCache = contacts.loadContactNames();

            if (cursor.getCount() != 0)
            {
                // At most 2000 conversations are loaded
                if (cursor.getCount() < 2000)
                {
                    // Sizes the arrays to the row count capped at 2000, so 150 rows give 150 slots
                    // and 5000 rows give 2000.
                    names = new String[cursor.getCount()];
                    addresses = new String[cursor.getCount()];
                }
                else
                {
                    names = new String[2000];
                    addresses = new String[2000];
                }
            }
            else
            {
                cursor.close();
                listing.setAddresses(new String[]{""});
                listing.setNames(new String[]{""});
                return listing;
            }
            do {
                String address = cursor.getString(0);
                if (address != null) {
                    // The normalized form is used only for the lookup; the address stored in
                    // addresses stays as read from the cursor.
                    String name = resolveContactName(contacts.normalizeAddress(address));
                    if (name.contentEquals("")) name = address;

                    names[parseIndex] = name;
                    addresses[parseIndex++] = address;
                    // Stops as soon as the 2000th address is stored, so the capped arrays are
                    // never overrun even when more rows remain.
                    if (parseIndex == 2000) {
                        nameCache.clear();
                        listing.setAddresses(addresses);
                        listing.setNames(names);
                        return listing;
                    }
                }
            }while (cursor.moveToNext());

            nameCache.clear();
            listing.setAddresses(addresses);
            listing.setNames(names);
        }
        catch (Exception e)
        {
            // Any failure, including one partway through the loop, discards partial results and
            // returns the same placeholder as an empty table.
            listing.setAddresses(new String[]{""});
            listing.setNames(new String[]{""});
        }
        finally {
            try
            {
                if (cursor != null) cursor.close();
                if (database != null) database.closeDatabase();
            }
            catch (Exception ignored) { }
        }
        return listing;
    }
    /**
     * Returns one HTML-formatted line per matching message. If the database cannot be opened, it
     * returns the single entry "DBLocked". With no matches it returns one no-results message and
     * sets searchResultCount to 0; otherwise searchResultCount is set to the number of results. On an
     * exception that field is left unchanged.
     */
    protected String[] searchMessages(String query)
    {
        String[] filteredResults;
        Cursor cursor = null;
        try {
            database = new SmsBackupDatabase(context);
            if (database.openDatabase() == null)
            {
                filteredResults = new String[1];
                filteredResults[0] = "DBLocked";
                return filteredResults;
            }
            cursor = database.getSmsJoinedBackups(query);
            contacts = new ContactNameMap(context);
            nameCache = contacts.loadContactNames();

            if (cursor.getCount() != 0)
            {
                // Holds one result line per row; the loop breaks when moveToNext fails, at which
                // point i equals the array length.
                filteredResults = new String[cursor.getCount()];
                int i = 0;
                String name = "";
                do {
                    // The label defaults to the sent text, so every type other than 1 is labelled
                    // as sent.
                    String typeLabel = context.getString(R.string.sent)+": ";
                    String phoneNumber = cursor.getString(0);
                    String body = cursor.getString(1);
                    // Column 5 is the backup's name, which is optional, shown before the backup date.
                    String backupName = cursor.getString(5);
                    if (backupName == null) backupName = "";
                    else backupName = backupName + " &nbsp ";
                    String subtitle;
                    String bodyColor;

                    if (phoneNumber != null) {
                        name = resolveContactName(contacts.normalizeAddress(phoneNumber));
                        // Columns 2 and 4 are parsed as millisecond timestamps and formatted with
                        // dateFormat; the subtitle closes the bold and small tags opened by the
                        // result line and adds a grey backup line.
                        subtitle = DateFormat.format(dateFormat, Long.valueOf(cursor.getString(2)))
                                + "</b></small></font><br><font color='#707070'><small>Backup: " + backupName
                                + DateFormat.format(dateFormat, Long.valueOf(cursor.getString(4)))
                                + "</small></font>";
                        // Type 2 is a sent message
                        if (cursor.getString(3).contentEquals("2")) {
                            name = context.getString(R.string.me);
                            bodyColor = "#175B73";
                        }
                        else bodyColor = "#212121";
                        // Type 1 is a received message
                        if (cursor.getString(3).contentEquals("1"))
                            typeLabel = context.getString(R.string.received) + ": ";
                        // Keeps the first non-draft address seen as the selected number, but only
                        // while none has been chosen yet.
                        if (SmsConstants.selectedNumber == null) SmsConstants.selectedNumber = phoneNumber;
                    }
                    else {
                        // A null address marks a draft: the draft label replaces both the sender
                        // and the subtitle, with no type label or contact name.
                        phoneNumber = context.getString(R.string.draft_message);
                        subtitle = context.getString(R.string.draft_message);
                        typeLabel = "";
                        bodyColor = "#4D081E";
                        name = "";
                    }
                    // A resolved name, or the me label for sent messages, replaces the raw number
                    // as the displayed sender.
                    if (!name.contentEquals("")) phoneNumber = name;
                    filteredResults[i++] = "<font color='#1A1A1A'><b>" + phoneNumber + ": </b></font><font color='" + bodyColor + "'>"
                            + body + "</font><br><font color='#222323'><small><b>" + typeLabel + subtitle;
                    if (!cursor.moveToNext())
                    {
                        SmsConstants.searchResultCount = i;
                        break;
                    }
                    name = phoneNumber;
                }while (true);
            }
            else
            {
                filteredResults = new String[1];
                filteredResults[0] = context.getString(R.string.search_no_results)+". "+context.getString(R.string.search_try_another);
                SmsConstants.searchResultCount = 0;
            }
            nameCache.clear();
        }
        catch (Exception e)
        {
            filteredResults = new String[1];
            filteredResults[0] = context.getString(R.string.search_no_results)+". "+context.getString(R.string.search_try_another);
        }
        finally {
            try
            {
                if (cursor != null) cursor.close();
                if (database != null) database.closeDatabase();
            }
            catch (Exception ignored) { }
        }
        return filteredResults;
    }
    /**
     * Returns the cached name for an address, or the address itself when nothing matches.
     * Addresses containing @ or no digit are returned unchanged. Otherwise an exact key match
     * wins; failing that, for addresses longer than seven characters, the last seven characters
     * are compared with the last seven of each key, and the first hit is used. For example,
     * +15551234567 matches key 5551234567 through 1234567.
     */
    private String resolveContactName(String address)
    {
        String cached = "";
        try {
            if (address == null) return "";
            if (address.indexOf('@') >= 0 || !address.matches(".*\\d.*"))
                return address;

            cached = nameCache.getAsString(address);
            if (cached != null) return cached;

            String matched = null;
            // Fall back to matching the last seven characters of the number
            if (address.length() > 7) {
                for (Map.Entry<String, Object> entry : nameCache.valueSet()) {
                    try {
                        // Keys shorter than seven characters make substring throw; the inner catch
                        // skips that key and keeps scanning.
                        if (address.substring(address.length() - 7).contains(entry.getKey().substring(entry.getKey().length() - 7))) {
                            matched = (String) entry.getValue();
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return (matched == null) ? address : matched;
        } catch (Exception ignore) {
            // On an unexpected failure, returns the result of the exact lookup: empty if the
            // failure came before that lookup, null if the lookup missed.
            return cached;
        }
    }
    class ContactListing
    {
        String[] names;
        String[] addresses;
        public void setNames(String[] names) { this.names = names; }
        public void setAddresses(String[] addresses) { this.addresses = addresses; }
        public String[] getNames() { return names; }
        public String[] getAddresses() { return addresses; }
    }
}
