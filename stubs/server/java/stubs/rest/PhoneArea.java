// Stand-in for the product's own REST backend (see RestServer): phone verification. A signed-in user asks for a
// code for a number (POST /api/v2/phone-verify-code/, form phone_number); the code, six random digits, is kept in
// "phone_codes" (the account id -> {phone_number, code}) where a real server would text it. Sending the same number
// and code (POST /api/v2/phone-verify/) marks the account's phone verified and answers the account.
package stubs.rest;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

public final class PhoneArea implements RestServer.Area {
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(RestServer server) {
        server.state.add("phone_codes", new JsonObject());
        server.route("POST", "/api/v2/phone-verify-code/", req -> {
            JsonObject user = req.requireUser();
            String number = req.field("phone_number");
            if (number == null || !number.matches("\\+\\d+ [\\d ]+")) {
                throw new RestServer.HttpError(400, "phone_number: Enter a valid phone number.");
            }
            JsonObject pending = new JsonObject();
            pending.addProperty("phone_number", number);
            pending.addProperty("code", String.format(Locale.US, "%06d", random.nextInt(1000000)));
            server.state.getAsJsonObject("phone_codes").add(user.get("id").getAsString(), pending);
            return RestServer.ok(new JsonObject());
        });
        server.route("POST", "/api/v2/phone-verify/", req -> {
            JsonObject user = req.requireUser();
            JsonObject pending = server.state.getAsJsonObject("phone_codes").getAsJsonObject(user.get("id").getAsString());
            if (pending == null || !pending.get("phone_number").getAsString().equals(req.field("phone_number"))
                    || !pending.get("code").getAsString().equals(req.field("code"))) {
                throw new RestServer.HttpError(400, "code: The code is not valid for this number.");
            }
            server.state.getAsJsonObject("phone_codes").remove(user.get("id").getAsString());
            user.addProperty("phone_verified", true);
            user.add("phone_number", pending.get("phone_number"));
            return RestServer.ok(user);
        });
    }
}
