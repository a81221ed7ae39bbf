/*
 * Receives a topic search page and writes it straight into the activity's fields: results,
 * canLoadMore, the swipe spinner and the list's adapter. onSuccess clears results before show
 * appends, so afterwards the list holds only this page.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.widget.Toast;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.Topic;

import java.util.List;

/** The first page of a topic search (opening or a pull): it replaces the results shown. */
public class ResultsCallback implements ApiCallback<List<Topic>> {
    final SearchTopicResultActivity activity;

    public ResultsCallback(SearchTopicResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<Topic> page) {
        activity.results.clear();
        show(page);
    }

    /** Appends the page, ends the spinner and lets scrolling ask for the next page. */
    void show(List<Topic> page) {
        activity.results.addAll(page);
        // Setting canLoadMore again lets the activity's scrolling ask for another page.
        activity.canLoadMore = true;
        activity.swipeRefresh.setRefreshing(false);
        activity.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFailure(ApiError error) {
        error.log();
        // Also set on failure, so one failed page does not stop later loading; the results already
        // shown stay.
        activity.canLoadMore = true;
        activity.swipeRefresh.setRefreshing(false);
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
