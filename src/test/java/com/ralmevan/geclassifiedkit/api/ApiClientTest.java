/*
 * Checks ApiClient against the REST server held by the RestStandIn rule. The tests cover the
 * categories call, the 401 for a call without a token, and the error reported when a handler
 * cannot read a successful answer. The last test adds a /odd/ route that echoes its body query
 * parameter. It sends requests through ApiClient's own OkHttp client, with each response handler
 * as the okhttp Callback, so any handler can be fed any body.
 */
package com.ralmevan.geclassifiedkit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.text.TextUtils;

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

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void getCategoriesGivesTheServersCategories() throws Exception {
        AtomicReference<List<Category>> got = new AtomicReference<>();
        // got::set serves as the success-only callback; the loop below compares against the seeded
        // categories table.
        ApiClient.getInstance().getCategories("MY", got::set);
        RestStandIn.await(() -> got.get() != null);

        JsonArray seeded = rest.server.table("categories");
        // Comparing index by index also checks that the server's order is kept.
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
        // Without a token, the server answers the current-user call with its 401 and message.
        client.setToken(null);
        List<ApiError> errors = new ArrayList<>();
        // One callback overrides only onFailure and the other only onError; reaching two errors
        // shows the 401 arrives at both methods.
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
            // A server's error answer is in NETWORK_RESPONSE_DOMAIN, unlike the unreadable bodies
            // of the next test, which use NETWORK_DOMAIN.
            assertEquals(ApiError.NETWORK_RESPONSE_DOMAIN, error.domain);
            assertEquals("Authentication credentials were not provided.", error.getDetail());
        }

        // The same client with alice's token now gets her account back.
        client.setToken("alice-token");
        AtomicReference<Account> account = new AtomicReference<>();
        client.getCurrentUser(account::set);
        RestStandIn.await(() -> account.get() != null);
        assertEquals("alice", account.get().username);
    }

    @Test
    public void aSuccessfulAnswerTheHandlerCannotReadReachesOnFailure() throws Exception {
        // Answers 200 with whatever text the body query parameter carries.
        rest.server.route("GET", "/odd/", req -> new MockResponse().setBody(req.query("body")));
        ApiClient client = ApiClient.getInstance();
        List<ApiError> errors = new ArrayList<>();
        ApiCallback<Object> callback = new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                fail("delivered " + result);
            }

            @Override
            public void onFailure(ApiError error) {
                errors.add(error);
            }
        };
        // Malformed JSON for each handler that parses; JSON of another shape for those that test it.
        answer("{", new ItemListCallback(client, callback));
        // An object where a list handler expects another shape fails just as malformed JSON does.
        answer("{}", new ItemListCallback(client, callback));
        answer("{", new SummaryListCallback(client, callback));
        answer("{}", new SummaryListCallback(client, callback));
        answer("{", new TopicListCallback(client, callback));
        answer("{}", new TopicListCallback(client, callback));
        answer("{", new TopicLikeCallback(client, callback));
        // TopicLikeCallback gets three bodies: malformed, an array and an empty object, and each
        // must be refused.
        answer("[]", new TopicLikeCallback(client, callback));
        answer("{}", new TopicLikeCallback(client, callback));
        answer("[]", new ReplyLikeCallback(client, callback));
        answer("{}", new ReplyLikeCallback(client, callback));
        answer("{", new ReviewUpdateCallback(client, callback));
        answer("{", new TopicCallback(client, callback));
        answer("{", new TopicDetailCallback(client, callback));
        answer("{", new RegisterCallback(client, callback));
        answer("{", new VerifiedAccountCallback(client, callback));
        answer("{", new ApiClient$68(client, callback));
        answer("{", new AuthResultCallback(client, callback));
        answer("[]", new AuthResultCallback(client, callback));
        // Nineteen answers above, so the test waits until each one has reported exactly one
        // failure.
        RestStandIn.await(() -> errors.size() == 19);
        for (ApiError error : errors) {
            // Each failure carries a non-empty message, so the user is never shown an empty error.
            assertEquals(ApiError.NETWORK_DOMAIN, error.domain);
            assertFalse(TextUtils.isEmpty(error.getMessage()));
        }
    }

    private void answer(String body, Callback handler) {
        // The URL builder percent-encodes the body, so characters such as braces survive the
        // query.
        HttpUrl url = HttpUrl.get(rest.server.url() + "/odd/").newBuilder().addQueryParameter("body", body).build();
        // Enqueuing with the handler directly passes the raw response to that handler's own
        // parsing.
        ApiClient.getInstance().client.newCall(new Request.Builder().url(url).build()).enqueue(handler);
    }
}
