// Stand-in for the product's own REST backend (see RestServer): closing the signed-in account. Deactivating keeps
// the account, marked inactive; deleting removes it. Either way its API tokens are revoked, so they get a 401.
package stubs.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public final class AccountManagementArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.route("DELETE", "/api/v5/deactivate/", req -> {
            JsonObject account = req.requireUser();
            account.getAsJsonObject("profile").addProperty("active", false);
            return revokeTokens(server, account);
        });
        server.route("DELETE", "/api/v5/delete/", req -> {
            JsonObject account = req.requireUser();
            server.table("accounts").remove(account);
            return revokeTokens(server, account);
        });
    }

    private static MockResponse revokeTokens(RestServer server, JsonObject account) {
        JsonObject tokens = server.state.getAsJsonObject("tokens");
        List<String> revoked = new ArrayList<>();
        for (Map.Entry<String, JsonElement> token : tokens.entrySet()) {
            if (token.getValue().getAsInt() == account.get("id").getAsInt()) revoked.add(token.getKey());
        }
        for (String token : revoked) tokens.remove(token);
        return new MockResponse().setResponseCode(204);
    }
}
