// Stand-in for the product's own backend (see RestServer): the chat's images. A signed-in user uploads a JPEG
// for another user; both may read its record, whose image_url serves the bytes (kept in memory).
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class ImagesArea implements RestServer.Area {
    private final Map<Integer, byte[]> files = new HashMap<>();

    @Override
    public void register(RestServer server) {
        server.state.add("images", new JsonArray());
        server.route("POST", "/api/v2/images/", req -> {
            JsonObject user = req.requireUser();
            byte[] image = req.file("image");
            if (image == null) throw new RestServer.HttpError(400, "image: No file was submitted.");
            int to;
            try {
                to = Integer.parseInt(String.valueOf(req.field("to_user_id")));
            } catch (NumberFormatException e) {
                throw new RestServer.HttpError(400, "to_user_id: A valid integer is required.");
            }
            JsonArray images = server.table("images");
            JsonObject row = new JsonObject();
            int id = images.size() + 1;
            row.addProperty("id", id);
            row.addProperty("image_url", server.url() + "/media/images/" + id + ".jpg");
            row.addProperty("user_id", user.get("id").getAsInt());
            row.addProperty("to_user_id", to);
            images.add(row);
            files.put(id, image);
            return RestServer.json(201, record(row));
        });
        server.route("GET", "/api/v2/images/{id}/", req -> {
            int userId = req.requireUser().get("id").getAsInt();
            JsonObject row = server.find("images", req.pathId("id"));
            if (row.get("user_id").getAsInt() != userId && row.get("to_user_id").getAsInt() != userId) {
                throw new RestServer.HttpError(404, "Not found.");
            }
            return RestServer.ok(record(row));
        });
        server.route("GET", "/media/images/{id}.jpg", req -> {
            byte[] image = files.get(req.pathId("id"));
            if (image == null) throw new RestServer.HttpError(404, "Not found.");
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(image));
        });
    }

    private static JsonObject record(JsonObject row) {
        JsonObject record = new JsonObject();
        record.add("id", row.get("id"));
        record.add("image_url", row.get("image_url"));
        return record;
    }
}
