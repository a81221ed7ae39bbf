/*
 * Adapts the app's networking to the chat kit's ChatApi. It lends out the shared HTTP client,
 * fetches users through ApiClient and converts them into chat users, and parses listing and user
 * JSON with the model classes. One instance is created lazily and shared.
 */
package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient.ChatApi;
import com.ralmevan.geappkit.webchatkit.response.UserContent;
import com.ralmevan.geappkit.webchatkit.response.ListingContent;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.UserDetail;
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;

import java.util.Date;

import okhttp3.OkHttpClient;

public final class NetworkProvider implements ChatApi {

    private static final Object lock = new Object();
    private static NetworkProvider instance = null;
    public static NetworkProvider getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkProvider();
            }
            return instance;
        }
    }

    private NetworkProvider() {
    }

    @Override
    public OkHttpClient getHttpClient() {
        // Hands out the shared client field from HttpClientManager, not a new client.
        return HttpClientManager.getInstance().client;
    }

    @Override
    public void loadUser(int userId, final ApiCallback<User> callback) {
        // The callback is forwarded: a success is translated into a User, and errors pass through
        // unchanged.
        ApiClient.getInstance().getUser(userId, new ApiCallback<UserDetail>() {
            @Override
            public void onSuccess(UserDetail result) {
                User user = new User();
                user.userId = result.id;
                user.username = result.username;
                // result.profile is read without a check, so a user detail with no profile throws
                // here before the callback runs.
                user.avatar = result.profile.name;
                user.blocking = result.blockingStatus;
                user.reviewing = result.reviewingStatus;
                user.dateJoined = result.dateJoined;
                // updated records the local time of this fetch rather than a server time, and
                // fromUser is always false for users loaded this way.
                user.updated = new Date();
                user.fromUser = false;
                callback.onSuccess(user);
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public ListingContent parseListing(String jsonString) {
        // Listing and user JSON are parsed by each model class's own fromJson; UserProfile's
        // version registers a Date adapter.
        return ClassifiedItem.fromJson(jsonString);
    }

    @Override
    public UserContent parseUser(String jsonString) {
        return UserProfile.fromJson(jsonString);
    }
}
