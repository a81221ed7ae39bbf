// Stand-in for the product's own REST backend (see RestServer): the listings area (categories, listings), seeded
// from listings.json. A category with a "countries" list is served only for those country codes.
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class ListingsArea implements RestServer.Area {
    @Override
    public void register(RestServer server) {
        server.seed("listings.json");
        server.route("GET", "/api/v6/categories/", req -> {
            String country = req.query("country_code");
            if (country == null || country.isEmpty()) throw new RestServer.HttpError(400, "country_code is required.");
            JsonArray categories = new JsonArray();
            for (JsonElement category : server.table("categories")) {
                JsonArray countries = category.getAsJsonObject().getAsJsonArray("countries");
                if (countries == null || countries.contains(new JsonPrimitive(country))) categories.add(category);
            }
            return RestServer.ok(categories);
        });
    }
}
