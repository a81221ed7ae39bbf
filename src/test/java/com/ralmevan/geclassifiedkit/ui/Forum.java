/*
 * Static steps the forum tests share, reading the RestServer directly. logIn finds a token whose
 * account has the given username and installs that account and token in AccountManager and
 * ApiClient. logOut clears both. topic builds a Topic from a stored row in the shape CommunityArea
 * gives it to lists. texts lays a RecyclerView out tall enough for every row and collects the text
 * of one view per row.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.rest.CommunityArea;
import stubs.rest.RestServer;

/** The forum tests' steps: signing in as a seeded account, a topic as lists give it, the texts a list shows. */
final class Forum {
    private Forum() {
    }

    static void logIn(RestServer server, String username) {
        // Each token maps to an account id. Every token of a matching account is installed in
        // turn, so with several tokens the last one seen wins. With no match, nothing changes.
        for (Map.Entry<String, JsonElement> token : server.state.getAsJsonObject("tokens").entrySet()) {
            JsonObject account = server.find("accounts", token.getValue().getAsInt());
            if (account.get("username").getAsString().equals(username)) {
                AccountManager.getInstance().login(JsonHelper.get().fromJson(account, Account.class), token.getKey());
                ApiClient.getInstance().setToken(token.getKey());
            }
        }
    }

    static void logOut() {
        AccountManager.getInstance().logout();
        // Clearing the token as well keeps later requests from going out as the previous account.
        ApiClient.getInstance().setToken(null);
    }

    static Topic topic(RestServer server, int id) {
        // CommunityArea.topic turns the stored topics row into the JSON that lists receive, which
        // is then read as a Topic.
        return JsonHelper.get().fromJson(CommunityArea.topic(server, server.find("topics", id)), Topic.class);
    }

    /** The texts of the views with that id in the rows the list has laid out, top to bottom. */
    static List<String> texts(RecyclerView list, int viewId) {
        // A height of 100000 pixels lets the list lay out every row, not just one screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(viewId);
            // Rows without a view of that id, such as other row types, add nothing, so indexes
            // count only matching rows.
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }
}
