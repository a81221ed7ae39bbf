// Stand-in for the product's own REST backend (see RestServer): the pages a listing and a user lead to, seeded from
// user_pages.json. "reviews" holds each review of a user ("user_id") by another ("author_id"): a user's list, the
// signed-in user's own review of someone, writing one (one per author and user, not of oneself) and its author
// updating it (multipart "content", "rating" 1-5). A signed-in user reports a listing or a user (form "reason"),
// kept in "classified_reports" and "user_reports". A user's followers and followings come from UsersArea's
// "followships" (from_user_id follows to_user_id): ?from_user_id=N lists the users on the from side of N's
// followships, that is N's followers, and ?to_user_id=N those on the to side, the users N follows, as
// ApiClient.getFollowers and getFollowing ask.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


public final class UserPagesArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.seed("user_pages.json");
        server.route("GET", "/api/v2/user/{id}/reviews/", req -> {
            int userId = server.find("accounts", req.pathId("id")).get("id").getAsInt();
            JsonArray reviews = new JsonArray();
            for (JsonElement review : server.table("reviews")) {
                if (review.getAsJsonObject().get("user_id").getAsInt() == userId) reviews.add(review);
            }
            return RestServer.ok(req.page(reviews));
        });
        server.route("GET", "/api/v2/user/{id}/review-by-me/", req -> {
            JsonObject review = reviewBy(server, req.requireUser(), req.pathId("id"));
            if (review == null) throw new RestServer.HttpError(404, "Not found.");
            return RestServer.ok(review);
        });
        server.route("POST", "/api/v2/user/{id}/reviews/", req -> {
            JsonObject author = req.requireUser();
            int userId = server.find("accounts", req.pathId("id")).get("id").getAsInt();
            if (userId == author.get("id").getAsInt()) throw new RestServer.HttpError(400, "You can't review yourself.");
            if (reviewBy(server, author, userId) != null) throw new RestServer.HttpError(400, "You have reviewed this user already.");
            JsonObject review = new JsonObject();
            review.addProperty("id", nextId(server.table("reviews")));
            review.addProperty("user_id", userId);
            review.add("author_id", author.get("id"));
            fill(req, review);
            server.table("reviews").add(review);
            return RestServer.json(201, review);
        });
        server.route("POST", "/api/v2/user/{id}/reviews/{review}/", req -> {
            JsonObject author = req.requireUser();
            JsonObject review = server.find("reviews", req.pathId("review"));
            if (review.get("user_id").getAsInt() != req.pathId("id")) throw new RestServer.HttpError(404, "Not found.");
            if (!review.get("author_id").equals(author.get("id"))) {
                throw new RestServer.HttpError(403, "You do not have permission to perform this action.");
            }
            fill(req, review);
            return RestServer.ok(review);
        });
        server.route("GET", "/api/v2/followships/", req -> {
            boolean followers = req.query("from_user_id") != null;
            int userId = req.queryInt(followers ? "from_user_id" : "to_user_id", 0);
            server.find("accounts", userId);
            JsonArray users = new JsonArray();
            for (JsonElement element : server.table("followships")) {
                JsonObject followship = element.getAsJsonObject();
                if (followship.get(followers ? "to_user_id" : "from_user_id").getAsInt() != userId) continue;
                users.add(BrowseArea.seller(server, followship.get(followers ? "from_user_id" : "to_user_id").getAsInt()));
            }
            return RestServer.ok(req.page(users));
        });
        server.route("POST", "/api/v5/classified/{id}/reports/", req ->
                report(server, req, "classified_reports", "classified_id", server.find("classifieds", req.pathId("id"))));
        server.route("POST", "/api/v2/user/{id}/reports/", req ->
                report(server, req, "user_reports", "user_id", server.find("accounts", req.pathId("id"))));
    }

    private static JsonObject reviewBy(RestServer server, JsonObject author, int userId) {
        for (JsonElement element : server.table("reviews")) {
            JsonObject review = element.getAsJsonObject();
            if (review.get("user_id").getAsInt() == userId && review.get("author_id").equals(author.get("id"))) return review;
        }
        return null;
    }

    private static void fill(RestServer.Req req, JsonObject review) {
        String content = req.field("content");
        if (content == null || content.trim().isEmpty()) throw new RestServer.HttpError(400, "content: This field is required.");
        int rating;
        try {
            rating = Integer.parseInt(String.valueOf(req.field("rating")));
        } catch (NumberFormatException e) {
            throw new RestServer.HttpError(400, "rating: A valid integer is required.");
        }
        if (rating < 1 || rating > 5) throw new RestServer.HttpError(400, "rating: Ensure this value is between 1 and 5.");
        review.addProperty("rating", rating);
        review.addProperty("content", content);
        review.addProperty("created_at", CommunityArea.now());
    }

    private static okhttp3.mockwebserver.MockResponse report(RestServer server, RestServer.Req req, String table,
                                                             String key, JsonObject reported) {
        JsonObject author = req.requireUser();
        String reason = req.field("reason");
        if (reason == null || reason.trim().isEmpty()) throw new RestServer.HttpError(400, "reason: This field is required.");
        JsonObject report = new JsonObject();
        report.addProperty("id", nextId(server.table(table)));
        report.add(key, reported.get("id"));
        report.add("author_id", author.get("id"));
        report.addProperty("reason", reason);
        server.table(table).add(report);
        return RestServer.json(201, report);
    }

    private static int nextId(JsonArray table) {
        int id = 0;
        for (JsonElement row : table) id = Math.max(id, row.getAsJsonObject().get("id").getAsInt());
        return id + 1;
    }
}
