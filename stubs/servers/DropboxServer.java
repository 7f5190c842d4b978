// Replacement server for the Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com), not the real
// service: a plain JDK HTTP server on loopback that keeps one account's files, folders, property
// templates and property groups in memory. RPC calls are POST with JSON; upload and download carry their
// argument in the Dropbox-API-Arg header. Served: users/get_current_account, auth/token/revoke,
// file_properties/templates/{list,get,add}_for_user, file_properties/properties/search (field_name mode),
// files/upload (add refuses a name conflict, overwrite replaces), files/download, files/delete_v2,
// files/list_folder(+/continue, paged through cursors, a finished cursor gives an empty page) and the
// refresh grant of /oauth2/token. A missing path gets the service's 409 not_found error, a wrong token
// 401. The app reaches it when the preference "dropBoxServer" holds url().
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The serve method routes each authorized call by its path to helpers that all work on the same
 * state. That state is the entries map, keyed by lower-case path, the template map, and one
 * counter, lastId, which numbers entry ids, revs, template ids and refreshed tokens alike. Every
 * call runs under the object's lock, and files() reads the same map.
 */
public class DropboxServer extends LoopbackServer {
    private static class Entry {
        String id;
        String path;
        byte[] content; // null for a folder
        String rev;
        String modified;
        JsonArray groups = new JsonArray();
    }

    /** Entries by lower-case path. */
    private final Map<String, Entry> entries = new TreeMap<>();
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();
    private int lastId;
    /** The refresh token the server accepts; null accepts none. */
    public volatile String refreshToken;
    public final String email = "dropbox-user@localhost";
    /** Most entries one listing page holds (the request's limit may ask for fewer). */
    public volatile int pageSize = 500;

    public DropboxServer(String token, String refreshToken) throws IOException {
        super(token);
        this.refreshToken = refreshToken;
    }

    /** The address that replaces the service's hosts. */
    public String url() {
        return origin();
    }

    /** Content of every stored file by its path, e.g. "/folder/title.m4a". */
    public synchronized Map<String, byte[]> files() {
        Map<String, byte[]> result = new TreeMap<>();
        for (Entry entry : entries.values()) {
            if (entry.content != null) {
                result.put(entry.path, entry.content);
            }
        }
        return result;
    }

    @Override
    protected synchronized void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
        if (path.equals("/oauth2/token")) {
            Map<String, String> form = query(new String(body(ex), StandardCharsets.UTF_8));
            // Only grant_type and refresh_token are checked here; the client_id or client
            // credentials that the service requires with a refresh grant are never read.
            if ("refresh_token".equals(form.get("grant_type")) && form.get("refresh_token") != null && form.get("refresh_token").equals(refreshToken)) {
                token = "refreshed-token-" + (++lastId);
                JsonObject result = new JsonObject();
                result.addProperty("access_token", token);
                result.addProperty("token_type", "bearer");
                result.addProperty("expires_in", 14400);
                sendJson(ex, 200, result);
            } else {
                JsonObject result = new JsonObject();
                result.addProperty("error", "invalid_grant");
                result.addProperty("error_description", "refresh token is invalid or revoked");
                sendJson(ex, 400, result);
            }
            return;
        }
        if (!authorized(ex)) {
            error(ex, 401, "invalid_access_token/", tag("invalid_access_token"));
            return;
        }
        String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = body(ex);
        JsonObject arg = json(header != null ? header : new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/2/users/get_current_account":
                sendJson(ex, 200, account());
                break;
            case "/2/auth/token/revoke":
                token = null;
                refreshToken = null;
                send(ex, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
                break;
            case "/2/file_properties/templates/list_for_user": {
                JsonArray ids = new JsonArray();
                for (String id : templates.keySet()) {
                    ids.add(id);
                }
                JsonObject result = new JsonObject();
                result.add("template_ids", ids);
                sendJson(ex, 200, result);
                break;
            }
            case "/2/file_properties/templates/get_for_user": {
                JsonObject template = templates.get(arg.get("template_id").getAsString());
                if (template == null) {
                    JsonObject error = tag("template_not_found");
                    error.add("template_not_found", arg.get("template_id"));
                    error(ex, 409, "template_not_found/", error);
                } else {
                    sendJson(ex, 200, template);
                }
                break;
            }
            case "/2/file_properties/templates/add_for_user": {
                String id = "ptid:template" + (++lastId);
                templates.put(id, arg);
                JsonObject result = new JsonObject();
                result.addProperty("template_id", id);
                sendJson(ex, 200, result);
                break;
            }
            case "/2/file_properties/properties/search":
                search(ex, arg);
                break;
            case "/2/files/upload":
                upload(ex, arg, body);
                break;
            case "/2/files/download": {
                // A folder at this path gets path/not_found in this server, where the service
                // answers a download of a folder with path/not_file.
                Entry entry = find(arg.get("path").getAsString());
                if (entry == null || entry.content == null) {
                    error(ex, 409, "path/not_found/", notFound("path"));
                } else {
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(entry, true).toString());
                    send(ex, 200, "application/octet-stream", entry.content);
                }
                break;
            }
            case "/2/files/delete_v2": {
                Entry entry = find(arg.get("path").getAsString());
                if (entry == null) {
                    error(ex, 409, "path_lookup/not_found/", notFound("path_lookup"));
                } else {
                    String prefix = entry.path.toLowerCase(Locale.ROOT) + "/";
                    entries.values().removeIf(e -> e == entry || e.path.toLowerCase(Locale.ROOT).startsWith(prefix));
                    JsonObject result = new JsonObject();
                    result.add("metadata", metadata(entry, false));
                    sendJson(ex, 200, result);
                }
                break;
            }
            case "/2/files/list_folder": {
                String folder = arg.get("path").getAsString();
                Entry entry = find(folder);
                // A path that names a file gets path/not_found here, where the service answers
                // path/not_folder; the request's recursive flag is never read, so only direct
                // children are listed, unlike the service.
                if (!folder.isEmpty() && (entry == null || entry.content != null)) {
                    error(ex, 409, "path/not_found/", notFound("path"));
                    break;
                }
                JsonObject cursor = new JsonObject();
                cursor.addProperty("path", folder.toLowerCase(Locale.ROOT));
                cursor.addProperty("offset", 0);
                cursor.addProperty("limit", arg.has("limit") ? arg.get("limit").getAsInt() : pageSize);
                cursor.add("groups", arg.get("include_property_groups"));
                listPage(ex, cursor);
                break;
            }
            case "/2/files/list_folder/continue":
                listPage(ex, json(new String(Base64.getUrlDecoder().decode(arg.get("cursor").getAsString()), StandardCharsets.UTF_8)));
                break;
            default:
                send(ex, 404, null, null);
        }
    }

    private Entry find(String path) {
        if (path.startsWith("id:")) {
            for (Entry entry : entries.values()) {
                if (entry.id.equals(path)) {
                    return entry;
                }
            }
            return null;
        }
        return entries.get(path.toLowerCase(Locale.ROOT));
    }

    private void upload(HttpExchange ex, JsonObject arg, byte[] content) throws IOException {
        String path = arg.get("path").getAsString();
        JsonElement mode = arg.get("mode");
        // Any mode other than add, update included, overwrites without comparing the rev that the
        // service checks for update; autorename and client_modified in the argument are never
        // read.
        String modeTag = mode == null ? "add" : mode.isJsonObject() ? mode.getAsJsonObject().get(".tag").getAsString() : mode.getAsString();
        Entry entry = find(path);
        if (entry != null && (entry.content == null || "add".equals(modeTag))) {
            JsonObject reason = tag("conflict");
            reason.add("conflict", tag(entry.content == null ? "folder" : "file"));
            JsonObject error = tag("path");
            error.add("reason", reason);
            error.addProperty("upload_session_id", "none");
            error(ex, 409, "path/conflict/", error);
            return;
        }
        // Parent folders come into being with the file, as on the service.
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            if (find(path.substring(0, slash)) == null) {
                store(path.substring(0, slash), null);
            }
        }
        entry = store(path, content);
        if (arg.has("property_groups")) {
            entry.groups = arg.getAsJsonArray("property_groups");
        }
        writes.add(path);
        sendJson(ex, 200, metadata(entry, true));
    }

    private Entry store(String path, byte[] content) {
        Entry entry = find(path);
        if (entry == null) {
            entry = new Entry();
            entry.id = "id:entry" + (++lastId);
            entry.path = path;
            entries.put(path.toLowerCase(Locale.ROOT), entry);
        }
        entry.content = content;
        entry.rev = String.format(Locale.ROOT, "%09x", ++lastId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.modified = format.format(new Date());
        return entry;
    }

    private void search(HttpExchange ex, JsonObject arg) throws IOException {
        JsonArray matches = new JsonArray();
        for (Entry entry : entries.values()) {
            boolean found = false;
            for (JsonElement query : arg.getAsJsonArray("queries")) {
                String field = query.getAsJsonObject().getAsJsonObject("mode").get("field_name").getAsString();
                String value = query.getAsJsonObject().get("query").getAsString();
                for (JsonElement group : entry.groups) {
                    for (JsonElement f : group.getAsJsonObject().getAsJsonArray("fields")) {
                        found |= field.equals(f.getAsJsonObject().get("name").getAsString())
                                && value.equals(f.getAsJsonObject().get("value").getAsString());
                    }
                }
            }
            if (found) {
                JsonObject match = new JsonObject();
                match.addProperty("id", entry.id);
                match.addProperty("path", entry.path);
                match.addProperty("is_deleted", false);
                match.add("property_groups", entry.groups);
                matches.add(match);
            }
        }
        JsonObject result = new JsonObject();
        result.add("matches", matches);
        sendJson(ex, 200, result);
    }

    /** One page of a folder listing; the cursor carries the folder, the offset and the template filter. */
    private void listPage(HttpExchange ex, JsonObject cursor) throws IOException {
        String folder = cursor.get("path").getAsString() + "/";
        List<Entry> children = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            if (entry.getKey().startsWith(folder) && entry.getKey().indexOf('/', folder.length()) < 0) {
                children.add(entry.getValue());
            }
        }
        int from = Math.min(cursor.get("offset").getAsInt(), children.size());
        int to = Math.min(children.size(), from + Math.min(pageSize, cursor.get("limit").getAsInt()));
        JsonElement filter = cursor.get("groups");
        JsonArray page = new JsonArray();
        for (Entry entry : children.subList(from, to)) {
            JsonObject meta = metadata(entry, false);
            if (entry.content != null && filter != null && filter.isJsonObject()) {
                JsonArray groups = new JsonArray();
                for (JsonElement group : entry.groups) {
                    boolean all = "filter_none".equals(filter.getAsJsonObject().get(".tag").getAsString());
                    if (all || filter.getAsJsonObject().getAsJsonArray("filter_some").contains(group.getAsJsonObject().get("template_id"))) {
                        groups.add(group);
                    }
                }
                meta.add("property_groups", groups);
            }
            page.add(meta);
        }
        cursor.addProperty("offset", to);
        JsonObject result = new JsonObject();
        result.add("entries", page);
        result.addProperty("cursor", Base64.getUrlEncoder().encodeToString(cursor.toString().getBytes(StandardCharsets.UTF_8)));
        result.addProperty("has_more", to < children.size());
        sendJson(ex, 200, result);
    }

    /**
     * File metadata here has no content_hash, which the service includes, and client_modified
     * always equals server_modified.
     */
    private static JsonObject metadata(Entry entry, boolean withGroups) {
        JsonObject json = tag(entry.content == null ? "folder" : "file");
        json.addProperty("name", entry.path.substring(entry.path.lastIndexOf('/') + 1));
        json.addProperty("id", entry.id);
        json.addProperty("path_lower", entry.path.toLowerCase(Locale.ROOT));
        json.addProperty("path_display", entry.path);
        if (entry.content != null) {
            json.addProperty("client_modified", entry.modified);
            json.addProperty("server_modified", entry.modified);
            json.addProperty("rev", entry.rev);
            json.addProperty("size", entry.content.length);
            json.addProperty("is_downloadable", true);
            if (withGroups) {
                json.add("property_groups", entry.groups);
            }
        }
        return json;
    }

    private JsonObject account() {
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Local");
        name.addProperty("surname", "User");
        name.addProperty("familiar_name", "Local");
        name.addProperty("display_name", "Local User");
        name.addProperty("abbreviated_name", "LU");
        JsonObject root = tag("user");
        root.addProperty("root_namespace_id", "1");
        root.addProperty("home_namespace_id", "1");
        JsonObject account = new JsonObject();
        account.addProperty("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        account.add("name", name);
        account.addProperty("email", email);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://www.dropbox.com/referrals/local");
        account.addProperty("is_paired", false);
        account.add("account_type", tag("basic"));
        account.add("root_info", root);
        return account;
    }

    private static JsonObject tag(String tag) {
        JsonObject json = new JsonObject();
        json.addProperty(".tag", tag);
        return json;
    }

    /** {".tag": kind, kind: {".tag": "not_found"}} */
    private static JsonObject notFound(String kind) {
        JsonObject error = tag(kind);
        error.add(kind, tag("not_found"));
        return error;
    }

    private static void error(HttpExchange ex, int code, String summary, JsonObject error) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("error_summary", summary);
        result.add("error", error);
        sendJson(ex, code, result);
    }
}
