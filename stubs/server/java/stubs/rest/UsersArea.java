// Stand-in for the product's own REST backend (see RestServer): users' profiles and the ties between users. A profile
// (GET /api/v2/user/{id}/) counts its followers and followings and tells the signed-in user whether they follow,
// block or reviewed that user (UserPagesArea's "reviews"); its listings (GET /api/v5/user/{id}/classifieds/) are the active ones, every one for
// their owner. A signed-in user toggles following ("followships") and blocking ("blockships") another user
// (from_user_id, to_user_id), and the answer is the new state; following keeps the account's following_count.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class UsersArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.route("GET", "/api/v2/user/{id}/", req -> {
            JsonObject account = server.find("accounts", req.pathId("id"));
            JsonObject viewer = req.user();
            JsonObject user = BrowseArea.seller(server, account.get("id").getAsInt());
            user.add("is_admin", account.get("is_admin"));
            user.addProperty("follower_count", BrowseArea.count(server.table("followships"), "to_user_id", account.get("id")));
            user.addProperty("following_count", BrowseArea.count(server.table("followships"), "from_user_id", account.get("id")));
            user.addProperty("following_status", viewer != null && BrowseArea.has(server.table("followships"),
                    "from_user_id", viewer.get("id"), "to_user_id", account.get("id")));
            user.addProperty("blocking_status", viewer != null && BrowseArea.has(server.table("blockships"),
                    "from_user_id", viewer.get("id"), "to_user_id", account.get("id")));
            float total = 0;
            int count = 0;
            boolean reviewed = false;
            for (JsonElement element : server.table("reviews")) {
                JsonObject review = element.getAsJsonObject();
                if (!review.get("user_id").equals(account.get("id"))) continue;
                total += review.get("rating").getAsFloat();
                count++;
                reviewed |= viewer != null && review.get("author_id").equals(viewer.get("id"));
            }
            user.addProperty("review_count", count);
            user.addProperty("rating", count == 0 ? 0 : total / count);
            user.addProperty("reviewing_status", reviewed);
            return RestServer.ok(user);
        });
        server.route("GET", "/api/v5/user/{id}/classifieds/", req -> {
            int id = server.find("accounts", req.pathId("id")).get("id").getAsInt();
            JsonObject viewer = req.user();
            boolean own = viewer != null && viewer.get("id").getAsInt() == id;
            JsonArray found = new JsonArray();
            for (JsonObject row : BrowseArea.newestFirst(server)) {
                if (BrowseArea.owner(row) == id && (own || BrowseArea.isActive(row))) found.add(BrowseArea.item(server, row));
            }
            return RestServer.ok(req.page(found));
        });
        server.route("POST", "/api/v2/followships/", req -> {
            JsonObject user = req.requireUser();
            JsonObject other = other(server, req, user);
            JsonArray followships = server.table("followships");
            JsonObject result = new JsonObject();
            result.addProperty("followed", BrowseArea.toggle(followships, "from_user_id", user.get("id"), "to_user_id", other.get("id")));
            user.addProperty("following_count", BrowseArea.count(followships, "from_user_id", user.get("id")));
            return RestServer.ok(result);
        });
        server.route("POST", "/api/v2/blockships/", req -> {
            JsonObject user = req.requireUser();
            JsonObject other = other(server, req, user);
            JsonObject result = new JsonObject();
            result.addProperty("blocked", BrowseArea.toggle(server.table("blockships"), "from_user_id", user.get("id"), "to_user_id", other.get("id")));
            return RestServer.ok(result);
        });
    }

    /** The account of the form's user_id, which must not be the user's own; else a 400. */
    private static JsonObject other(RestServer server, RestServer.Req req, JsonObject user) {
        JsonObject other;
        try {
            other = server.find("accounts", Integer.parseInt(String.valueOf(req.field("user_id"))));
        } catch (NumberFormatException | RestServer.HttpError e) {
            throw new RestServer.HttpError(400, "user_id: Select a valid user.");
        }
        if (other == user) throw new RestServer.HttpError(400, "user_id: That is you.");
        return other;
    }
}
