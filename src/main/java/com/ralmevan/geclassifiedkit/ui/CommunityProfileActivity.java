package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.common.ui.holder.IconRowViewHolder;
import com.ralmevan.geappkit.widget.holder.TitleViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;

/**
 * Community menu screen: a title row followed by three fixed rows that open all topics, replies
 * and favorite topics.
 */
public class CommunityProfileActivity extends ErrorHandlingActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, CommunityProfileActivity.class);
    }

    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_community_profile_activity);

        // Setup toolbar.
        ActionBar appCompatActionBar = getSupportActionBar();
        if (appCompatActionBar != null) {
            appCompatActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup list.
        recyclerView = (RecyclerView) findViewById(R.id.profile_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ListSetup.setup(this, recyclerView);

        recyclerView.setAdapter(new ProfileAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    final class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(CommunityProfileActivity.this);
            // Any view type other than 1 inflates the title row. getItemViewType returns 2 only
            // for position 0.
            if (viewType == 1) {
                return new IconRowViewHolder(inflater, parent);
            } else {
                return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Only option rows are bound; the title row at position 0 is left as inflated.
            if (viewType == 1) {
                IconRowViewHolder viewHolder = (IconRowViewHolder) holder;
                // Positions are hard-coded. Adding or moving a row means changing getItemCount,
                // getItemViewType and these branches together.
                if (position == 1) {
                    viewHolder.bind(getDrawable(R.drawable.ic_topics),
                            getString(R.string.all_topics));
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = TopicsActivity.newIntent(CommunityProfileActivity.this);
                            startActivity(intent);
                        }
                    });
                } else if (position == 2) {
                    viewHolder.bind(getDrawable(R.drawable.ic_replies),
                            getString(R.string.replies));
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = RepliesActivity.createIntent(CommunityProfileActivity.this);
                            startActivity(intent);
                        }
                    });
                } else if (position == 3) {
                    viewHolder.bind(getDrawable(R.drawable.ic_favorites),
                            getString(R.string.favorites));
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = FavoriteTopicsActivity.createIntent(CommunityProfileActivity.this);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // @[0] = Titles.
            // @[1-3] = Options.
            if (position == 1 || position == 2 || position == 3) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public final int getItemCount() {
            // @[0] = Titles.
            // @[1-3] = Options.
            return 4;
        }
    }
}
