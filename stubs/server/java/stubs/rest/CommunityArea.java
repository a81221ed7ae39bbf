// Stand-in for the product's own REST backend (see RestServer): the community forum, seeded from community.json
// ("sections" with their nodes, "topics", "replies", "topic_likes", "reply_likes", "topic_favorites", "reports").
// Rows keep ids only (user_id, node_id, topic_id); every answer is built from the state by the helpers below
// (communityUser, topic, topicDetail, reply), which other routes of the forum can use too.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;

public final class CommunityArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.seed("community.json");
        server.route("GET", "/api/v2/sections/", req -> RestServer.ok(server.table("sections")));
        server.route("GET", "/api/v2/topics/", req -> {
            int nodeId = req.queryInt("node_id", 0);
            JsonArray topics = new JsonArray();
            for (JsonObject row : latestFirst(server)) {
                if (nodeId <= 0 || row.get("node_id").getAsInt() == nodeId) topics.add(topic(server, row));
            }
            return RestServer.ok(req.page(topics));
        });
        server.route("GET", "/api/v2/topics/{id}/", req -> {
            JsonObject row = server.find("topics", req.pathId("id"));
            row.addProperty("view_count", row.get("view_count").getAsInt() + 1);
            return RestServer.ok(topicDetail(server, row, req.user()));
        });
        server.route("GET", "/api/v2/topic/{id}/replies/", req -> {
            int topicId = server.find("topics", req.pathId("id")).get("id").getAsInt();
            JsonArray replies = new JsonArray();
            for (JsonElement row : server.table("replies")) {
                if (row.getAsJsonObject().get("topic_id").getAsInt() == topicId) replies.add(reply(server, row.getAsJsonObject()));
            }
            return RestServer.ok(req.page(replies));
        });
        server.route("POST", "/api/v2/topic/{id}/replies/", req -> {
            JsonObject user = req.requireUser();
            JsonObject topic = server.find("topics", req.pathId("id"));
            String content = req.field("content");
            if (content == null || content.trim().isEmpty()) throw new RestServer.HttpError(400, "content: This field may not be blank.");
            JsonObject row = new JsonObject();
            row.addProperty("id", nextId(server.table("replies")));
            row.addProperty("topic_id", topic.get("id").getAsInt());
            row.addProperty("user_id", user.get("id").getAsInt());
            row.addProperty("content", content);
            row.addProperty("created_at", now());
            server.table("replies").add(row);
            return RestServer.json(201, reply(server, row));
        });
        server.route("POST", "/api/v2/topic/{id}/favorites/", req -> {
            JsonObject mark = mark(server.find("topics", req.pathId("id")), "topic_id", req.requireUser());
            boolean favorited = !server.table("topic_favorites").remove(mark);
            if (favorited) server.table("topic_favorites").add(mark);
            JsonObject answer = new JsonObject();
            answer.addProperty("favorited", favorited);
            return RestServer.ok(answer);
        });
        // A like is not taken back: liking again changes nothing and answers false.
        server.route("POST", "/api/v2/topic/{id}/likes/", req ->
                like(server, "topic_likes", mark(server.find("topics", req.pathId("id")), "topic_id", req.requireUser())));
        server.route("POST", "/api/v2/reply/{id}/likes/", req ->
                like(server, "reply_likes", mark(server.find("replies", req.pathId("id")), "reply_id", req.requireUser())));
        server.route("GET", "/api/v2/community-user/{username}/", req -> {
            String username = req.url.pathSegments().get(3);
            for (JsonElement account : server.table("accounts")) {
                if (!account.getAsJsonObject().get("username").getAsString().equals(username)) continue;
                JsonObject user = communityUser(server, account.getAsJsonObject().get("id").getAsInt());
                user.addProperty("topic_count", count(server.table("topics"), "user_id", user.get("id").getAsInt()));
                user.addProperty("reply_count", count(server.table("replies"), "user_id", user.get("id").getAsInt()));
                return RestServer.ok(user);
            }
            throw new RestServer.HttpError(404, "Not found.");
        });
        server.route("POST", "/api/v2/community-reports/", req -> {
            JsonObject user = req.requireUser();
            int topicId = intField(req, "topic_id");
            int replyId = intField(req, "reply_id");
            server.find(topicId > 0 ? "topics" : "replies", topicId > 0 ? topicId : replyId);
            String reason = req.field("reason");
            if (reason == null || reason.trim().isEmpty()) throw new RestServer.HttpError(400, "reason: This field may not be blank.");
            JsonObject row = new JsonObject();
            row.addProperty("id", nextId(server.table("reports")));
            row.addProperty("user_id", user.get("id").getAsInt());
            row.addProperty("topic_id", topicId);
            row.addProperty("reply_id", replyId);
            row.addProperty("reason", reason);
            server.table("reports").add(row);
            return RestServer.json(201, row);
        });
    }

    /** An account as the forum shows it: {id, username, profile {name, nickname, avatar_url}}. */
    public static JsonObject communityUser(RestServer server, int accountId) {
        JsonObject account = server.find("accounts", accountId);
        JsonObject accountProfile = account.getAsJsonObject("profile");
        JsonObject profile = new JsonObject();
        profile.add("name", accountProfile.get("name"));
        profile.add("nickname", accountProfile.has("nickname") ? accountProfile.get("nickname") : accountProfile.get("name"));
        profile.addProperty("avatar_url", accountProfile.has("avatar_url") ? accountProfile.get("avatar_url").getAsString() : "");
        JsonObject user = new JsonObject();
        user.add("id", account.get("id"));
        user.add("username", account.get("username"));
        user.add("profile", profile);
        return user;
    }

    /** A topic row as lists show it: its user, node, reply count and last reply. */
    public static JsonObject topic(RestServer server, JsonObject row) {
        int id = row.get("id").getAsInt();
        JsonObject topic = new JsonObject();
        topic.addProperty("id", id);
        topic.add("title", row.get("title"));
        topic.add("user", communityUser(server, row.get("user_id").getAsInt()));
        topic.add("node_id", row.get("node_id"));
        for (JsonElement section : server.table("sections")) {
            for (JsonElement node : section.getAsJsonObject().getAsJsonArray("nodes")) {
                if (node.getAsJsonObject().get("id").equals(row.get("node_id"))) topic.add("node", node);
            }
        }
        topic.add("created_at", row.get("created_at"));
        JsonObject last = null;
        int replyCount = 0;
        for (JsonElement reply : server.table("replies")) {
            if (reply.getAsJsonObject().get("topic_id").getAsInt() != id) continue;
            replyCount++;
            last = reply.getAsJsonObject();
        }
        topic.addProperty("reply_count", replyCount);
        if (last != null) {
            topic.add("last_reply_user", communityUser(server, last.get("user_id").getAsInt()));
            topic.add("last_replied_at", last.get("created_at"));
        }
        return topic;
    }

    /** A topic with its text and counts; favorited for the user asking (null: not signed in). */
    public static JsonObject topicDetail(RestServer server, JsonObject row, JsonObject user) {
        JsonObject topic = topic(server, row);
        int id = row.get("id").getAsInt();
        topic.add("content", row.get("content"));
        topic.add("view_count", row.get("view_count"));
        topic.addProperty("like_count", count(server.table("topic_likes"), "topic_id", id));
        topic.addProperty("favorite_count", count(server.table("topic_favorites"), "topic_id", id));
        topic.addProperty("favorited", user != null && server.table("topic_favorites").contains(mark(row, "topic_id", user)));
        return topic;
    }

    public static JsonObject reply(RestServer server, JsonObject row) {
        JsonObject reply = new JsonObject();
        reply.add("id", row.get("id"));
        reply.add("topic_id", row.get("topic_id"));
        reply.add("content", row.get("content"));
        reply.add("user", communityUser(server, row.get("user_id").getAsInt()));
        reply.addProperty("like_count", count(server.table("reply_likes"), "reply_id", row.get("id").getAsInt()));
        reply.add("created_at", row.get("created_at"));
        return reply;
    }

    /** The topic rows, the one with the latest reply (or creation) first. */
    public static List<JsonObject> latestFirst(RestServer server) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.table("topics")) rows.add(row.getAsJsonObject());
        rows.sort((a, b) -> activity(server, b).compareTo(activity(server, a)));
        return rows;
    }

    private static String activity(RestServer server, JsonObject topic) {
        String latest = topic.get("created_at").getAsString();
        for (JsonElement reply : server.table("replies")) {
            JsonObject r = reply.getAsJsonObject();
            if (r.get("topic_id").equals(topic.get("id")) && r.get("created_at").getAsString().compareTo(latest) > 0) {
                latest = r.get("created_at").getAsString();
            }
        }
        return latest;
    }

    private static JsonObject mark(JsonObject row, String key, JsonObject user) {
        JsonObject mark = new JsonObject();
        mark.add(key, row.get("id"));
        mark.add("user_id", user.get("id"));
        return mark;
    }

    private static MockResponse like(RestServer server, String table, JsonObject mark) {
        boolean liked = !server.table(table).contains(mark);
        if (liked) server.table(table).add(mark);
        JsonObject answer = new JsonObject();
        answer.addProperty("liked", liked);
        return RestServer.ok(answer);
    }

    private static int intField(RestServer.Req req, String name) {
        try {
            return Integer.parseInt(String.valueOf(req.field(name)));
        } catch (NumberFormatException e) {
            throw new RestServer.HttpError(400, name + ": a valid integer is required.");
        }
    }

    public static int count(JsonArray rows, String key, int id) {
        int n = 0;
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get(key).getAsInt() == id) n++;
        }
        return n;
    }

    public static int nextId(JsonArray rows) {
        int max = 0;
        for (JsonElement row : rows) max = Math.max(max, row.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
