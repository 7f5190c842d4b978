// Replacement server for the Google Drive API v3 (www.googleapis.com), not the real service: a plain JDK
// HTTP server on loopback that keeps files and folders in memory. It lists them (the q queries the app
// sends: mimeType =/!=, name =, trashed, 'id' in parents, properties has {key and value}; pages through
// pageToken), creates folders, takes resumable uploads (POST or PATCH .../upload/drive/v3/files, then PUT
// to the session), returns content (alt=media, also under /download), updates metadata and deletes. Unknown ids get 404, a wrong
// bearer token 401. The app reaches it when the preference "googleDriveRootUrl" holds url().
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends LoopbackServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String Q = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern FIELD = Pattern.compile("(mimeType|name)\\s*(!=|=)\\s*" + Q);
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern PARENT = Pattern.compile(Q + "\\s+in\\s+parents");
    private static final Pattern PROPERTY = Pattern.compile("properties\\s+has\\s*\\{\\s*key\\s*=\\s*" + Q + "\\s+and\\s+value\\s*=\\s*" + Q + "\\s*\\}");

    private static class DriveFile {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        Map<String, String> properties = new HashMap<>();
        byte[] content = new byte[0];
    }

    private static class Session {
        DriveFile target;
        JsonObject metadata;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int lastId;
    /** Page size when the request names none (the service's default). */
    public volatile int pageSize = 100;

    public DriveServer(String token) throws IOException {
        super(token);
    }

    /** The root URL to give the Drive client. */
    public String url() {
        return origin() + "/";
    }

    /** Content of every stored file by its folder path, e.g. "folder/2024-05-01/title.m4a". */
    public synchronized Map<String, byte[]> files() {
        Map<String, byte[]> result = new TreeMap<>();
        for (DriveFile file : files.values()) {
            if (!FOLDER.equals(file.mimeType)) {
                result.put(path(file), file.content);
            }
        }
        return result;
    }

    private String path(DriveFile file) {
        DriveFile parent = file.parents.isEmpty() ? null : files.get(file.parents.get(0));
        return parent == null ? file.name : path(parent) + "/" + file.name;
    }

    @Override
    protected synchronized void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
        if (!authorized(ex)) {
            error(ex, 401, "Invalid Credentials");
        } else if (path.startsWith("/upload/drive/v3/files")) {
            if (query.containsKey("upload_id")) {
                receive(ex, sessions.get(query.get("upload_id")));
                return;
            }
            Session session = new Session();
            session.metadata = json(new String(body(ex), StandardCharsets.UTF_8));
            if (!"PATCH".equals(method) || (session.target = files.get(idOf(path))) != null) {
                String id = String.valueOf(++lastId);
                sessions.put(id, session);
                ex.getResponseHeaders().set("Location", origin() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                send(ex, 200, null, null);
            } else {
                error(ex, 404, "File not found: " + idOf(path));
            }
        } else if (path.equals("/drive/v3/files") && "GET".equals(method)) {
            list(ex, query);
        } else if (path.equals("/drive/v3/files") && "POST".equals(method)) {
            DriveFile file = new DriveFile();
            apply(file, json(new String(body(ex), StandardCharsets.UTF_8)));
            sendJson(ex, 200, resource(file));
        } else if (path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) {
            DriveFile file = files.get(idOf(path));
            if (file == null) {
                error(ex, 404, "File not found: " + idOf(path));
            } else if ("DELETE".equals(method)) {
                // Only this entry is removed, while the real service also deletes a folder's
                // descendants. Here the children stay, and files() then gives them bare names
                // because their parent is gone.
                files.remove(file.id);
                send(ex, 204, null, null);
            } else if ("PATCH".equals(method)) {
                // parents is taken from the body, and addParents and removeParents are ignored.
                // The real update works the other way: it rejects a parents field and moves files
                // through those two parameters.
                apply(file, json(new String(body(ex), StandardCharsets.UTF_8)));
                sendJson(ex, 200, resource(file));
            } else if ("media".equals(query.get("alt"))) {
                send(ex, 200, file.mimeType, file.content);
            } else {
                sendJson(ex, 200, resource(file));
            }
        } else {
            error(ex, 404, "Not Found");
        }
    }

    private static String idOf(String path) {
        return decode(path.substring(path.lastIndexOf('/') + 1));
    }

    /** One PUT of a resumable upload: "Content-Range: bytes a-b/total" or "bytes * /total". */
    private void receive(HttpExchange ex, Session session) throws IOException {
        if (session == null) {
            error(ex, 404, "No such upload session");
            return;
        }
        // The start of the Content-Range is not read, so each body is appended in arrival order,
        // while the real service places bytes by the range given.
        session.received.write(body(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (!"*".equals(total) && session.received.size() < Long.parseLong(total)) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
            send(ex, 308, null, null);
            return;
        }
        DriveFile file = session.target != null ? session.target : new DriveFile();
        apply(file, session.metadata);
        file.content = session.received.toByteArray();
        writes.add(path(file));
        sessions.values().remove(session);
        sendJson(ex, 200, resource(file));
    }

    /** Creates the file when it has no id yet, then sets the given metadata; properties are merged. */
    private void apply(DriveFile file, JsonObject metadata) {
        if (file.id == null) {
            file.id = "file" + (++lastId);
            files.put(file.id, file);
        }
        if (metadata.has("name")) {
            file.name = metadata.get("name").getAsString();
        }
        if (metadata.has("mimeType")) {
            file.mimeType = metadata.get("mimeType").getAsString();
        }
        if (metadata.has("parents")) {
            file.parents.clear();
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                file.parents.add(parent.getAsString());
            }
        }
        if (metadata.has("properties")) {
            for (Map.Entry<String, JsonElement> property : metadata.getAsJsonObject("properties").entrySet()) {
                if (property.getValue().isJsonNull()) {
                    file.properties.remove(property.getKey());
                } else {
                    file.properties.put(property.getKey(), property.getValue().getAsString());
                }
            }
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        List<DriveFile> matches = new ArrayList<>();
        try {
            for (DriveFile file : files.values()) {
                if (matches(file, query.get("q"))) {
                    matches.add(file);
                }
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Invalid Value");
            return;
        }
        // The page token is a plain offset into the matches, and pageSize has no upper bound. The
        // real service gives an opaque token and caps pageSize at 1000.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : pageSize;
        int to = Math.min(matches.size(), from + size);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < matches.size()) {
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        JsonArray page = new JsonArray();
        for (DriveFile file : matches.subList(Math.min(from, to), to)) {
            page.add(resource(file));
        }
        result.add("files", page);
        sendJson(ex, 200, result);
    }

    /** Terms joined by "and" outside quotes and braces; every term must hold. No files are trashed. */
    private static boolean matches(DriveFile file, String q) {
        if (q == null) {
            return true;
        }
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= q.length(); i++) {
            char c = i < q.length() ? q.charAt(i) : ' ';
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            } else if (!quoted && depth == 0 && (i == q.length() || q.startsWith(" and ", i))) {
                if (!holds(file, q.substring(start, i).trim())) {
                    return false;
                }
                start = i + 5;
            }
        }
        return true;
    }

    private static boolean holds(DriveFile file, String term) {
        Matcher m;
        if ((m = FIELD.matcher(term)).matches()) {
            String actual = "name".equals(m.group(1)) ? file.name : file.mimeType;
            return unquote(m.group(3)).equals(actual) == "=".equals(m.group(2));
        } else if ((m = TRASHED.matcher(term)).matches()) {
            return "false".equals(m.group(1));
        } else if ((m = PARENT.matcher(term)).matches()) {
            return file.parents.contains(unquote(m.group(1)));
        } else if ((m = PROPERTY.matcher(term)).matches()) {
            return unquote(m.group(2)).equals(file.properties.get(unquote(m.group(1))));
        }
        throw new IllegalArgumentException(term);
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    /**
     * Every field is always sent, parents and properties included, and the fields parameter is
     * ignored, while the real service returns only the fields asked for.
     */
    private static JsonObject resource(DriveFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType != null ? file.mimeType : "application/octet-stream");
        JsonArray parents = new JsonArray();
        for (String parent : file.parents) {
            parents.add(parent);
        }
        json.add("parents", parents);
        if (!file.properties.isEmpty()) {
            JsonObject properties = new JsonObject();
            for (Map.Entry<String, String> property : file.properties.entrySet()) {
                properties.addProperty(property.getKey(), property.getValue());
            }
            json.add("properties", properties);
        }
        return json;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        sendJson(ex, code, wrapper);
    }
}
