/*
 * Shows a user's reviews in a list paged from the server. load fetches a page by offset and limit
 * for the user id in the intent: offset 0 replaces the list and any other offset appends.
 * canLoadMore links the scroll listener and load's callbacks. The listener clears it before asking
 * for the next page, and success and failure both set it again, so scrolling has at most one page
 * request in flight. ReviewAdapter reads reviews directly, so each change is followed by
 * notifyDataSetChanged.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Review;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's reviews, each a rating and a text: the first 10 on opening and on a pull, 20 more each time the list is
 * scrolled to its end.
 */
public class ReviewActivity extends ErrorHandlingActivity {
    private static final String EXTRA_USER_ID = "co.ralmevan.assistant.user_id";

    public static Intent createIntent(Context context, int userId) {
        return new Intent(context, ReviewActivity.class).putExtra(EXTRA_USER_ID, userId);
    }

    /**
     * Same intent as createIntent.
     */
    public static Intent newIntent(Context context, int userId) {
        return createIntent(context, userId);
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * Cleared by the scroll listener when it starts a page load and set again by both of load's
     * callbacks.
     */
    boolean canLoadMore = true;
    /**
     * Shared with ReviewAdapter, which takes its count and rows from it.
     */
    final List<Review> reviews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.reviews_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        recyclerView.setAdapter(new ReviewAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only a downward scroll can load. The end test uses attached rows plus the first
                // visible position: with 10 reviews, 6 rows and the first visible at 4, 6 + 4 = 10
                // >= 10, so a page is requested.
                if (dy > 0 && canLoadMore
                        && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    // The offset is the number already held, so with 10 reviews this asks for 20
                    // starting at 10.
                    load(reviews.size(), 20);
                }
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull reloads the first 10, and offset 0 makes the success handler clear the list
        // first; a pull does not change canLoadMore.
        swipeRefreshLayout.setOnRefreshListener(() -> load(0, 10));
        // The first load is not started by a pull, so the spinner is turned on by hand.
        swipeRefreshLayout.setRefreshing(true);
        load(0, 10);
    }

    private void load(final int offset, int limit) {
        // A missing extra yields user id 0.
        int userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        ApiClient.getInstance().getUserReviews(userId, offset, limit, new ApiCallback<List<Review>>() {
            @Override
            public void onSuccess(List<Review> page) {
                // An offset of 0 marks a first page, which replaces the list instead of adding to
                // it.
                if (offset == 0) {
                    reviews.clear();
                }
                reviews.addAll(page);
                canLoadMore = true;
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(ApiError error) {
                canLoadMore = true;
                swipeRefreshLayout.setRefreshing(false);
                handleError(error);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Holds one review row's rating bar and text view, found once when the row is inflated.
     */
    static final class ReviewViewHolder extends RecyclerView.ViewHolder {
        final RatingBar ratingBar;
        final TextView contentView;

        ReviewViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.review_item, parent, false));
            ratingBar = itemView.findViewById(R.id.review_rating);
            contentView = itemView.findViewById(R.id.review_content);
        }
    }

    final class ReviewAdapter extends RecyclerView.Adapter<ReviewViewHolder> {
        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReviewViewHolder(LayoutInflater.from(ReviewActivity.this), parent);
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            Review review = reviews.get(position);
            holder.ratingBar.setRating(review.rating);
            holder.contentView.setText(review.content);
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }
}
