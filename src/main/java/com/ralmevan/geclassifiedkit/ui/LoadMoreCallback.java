/*
 * Hands each further page straight to the inherited show with no other handling; failures are left
 * to ResultsCallback.
 */
package com.ralmevan.geclassifiedkit.ui;

import com.ralmevan.geappkit.community.model.Topic;

import java.util.List;

/** A further page of a topic search, asked for by scrolling to the end: appended after the results shown. */
public class LoadMoreCallback extends ResultsCallback {
    public LoadMoreCallback(SearchTopicResultActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(List<Topic> page) {
        show(page);
    }
}
