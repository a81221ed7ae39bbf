// Stand-in for the product's own REST backend (see RestServer): log-in, sign-up, the cities an account lives in,
// and e-mail verification, seeded from auth.json ("passwords" by account id, "cities"). Tokens are kept in the
// core's "tokens" table; the e-mail codes issued are kept in "email_codes" (account id -> code) until used.
package stubs.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

public final class AuthArea implements RestServer.Area {
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void register(RestServer server) {
        server.seed("auth.json");
        server.state.add("email_codes", new JsonObject());
        server.route("POST", "/api/v2/login/", req -> {
            String username = required(req, "username");
            String password = required(req, "password");
            for (JsonElement row : server.table("accounts")) {
                JsonObject account = row.getAsJsonObject();
                JsonElement stored = server.state.getAsJsonObject("passwords").get(account.get("id").getAsString());
                if (account.get("username").getAsString().equalsIgnoreCase(username)
                        && stored != null && stored.getAsString().equals(password)) {
                    return RestServer.ok(auth(server, account));
                }
            }
            throw new RestServer.HttpError(400, "Unable to log in with provided credentials.");
        });
        server.route("POST", "/api/v2/register/", req -> {
            String email = required(req, "email");
            String username = required(req, "username");
            String password = required(req, "password1");
            if (!password.equals(req.field("password2"))) throw new RestServer.HttpError(400, "The two password fields didn't match.");
            JsonObject account = newAccount(server, email, username, required(req, "city_id"));
            server.state.getAsJsonObject("passwords").addProperty(account.get("id").getAsString(), password);
            return RestServer.json(201, auth(server, account));
        });
        server.route("GET", "/api/v2/cities/", req -> RestServer.ok(req.page(server.table("cities"))));
        server.route("GET", "/api/v2/email-verify-code/", req -> {
            JsonObject account = req.requireUser();
            if (account.get("email_verified").getAsBoolean()) throw new RestServer.HttpError(400, "The e-mail address is already verified.");
            server.state.getAsJsonObject("email_codes").addProperty(account.get("id").getAsString(), String.format("%06d", random.nextInt(1000000)));
            return RestServer.ok(new JsonObject());
        });
        server.route("POST", "/api/v2/email-verify/", req -> {
            JsonObject account = req.requireUser();
            JsonObject codes = server.state.getAsJsonObject("email_codes");
            JsonElement code = codes.get(account.get("id").getAsString());
            if (code == null || !code.getAsString().equals(req.field("code"))) throw new RestServer.HttpError(400, "The code is not valid.");
            codes.remove(account.get("id").getAsString());
            account.addProperty("email_verified", true);
            return RestServer.ok(account);
        });
    }

    static String required(RestServer.Req req, String name) {
        String value = req.field(name);
        if (value == null || value.trim().isEmpty()) throw new RestServer.HttpError(400, name + ": this field is required.");
        return value;
    }

    /**
     * Adds an account living in the city of that id, with a token of its own; a 400 for an unknown city, or for a
     * username or e-mail address another account has.
     */
    public static JsonObject newAccount(RestServer server, String email, String username, String cityId) {
        for (JsonElement row : server.table("accounts")) {
            JsonObject other = row.getAsJsonObject();
            if (other.get("username").getAsString().equalsIgnoreCase(username)) throw new RestServer.HttpError(400, "A user with that username already exists.");
            if (other.get("email").getAsString().equalsIgnoreCase(email)) throw new RestServer.HttpError(400, "A user with that e-mail address already exists.");
        }
        JsonObject city;
        try {
            city = server.find("cities", Integer.parseInt(cityId));
        } catch (NumberFormatException | RestServer.HttpError e) {
            throw new RestServer.HttpError(400, "city_id: not a valid city.");
        }
        int id = 0;
        for (JsonElement row : server.table("accounts")) id = Math.max(id, row.getAsJsonObject().get("id").getAsInt());
        JsonObject account = new JsonObject();
        account.addProperty("id", id + 1);
        account.addProperty("username", username);
        account.addProperty("email", email);
        account.addProperty("is_admin", false);
        account.addProperty("following_count", 0);
        account.addProperty("unread_count", 0);
        account.addProperty("city_id", city.get("id").getAsInt());
        account.addProperty("show_menu", true);
        account.addProperty("date_joined", CommunityArea.now());
        JsonObject details = new JsonObject();
        details.addProperty("token", token(server, id + 1));
        details.add("city", city.deepCopy());
        account.add("details", details);
        JsonObject profile = new JsonObject();
        profile.addProperty("name", username);
        profile.addProperty("active", true);
        profile.addProperty("visible", true);
        profile.addProperty("verified", false);
        account.add("profile", profile);
        for (String flag : new String[] {"email_verified", "phone_verified", "social_verified", "identity_verified"}) {
            account.addProperty(flag, false);
        }
        server.table("accounts").add(account);
        return account;
    }

    /** The log-in and sign-up answer: {"account": ..., "token": ...}. */
    public static JsonObject auth(RestServer server, JsonObject account) {
        JsonObject auth = new JsonObject();
        auth.add("account", account);
        auth.addProperty("token", token(server, account.get("id").getAsInt()));
        return auth;
    }

    /** The account's API token, made when it has none. */
    private static String token(RestServer server, int id) {
        JsonObject tokens = server.state.getAsJsonObject("tokens");
        for (Map.Entry<String, JsonElement> entry : tokens.entrySet()) {
            if (entry.getValue().getAsInt() == id) return entry.getKey();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.addProperty(token, id);
        return token;
    }
}
