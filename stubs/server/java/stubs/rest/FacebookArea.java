// Stand-in for the product's own REST backend (see RestServer): sign-up with a Facebook access token. Facebook's
// sign-in is not rebuilt: facebook.json lists the access tokens it would have handed out ("facebook_tokens": token ->
// its Facebook account's id and e-mail). An unknown token is refused, and a Facebook account signs up once
// ("facebook_accounts": Facebook id -> account id). The new account (AuthArea.newAccount) keeps the avatar it was
// sent, served at its profile's avatar_url.
package stubs.rest;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class FacebookArea implements RestServer.Area {
    private final Map<Integer, byte[]> avatars = new HashMap<>();

    @Override
    public void register(RestServer server) {
        server.seed("facebook.json");
        server.state.add("facebook_accounts", new JsonObject());
        server.route("POST", "/api/v2/facebook-auth-register/", req -> {
            JsonObject facebook = server.state.getAsJsonObject("facebook_tokens").getAsJsonObject(AuthArea.required(req, "access_token"));
            if (facebook == null) throw new RestServer.HttpError(400, "access_token: not a valid Facebook access token.");
            JsonObject linked = server.state.getAsJsonObject("facebook_accounts");
            String facebookId = facebook.get("facebook_id").getAsString();
            if (linked.has(facebookId)) throw new RestServer.HttpError(400, "This Facebook account has already signed up.");
            JsonObject account = AuthArea.newAccount(server, AuthArea.required(req, "email"), AuthArea.required(req, "username"), AuthArea.required(req, "city_id"));
            int id = account.get("id").getAsInt();
            linked.addProperty(facebookId, id);
            account.addProperty("social_verified", true);
            byte[] avatar = req.file("avatar");
            if (avatar != null) {
                avatars.put(id, avatar);
                account.getAsJsonObject("profile").addProperty("avatar_url", server.url() + "/media/avatars/" + id + ".jpg");
            }
            return RestServer.json(201, AuthArea.auth(server, account));
        });
        server.route("GET", "/media/avatars/{id}.jpg", req -> {
            byte[] avatar = avatars.get(req.pathId("id"));
            if (avatar == null) throw new RestServer.HttpError(404, "Not found.");
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(avatar));
        });
    }
}
