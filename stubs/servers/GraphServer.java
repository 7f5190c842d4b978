// Replacement server for the Microsoft Graph OneDrive endpoints (graph.microsoft.com/v1.0/me/drive), not
// the real service: a plain JDK HTTP server on loopback that keeps the app folder (special/approot) and
// its items in memory. Served: GET an item (by id, or by path as ":/name:"), its children (with $select,
// paged through @odata.nextLink) and its content; POST children (a folder; an existing name gets 409
// nameAlreadyExists unless the conflict behaviour says otherwise); PUT children('name')/content
// (@name.conflictBehavior replace/fail/rename); createUploadSession and PUT of its Content-Range chunks;
// PATCH (name, description) and DELETE. A missing item gets 404 itemNotFound, a wrong token 401. The app
// reaches it when the preference "oneDriveServiceRoot" holds url().
package servers;

import com.google.gson.JsonArray;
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

/**
 * The serve method finds the addressed item, either the approot or an item by id, and follows any
 * ":/a/b:" path segment by segment through child lookups. It then picks a handler from the rest of
 * the path and the HTTP method. All handlers share the items map, whose insertion order also sets
 * the order of children pages, and lastId numbers both items and upload sessions.
 */
public class GraphServer extends LoopbackServer {
    private static final Pattern CHILD = Pattern.compile("/children\\('(.*)'\\)(/content|/microsoft\\.graph\\.createUploadSession)");

    private static class Item {
        String id;
        String name;
        String description;
        Item parent;
        byte[] content; // null for a folder
    }

    private static class Session {
        Item folder;
        String name;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Item root = new Item();
    private int lastId;
    /** Most items one children page holds. */
    public volatile int pageSize = 200;

    public GraphServer(String token) throws IOException {
        super(token);
        root.id = "approot";
        root.name = "approot";
        items.put(root.id, root);
    }

    /** The service root to give the Graph client. */
    public String url() {
        return origin() + "/v1.0";
    }

    /** Content of every stored file by its path in the app folder, e.g. "2024-05-01/properties/x.properties". */
    public synchronized Map<String, byte[]> files() {
        Map<String, byte[]> result = new TreeMap<>();
        for (Item item : items.values()) {
            if (item.content != null) {
                result.put(path(item), item.content);
            }
        }
        return result;
    }

    private static String path(Item item) {
        return item.parent.parent == null ? item.name : path(item.parent) + "/" + item.name;
    }

    @Override
    protected synchronized void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/upload/")) {
            // The session URL is its own authorization.
            chunk(ex, sessions.get(path.substring(8)));
            return;
        }
        if (!authorized(ex)) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token validation failure.");
            return;
        }
        String prefix = "/v1.0/me/drive/";
        Item item = null;
        String tail = "";
        if (path.startsWith(prefix + "special/approot")) {
            item = root;
            tail = path.substring(prefix.length() + 15);
        } else if (path.startsWith(prefix + "items/")) {
            Matcher m = Pattern.compile("([^/:]+)(.*)").matcher(path.substring(prefix.length() + 6));
            m.matches();
            item = items.get(decode(m.group(1)));
            tail = m.group(2);
        }
        if (item != null && tail.startsWith(":/")) {
            int end = tail.indexOf(':', 2);
            for (String name : decode(tail.substring(2, end)).split("/")) {
                item = item == null ? null : child(item, name);
            }
            tail = tail.substring(end + 1);
        }
        if (item == null) {
            error(ex, 404, "itemNotFound", "The resource could not be found.");
            return;
        }
        Matcher child = CHILD.matcher(tail);
        if (tail.isEmpty() && "GET".equals(method)) {
            sendJson(ex, 200, select(resource(item), query.get("$select")));
        } else if (tail.isEmpty() && "PATCH".equals(method)) {
            JsonObject patch = json(new String(body(ex), StandardCharsets.UTF_8));
            if (patch.has("name")) {
                // Only name and description are applied; a parentReference, which moves an item on
                // the service, is ignored.
                item.name = patch.get("name").getAsString();
            }
            if (patch.has("description")) {
                item.description = patch.get("description").getAsString();
            }
            sendJson(ex, 200, resource(item));
        } else if (tail.isEmpty() && "DELETE".equals(method) && item != root) {
            Item deleted = item;
            items.values().removeIf(i -> isWithin(i, deleted));
            send(ex, 204, null, null);
        } else if (tail.equals("/children") && "GET".equals(method)) {
            children(ex, item, path, query);
        } else if (tail.equals("/children") && "POST".equals(method)) {
            JsonObject body = json(new String(body(ex), StandardCharsets.UTF_8));
            String behavior = body.has("@microsoft.graph.conflictBehavior") ? body.get("@microsoft.graph.conflictBehavior").getAsString() : "fail";
            Item folder = create(ex, item, body.get("name").getAsString(), behavior, null);
            if (folder != null) {
                sendJson(ex, 201, resource(folder));
            }
        } else if (tail.equals("/content") && "GET".equals(method) && item.content != null) {
            send(ex, 200, "application/octet-stream", item.content);
        } else if (child.matches() && tail.endsWith("/content") && "PUT".equals(method)) {
            String behavior = query.containsKey("@name.conflictBehavior") ? query.get("@name.conflictBehavior") : "replace";
            Item file = create(ex, item, decode(child.group(1)), behavior, body(ex));
            if (file != null) {
                sendJson(ex, 201, resource(file));
            }
        } else if (child.matches() && "POST".equals(method)) {
            // The body of createUploadSession is never read, so the finished file always replaces
            // an existing one, where the service honours the item's
            // @microsoft.graph.conflictBehavior.
            Session session = new Session();
            session.folder = item;
            session.name = decode(child.group(1));
            String id = "session" + (++lastId);
            sessions.put(id, session);
            JsonObject result = new JsonObject();
            result.addProperty("uploadUrl", origin() + "/upload/" + id);
            result.addProperty("expirationDateTime", "2100-01-01T00:00:00Z");
            JsonArray ranges = new JsonArray();
            ranges.add("0-");
            result.add("nextExpectedRanges", ranges);
            sendJson(ex, 200, result);
        } else {
            error(ex, 400, "invalidRequest", "Invalid request");
        }
    }

    private static boolean isWithin(Item item, Item ancestor) {
        return item != null && (item == ancestor || isWithin(item.parent, ancestor));
    }

    private Item child(Item folder, String name) {
        for (Item item : items.values()) {
            if (item.parent == folder && item.name.equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /** A new folder (content null) or file in the folder; null after a 409 was sent. */
    private Item create(HttpExchange ex, Item folder, String name, String behavior, byte[] content) throws IOException {
        Item item = child(folder, name);
        if (item != null && "rename".equals(behavior)) {
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            int n = 1;
            while (child(folder, name.substring(0, dot) + " " + n + name.substring(dot)) != null) {
                n++;
            }
            name = name.substring(0, dot) + " " + n + name.substring(dot);
            item = null;
        }
        if (item != null && (!"replace".equals(behavior) || (item.content == null) != (content == null))) {
            error(ex, 409, "nameAlreadyExists", "An item with the same name already exists under the parent");
            return null;
        }
        if (item == null) {
            item = new Item();
            item.id = "item" + (++lastId);
            item.name = name;
            item.parent = folder;
            items.put(item.id, item);
        }
        item.content = content;
        if (content != null) {
            writes.add(path(item));
        }
        return item;
    }

    private void children(HttpExchange ex, Item folder, String path, Map<String, String> query) throws IOException {
        List<Item> children = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.parent == folder) {
                children.add(item);
            }
        }
        int from = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
        int to = Math.min(children.size(), from + pageSize);
        JsonArray page = new JsonArray();
        for (Item item : children.subList(Math.min(from, to), to)) {
            page.add(select(resource(item), query.get("$select")));
        }
        JsonObject result = new JsonObject();
        result.add("value", page);
        if (to < children.size()) {
            String select = query.containsKey("$select") ? "$select=" + query.get("$select") + "&" : "";
            result.addProperty("@odata.nextLink", origin() + path + "?" + select + "$skiptoken=" + to);
        }
        sendJson(ex, 200, result);
    }

    private void chunk(HttpExchange ex, Session session) throws IOException {
        if (session == null) {
            error(ex, 404, "itemNotFound", "The upload session does not exist.");
            return;
        }
        // Chunks are appended in arrival order without checking the start offset in Content-Range,
        // where the service rejects a range it did not expect.
        session.received.write(body(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (session.received.size() < total) {
            JsonObject result = new JsonObject();
            result.addProperty("expirationDateTime", "2100-01-01T00:00:00Z");
            JsonArray ranges = new JsonArray();
            ranges.add(session.received.size() + "-");
            result.add("nextExpectedRanges", ranges);
            sendJson(ex, 202, result);
            return;
        }
        sessions.values().remove(session);
        Item file = create(ex, session.folder, session.name, "replace", session.received.toByteArray());
        if (file != null) {
            sendJson(ex, 201, resource(file));
        }
    }

    /**
     * Items have no eTag and no timestamps such as lastModifiedDateTime, which the service
     * includes on every item.
     */
    private JsonObject resource(Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item.id);
        json.addProperty("name", item.name);
        if (item.description != null) {
            json.addProperty("description", item.description);
        }
        if (item.parent != null) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", item.parent.id);
            json.add("parentReference", parent);
        }
        if (item.content != null) {
            json.addProperty("size", item.content.length);
            JsonObject file = new JsonObject();
            file.addProperty("mimeType", "application/octet-stream");
            json.add("file", file);
        } else {
            int count = 0;
            for (Item other : items.values()) {
                count += other.parent == item ? 1 : 0;
            }
            JsonObject folder = new JsonObject();
            folder.addProperty("childCount", count);
            json.add("folder", folder);
        }
        return json;
    }

    /** Only the fields $select names, as the service answers. */
    private static JsonObject select(JsonObject json, String select) {
        if (select == null) {
            return json;
        }
        JsonObject selected = new JsonObject();
        for (String field : select.split(",")) {
            if (json.has(field.trim())) {
                selected.add(field.trim(), json.get(field.trim()));
            }
        }
        return selected;
    }

    private static void error(HttpExchange ex, int code, String kind, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", kind);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        sendJson(ex, code, result);
    }
}
