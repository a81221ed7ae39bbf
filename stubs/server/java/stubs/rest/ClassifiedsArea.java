// Stand-in for the product's own REST backend (see RestServer): the classifieds area, seeded from classifieds.json.
// A category's form (GET /api/v6/category/{id}/attributes/?form_type=filtering|creating|updating) is computed from
// "attribute_groups": an attribute is in it when its "forms" name the form (no form_type: every form) and its
// "categories", if any, name the category; a category in "phone_verify_categories" asks for a verified phone.
// A signed-in user creates a listing (POST /api/v6/classifieds/) and its owner updates it (POST
// /api/v6/classifieds/{id}/) with a multipart form: the named fields, attribute_<id> (repeated for several options)
// and photo_<i> files, each with its photo_<i>_hash (MD5). The form's required fields and a photo must be there.
// Listings are kept in "classifieds" in ClassifiedDetail's JSON shape, their photos in "listing_images" (base64,
// served at /media/listings/{id}.jpg; a photo sent again unchanged keeps its id). "stores" are the places a
// store-picker field offers, per city (GET /api/v6/stores/?city_id=N). A listing's answer carries the groups its page
// shows (description, details, category, place and address map, seller and reviews), computed from its row.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class ClassifiedsArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.seed("classifieds.json");
        server.route("GET", "/api/v6/category/{id}/attributes/", req -> {
            int categoryId = req.pathId("id");
            category(server, categoryId, 404);
            JsonObject settings = new JsonObject();
            settings.add("attribute_groups", groups(server, categoryId, req.query("form_type")));
            settings.add("currency_symbol", server.state.get("currency_symbol"));
            settings.addProperty("phone_verify", server.table("phone_verify_categories").contains(new JsonPrimitive(categoryId)));
            return RestServer.ok(settings);
        });
        server.route("GET", "/api/v6/stores/", req -> {
            JsonArray stores = new JsonArray();
            for (JsonElement store : server.table("stores")) {
                if (store.getAsJsonObject().get("city_id").getAsInt() == req.queryInt("city_id", 0)) stores.add(store);
            }
            return RestServer.ok(stores);
        });
        server.route("POST", "/api/v6/classifieds/", req -> {
            JsonObject user = req.requireUser();
            JsonArray rows = server.table("classifieds");
            JsonObject row = new JsonObject();
            row.addProperty("id", rows.size() == 0 ? 1 : rows.get(rows.size() - 1).getAsJsonObject().get("id").getAsInt() + 1);
            fill(server, req, row, "creating");
            row.addProperty("status", 1);
            row.addProperty("status_text", "Active");
            row.add("city", user.getAsJsonObject("details").get("city"));
            JsonObject owner = new JsonObject();
            owner.add("id", user.get("id"));
            owner.add("username", user.get("username"));
            owner.add("profile", user.get("profile"));
            row.add("user", owner);
            row.addProperty("created_at", CommunityArea.now());
            row.addProperty("view_count", 0);
            rows.add(row);
            return RestServer.json(201, detail(server, row));
        });
        server.route("POST", "/api/v6/classifieds/{id}/", req -> {
            JsonObject user = req.requireUser();
            JsonObject row = server.find("classifieds", req.pathId("id"));
            if (!row.getAsJsonObject("user").get("id").equals(user.get("id"))) {
                throw new RestServer.HttpError(403, "You do not have permission to perform this action.");
            }
            fill(server, req, row, "updating");
            return RestServer.ok(detail(server, row));
        });
        server.route("GET", "/media/listings/{id}.jpg", req -> new MockResponse().setHeader("Content-Type", "image/jpeg")
                .setBody(new Buffer().write(bytes(server.find("listing_images", req.pathId("id"))))));
    }

    /** A listing as the API gives it: its photos' URLs on this server, and the groups its page shows. */
    public static JsonObject detail(RestServer server, JsonObject row) {
        JsonObject detail = row.deepCopy();
        for (JsonElement image : detail.getAsJsonArray("images")) {
            JsonObject object = image.getAsJsonObject();
            object.addProperty("image_url", server.url() + object.get("image_url").getAsString());
        }
        detail.add("attribute_groups", pageGroups(server, row));
        return detail;
    }

    /**
     * The groups of a listing's page, each typed as AttributeGroupType, computed from its row: the description, the
     * details (the attribute values it keeps), the category, the store's place (with a place_id) and the address
     * map (with coordinates), and the seller with the number of their reviews. Empty groups are left out.
     */
    private static JsonArray pageGroups(RestServer server, JsonObject row) {
        JsonArray description = new JsonArray();
        if (!BrowseArea.text(row, "description").isEmpty()) {
            description.add(pageValue(4, "Description", 5, 1, BrowseArea.text(row, "description")));
        }
        JsonArray details = new JsonArray();
        for (JsonElement group : row.getAsJsonArray("attribute_groups")) details.addAll(group.getAsJsonObject().getAsJsonArray("values"));
        JsonArray category = new JsonArray();
        category.add(pageValue(1, "Category", 1, 5, row.getAsJsonObject("category").get("name").getAsString()));
        JsonArray map = new JsonArray();
        if (!BrowseArea.text(row, "place_id").isEmpty()) map.add(pageValue(0, "Place", 0, 10, BrowseArea.text(row, "place_name")));
        if (row.has("latitude") && (row.get("latitude").getAsDouble() != 0 || row.get("longitude").getAsDouble() != 0)) {
            map.add(pageValue(5, "Address", 4, 11, BrowseArea.text(row, "address")));
        }
        JsonElement sellerId = row.getAsJsonObject("user").get("id");
        JsonArray user = new JsonArray();
        user.add(pageValue(0, "Seller", 0, 12, server.find("accounts", sellerId.getAsInt()).get("username").getAsString()));
        user.add(pageValue(0, "Reviews", 0, 13, String.valueOf(BrowseArea.count(server.table("reviews"), "user_id", sellerId))));
        JsonArray groups = new JsonArray();
        String[] names = {"Description", "Details", "Category", "Location", "Seller"};
        int[] types = {2, 4, 1, 8, 5};
        JsonArray[] values = {description, details, category, map, user};
        for (int i = 0; i < names.length; i++) {
            if (values[i].size() == 0) continue;
            JsonObject group = new JsonObject();
            group.addProperty("name", names[i]);
            group.addProperty("type", types[i]);
            group.add("values", values[i]);
            groups.add(group);
        }
        return groups;
    }

    /** A value of a listing's page: its attribute (id, name, type, field type) and the text it shows. */
    private static JsonObject pageValue(int id, String name, int type, int fieldType, String text) {
        JsonObject attribute = new JsonObject();
        attribute.addProperty("id", id);
        attribute.addProperty("name", name);
        attribute.addProperty("type", type);
        attribute.addProperty("field_type", fieldType);
        JsonObject value = new JsonObject();
        value.add("attribute", attribute);
        value.addProperty("value", text);
        return value;
    }

    /** The category with that id, at any depth, as {id, name}; else the error code. */
    private static JsonObject category(RestServer server, int id, int code) {
        List<JsonElement> todo = new ArrayList<>();
        server.table("categories").forEach(todo::add);
        while (!todo.isEmpty()) {
            JsonObject category = todo.remove(0).getAsJsonObject();
            if (category.get("id").getAsInt() == id) {
                JsonObject found = new JsonObject();
                found.add("id", category.get("id"));
                found.add("name", category.get("name"));
                return found;
            }
            category.getAsJsonArray("subcategories").forEach(todo::add);
        }
        throw new RestServer.HttpError(code, code == 404 ? "Not found." : "category: Invalid category.");
    }

    /** The groups of a category's form with their attributes (non-empty groups only). */
    private static JsonArray groups(RestServer server, int categoryId, String form) {
        JsonArray groups = new JsonArray();
        for (JsonElement group : server.table("attribute_groups")) {
            JsonArray attributes = new JsonArray();
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("attributes")) {
                JsonObject attribute = element.getAsJsonObject().deepCopy();
                JsonArray categories = (JsonArray) attribute.remove("categories");
                JsonArray forms = (JsonArray) attribute.remove("forms");
                if ((form == null || forms.contains(new JsonPrimitive(form)))
                        && (categories == null || categories.contains(new JsonPrimitive(categoryId)))) {
                    attributes.add(attribute);
                }
            }
            if (attributes.size() == 0) continue;
            JsonObject copy = new JsonObject();
            copy.add("name", group.getAsJsonObject().get("name"));
            copy.addProperty("type", 0);
            copy.add("attributes", attributes);
            groups.add(copy);
        }
        return groups;
    }

    /** Checks the form's fields, then writes them, the attribute values and the photos into the listing. */
    private static void fill(RestServer server, RestServer.Req req, JsonObject row, String form) {
        int categoryId = integer(req.field("category"), "category");
        JsonObject category = category(server, categoryId, 400);
        JsonArray groups = groups(server, categoryId, form);
        String[] fields = {"", "category", "title", "price_value", "address", "description", "phone_number", "", "", "", "postal_code"};
        JsonArray valueGroups = new JsonArray();
        for (JsonElement group : groups) {
            JsonArray values = new JsonArray();
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("attributes")) {
                JsonObject attribute = element.getAsJsonObject();
                int type = attribute.get("type").getAsInt();
                String field = type == 0 ? "attribute_" + attribute.get("id").getAsInt() : fields[type];
                List<String> sent = req.fields(field);
                if (attribute.has("required") && attribute.get("required").getAsBoolean()
                        && (sent.isEmpty() || sent.get(0).isEmpty())) {
                    throw new RestServer.HttpError(400, attribute.get("name").getAsString() + ": This field is required.");
                }
                if (type == 0 && !sent.isEmpty() && !sent.get(0).isEmpty()) values.add(value(attribute, sent, field));
            }
            if (values.size() == 0) continue;
            JsonObject valueGroup = new JsonObject();
            valueGroup.add("name", group.getAsJsonObject().get("name"));
            valueGroup.addProperty("type", 0);
            valueGroup.add("values", values);
            valueGroups.add(valueGroup);
        }
        List<byte[]> photos = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            byte[] photo = req.file("photo_" + i);
            if (photo == null) continue;
            String hash = req.field("photo_" + i + "_hash");
            if (hash != null && !hash.equals(md5(photo))) {
                throw new RestServer.HttpError(400, "photo_" + i + "_hash: The hash does not match the photo.");
            }
            photos.add(photo);
        }
        if (photos.isEmpty()) throw new RestServer.HttpError(400, "photo_0: At least one photo is required.");
        int price = req.field("price_value") == null ? 0 : integer(req.field("price_value"), "price_value");

        row.add("category", category);
        row.addProperty("title", req.field("title"));
        row.addProperty("description", req.field("description"));
        row.addProperty("price", price);
        row.add("currency", server.state.get("currency_symbol"));
        row.addProperty("phone", req.field("phone_number"));
        row.addProperty("address", req.field("address"));
        row.addProperty("place_name", req.field("place_name"));
        row.addProperty("latitude", req.field("latitude") == null ? 0 : Double.parseDouble(req.field("latitude")));
        row.addProperty("longitude", req.field("longitude") == null ? 0 : Double.parseDouble(req.field("longitude")));
        row.addProperty("postal_code", req.field("postal_code"));
        row.add("attribute_groups", valueGroups);
        JsonArray stored = server.table("listing_images");
        JsonArray images = new JsonArray();
        for (byte[] photo : photos) {
            JsonObject kept = null;
            for (JsonElement element : stored) {
                JsonObject image = element.getAsJsonObject();
                if (image.get("classified_id").equals(row.get("id")) && md5(bytes(image)).equals(md5(photo))) kept = image;
            }
            if (kept == null) {
                kept = new JsonObject();
                kept.addProperty("id", stored.size() + 1);
                kept.add("classified_id", row.get("id"));
                kept.addProperty("data", Base64.getEncoder().encodeToString(photo));
                stored.add(kept);
            }
            JsonObject image = new JsonObject();
            image.add("id", kept.get("id"));
            image.addProperty("image_url", "/media/listings/" + kept.get("id").getAsInt() + ".jpg");
            images.add(image);
        }
        row.add("images", images);
    }

    /** An attribute's value as a listing holds it, from the values sent for it. */
    private static JsonObject value(JsonObject attribute, List<String> sent, String field) {
        JsonObject value = new JsonObject();
        JsonObject summary = new JsonObject();
        for (String key : new String[]{"id", "name", "type", "field_type"}) summary.add(key, attribute.get(key));
        value.add("attribute", summary);
        value.addProperty("value", sent.get(0));
        int fieldType = attribute.get("field_type").getAsInt();
        if (fieldType == 7 || fieldType == 8 || fieldType == 9) {
            JsonArray options = new JsonArray();
            List<String> names = new ArrayList<>();
            for (String id : fieldType == 7 ? sent.subList(0, 1) : sent) {
                JsonObject option = null;
                for (JsonElement element : attribute.getAsJsonArray("options")) {
                    if (element.getAsJsonObject().get("id").getAsString().equals(id)) option = element.getAsJsonObject();
                }
                if (option == null) throw new RestServer.HttpError(400, field + ": Select a valid choice.");
                JsonObject selected = new JsonObject();
                selected.add("option", option);
                selected.addProperty("selected", true);
                options.add(selected);
                names.add(option.get("name").getAsString());
            }
            value.add("options", options);
            value.addProperty("value", String.join(", ", names));
        } else if (fieldType == 2) {
            value.addProperty("integer_value", integer(sent.get(0), field));
        } else if (fieldType == 3) {
            value.addProperty("boolean_value", Boolean.parseBoolean(sent.get(0)));
        } else if (fieldType == 4) {
            if (!sent.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
                throw new RestServer.HttpError(400, field + ": Enter a valid date.");
            }
            value.addProperty("date_value", sent.get(0));
        }
        return value;
    }

    private static int integer(String text, String field) {
        try {
            return Integer.parseInt(String.valueOf(text));
        } catch (NumberFormatException e) {
            throw new RestServer.HttpError(400, field + ": A valid integer is required.");
        }
    }

    private static byte[] bytes(JsonObject image) {
        return Base64.getDecoder().decode(image.get("data").getAsString());
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
