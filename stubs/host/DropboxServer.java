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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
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
        if (page == null || !"www.dropbox.com".equals(page.getHost()) || !page.getPath().endsWith("/connect")
                || page.getQueryParameter("k") == null || page.getQueryParameter("state") == null) {
            throw new IllegalArgumentException("not a Dropbox sign-in page: " + page);
        }
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String token = hex(raw);
        tokens.add(token);
        Uri answer = new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:").appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", uid()).appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        return new Intent(Intent.ACTION_VIEW, answer);
    }

    // ---- HTTP ----

    private static final class ApiError extends Exception {
        final int status;
        final String body;

        ApiError(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }

        /** A route error (409) whose error is {".tag": tag, tag: {".tag": reason}} or, for uploads, a write failure. */
        static ApiError path(String tag, String reason, boolean upload) {
            String error = upload
                    ? "{\".tag\":\"path\",\"reason\":{\".tag\":\"" + tag + "\"" + (reason == null ? "" : ",\"" + tag
                    + "\":{\".tag\":\"" + reason + "\"}") + "},\"upload_session_id\":\"" + hex(new byte[8]) + "\"}"
                    : "{\".tag\":\"path\",\"path\":{\".tag\":\"" + tag + "\"}}";
            return new ApiError(409, "{\"error_summary\":\"path/" + tag + "/" + (reason == null ? "" : reason + "/")
                    + "..\",\"error\":" + error + "}");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] in = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            boolean content = path.startsWith("/content/");
            String route = path.replaceFirst("^/(api|content)/2/", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new ApiError(405, "Method not allowed");
            }
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                throw new ApiError(401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            }
            if (content != (route.equals("files/upload") || route.equals("files/download"))) {
                throw new ApiError(400, "Error in call to API function \"" + route + "\": wrong host for this function");
            }
            Map<String, Object> arg = parse(content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(in, StandardCharsets.UTF_8));
            switch (route) {
                case "users/get_current_account":
                    reply(ex, 200, account().getBytes(StandardCharsets.UTF_8), null);
                    break;
                case "files/get_metadata": {
                    String p = string(arg, "path");
                    if (p.isEmpty()) {
                        throw new ApiError(400, "Error in call to API function \"files/get_metadata\": request body: path: The root folder is unsupported.");
                    }
                    File f = existing(p, false);
                    reply(ex, 200, metadata(f, true).getBytes(StandardCharsets.UTF_8), null);
                    break;
                }
                case "files/list_folder":
                    reply(ex, 200, listFolder(arg).getBytes(StandardCharsets.UTF_8), null);
                    break;
                case "files/upload":
                    reply(ex, 200, upload(arg, in).getBytes(StandardCharsets.UTF_8), null);
                    break;
                case "files/download": {
                    File f = existing(string(arg, "path"), false);
                    if (f.isDirectory()) {
                        throw ApiError.path("not_file", null, false);
                    }
                    reply(ex, 200, readAll(new FileInputStream(f)), metadata(f, false));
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

    private static void reply(HttpExchange ex, int status, byte[] body, String apiResult) throws IOException {
        if (apiResult != null) {
            ex.getResponseHeaders().set("Dropbox-API-Result", apiResult);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // ---- routes ----

    private String account() {
        String[] parts = displayName.split(" ", 2);
        StringBuilder initials = new StringBuilder();
        for (String part : displayName.split(" ")) {
            if (!part.isEmpty()) initials.append(part.charAt(0));
        }
        return "{\"account_id\":" + json("dbid:" + hex(sha256(email.getBytes(StandardCharsets.UTF_8))).substring(0, 35))
                + ",\"name\":{\"given_name\":" + json(parts[0]) + ",\"surname\":" + json(parts.length > 1 ? parts[1] : "")
                + ",\"familiar_name\":" + json(parts[0]) + ",\"display_name\":" + json(displayName)
                + ",\"abbreviated_name\":" + json(initials.toString()) + "}"
                + ",\"email\":" + json(email) + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\""
                + ",\"referral_link\":\"https://db.tt/" + uid() + "\",\"is_paired\":false"
                + ",\"account_type\":{\".tag\":\"basic\"}"
                + ",\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"" + uid() + "\",\"home_namespace_id\":\"" + uid() + "\"}}";
    }

    private String listFolder(Map<String, Object> arg) throws ApiError, IOException {
        String p = string(arg, "path");
        if (p.equals("/")) {
            throw new ApiError(400, "Error in call to API function \"files/list_folder\": request body: path: Specify the root folder as an empty string rather than as \"/\".");
        }
        File dir = existing(p, true);
        if (!dir.isDirectory()) {
            throw ApiError.path("not_folder", null, false);
        }
        List<File> entries = new ArrayList<>();
        collect(dir, Boolean.TRUE.equals(arg.get("recursive")), entries);
        StringBuilder out = new StringBuilder("{\"entries\":[");
        for (int i = 0; i < entries.size(); i++) {
            out.append(i > 0 ? "," : "").append(metadata(entries.get(i), true));
        }
        return out.append("],\"cursor\":").append(json("AA" + hex(p.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))))
                .append(",\"has_more\":false}").toString();
    }

    private static void collect(File dir, boolean recursive, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            out.add(child);
            if (recursive && child.isDirectory()) collect(child, true, out);
        }
    }

    private String upload(Map<String, Object> arg, byte[] data) throws ApiError, IOException {
        String p = string(arg, "path");
        Object modeArg = arg.get("mode");
        String mode = modeArg instanceof Map ? (String) ((Map<?, ?>) modeArg).get(".tag") : modeArg == null ? "add" : (String) modeArg;
        File target = resolve(p, false, true);
        if (target.isDirectory()) {
            throw ApiError.path("conflict", "folder", true);
        }
        if (target.isFile()) {
            boolean same = Arrays.equals(readAll(new FileInputStream(target)), data);
            boolean replace = mode.equals("overwrite")
                    || mode.equals("update") && rev(target).equals(((Map<?, ?>) modeArg).get("update"));
            if (same && !mode.equals("overwrite")) {
                return metadata(target, false);
            }
            if (!replace) {
                if (!Boolean.TRUE.equals(arg.get("autorename"))) {
                    throw ApiError.path("conflict", "file", true);
                }
                String name = target.getName();
                int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
                for (int n = 1; target.exists(); n++) {
                    target = new File(target.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
                }
            }
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw ApiError.path("conflict", "file", true);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
        }
        return metadata(target, false);
    }

    // ---- paths and metadata ----

    /** The file an existing path names, or a not_found / malformed_path route error. */
    private File existing(String p, boolean rootAllowed) throws ApiError {
        File f = resolve(p, rootAllowed, false);
        if (!f.exists()) {
            throw ApiError.path("not_found", null, false);
        }
        return f;
    }

    /** Dropbox paths: "" is the root, others start with "/" and do not end with one; names match case-insensitively. */
    private File resolve(String p, boolean rootAllowed, boolean upload) throws ApiError {
        if (p.isEmpty() && rootAllowed) {
            return folder;
        }
        if (!p.startsWith("/") || p.endsWith("/") || p.endsWith(" ") || p.contains("//")) {
            throw ApiError.path("malformed_path", null, upload);
        }
        File f = folder;
        for (String part : p.substring(1).split("/")) {
            if (part.equals(".") || part.equals("..")) {
                throw ApiError.path("malformed_path", null, upload);
            }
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

    private String displayPath(File f) {
        return f.getAbsolutePath().substring(folder.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private String metadata(File f, boolean tagged) throws IOException {
        String display = displayPath(f);
        String common = "\"name\":" + json(f.getName()) + ",\"id\":"
                + json("id:" + hex(sha256(display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))).substring(0, 22))
                + ",\"path_lower\":" + json(display.toLowerCase(Locale.ROOT)) + ",\"path_display\":" + json(display);
        if (f.isDirectory()) {
            return "{\".tag\":\"folder\"," + common + "}";
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = json(fmt.format(new Date(f.lastModified())));
        return "{" + (tagged ? "\".tag\":\"file\"," : "") + common + ",\"client_modified\":" + time
                + ",\"server_modified\":" + time + ",\"rev\":" + json(rev(f)) + ",\"size\":" + f.length()
                + ",\"is_downloadable\":true,\"content_hash\":" + json(contentHash(f)) + "}";
    }

    private static String rev(File f) {
        return String.format(Locale.ROOT, "%015x", f.lastModified());
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
    private static String contentHash(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest all = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[4 * 1024 * 1024];
            int n;
            while ((n = in.readNBytes(block, 0, block.length)) > 0) {
                all.update(sha256(Arrays.copyOf(block, n)));
            }
            return hex(all.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private String uid() {
        return String.valueOf(Math.abs((long) email.hashCode()) % 1000000000L + 1000000000L);
    }

    // ---- JSON and bytes ----

    private static Map<String, Object> parse(String text) throws ApiError {
        if (text == null || text.trim().isEmpty() || text.trim().equals("null")) {
            return new LinkedHashMap<>();
        }
        try (JsonParser p = new JsonFactory().createParser(text)) {
            p.nextToken();
            Object value = read(p);
            if (!(value instanceof Map)) throw new IOException("not an object");
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return map;
        } catch (IOException e) {
            throw new ApiError(400, "Error in call to API function: request body: could not decode input as JSON");
        }
    }

    private static Object read(JsonParser p) throws IOException {
        JsonToken t = p.getCurrentToken();
        if (t == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String key = p.getCurrentName();
                p.nextToken();
                map.put(key, read(p));
            }
            return map;
        }
        if (t == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            while (p.nextToken() != JsonToken.END_ARRAY) list.add(read(p));
            return list;
        }
        if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) return t == JsonToken.VALUE_TRUE;
        if (t == JsonToken.VALUE_NULL) return null;
        return p.getText();
    }

    private static String string(Map<String, Object> arg, String key) throws ApiError {
        Object v = arg.get(key);
        if (!(v instanceof String)) {
            throw new ApiError(400, "Error in call to API function: request body: missing required field '" + key + "'");
        }
        return (String) v;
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

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toByteArray();
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (byte d : data) b.append(String.format(Locale.ROOT, "%02x", d & 0xff));
        return b.toString();
    }
}
