/*
 * Builds IMAP connections to a Gmail account and uses them to list and upload backup messages.
 * Each upload turns a file from app storage into a MIME message sent from and to the account
 * owner. The file is attached and streamed as base64 by UriAttachmentSource, then appended to a
 * folder opened through ImapStore. Connection details come either from preferences, as an XOAUTH2
 * URL or a user and password URL, or from arguments passed in by the caller. When the server
 * rejects authentication, listMessages, sendBackup and uploadMessage run
 * GoogleAuthHelper.authorize() and call themselves again. listMessages fills shared list fields
 * that addMessageInfo appends to, so those lists must exist before the loop that calls it.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.filter.Base64;
import com.melletix.k9.mail.filter.Base64OutputStream;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMessageHelper;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.valvorio.smsbackuprestore.mail.ImapStore;
import com.valvorio.smsbackuprestore.mail.auth.AuthException;
import com.valvorio.smsbackuprestore.mail.auth.GoogleAuthHelper;
import com.valvorio.smsbackuprestore.mail.auth.OAuthClientConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GmailBackup {

	private Context context;
	private Activity activity;
	private AppUtils prefs;
	/**
	 * Filled by listMessages and addMessageInfo. messages gets a new list on every listMessages
	 * call, and the other three get new lists whenever the folder opens, so a MessageListing
	 * returned earlier keeps its own lists.
	 */
	private List<String> subjects;
	private List<Message> messages;
	private List<String> sizes;
	private List<String> dates;

	/**
	 * Public constructor
	 * 
	 * @param activity
	 *            Activity to keep a reference to
	 */
	public GmailBackup(Activity activity) {
		// Keeps the activity as the Context too, so both constructors read preferences and
		// directories the same way.
		this.context = activity;
		// Hold reference to original activity
		this.activity = activity;
		// Grab instance of preferences
		prefs = new AppUtils(activity);

		// Temporary directory for the mail library
		BinaryTempFileBody.setTempDirectory(context.getDir("mdroidappstmp", Context.MODE_PRIVATE));
	}

	/**
	 * Public constructor
	 * 
	 * @param context
	 *            Context of the calling service or activity
	 */
	public GmailBackup(Context context) {
		// This constructor leaves activity null. The temp directory below is set through a static
		// method, so it applies to every BinaryTempFileBody, not just this instance.
		this.context = context;
		// Grab instance of preferences
		prefs = new AppUtils(context);

		// Temporary directory for the mail library
		BinaryTempFileBody.setTempDirectory(context.getDir("mdroidappstmp", Context.MODE_PRIVATE));
	}

	/**
	 * A new ImapStore is built on every call from the URL that getAuthUrl() gives for the current
	 * preferences, so changed sign-in settings take effect on the next open.
	 */
	public ImapStore.ImapFolder openFolder(String folderName) throws MessagingException {

        return new ImapStore(context, getAuthUrl()).getFolder(folderName);
	}
    /**
     * Picks the sign-in method from the "server_authentication" preference, which defaults to
     * "xoauth". Any other value falls through to a user and password URL whose protocol, account
     * and host come from preferences.
     */
    protected String getAuthUrl() {
        String authType = AppUtils.getStringPref(context, "server_authentication", "xoauth");
        if (authType.contentEquals("xoauth")) {
            return buildAuthUrl(AuthType.XOAUTH2, "+ssl+",
                    AppUtils.getNamedStringPref(context, "credentials", "oauth2_user", null),
                    buildXoauthToken());
        } else {
            // URLEncoder writes a space as "+", so the password's "+" signs become "%20"; a
            // literal "+" was already encoded as "%2B" and is left alone. For example "my pass"
            // becomes "my+pass" and then "my%20pass".
            return String.format("imap%s://%s:%s@%s",
                    AppUtils.getStringPref(context, "server_protocol", "+ssl+"),
                    urlEncode(AppUtils.getCredential(context, "login_email", "myemail@gmail.com")),
                    urlEncode(AppUtils.getCredential(context, "login_password", "myPass")).replace("+", "%20"),
                    AppUtils.getStringPref(context, "server_address", "imap.gmail.com:993"));
        }
    }

    /**
     * Builds a Gmail IMAP URL that signs in with the given authentication type.
     *
     * @param authenticationType
     *            Authentication mechanism
     * @param protocol
     *            Protocol suffix of the URL scheme
     * @param name
     *            The user name
     * @param token
     *            The authentication token
     */
    private String buildAuthUrl(AuthType authenticationType,
                                String protocol, String name, String token) {
        return String.format("imap%s://%s:%s:%s@%s",
                protocol,
                authenticationType.name().toUpperCase(Locale.US),
                urlEncode(urlEncode(name)),
                urlEncode(urlEncode(token)),
                "imap.gmail.com:993");
    }

    /**
     * Like openFolder, but signs in with the given user and access token instead of the stored
     * preferences.
     */
    protected ImapStore.ImapFolder openFolderWithAuth(String name, String user, String token, String uri) throws MessagingException {
        return new ImapStore(context, buildXoauthUrl(user, token, uri)).getFolder(name);
    }
    protected String buildXoauthUrl(String name, String token, String uri) {
        // The token ends up after "auth=Bearer", so it must be the access token.
        return buildAuthUrl(AuthType.XOAUTH2, "+ssl+", name, encodeXoauthToken(name, token));
    }
    protected ImapStore.ImapFolder openFolderWithCredentials(String name, String protocol, String username, String password, String host) throws MessagingException {
        return new ImapStore(context, buildImapUrl(protocol, username, password, host)).getFolder(name);
    }
    /**
     * Same layout as the password branch of getAuthUrl, with every part supplied by the caller.
     */
    protected String buildImapUrl(String protocol, String username, String password, String host) {
        return String.format("imap%s://%s:%s@%s",
                protocol,
                urlEncode(username),
                urlEncode(password).replace("+", "%20"),
                host);
    }

    /**
     * Holds the four lists built by one listMessages call; the getters return the lists
     * themselves.
     */
    class MessageListing {
        List<String> subjects;
        List<String> sizes;
        List<String> dates;
        List<Message> messages;

        public void setSubjects(List<String> subjects) {
            this.subjects = subjects;
        }

        public void setSizes(List<String> sizes) {
            this.sizes = sizes;
        }

        public void setDates(List<String> dates) {
            this.dates = dates;
        }

        public void setMessages(List<Message> messages) {
            this.messages = messages;
        }

        public List<String> getSubjects() {
            return subjects;
        }

        public List<String> getSizes() {
            return sizes;
        }

        public List<String> getDates() {
            return dates;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }

	/**
	 * The folder path is the root folder preference, then "/", then folderName; for example a root
	 * of "SMS" and "Backups" give "SMS/Backups". A MessagingException gives null. After an
	 * authentication failure, a successful authorize() is followed by a fresh call whose result is
	 * returned.
	 */
	protected MessageListing listMessages(String folderName) {
 		// Add the root directory to the bare folder name to complete the path
 		String folderPath = prefs.getPrefString("gmail_root_folder", context.getString(R.string.root_folder)) + "/" + folderName;
        MessageListing messageListing = new MessageListing();
        // Replaced before the try, so the listing never carries messages from an earlier call.
        messages = new ArrayList<>();
 		try {

 			// Try to open the remote folder
            ImapStore.ImapFolder mFolder;
            mFolder = openFolder(folderPath);

            // Check to make sure we were able to open it
 			if (mFolder != null) {
                messages.addAll(mFolder.getMessages(200, false, null));
                // Caps the loop at 200, so at most 200 messages get subject, size and date
                // entries.
                int smallest = Math.min(messages.size(), 200);
                subjects = new ArrayList<>();
                sizes = new ArrayList<>();
                dates = new ArrayList<>();
                for (int i = 0; i < smallest; i++) {
                    // A message whose envelope fetch fails adds nothing, so the three info lists
                    // can be shorter than messages and their indexes then no longer line up with
                    // it.
                    addMessageInfo(messages.get(i));
                }
 			}
 		} catch (AuthenticationFailedException e) {

 		    // If authorize() throws AuthException the result is null. Otherwise the retry reopens
 		    // the folder through openFolder, which rereads the sign-in preferences.
 		    GoogleAuthHelper authHelper = new GoogleAuthHelper(context, new OAuthClientConfig("YOUR_CLIENT_ID.apps.googleusercontent.com"));
 		    try {
 		        authHelper.authorize();
                // The caller gets the retry's listing, or null if the retry failed too.
                return listMessages(folderName);
 		    } catch (AuthException ae) {
 		        return null;
 		    }

 		} catch (MessagingException e) {
            return null;
        }
            messageListing.setSubjects(subjects);
            messageListing.setSizes(sizes);
            messageListing.setDates(dates);
            messageListing.setMessages(messages);
		return messageListing;
	}

    /**
     * Fetches the ENVELOPE item first so header data such as the subject and date is loaded before
     * it is read. It must only run after listMessages has created the subjects, sizes and dates
     * lists.
     */
    private void addMessageInfo(Message msg) {
        try {
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            msg.getFolder().fetch(Arrays.asList(msg), fp,  null);
            subjects.add(msg.getSubject());
            // Estimated size before base64 encoding
            sizes.add(String.valueOf((int) (((float) msg.getSize() / 1.37))));
            dates.add(msg.getInternalDate().toString());
        } catch (MessagingException e) {
            // Skip messages whose envelope can't be fetched
        }

    }
	/**
	 * Uploads a backup file of the given type to its Gmail folder.
	 * 
	 * @param type
	 *            Backup type: html, db, txt or csv
	 * @param name
	 *            Subject and attachment name
	 */
	public boolean sendBackup(String type, String name) {
		Message message = null;
		ImapStore.ImapFolder mFolder = null;

		// Only "html", "db", "txt" and "csv" choose a subfolder. With any other type, subfolder
		// stays empty and the path ends in "/", for example "SMS/".
		String folderPath = prefs.getPrefString("gmail_root_folder", context.getString(R.string.root_folder));
		String subfolder = "";

		if (type.contentEquals("html")) {
			subfolder = prefs.getPrefString("gmail_html_folder", context.getString(R.string.html_folder));
		}
		if (type.contentEquals("db")) {
			subfolder = prefs.getPrefString("gmail_backups_folder", context.getString(R.string.backups_folder));
		}
		if (type.contentEquals("txt")) {
			subfolder = prefs.getPrefString("gmail_txt_backups", context.getString(R.string.text_folder));
		}

		if (type.contentEquals("csv")) {
			subfolder = prefs.getPrefString("gmail_csv_backups", context.getString(R.string.csv_folder));
		}

		folderPath += "/" + subfolder;

		try {
			// The message is built before any folder is opened, so a MessagingException here
			// returns false without connecting.
			message = createBackupMessage(type, name);
		} catch (MessagingException e1) {
			return false;
		}

		try {
			mFolder = openFolder(folderPath);

			if (mFolder != null) {
                ArrayList<Message> messages = new ArrayList<>();
                messages.add(message);
                mFolder.appendMessages(messages);
            }
		} catch (AuthenticationFailedException e) {
        	// Perform a new authorization request
        	GoogleAuthHelper authHelper = new GoogleAuthHelper(context, new OAuthClientConfig("YOUR_CLIENT_ID.apps.googleusercontent.com"));
            try {
                authHelper.authorize();
                // The retry rebuilds the message from scratch and returns its own result.
                return sendBackup(type, name);
            } catch (AuthException ae) {
                return false;
            }
        } catch (MessagingException e) {
			return false;
		}

		if (mFolder != null) {
			mFolder.close();
		}

		// False is returned only from the failure handlers above.
		return true;
	}

    /**
     * Uploads a file from the app's files directory to folderName, signing in with the XOAUTH2
     * user and token passed in; uri is only handed on to openFolderWithAuth. Building, opening or
     * appending failures return false.
     */
    protected boolean uploadMessage(String filename, String subject, String user, String token, String uri, String folderName, String markAsRead) {
        Message message = null;
        ImapStore.ImapFolder mFolder = null;
        try {
            message = createMessageFromFile(filename, subject, user, markAsRead);
        } catch (MessagingException e1) {
            return false;
        }

        try {
            mFolder = openFolderWithAuth(folderName, user, token, uri);
            if (mFolder != null) {
                ArrayList<Message> messages = new ArrayList<>();
                messages.add(message);
                mFolder.appendMessages(messages);
            }
        } catch (AuthenticationFailedException e) {
            // Perform a new authorization request
            GoogleAuthHelper authHelper = new GoogleAuthHelper(context, new OAuthClientConfig("YOUR_CLIENT_ID.apps.googleusercontent.com"));
            try {
                authHelper.authorize();
                // The retry signs in with the token that authorize() just stored
                return uploadMessage(filename, subject, user,
                        AppUtils.getCredential(context, "oauth2_token", token), uri, folderName, markAsRead);
            } catch (AuthException ae) {
                return false;
            }
        } catch (MessagingException e) {
            return false;
        }

        if (mFolder != null) {
            mFolder.close();
        }

        return true;
    }
    /**
     * Password counterpart of uploadMessage. It catches only MessagingException and has no
     * re-authorization step.
     */
    protected boolean uploadMessageWithAuth(String filename, String subject, String protocol, String user, String password, String host, String folderName, String markAsRead) {
        Message message = null;
        ImapStore.ImapFolder mFolder;
        try {
            message = createMessageFromFile(filename, subject, user, markAsRead);
        } catch (MessagingException e1) {
            return false;
        }
        try {
            mFolder = openFolderWithCredentials(folderName, protocol, user, password, host);

            if (mFolder != null) {
                ArrayList<Message> messages = new ArrayList<>();
                messages.add(message);
                mFolder.appendMessages(messages);

            }
        } catch (MessagingException e) {
            return false;
        }

        if (mFolder != null) {
            mFolder.close();
        }
        return true;
    }

	/**
	 * Create a message addressed to the account itself, with the backup file
	 * of the given type as attachment
	 * 
	 * @param type
	 *            Backup type: html, db, txt or csv
	 * 
	 * @param name
	 *            Subject and attachment name
	 */
	protected Message createBackupMessage(String type, String name) throws MessagingException {
		// The sender is the "oauth2_user" preference, or the stored "login_email" credential when
		// that is empty, so the backup goes from the account to itself.
		String gmailUser = AppUtils.getStringPref(context, "oauth2_user", "");
        if (gmailUser.contentEquals(""))
		    gmailUser = AppUtils.getCredential(context, "login_email", "");

        Message msg = new MimeMessage();
		msg.setSubject(name);

        msg.setFrom(new Address(gmailUser));
        msg.setRecipient(Message.RecipientType.TO, new Address(gmailUser));

		// The SEEN flag is set only when "gmail_mark_as_read" is true; it defaults to false.
		boolean markAsRead = AppUtils.getBooleanPref(context, "gmail_mark_as_read", false);

		if (markAsRead)
			msg.setFlag(Flag.SEEN, true);

		MimeMultipart multipart = new MimeMultipart();

		BodyPart bodyPart = null;

		// Each type maps to one fixed file: the HTML, text or CSV export in the files directory,
		// or the "smsbackup" database. Every part is declared text/plain, whatever the file holds.
		if (type.contentEquals("html")) {
			Uri u = Uri.parse("file://" + new File(context.getFilesDir(), "SMS_Export.html"));
			bodyPart = new MimeBodyPart(new UriAttachmentSource(u, context), "text/plain");
		}

		if (type.contentEquals("db")) {
			Uri u = Uri.parse("file://" + new File(context.getDatabasePath("smsbackup").toString()));
			bodyPart = new MimeBodyPart(new UriAttachmentSource(u, context), "text/plain");
		}
		if (type.contentEquals("txt")) {

			Uri u = Uri.parse("file://" + new File(context.getFilesDir(), "SmsBackup.txt"));
			bodyPart = new MimeBodyPart(new UriAttachmentSource(u, context), "text/plain");

		}
		if (type.contentEquals("csv")) {

			Uri u = Uri.parse("file://" + new File(context.getFilesDir(), "SmsBackup.csv"));
			bodyPart = new MimeBodyPart(new UriAttachmentSource(u, context), "text/plain");

		}

        // Sets a content type that carries the attachment name; for example name "backup.txt"
        // gives text/plain;\n name="backup.txt".
        bodyPart.setHeader("Content-Type", String.format("%s;\n name=\"%s\"", "text/plain", name));

		// Declares base64 because UriAttachmentSource.writeTo encodes the file bytes as base64
		// while writing them.
		bodyPart.setHeader("Content-Transfer-Encoding", "base64");
		bodyPart.setHeader("Content-Disposition", "attachment");

		multipart.addBodyPart(bodyPart);

        MimeMessageHelper.setBody(msg, multipart);

		return msg;
	}

    /**
     * Create a message with a file from the app's files directory as attachment
     *
     * @param filename
     *            Attached file, also the attachment name
     *
     * @param subject
     *            Subject line
     *
     * @param recipient
     *            Sender and recipient address
     *
     * @param markAsRead
     *            "true" to mark the message as read
     */
    protected Message createMessageFromFile(String filename, String subject, String recipient, String markAsRead) throws MessagingException {
        // Unlike createBackupMessage, every value comes from arguments and the recipient is also
        // the sender. markAsRead is compared to "true" exactly, so "TRUE" or "yes" leave the SEEN
        // flag unset.
        Message msg = new MimeMessage();
        msg.setSubject(subject);

        msg.setFrom(new Address(recipient));
        msg.setRecipient(Message.RecipientType.TO, new Address(recipient));

        if (markAsRead.contentEquals("true"))
            msg.setFlag(Flag.SEEN, true);

        MimeMultipart multipart = new MimeMultipart();

        // filename is resolved against the files directory. The file is only opened when the body
        // is written, so a missing file shows up then as an empty attachment.
        Uri u = Uri.parse("file://" + new File(context.getFilesDir(), filename));
        BodyPart bodyPart = new MimeBodyPart(new UriAttachmentSource(u, context), "text/plain");

        bodyPart.setHeader("Content-Type", String.format("%s;\n name=\"%s\"", "text/plain", filename));

        bodyPart.setHeader("Content-Transfer-Encoding", "base64");
        bodyPart.setHeader("Content-Disposition", "attachment");

        multipart.addBodyPart(bodyPart);

        MimeMessageHelper.setBody(msg, multipart);

        return msg;
    }

    /**
     * URL-encodes a given value
     *
     * @param value
     *            The value to be encoded, null gives an empty string
     *
     * @return The encoded value
     */
    private static String urlEncode(String value) {
        try {
            // A null value becomes an empty string, so a missing user name leaves that URL segment
            // empty. UTF-8 is a charset every Java platform supports, so the RuntimeException is
            // not expected.
            return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the SASL XOAUTH2 string from the "credentials" preference store: "user=" and the
     * name, a \001 separator, "auth=Bearer " and the token, then two \001 bytes, all
     * base64-encoded. A missing value appears as the text "null" because the strings are joined
     * directly.
     */
    private String buildXoauthToken() {
        String oauth2_userStr = AppUtils.getNamedStringPref(context, "credentials", "oauth2_user", null);
        String oauth2_tokenStr = AppUtils.getNamedStringPref(context, "credentials", "oauth2_token", null);
        String oauthStringRaw = "user=" + oauth2_userStr + "\001auth=Bearer " + oauth2_tokenStr + "\001\001";
        String encodedString = "";
        try {
            encodedString = new String(Base64.encodeBase64(oauthStringRaw
                    .getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return encodedString;
    }

    private String encodeXoauthToken(String username, String token) {
        String oauthStringRaw = "user=" + username + "\001auth=Bearer " + token + "\001\001";
        String encodedString = "";
        try {
            encodedString = new String(Base64.encodeBase64(oauthStringRaw
                    .getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return encodedString;
    }

    /**
     * Body that streams a file URI through the content resolver. It reopens the URI on every
     * writeTo call, so the same message can be written more than once.
     */
    private static class UriAttachmentSource implements Body {
        private Uri uri;
        private Context context;

        public UriAttachmentSource(Uri uri, Context context) {
            this.context = context;
            this.uri = uri;
        }

        // Opens the file, or an empty stream if it can't be found
        public InputStream getInputStream() {
            try {
                return context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                // A missing file yields an empty stream, so the upload goes ahead with an empty
                // attachment instead of failing.
                return new ByteArrayInputStream(new byte[0]);
            }
        }

        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            InputStream in = getInputStream();
            // Wraps the target stream so the bytes copied from the file come out base64-encoded.
            Base64OutputStream base64Output = new Base64OutputStream(outputStream);

            org.apache.commons.io.IOUtils.copy(in, base64Output);
            // Closing the encoder flushes the last partial group and its padding; without it the
            // final bytes of the file could be lost.
            base64Output.close();
        }

        /**
         * Does nothing: the output is always base64, so a requested charset has no effect.
         */
        @Override
        public void setEncoding(String charsetName) {
        }
    }
}
