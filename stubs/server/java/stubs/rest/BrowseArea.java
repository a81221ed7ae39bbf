// Stand-in for the product's own REST backend (see RestServer): browsing listings, over the "classifieds" rows that
// ClassifiedsArea keeps. The search (GET /api/v5/classifieds/) lists active listings newest first, filtered by
// city_id, category_id (the category or any below it), query (in the title or description), min_price, max_price and
// attribute_<id> (repeated: any of the options, else the value). A listing's detail (GET /api/v9/classifieds/{id}/)
// counts a view and tells the signed-in user whether it is their favourite. Its owner marks it finished and moves it
// to another category; an admin marks it pending or active and moves it; either deletes it. A signed-in user toggles a
// favourite ("favorites": user_id, classified_id; POST answers {"favorited": new state}) and lists theirs.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

public final class BrowseArea implements RestServer.Area {
    static final int PENDING = 0;
    static final int ACTIVE = 1;
    static final int PROMOTING = 2;
    static final int FINISHED = 3;
    private static final String[] STATUS_TEXTS = {"Pending", "Active", "Promoting", "Finished"};

    @Override
    public void register(RestServer server) {
        server.seed("browse.json");
        server.route("GET", "/api/v5/classifieds/", req -> {
            JsonArray found = new JsonArray();
            for (JsonObject row : newestFirst(server)) {
                if (isActive(row) && matches(server, req, row)) found.add(item(server, row));
            }
            return RestServer.ok(req.page(found));
        });
        server.route("GET", "/api/v9/classifieds/{id}/", req -> {
            JsonObject row = server.find("classifieds", req.pathId("id"));
            JsonObject user = req.user();
            boolean mine = user != null && owner(row) == user.get("id").getAsInt();
            if (!isActive(row) && !mine && !isAdmin(user)) throw new RestServer.HttpError(404, "Not found.");
            row.addProperty("view_count", row.has("view_count") ? row.get("view_count").getAsInt() + 1 : 1);
            return RestServer.ok(detail(server, row, user));
        });
        server.route("POST", "/api/v5/classified/{id}/mark-as-finish/", req -> {
            JsonObject row = ownRow(server, req, false);
            if (!isActive(row)) throw new RestServer.HttpError(400, "Only an active listing can be finished.");
            return setStatus(server, req, row, FINISHED);
        });
        server.route("POST", "/api/v5/classified/{id}/mark-as-pending/", req -> {
            JsonObject row = adminRow(server, req);
            if (!isActive(row)) throw new RestServer.HttpError(400, "Only an active listing can be made pending.");
            return setStatus(server, req, row, PENDING);
        });
        server.route("POST", "/api/v5/classified/{id}/mark-as-active/", req -> {
            JsonObject row = adminRow(server, req);
            if (row.get("status").getAsInt() != PENDING) throw new RestServer.HttpError(400, "Only a pending listing can be made active.");
            return setStatus(server, req, row, ACTIVE);
        });
        server.route("POST", "/api/v5/classified/{id}/change-category/", req -> {
            JsonObject row = ownRow(server, req, true);
            JsonObject category = leafCategory(server, req.field("category_id"));
            row.add("category", category);
            return RestServer.ok(detail(server, row, req.user()));
        });
        server.route("DELETE", "/api/v5/classifieds/{id}/", req -> {
            server.table("classifieds").remove(ownRow(server, req, true));
            return new MockResponse().setResponseCode(204);
        });
        server.route("POST", "/api/v5/classified/{id}/favorites/", req -> {
            JsonObject user = req.requireUser();
            JsonObject row = server.find("classifieds", req.pathId("id"));
            JsonObject result = new JsonObject();
            result.addProperty("favorited", toggle(server.table("favorites"), "user_id", user.get("id"), "classified_id", row.get("id")));
            return RestServer.ok(result);
        });
        server.route("GET", "/api/v5/classified-user-favorites/", req -> {
            JsonObject user = req.requireUser();
            JsonArray found = new JsonArray();
            for (JsonObject row : newestFirst(server)) {
                if (isActive(row) && has(server.table("favorites"), "user_id", user.get("id"), "classified_id", row.get("id"))) {
                    found.add(item(server, row));
                }
            }
            return RestServer.ok(req.page(found));
        });
    }

    /** Adds the pair to the table, or takes it out when it is there; true when it is there now. */
    static boolean toggle(JsonArray table, String key, JsonElement value, String otherKey, JsonElement otherValue) {
        for (JsonElement element : table) {
            JsonObject pair = element.getAsJsonObject();
            if (pair.get(key).equals(value) && pair.get(otherKey).equals(otherValue)) {
                table.remove(element);
                return false;
            }
        }
        JsonObject pair = new JsonObject();
        pair.add(key, value);
        pair.add(otherKey, otherValue);
        table.add(pair);
        return true;
    }

    static boolean has(JsonArray table, String key, JsonElement value, String otherKey, JsonElement otherValue) {
        for (JsonElement element : table) {
            JsonObject pair = element.getAsJsonObject();
            if (pair.get(key).equals(value) && pair.get(otherKey).equals(otherValue)) return true;
        }
        return false;
    }

    static int count(JsonArray table, String key, JsonElement value) {
        int n = 0;
        for (JsonElement element : table) {
            if (element.getAsJsonObject().get(key).equals(value)) n++;
        }
        return n;
    }

    static boolean isActive(JsonObject row) {
        int status = row.get("status").getAsInt();
        return status == ACTIVE || status == PROMOTING;
    }

    static boolean isAdmin(JsonObject account) {
        return account != null && account.get("is_admin").getAsBoolean();
    }

    static int owner(JsonObject row) {
        return row.getAsJsonObject("user").get("id").getAsInt();
    }

    /** The listings, the newest first (by their created_at, which the API writes in one sortable form). */
    static List<JsonObject> newestFirst(RestServer server) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.table("classifieds")) rows.add(row.getAsJsonObject());
        rows.sort((a, b) -> b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString()));
        return rows;
    }

    /** A user as a listing shows its seller: name, profile, avatar and badges (nothing private). */
    static JsonObject seller(RestServer server, int id) {
        JsonObject account = server.find("accounts", id);
        JsonObject profile = account.getAsJsonObject("profile").deepCopy();
        profile.remove("region");
        JsonObject seller = new JsonObject();
        seller.add("id", account.get("id"));
        seller.add("username", account.get("username"));
        seller.add("date_joined", account.get("date_joined"));
        seller.add("profile", profile);
        JsonObject avatar = new JsonObject();
        avatar.add("url", profile.get("avatar_url"));
        seller.add("avatar", avatar);
        seller.add("nickname", profile.get("name"));
        seller.add("verified", profile.get("verified"));
        seller.add("staff", account.get("is_admin"));
        return seller;
    }

    /** A listing as a list shows it. */
    static JsonObject item(RestServer server, JsonObject row) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"id", "title", "price", "currency", "status", "status_text", "created_at"}) {
            item.add(key, row.get(key));
        }
        JsonArray images = row.getAsJsonArray("images");
        if (images.size() > 0) {
            item.addProperty("image_url", server.url() + images.get(0).getAsJsonObject().get("image_url").getAsString());
        }
        item.add("user", seller(server, owner(row)));
        item.addProperty("user_id", owner(row));
        return item;
    }

    /** A listing as its page shows it, for the user asking (null: a guest). */
    static JsonObject detail(RestServer server, JsonObject row, JsonObject user) {
        JsonObject detail = ClassifiedsArea.detail(server, row);
        detail.add("user", seller(server, owner(row)));
        boolean mine = user != null && owner(row) == user.get("id").getAsInt();
        detail.addProperty("favorited", user != null && has(server.table("favorites"), "user_id", user.get("id"), "classified_id", row.get("id")));
        detail.addProperty("favorite_count", count(server.table("favorites"), "classified_id", row.get("id")));
        detail.addProperty("has_finish_action", mine && isActive(row));
        detail.addProperty("finish_action_title", "Mark as sold");
        detail.addProperty("share_text", String.format(Locale.US, "%s, %s%d: %s/classifieds/%d/", row.get("title").getAsString(),
                row.get("currency").getAsString(), row.get("price").getAsInt(), server.url(), row.get("id").getAsInt()));
        return detail;
    }

    private static boolean matches(RestServer server, RestServer.Req req, JsonObject row) {
        int city = req.queryInt("city_id", 0);
        if (city > 0 && row.getAsJsonObject("city").get("id").getAsInt() != city) return false;
        int category = req.queryInt("category_id", 0);
        if (category > 0 && !within(server, row.getAsJsonObject("category").get("id").getAsInt(), category)) return false;
        int price = row.get("price").getAsInt();
        if (price < req.queryInt("min_price", 0)) return false;
        int max = req.queryInt("max_price", 0);
        if (max > 0 && price > max) return false;
        String query = req.query("query");
        if (query != null && !(text(row, "title") + " " + text(row, "description"))
                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) return false;
        for (String name : req.url.queryParameterNames()) {
            if (name.startsWith("attribute_") && !hasValue(row, name.substring(10), req.url.queryParameterValues(name))) return false;
        }
        return true;
    }

    static String text(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Whether the listing's value of that attribute is one of the wanted options (or the wanted value). */
    private static boolean hasValue(JsonObject row, String attributeId, List<String> wanted) {
        for (JsonElement group : row.getAsJsonArray("attribute_groups")) {
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("values")) {
                JsonObject value = element.getAsJsonObject();
                if (!value.getAsJsonObject("attribute").get("id").getAsString().equals(attributeId)) continue;
                if (value.has("options")) {
                    for (JsonElement option : value.getAsJsonArray("options")) {
                        if (wanted.contains(option.getAsJsonObject().getAsJsonObject("option").get("id").getAsString())) return true;
                    }
                    return false;
                }
                String text = value.has("boolean_value") ? value.get("boolean_value").getAsString() : value.get("value").getAsString();
                return wanted.contains(text);
            }
        }
        return false;
    }

    /** Whether the category is the wanted one or below it. */
    private static boolean within(RestServer server, int category, int wanted) {
        List<JsonObject> todo = new ArrayList<>();
        JsonObject top = node(server, Integer.toString(wanted));
        if (top != null) todo.add(top);
        while (!todo.isEmpty()) {
            JsonObject node = todo.remove(0);
            if (node.get("id").getAsInt() == category) return true;
            for (JsonElement sub : node.getAsJsonArray("subcategories")) todo.add(sub.getAsJsonObject());
        }
        return false;
    }

    /** The category with that id, at any depth, or null. */
    private static JsonObject node(RestServer server, String id) {
        List<JsonObject> todo = new ArrayList<>();
        for (JsonElement top : server.table("categories")) todo.add(top.getAsJsonObject());
        while (!todo.isEmpty()) {
            JsonObject node = todo.remove(0);
            if (node.get("id").getAsString().equals(id)) return node;
            for (JsonElement sub : node.getAsJsonArray("subcategories")) todo.add(sub.getAsJsonObject());
        }
        return null;
    }

    /** A category without subcategories, as {id, name}; else a 400. */
    private static JsonObject leafCategory(RestServer server, String id) {
        JsonObject node = node(server, String.valueOf(id));
        if (node == null || node.getAsJsonArray("subcategories").size() > 0) {
            throw new RestServer.HttpError(400, "category_id: Select a category without subcategories.");
        }
        JsonObject category = new JsonObject();
        category.add("id", node.get("id"));
        category.add("name", node.get("name"));
        return category;
    }

    /** The listing of the path, for its owner (or, when adminToo, an admin); else a 403. */
    private static JsonObject ownRow(RestServer server, RestServer.Req req, boolean adminToo) {
        JsonObject user = req.requireUser();
        JsonObject row = server.find("classifieds", req.pathId("id"));
        if (owner(row) != user.get("id").getAsInt() && !(adminToo && isAdmin(user))) {
            throw new RestServer.HttpError(403, "You do not have permission to perform this action.");
        }
        return row;
    }

    private static JsonObject adminRow(RestServer server, RestServer.Req req) {
        if (!isAdmin(req.requireUser())) throw new RestServer.HttpError(403, "You do not have permission to perform this action.");
        return server.find("classifieds", req.pathId("id"));
    }

    private static MockResponse setStatus(RestServer server, RestServer.Req req, JsonObject row, int status) {
        row.addProperty("status", status);
        row.addProperty("status_text", STATUS_TEXTS[status]);
        return RestServer.ok(detail(server, row, req.user()));
    }
}
