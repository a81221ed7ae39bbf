// Stand-in for the product's own REST backend (see RestServer): the home's banners and the account's
// notifications, seeded from home.json. A banner with a "countries" list is served only for those country codes;
// its picture is a plain one of its "color" (GET /media/banners/{id}.png); GET /api/v2/access-banner/{id}/ counts
// an access in the banner's "access_count". "notifications" are kept with
// their recipient ("to_user_id") and served to that account, newest first. A banner's or notification's user is kept
// by its id and sent as the other endpoints send a user, from the accounts table. The listings of the users the account
// follows (UsersArea's "followships"), active ones newest first, are listed as BrowseArea lists listings.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class HomeArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.seed("home.json");
        server.route("GET", "/api/v2/banners/", req -> {
            String country = req.query("country_code");
            if (country == null || country.isEmpty()) throw new RestServer.HttpError(400, "country_code is required.");
            JsonArray banners = new JsonArray();
            for (JsonElement row : server.table("banners")) {
                JsonArray countries = row.getAsJsonObject().getAsJsonArray("countries");
                if (countries == null || countries.contains(new JsonPrimitive(country))) {
                    JsonObject banner = withUser(server, row.getAsJsonObject());
                    banner.addProperty("image_url", server.url() + "/media/banners/" + banner.get("id") + ".png");
                    banners.add(banner);
                }
            }
            return RestServer.ok(banners);
        });
        server.route("GET", "/media/banners/{id}.png", req -> {
            BufferedImage image = new BufferedImage(480, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.decode(server.find("banners", req.pathId("id")).get("color").getAsString()));
            graphics.fillRect(0, 0, 480, 160);
            graphics.dispose();
            Buffer png = new Buffer();
            try {
                ImageIO.write(image, "png", png.outputStream());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
        });
        server.route("GET", "/api/v2/access-banner/{id}/", req -> {
            JsonObject banner = server.find("banners", req.pathId("id"));
            banner.addProperty("access_count", banner.get("access_count").getAsInt() + 1);
            return RestServer.ok(new JsonObject());
        });
        server.route("GET", "/api/v2/notifications/", req -> {
            JsonObject user = req.requireUser();
            JsonArray mine = new JsonArray();
            JsonArray all = server.table("notifications");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject notification = all.get(i).getAsJsonObject();
                if (notification.get("to_user_id").equals(user.get("id"))) mine.add(withUser(server, notification));
            }
            return RestServer.ok(req.page(mine));
        });
        server.route("GET", "/api/v5/following-classifieds/", req -> {
            JsonObject user = req.requireUser();
            JsonArray found = new JsonArray();
            for (JsonObject row : BrowseArea.newestFirst(server)) {
                if (BrowseArea.isActive(row) && BrowseArea.has(server.table("followships"), "from_user_id", user.get("id"),
                        "to_user_id", new JsonPrimitive(BrowseArea.owner(row)))) {
                    found.add(BrowseArea.item(server, row));
                }
            }
            return RestServer.ok(req.page(found));
        });
    }

    /** A copy of a banner or notification whose users (its own, its listing's) are sent as BrowseArea sends a user. */
    private static JsonObject withUser(RestServer server, JsonObject row) {
        JsonObject copy = row.deepCopy();
        for (JsonObject holder : new JsonObject[]{copy, copy.getAsJsonObject("classified")}) {
            if (holder != null && holder.has("user")) {
                holder.add("user", BrowseArea.seller(server, holder.getAsJsonObject("user").get("id").getAsInt()));
            }
        }
        return copy;
    }
}
