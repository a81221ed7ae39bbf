// Stand-in for the product's own REST backend (see RestServer): the signed-in account's side of the community
// forum, computed from the forum's state (CommunityArea's tables): its topics, its replies with their topics, its
// favourite topics, its community notifications, and the topic search.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CommunityMeArea implements RestServer.Area {
    // NotificationType's values
    private static final int TOPIC = 0, TOPIC_LIKE = 1, REPLY = 2, MENTION = 3, REPLY_LIKE = 4;

    @Override
    public void register(RestServer server) {
        server.route("GET", "/api/v2/me/topics/", req -> {
            int me = req.requireUser().get("id").getAsInt();
            JsonArray topics = new JsonArray();
            for (JsonObject row : CommunityArea.latestFirst(server)) {
                if (row.get("user_id").getAsInt() == me) topics.add(CommunityArea.topic(server, row));
            }
            return RestServer.ok(req.page(topics));
        });
        server.route("GET", "/api/v2/me/replies-with-topic/", req -> {
            int me = req.requireUser().get("id").getAsInt();
            JsonArray replies = new JsonArray();
            for (JsonObject row : newestFirst(server.table("replies"))) {
                if (row.get("user_id").getAsInt() == me) replies.add(replyWithTopic(server, row));
            }
            return RestServer.ok(req.page(replies));
        });
        server.route("GET", "/api/v2/me/favorite-topics/", req -> {
            int me = req.requireUser().get("id").getAsInt();
            JsonArray topics = new JsonArray();
            JsonArray favorites = server.table("topic_favorites");
            for (int i = favorites.size() - 1; i >= 0; i--) { // the latest favourite first
                JsonObject favorite = favorites.get(i).getAsJsonObject();
                if (favorite.get("user_id").getAsInt() == me) {
                    topics.add(CommunityArea.topic(server, server.find("topics", favorite.get("topic_id").getAsInt())));
                }
            }
            return RestServer.ok(req.page(topics));
        });
        server.route("GET", "/api/v2/community-notifications/", req ->
                RestServer.ok(req.page(notifications(server, req.requireUser()))));
        server.route("GET", "/api/v2/search-topics/", req -> {
            String query = req.query("query");
            if (query == null || query.trim().isEmpty()) throw new RestServer.HttpError(400, "query: This field may not be blank.");
            String needle = query.trim().toLowerCase(Locale.ROOT);
            int nodeId = req.queryInt("node_id", 0);
            JsonArray topics = new JsonArray();
            for (JsonObject row : CommunityArea.latestFirst(server)) {
                String text = (row.get("title").getAsString() + "\n" + row.get("content").getAsString()).toLowerCase(Locale.ROOT);
                if (text.contains(needle) && (nodeId <= 0 || row.get("node_id").getAsInt() == nodeId)) {
                    topics.add(CommunityArea.topic(server, row));
                }
            }
            return RestServer.ok(req.page(topics));
        });
    }

    /**
     * What others did to the account's topics and replies, the latest first: replies to its topics, mentions
     * (@username) in other replies and in topics, likes of its topics and of its replies. A like has no time of its
     * own here, so it takes the time of what was liked.
     */
    private static JsonArray notifications(RestServer server, JsonObject account) {
        int me = account.get("id").getAsInt();
        String mention = "@" + account.get("username").getAsString();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.table("topics")) {
            JsonObject topic = element.getAsJsonObject();
            if (topic.get("user_id").getAsInt() != me && topic.get("content").getAsString().contains(mention)) {
                found.add(notification(server, TOPIC, topic.get("id").getAsInt(), topic.get("user_id").getAsInt(),
                        "mentioned you in a topic", topic, null, topic.get("created_at")));
            }
        }
        for (JsonElement element : server.table("replies")) {
            JsonObject reply = element.getAsJsonObject();
            int author = reply.get("user_id").getAsInt();
            if (author == me) continue;
            JsonObject topic = server.find("topics", reply.get("topic_id").getAsInt());
            if (topic.get("user_id").getAsInt() == me) {
                found.add(notification(server, REPLY, reply.get("id").getAsInt(), author, "replied to your topic", topic,
                        reply, reply.get("created_at")));
            } else if (reply.get("content").getAsString().contains(mention)) {
                found.add(notification(server, MENTION, reply.get("id").getAsInt(), author, "mentioned you in a reply", topic,
                        reply, reply.get("created_at")));
            }
        }
        JsonArray topicLikes = server.table("topic_likes");
        for (int i = 0; i < topicLikes.size(); i++) {
            JsonObject like = topicLikes.get(i).getAsJsonObject();
            JsonObject topic = server.find("topics", like.get("topic_id").getAsInt());
            int liker = like.get("user_id").getAsInt();
            if (topic.get("user_id").getAsInt() == me && liker != me) {
                found.add(notification(server, TOPIC_LIKE, i + 1, liker, "liked your topic", topic, null, topic.get("created_at")));
            }
        }
        JsonArray replyLikes = server.table("reply_likes");
        for (int i = 0; i < replyLikes.size(); i++) {
            JsonObject like = replyLikes.get(i).getAsJsonObject();
            JsonObject reply = server.find("replies", like.get("reply_id").getAsInt());
            int liker = like.get("user_id").getAsInt();
            if (reply.get("user_id").getAsInt() == me && liker != me) {
                JsonObject topic = server.find("topics", reply.get("topic_id").getAsInt());
                found.add(notification(server, REPLY_LIKE, i + 1, liker, "liked your reply", topic, reply, reply.get("created_at")));
            }
        }
        found.sort((a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString()));
        JsonArray notifications = new JsonArray();
        for (JsonObject notification : found) notifications.add(notification);
        return notifications;
    }

    /**
     * A notification: its id is unique per type (the row's id, or its place in a likes table). A topic or reply row
     * marked "deleted" (taken down) is left out of it.
     */
    private static JsonObject notification(RestServer server, int type, int rowId, int userId, String what,
                                           JsonObject topic, JsonObject reply, JsonElement time) {
        JsonObject user = CommunityArea.communityUser(server, userId);
        JsonObject notification = new JsonObject();
        notification.addProperty("id", type * 1_000_000 + rowId);
        notification.addProperty("type", type);
        notification.addProperty("message", user.getAsJsonObject("profile").get("name").getAsString() + " " + what + ": "
                + topic.get("title").getAsString());
        notification.addProperty("can_reply", type != TOPIC_LIKE && type != REPLY_LIKE);
        notification.add("time", time);
        if (!topic.has("deleted")) notification.add("topic", CommunityArea.topic(server, topic));
        if (reply != null && !reply.has("deleted")) notification.add("reply", replyWithTopic(server, reply));
        notification.add("user", user);
        return notification;
    }

    private static JsonObject replyWithTopic(RestServer server, JsonObject row) {
        JsonObject reply = CommunityArea.reply(server, row);
        reply.add("topic", CommunityArea.topic(server, server.find("topics", row.get("topic_id").getAsInt())));
        return reply;
    }

    private static List<JsonObject> newestFirst(JsonArray rows) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement row : rows) list.add(row.getAsJsonObject());
        list.sort((a, b) -> b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString()));
        return list;
    }
}
