/*
 * Topic search screen with a search field in the action bar and, below it, a list built from the
 * shared SearchHistory. Submitting a query opens SearchTopicResultActivity. If no case-insensitive
 * match is already stored, the query is then put first in the history, saved to preferences and
 * announced with kSearchHistoryManagerChangedNotification. HistoryChangeReceiver is registered in
 * onCreate and unregistered in onDestroy. It answers that broadcast, whether it comes from here or
 * from ConfirmClearListener, by refreshing SearchHistoryAdapter on the main thread. The adapter
 * keeps no copy and reads the history list on every call, so each change to the list must be
 * followed by the broadcast.
 */
package com.ralmevan.geclassifiedkit.ui;

import androidx.appcompat.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralmevan.myassistant.R;

import java.util.ArrayList;
import java.util.HashSet;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.widget.holder.HistoryHeaderViewHolder;
import com.ralmevan.geappkit.widget.holder.HistoryItemViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.manager.SearchHistory;

/**
 * Shows a search box in the app bar above a list of earlier topic searches. Submitting a query
 * opens SearchTopicResultActivity and records the query in the shared SearchHistory list.
 */
public class SearchTopicActivity extends BaseActivity {

    /**
     * Assigned only when the action bar exists, since the field comes from the action bar's custom
     * view.
     */
    public EditText searchEditText;
    public RecyclerView recyclerView;
    /**
     * Created with the activity so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    public final HistoryChangeReceiver historyReceiver = new HistoryChangeReceiver();

    public SearchTopicActivity() {
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_topic);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The custom toolbar layout supplies the search field looked up below, and
            // DISPLAY_SHOW_CUSTOM is what makes it visible.
            ab.setCustomView(R.layout.listingkit_toolbar_search);
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setDisplayHomeAsUpEnabled(true);

            searchEditText = (EditText) ab.getCustomView().findViewById(R.id.toolbar_search_edit_text);
            searchEditText.setHint(R.string.search_action_search_topics);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // Only the keyboard's search action is handled here.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Trimming makes whitespace-only input count as empty, so it is neither
                        // searched nor stored.
                        String query = searchEditText.getText().toString().trim();

                        if (!TextUtils.isEmpty(query)) {
                            final Intent resultIntent = new Intent(SearchTopicActivity.this, SearchTopicResultActivity.class);
                            resultIntent.putExtra("co.ralmevan.assistant.query", query);
                            // The results screen opens before the history check, so a repeated
                            // query is still searched even though it is not stored again.
                            startActivity(resultIntent);

                            final SearchHistory searchHistory = SearchHistory.getInstance();
                            final ArrayList<String> history = searchHistory.history;
                            // The comparison ignores case. With "Java" stored, typing "java" opens
                            // results but leaves the list and its order unchanged and sends no
                            // broadcast.
                            for (String item : history) {
                                // Already in history, nothing to store
                                if (item.equalsIgnoreCase(query)) {
                                    return true;
                                }
                            }
                            // New queries go to index 0, so the in-memory list runs newest first.
                            history.add(0, query);
                            final SharedPreferences.Editor editor = searchHistory.preferences.edit();
                            // Preferences hold only a string set, so the list is copied into a
                            // HashSet; the stored copy keeps the entries but not their order.
                            editor.putStringSet("co.ralmevan.assistant.search_topic_history", new HashSet<>(history));
                            editor.apply();

                            final Intent intent =
                                    new Intent("kSearchHistoryManagerChangedNotification");
                            // The change is announced here, and this activity's own receiver picks
                            // it up and rebinds the list.
                            BroadcastRegistry.getInstance().sendBroadcast(intent);
                            return true;
                        }
                    }

                    // Returning false for other actions or an empty query leaves the event to the
                    // default editor handling.
                    return false;
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.search_topic_recycler_view);
        ListSetup.setup(this, recyclerView);
        recyclerView.setAdapter(new SearchHistoryAdapter());

        final BroadcastRegistry registry = BroadcastRegistry.getInstance();
        final IntentFilter filter = new IntentFilter("kSearchHistoryManagerChangedNotification");
        // Registration comes after the adapter is attached because the receiver calls getAdapter()
        // when a broadcast arrives.
        registry.registerReceiver(historyReceiver, filter);
    }


    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so a destroyed activity's receiver stops
        // refreshing its list.
        BroadcastRegistry.getInstance().unregisterReceiver(historyReceiver);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Puts the cursor back in the search field each time the screen returns to the foreground.
        searchEditText.requestFocus();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The home button enabled by setDisplayHomeAsUpEnabled closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps flat positions onto the history list plus three extra rows. It stores nothing itself
     * and reads SearchHistory afresh in every method.
     */
    public final class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public final int getItemCount() {
            final int count;

            final ArrayList<String> history = SearchHistory.getInstance().history;
            // With 2 saved queries there are 5 rows: the header at 0, the queries at 1 and 2, a
            // divider at 3 and the clear row at 4. An empty history shows no rows at all, not even
            // the header.
            if (!history.isEmpty()) {
                /*
                 * We have:
                 *
                 * 1 header row
                 * n history rows
                 * 1 divider row
                 * 1 clear history row
                 */
                count = 3 + history.size();
            } else {
                count = 0;
            }

            return count;
        }

        @Override
        public final int getItemViewType(final int position) {
            final ArrayList<String> history = SearchHistory.getInstance().history;

            final int type;

            if (!history.isEmpty()) {
                // This holds the count n, which is also the position of the last query row because
                // queries start at position 1.
                int lastHistoryIndex = history.size();

                // Type 1 (header holder) covers the header at 0 and the divider at n + 1, and type
                // 0 (item holder) covers the queries and the clear row at n + 2. With n = 2,
                // positions 1, 2 and 4 give 0 and positions 0 and 3 give 1.
                if (position == 0) {
                    type = 1;
                } else if (position <= lastHistoryIndex) { // n history rows
                    type = 0;
                } else if (position == (lastHistoryIndex + 2)) { // Clear history should be at last position
                    type = 0;
                } else {
                    type = 1;
                }
            } else {
                type = 1;
            }

            return type;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The type decides which holder class the casts below expect, matching what
            // onCreateViewHolder made for it.
            final int viewType = getItemViewType(position);
            final Context context = SearchTopicActivity.this;

            if (viewType == 0) {
                final HistoryItemViewHolder vh = (HistoryItemViewHolder) holder;

                final ArrayList<String> history = SearchHistory.getInstance().history;

                if (!history.isEmpty()) {
                    final View itemView = vh.itemView;

                    final int lastHistoryIndex = history.size();

                    if (position <= lastHistoryIndex) { // n history rows
                        // Subtracting one skips the header, so position 1 shows history index 0,
                        // the newest query.
                        final String savedQuery = SearchHistory.getInstance().history.get(position - 1);
                        // A holder last used for the clear row was centred; queries keep the
                        // layout's alignment.
                        vh.textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        vh.bind(savedQuery);

                        // The listener is set on every bind and captures this row's query, so a
                        // recycled holder never opens the query it showed before.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View v) {
                                final Intent intent = new Intent(SearchTopicActivity.this, SearchTopicResultActivity.class);
                                intent.putExtra("co.ralmevan.assistant.query", savedQuery);
                                startActivity(intent);
                            }
                        });
                    } else if (position == (lastHistoryIndex + 2)) { // Clear history should be at last position
                        vh.textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        vh.bind(context.getString(R.string.search_action_clear_history));

                        // This replaces any query listener a recycled holder still had, so the
                        // clear row only opens the confirmation dialog.
                        itemView.setOnClickListener(new ClearHistoryClickListener(SearchTopicActivity.this));
                    }
                }
            } else if (viewType == 1) {
                final HistoryHeaderViewHolder vh = (HistoryHeaderViewHolder) holder;

                // Divider rows share this type but get no text, so only position 0 receives the
                // title and a holder that showed it is emptied for the divider.
                if (position == 0) {
                    vh.bind(context.getString(R.string.search_history));
                } else {
                    vh.bind(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final Context context = SearchTopicActivity.this;
            final LayoutInflater inflater = LayoutInflater.from(context);

            // Only type 0 gets the item holder; every other type, which means the header and the
            // divider, gets the header holder.
            if (viewType == 0) {
                return new HistoryItemViewHolder(inflater, parent);
            } else {
                return new HistoryHeaderViewHolder(inflater, parent);
            }
        }
    }

    /**
     * runOnUiThread makes the refresh run on the main thread whichever thread delivers the
     * broadcast. notifyDataSetChanged rebinds every row because the number of rows may have
     * changed.
     */
    private final class HistoryChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final Runnable updateUI = new Runnable() {
                @Override
                public final void run() {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            };
            runOnUiThread(updateUI);
        }
    }
}
