// Stand-in for the product's own REST backend (see RestServer): the accounts area, seeded from accounts.json
// ("accounts", and "tokens" mapping each API token to its account's id).
package stubs.rest;

public final class AccountsArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.seed("accounts.json");
        server.route("GET", "/api/v2/me/", req -> RestServer.ok(req.requireUser()));
    }
}
