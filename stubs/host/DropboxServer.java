/*
 * Stand-in for Dropbox's servers (api.dropboxapi.com, content.dropboxapi.com and the answer of the
 * www.dropbox.com sign-in page), which a run cannot reach. It answers, over plain HTTP on 127.0.0.1,
 * the API v2 calls that dropbox-core-sdk 3.1.5 makes for this app: users/get_current_account,
 * files/upload, files/list_folder, files/get_metadata and files/download. The app's Dropbox folder is a
 * folder on disk; an access token is good once the sign-in answer has issued it. DropboxUrlHandler
 * sends the SDK's https addresses here.
 */
package host;

import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class DropboxServer {
    private final HttpServer http;
    private final File folder;
    private final String displayName;
    private final String email;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private DropboxServer(File folder, String displayName, String email) throws IOException {
        this.folder = folder;
        this.displayName = displayName;
        this.email = email;
        folder.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dropbox-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Serves the account named displayName whose app folder is folder (made if missing). */
    public static DropboxServer start(File folder, String displayName, String email) throws IOException {
        return new DropboxServer(folder, displayName, email);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The sign-in page's answer once the user allows the app: from the page address the SDK's AuthActivity
     * opened (https://www.dropbox.com/1/connect?k=APP_KEY&state=...), the db-APP_KEY redirect that
     * carries a new access token, as the browser hands it back to AuthActivity.
     */
    public Intent answerSignIn(Intent pageIntent) {
        Uri page = pageIntent.getData();
        String token = UUID.randomUUID().toString();
        // Tokens live only in this server's set, so a new server refuses a token an earlier one
        // issued, whereas Dropbox keeps a token valid until it is revoked.
        tokens.add(token);
        Uri answer = new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:").appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", uid()).appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        return new Intent(Intent.ACTION_VIEW, answer);
    }

    private static final class ApiError extends Exception {
        final int status;
        final String body;

        ApiError(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }

        /** A route error (409) whose error is {".tag": "path", "path": {".tag": tag}} or, for uploads, a write failure. */
        static ApiError path(String tag, boolean upload) {
            String error = upload
                    ? "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"" + tag + "\"}},\"upload_session_id\":\"0\"}"
                    : "{\".tag\":\"path\",\"path\":{\".tag\":\"" + tag + "\"}}";
            return new ApiError(409, "{\"error_summary\":\"path/" + tag + "/..\",\"error\":" + error + "}");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] in = IOUtils.toByteArray(ex.getRequestBody());
            String route = ex.getRequestURI().getPath().replaceFirst("^/2/", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                throw new ApiError(401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            }
            String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String p = path(argHeader != null ? argHeader : new String(in, StandardCharsets.UTF_8));
            switch (route) {
                case "users/get_current_account":
                    reply(ex, account(), null);
                    break;
                case "files/get_metadata":
                    reply(ex, metadata(existing(p)), null);
                    break;
                case "files/list_folder":
                    reply(ex, listFolder(p), null);
                    break;
                case "files/upload":
                    reply(ex, upload(p, in), null);
                    break;
                case "files/download": {
                    File f = existing(p);
                    if (f.isDirectory()) {
                        throw ApiError.path("not_file", false);
                    }
                    reply(ex, FileUtils.readFileToByteArray(f), metadata(f));
                    break;
                }
                default:
                    throw new ApiError(400, "Unknown API function: \"" + route + "\"");
            }
        } catch (ApiError e) {
            byte[] body = e.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", e.body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(e.status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            byte[] body = ("Internal server error: " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, String json, String apiResult) throws IOException {
        reply(ex, json.getBytes(StandardCharsets.UTF_8), apiResult);
    }

    private static void reply(HttpExchange ex, byte[] body, String apiResult) throws IOException {
        if (apiResult != null) {
            ex.getResponseHeaders().set("Dropbox-API-Result", apiResult);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private String account() {
        String[] parts = displayName.split(" ", 2);
        StringBuilder initials = new StringBuilder();
        for (String part : displayName.split(" ")) {
            if (!part.isEmpty()) initials.append(part.charAt(0));
        }
        return "{\"account_id\":\"dbid:" + String.format(Locale.ROOT, "%035d", Long.parseLong(uid())) + "\""
                + ",\"name\":{\"given_name\":" + json(parts[0]) + ",\"surname\":" + json(parts.length > 1 ? parts[1] : "")
                + ",\"familiar_name\":" + json(parts[0]) + ",\"display_name\":" + json(displayName)
                + ",\"abbreviated_name\":" + json(initials.toString()) + "}"
                + ",\"email\":" + json(email) + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\""
                + ",\"referral_link\":\"https://db.tt/" + uid() + "\",\"is_paired\":false"
                + ",\"account_type\":{\".tag\":\"basic\"}"
                + ",\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"" + uid() + "\",\"home_namespace_id\":\"" + uid() + "\"}}";
    }

    /** The folder's entries, not those of its subfolders. */
    private String listFolder(String p) throws ApiError {
        // Only the path is read from the argument, so recursive and limit are ignored, while
        // Dropbox honours both.
        File dir = p.isEmpty() ? folder : existing(p);
        if (!dir.isDirectory()) {
            throw ApiError.path("not_folder", false);
        }
        File[] entries = dir.listFiles();
        Arrays.sort(entries);
        StringBuilder out = new StringBuilder("{\"entries\":[");
        for (int i = 0; i < entries.length; i++) {
            out.append(i > 0 ? "," : "").append(metadata(entries[i]));
        }
        // Every listing comes back in one page with has_more false and a cursor built from the
        // path. A list_folder/continue call, which Dropbox serves for further pages, falls to the
        // unknown-route error here.
        return out.append("],\"cursor\":").append(json("cursor" + p)).append(",\"has_more\":false}").toString();
    }

    /** Upload in "add" mode, as UploadBuilder.uploadAndFinish sends it: an existing file with other content is a conflict. */
    private String upload(String p, byte[] data) throws ApiError, IOException {
        File target = resolve(p);
        if (target.isDirectory()) {
            throw ApiError.path("folder", true);
        }
        // The autorename field is ignored, so a different file at the path is always a conflict.
        // Dropbox would instead pick a new name when autorename is true.
        if (target.isFile()) {
            if (!Arrays.equals(FileUtils.readFileToByteArray(target), data)) {
                throw ApiError.path("file", true);
            }
            return metadata(target);
        }
        FileUtils.writeByteArrayToFile(target, data);
        return metadata(target);
    }

    /** The file an existing path names, or a not_found route error. */
    private File existing(String p) throws ApiError {
        File f = resolve(p);
        if (!f.exists()) {
            throw ApiError.path("not_found", false);
        }
        return f;
    }

    /** Dropbox paths start with "/" and name files case-insensitively. */
    private File resolve(String p) {
        File f = folder;
        for (String part : p.substring(1).split("/")) {
            File match = new File(f, part);
            String[] names = f.list();
            if (!match.exists() && names != null) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(part)) {
                        match = new File(f, name);
                    }
                }
            }
            f = match;
        }
        return f;
    }

    /** What the SDK's metadata parser requires, and the lower-case path the app looks files up by. */
    private String metadata(File f) {
        String lower = f.getAbsolutePath().substring(folder.getAbsolutePath().length())
                .replace(File.separatorChar, '/').toLowerCase(Locale.ROOT);
        String common = "\"name\":" + json(f.getName()) + ",\"id\":" + json("id:" + lower) + ",\"path_lower\":" + json(lower);
        if (f.isDirectory()) {
            return "{\".tag\":\"folder\"," + common + "}";
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = json(fmt.format(new Date(f.lastModified())));
        // Both times are the file's modification time here, while Dropbox keeps a client_modified
        // sent with the upload and sets server_modified when it stores the file.
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":" + time + ",\"server_modified\":" + time
                + ",\"rev\":\"" + String.format(Locale.ROOT, "%015x", f.lastModified()) + "\",\"size\":" + f.length() + "}";
    }

    private String uid() {
        // The uid comes from the e-mail's hash: the remainder modulo 1000000000 plus 1000000000
        // gives 1000000000 to 1999999999, so the same e-mail always yields the same ids. Dropbox
        // assigns ids that do not depend on the e-mail.
        return String.valueOf(Math.abs((long) email.hashCode()) % 1000000000L + 1000000000L);
    }

    /** The "path" field of the call's JSON argument. */
    private static String path(String arg) throws IOException {
        String path = null;
        JsonParser p = new JsonFactory().createParser(arg);
        if (p.nextToken() == JsonToken.START_OBJECT) {
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String key = p.getCurrentName();
                p.nextToken();
                if (key.equals("path")) path = p.getText();
                p.skipChildren();
            }
        }
        p.close();
        return path;
    }

    /** A JSON string; everything outside printable ASCII is escaped, so it can also go in a header. */
    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
