package com.ralmevan.geclassifiedkit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void getCategoriesGivesTheServersCategories() throws Exception {
        AtomicReference<List<Category>> got = new AtomicReference<>();
        ApiClient.getInstance().getCategories("MY", got::set);
        RestStandIn.await(() -> got.get() != null);

        JsonArray seeded = rest.server.table("categories");
        assertEquals(seeded.size(), got.get().size());
        for (int i = 0; i < seeded.size(); i++) {
            JsonObject category = seeded.get(i).getAsJsonObject();
            assertEquals(category.get("id").getAsInt(), got.get().get(i).id);
            assertEquals(category.get("name").getAsString(), got.get().get(i).name);
            assertEquals(category.getAsJsonArray("subcategories").size(), got.get().get(i).subcategories.size());
        }
    }

    @Test
    public void theTokenSignsInAndItsLackGivesTheServers401AtOnFailureAndOnError() throws Exception {
        ApiClient client = ApiClient.getInstance();
        client.setToken(null);
        List<ApiError> errors = new ArrayList<>();
        client.getCurrentUser(new ApiCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                fail();
            }

            @Override
            public void onFailure(ApiError error) {
                errors.add(error);
            }
        });
        client.getCurrentUser(new ApiCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                fail();
            }

            @Override
            public void onError(ApiError error) {
                errors.add(error);
            }
        });
        RestStandIn.await(() -> errors.size() == 2);
        for (ApiError error : errors) {
            assertEquals(401, error.statusCode);
            assertEquals(ApiError.NETWORK_RESPONSE_DOMAIN, error.domain);
            assertEquals("Authentication credentials were not provided.", error.getDetail());
        }

        client.setToken("alice-token");
        AtomicReference<Account> account = new AtomicReference<>();
        client.getCurrentUser(account::set);
        RestStandIn.await(() -> account.get() != null);
        assertEquals("alice", account.get().username);
    }
}
