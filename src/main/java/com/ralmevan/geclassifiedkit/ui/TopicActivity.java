/*
 * Shows a community topic as a header row followed by its replies in a RecyclerView, with
 * pull-to-refresh, paging on scroll, and actions to like, favorite, reply to and report the topic
 * or a reply. The Topic passed in the intent as JSON draws the header until fetchTopicDetail fills
 * topicDetail, which then supplies counts, content and the favorite state that picks the options
 * menu. refresh requests the detail and the first page of replies side by side, while the scroll
 * listener appends later pages at the current reply count, gated by canLoadMore. Reply popup
 * actions work on selectedReply and selectedPosition, which a row click sets just before it shows
 * the popup.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.community.model.TopicDetail;
import com.ralmevan.geappkit.community.ui.viewholder.ReplyViewHolder;
import com.ralmevan.geappkit.community.ui.viewholder.TopicHeaderViewHolder;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ReplyLikeCallback;
import com.ralmevan.geclassifiedkit.api.TopicDetailCallback;
import com.ralmevan.geclassifiedkit.api.TopicLikeCallback;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Request failures go to handleError from ErrorHandlingActivity. The class is also the PopupMenu
 * listener, so every reply popup reports its choice to onMenuItemClick.
 */
public class TopicActivity extends ErrorHandlingActivity implements PopupMenu.OnMenuItemClickListener {

  /**
   * Decoded from the intent extra; its id is used in every topic and reply-list request, and it
   * draws the header while topicDetail is null.
   */
  private Topic topic;
  /**
   * Null until the first detail request succeeds; while null the options menu stays empty and the
   * header falls back to topic.
   */
  TopicDetail topicDetail;

  RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Set by a reply row click; selectedPosition is an adapter position, so it is the reply's list
   * index plus one for the header.
   */
  Reply selectedReply = null;
  int selectedPosition = 0;
  /**
   * False while a next-page request is in flight, so further scroll events do not send duplicate
   * requests.
   */
  boolean canLoadMore = true;

  /**
   * Adapter rows 1..n show replies at indices 0..n-1.
   */
  ArrayList<Reply> replies = new ArrayList<>();

  /**
   * The JSON key used here must match the one onCreate reads back.
   */
  public static Intent newIntent(Context context, Topic topic) {
    Intent intent = new Intent(context, TopicActivity.class);
    intent.putExtra("co.ralmevan.assistant.simple_topic", new Gson().toJson(topic, Topic.class));
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_topic);

    // The rest of the activity reads topic.id and topic.user, so it is meant to be started with an
    // intent from newIntent.
    String jsonTopic = getIntent().getStringExtra("co.ralmevan.assistant.simple_topic");
    if (jsonTopic != null) {
      topic = new Gson().fromJson(jsonTopic, Topic.class);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    ListSetup.setup(this, recyclerView);

    TopicAdapter adapter = new TopicAdapter();
    // getItemId supplies the IDs: 0 for the header and the server id for each reply.
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);

    swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
    swipeRefreshLayout.setColorSchemeResources(
        R.color.colorPrimary,
        R.color.colorPrimary,
        R.color.colorPrimary
    );
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public final void onRefresh() {
        refresh();
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only downward scrolls can trigger paging.
        if (dy > 0) {
          int visibleItemCount = layoutManager.getChildCount();
          int totalItemCount = layoutManager.getItemCount();
          int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

          // end reached
          if (canLoadMore && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
            // Cleared before the request so the scroll events that follow skip this block; both
            // callbacks set it back.
            canLoadMore = false;
            // The offset counts replies only, not the header. Pages here hold 20 replies, while
            // refresh loads the first 10.
            final int offset = replies.size();
            ApiClient.getInstance().getTopicReplies(topic.id, offset, 20, new ApiCallback() {

              @Override
              public final void onSuccess(Object returnData) {
                List<Reply> page = (List<Reply>) returnData;
                // A page asked for before a refresh replaced the replies no longer follows them
                // and is dropped.
                if (offset == replies.size()) {
                  replies.addAll(page);
                }
                // An empty page does not stop paging; the next downward scroll at the end asks
                // again at the same offset.
                canLoadMore = true;

                recyclerView.getAdapter().notifyDataSetChanged();
              }

              @Override
              public final void onFailure(ApiError error) {
                error.log();
                canLoadMore = true;
                handleError(error);
              }
            });
          }
        }
      }
    });


    // A refresh started in code does not show the spinner on its own; the replies callback in
    // refresh turns it off.
    swipeRefreshLayout.setRefreshing(true);
    refresh();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Runs again on each invalidateOptionsMenu. A logged-in user sees the favorited variant once the
   * detail says the topic is favorited; before the detail loads, or when logged out, no items are
   * inflated.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (topicDetail != null && AccountManager.getInstance().isLoggedIn()) {
      if (topicDetail.favorited) {
        getMenuInflater().inflate(R.menu.menu_topic_favorited, menu);
      } else {
        getMenuInflater().inflate(R.menu.menu_topic, menu);
      }
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
      return true;
    } else if (itemId == R.id.action_reply) {
      Intent intent = PublishReplyActivity.newIntent(this, topic);
      startActivity(intent);
      return true;
    } else if (itemId == R.id.action_like) {

      // The like request is sent only after the user confirms with OK.
      new AlertDialog.Builder(this).
          setTitle(null).
          setMessage(R.string.like_topic_message).
          setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        public final void onClick(DialogInterface dialog, int which) {

          ApiClient apiClient = ApiClient.getInstance();
          // Read when OK is clicked; the like item exists only in menus inflated while topicDetail
          // was non-null.
          int topicId = topicDetail.id;
          ApiCallback callback = new ApiCallback() {

            @Override
            public final void onSuccess(Object returnData) {
              // True means the like was counted. The count is bumped locally, not refetched, and
              // only the header at position 0 is rebound.
              boolean isLiked = (Boolean)returnData;
              if (isLiked) {
                topicDetail.likeCount += 1;
                recyclerView.getAdapter().notifyItemRangeChanged(0, 1);
                Toast.makeText(TopicActivity.this, R.string.operation_succeeded, Toast.LENGTH_SHORT).show();

              } else {
                Toast.makeText(TopicActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
              }
            }

            @Override
            public final void onFailure(ApiError error) {
              handleError(error);
            }
          };
          // The empty form body lets OkHttp build a POST; the topic id is carried in the URL path.
          FormBody formBody = new FormBody.Builder().build();
          Request request = new Request.Builder()
              .url(CountryManager.getInstance().getApiBaseUrl()
                  + String.format(Locale.US, "/api/v2/topic/%d/likes/", topicId))
              .post(formBody)
              .build();
          // Sent on ApiClient's shared OkHttp client; the result reaches callback through
          // TopicLikeCallback.
          apiClient.client.newCall(request).enqueue(new TopicLikeCallback(apiClient, callback));

        }
      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

        public final void onClick(DialogInterface dialog, int which) {

        }
      }
      ).show();
      return true;
    } else if (itemId == R.id.action_favorite) {
      // Both items call the same toggle; the state the server returns decides the new flag and
      // menu.
      toggleFavorite();
      return true;
    } else if (itemId == R.id.action_unfavorite) {
      toggleFavorite();
      return true;
    } else if (itemId == R.id.action_report) {
      // Passes 0 as the reply id for a topic report; reply reports pass 0 as the topic id instead.
      Intent intent = CommunityReportActivity.newIntent(this, topic.id, 0);
      startActivity(intent);
      return true;

    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    int itemId = item.getItemId();

    // Every action here works on the reply from the most recent row click.
    if (itemId == R.id.action_reply_to_reply) {
      if (selectedReply != null) {
        // The reply's author is passed so the new reply is aimed at that user.
        startActivity(PublishReplyActivity.newIntent(this, topic, selectedReply.user));
      }
      return true;

    } else if (itemId == R.id.action_like_reply) {

      new AlertDialog.Builder(this).
          setTitle(null).
          setMessage(R.string.like_reply_message).
          setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        public final void onClick(DialogInterface dialog, int which) {

          ApiClient apiClient = ApiClient.getInstance();
          // Read when OK is clicked, so it uses whichever row was clicked last.
          int replyId = selectedReply.id;
          ApiCallback callback = new ApiCallback() {

            @Override
            public final void onSuccess(Object returnData) {
              boolean isLiked = (Boolean)returnData;
              if (isLiked) {
                // Changes the Reply object held in replies, then rebinds just that row through its
                // saved adapter position.
                selectedReply.likeCount += 1;
                recyclerView.getAdapter().notifyItemRangeChanged(selectedPosition, 1);
                Toast.makeText(TopicActivity.this, R.string.operation_succeeded, Toast.LENGTH_SHORT).show();

              } else {
                Toast.makeText(TopicActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
              }
            }

            @Override
            public final void onFailure(ApiError error) {
              handleError(error);
            }
          };
          FormBody formBody = new FormBody.Builder().build();
          Request request = new Request.Builder()
              .url(CountryManager.getInstance().getApiBaseUrl()
                  + String.format(Locale.US, "/api/v2/reply/%d/likes/", replyId))
              .post(formBody)
              .build();
          apiClient.client.newCall(request).enqueue(new ReplyLikeCallback(apiClient, callback));

        }
      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

        public final void onClick(DialogInterface dialog, int which) {

        }
      }
      ).show();
      return true;
    } else if (itemId == R.id.action_report_reply) {

      if (selectedReply != null) {
        Intent intent = CommunityReportActivity.newIntent(this, 0, selectedReply.id);
        startActivity(intent);
      }
      return true;
    }

    // Item ids this popup does not handle are reported as not consumed.
    return false;
  }


  /**
   * The server response gives the resulting favorite state. The count moves only when that state
   * differs from the local flag; e.g. favorited false with count 3 and a response of true gives
   * favorited true and count 4, while a response of false leaves 3.
   */
  private void toggleFavorite() {
    ApiClient.getInstance().favoriteTopic(topicDetail.id, new ApiCallback() {

      @Override
      public final void onSuccess(Object returnData) {
        boolean isFavorited = (Boolean)returnData;
        if (topicDetail.favorited != isFavorited) {
          topicDetail.favorited = isFavorited;
          if (isFavorited) {
            topicDetail.favoriteCount += 1;
          } else {
            topicDetail.favoriteCount -= 1;
          }
        }

        recyclerView.getAdapter().notifyItemRangeChanged(0, 1);
        // Swaps between the favorited and plain menu variants.
        invalidateOptionsMenu();
        Toast.makeText(TopicActivity.this, R.string.operation_succeeded, Toast.LENGTH_SHORT).show();
      }

      @Override
      public final void onFailure(ApiError error) {
        handleError(error);
      }
    });
  }

  /**
   * Builds the GET for the topic detail itself and parses it through TopicDetailCallback; the
   * result replaces topicDetail whole and rebinds the header.
   */
  private void fetchTopicDetail() {
    ApiClient apiClient = ApiClient.getInstance();
    int topicId = topic.id;
    ApiCallback callback = new ApiCallback() {

      @Override
      public final void onSuccess(Object returnData) {
        TopicDetail detail = (TopicDetail)returnData;
        topicDetail = detail;
        recyclerView.getAdapter().notifyItemRangeChanged(0, 1);

        // The menu depends on topicDetail only for logged-in users; when logged out it stays
        // empty, so no rebuild is needed.
        if (AccountManager.getInstance().isLoggedIn()) {
          invalidateOptionsMenu();
        }
      }

      @Override
      public final void onFailure(ApiError error) {
        handleError(error);
      }
    };
    Request request = new Request.Builder()
        .url(CountryManager.getInstance().getApiBaseUrl()
            + String.format(Locale.US, "/api/v2/topics/%d/", topicId))
        .build();
    apiClient.client.newCall(request).enqueue(new TopicDetailCallback(apiClient, callback));
  }

  /**
   * The detail and the first page of replies load in parallel with separate callbacks. Replacing
   * the list changes its size, so an older page request fails the offset check in the scroll
   * listener and is dropped.
   */
  private void refresh() {
    fetchTopicDetail();
    ApiClient.getInstance().getTopicReplies(topic.id, 0, 10, new ApiCallback() {

      @Override
      public final void onSuccess(Object returnData) {
        List<Reply> page = (List<Reply>) returnData;
        replies.clear();
        replies.addAll(page);

        recyclerView.getAdapter().notifyDataSetChanged();
        // The spinner is turned off on success and on failure alike.
        if (swipeRefreshLayout.isRefreshing()) {
          swipeRefreshLayout.setRefreshing(false);
        }
      }

      @Override
      public final void onFailure(ApiError error) {
        error.log();
        if (swipeRefreshLayout.isRefreshing()) {
          swipeRefreshLayout.setRefreshing(false);
        }
        handleError(error);
      }
    });
  }

  /**
   * Inner adapter reading the activity's fields directly; row 0 is the topic header and each later
   * row is a reply.
   */
  final class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public final int getItemViewType(int position) {
      // View type 0 is the header and 1 a reply; onCreateViewHolder picks the holder from the same
      // values.
      if (position == 0) {
        return 0;
      } else {
        return 1;
      }
    }

    @Override
    public final int getItemCount() {
      // The extra row is the header, so with no replies the list still has one row.
      return replies.size() + 1;
    }

    /**
     * Position 0 gives id 0; reply rows use the reply's server id.
     */
    @Override
    public final long getItemId(int position) {
      if (position <= 0) {
        return -position;
      } else {
        return replies.get(position - 1).id;
      }
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater layoutInflater = LayoutInflater.from(TopicActivity.this);

      if (viewType == 0) {
        return new TopicHeaderViewHolder(layoutInflater, parent);
      } else {
        return new ReplyViewHolder(layoutInflater, parent);
      }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

      final boolean isHeader = (position == 0) ? true : false;

      // Reply rows; position 0 is the topic header
      if (isHeader == false) {
        final Reply reply = replies.get(position - 1);
        ReplyViewHolder replyViewHolder = (ReplyViewHolder)viewHolder;
        // The topic author's username is passed along with the reply; the listener opens a profile
        // by username.
        replyViewHolder.bind(reply, topic.user.username, new ReplyViewHolder.UserClickListener() {
          @Override
          public final void onUserClick(String username) {
            Intent intent = CommunityUserActivity.newIntent(TopicActivity.this, username);
            startActivity(intent);
          }
        });

        // Tapping the author area opens the profile from the CommunityUser object rather than a
        // username.
        final CommunityUser user = reply.user;
        replyViewHolder.userLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
            Intent intent = CommunityUserActivity.newIntent(TopicActivity.this, user);
            startActivity(intent);
          }
        });

        // The row click saves the reply and its position before the popup opens, since
        // onMenuItemClick reads them later.
        replyViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
            selectedReply = reply;
            selectedPosition = position;
            PopupMenu popup = new PopupMenu(TopicActivity.this, v);
            popup.setOnMenuItemClickListener(TopicActivity.this);
            popup.getMenuInflater().inflate(R.menu.menu_reply, popup.getMenu());
            popup.show();
          }
        });

      } else {

        TopicHeaderViewHolder holder = (TopicHeaderViewHolder)viewHolder;

        if (topicDetail != null) {

          TopicDetail displayTopic = topicDetail;

          // AvatarImageView
          String avatarUrl = displayTopic.user.profile.avatarUrl;
          // A null or empty URL shows the placeholder directly; otherwise Picasso shows it while
          // loading and on error. The app context tag groups these requests in Picasso.
          if (TextUtils.isEmpty(avatarUrl) == false) {
            RequestCreator requestCreator = Picasso.get().load(avatarUrl)
                .placeholder(com.ralmevan.geappkit.R.drawable.avatar_placeholder)
                .error(com.ralmevan.geappkit.R.drawable.avatar_placeholder);
            requestCreator.noFade();
            requestCreator.tag(AppInfo.getInstance().context).into(holder.avatarImageView, null);

          } else {
            holder.avatarImageView.setImageResource(com.ralmevan.geappkit.R.drawable.avatar_placeholder);
          }

          holder.nameTextView.setText(displayTopic.user.profile.nickname);

          holder.nodeTextView.setText(displayTopic.node.name);
          // INVISIBLE rather than GONE keeps the space, so the layout does not shift when the
          // count first becomes non-zero.
          if (displayTopic.likeCount > 0) {
            holder.likeCountTextView.setText(String.format(Locale.US, "%d", displayTopic.likeCount));
            holder.likeImageView.setVisibility(View.VISIBLE);
            holder.likeCountTextView.setVisibility(View.VISIBLE);
          } else {
            holder.likeImageView.setVisibility(View.INVISIBLE);
            holder.likeCountTextView.setVisibility(View.INVISIBLE);
          }

          // E.g. a viewCount of 42 gives the time-ago text, then "42" and the views string.
          String topTimestampString = DateUtil.formatTimeAgo(displayTopic.createdAt, DateUtil.Variant.DEFAULT);
          String topStatsString = String.format(Locale.US, "%d %s", displayTopic.viewCount,
              AppInfo.getInstance().context.getString(com.ralmevan.geappkit.R.string.views)
          );
          holder.infoTextView.setText(String.format(Locale.US, "%s %s", topTimestampString, topStatsString));

          holder.titleTextView.setText(displayTopic.title);
          holder.contentTextView.setText(displayTopic.content);
          // Called after setText because Linkify scans the text the view holds now, making web
          // URLs clickable.
          Linkify.addLinks(holder.contentTextView, Linkify.WEB_URLS);

          // With no last reply user the text view is left unchanged.
          if (displayTopic.lastReplyUser != null) {
            String lastRepliedCountString = String.format(Locale.US, "%d %s", displayTopic.replyCount,
                AppInfo.getInstance().context.getString(com.ralmevan.geappkit.R.string.replies)
            );
            // The last-reply time is printed as year-month-day hours:minutes:seconds in UTC,
            // whatever the device zone, after the reply count and the last-reply label, joined by
            // " | ".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(utcTimeZone);
            sdf.setCalendar(GregorianCalendar.getInstance(utcTimeZone, Locale.US));
            String lastRepliedTimeStampString = String.format(Locale.US, "%s %s",
                AppInfo.getInstance().context.getString(com.ralmevan.geappkit.R.string.last_reply),
                sdf.format(displayTopic.lastRepliedAt)
            );

            holder.lastReplyTextView.setText(String.format(Locale.US, "%s | %s", lastRepliedCountString, lastRepliedTimeStampString));
          }

        } else {

          // The summary topic lacks the detail fields, so likes are hidden, content is cleared and
          // the info line shows only the time ago.
          Topic displayTopic = topic;

          // AvatarImageView
          String avatarUrl = displayTopic.user.profile.avatarUrl;
          if (TextUtils.isEmpty(avatarUrl) == false) {
            RequestCreator requestCreator = Picasso.get().load(avatarUrl)
                .placeholder(com.ralmevan.geappkit.R.drawable.avatar_placeholder)
                .error(com.ralmevan.geappkit.R.drawable.avatar_placeholder);
            requestCreator.noFade();
            requestCreator.tag(AppInfo.getInstance().context).into(holder.avatarImageView, null);

          } else {
            holder.avatarImageView.setImageResource(com.ralmevan.geappkit.R.drawable.avatar_placeholder);
          }

          holder.nameTextView.setText(displayTopic.user.profile.nickname);

          holder.nodeTextView.setText(displayTopic.node.name);
          holder.likeImageView.setVisibility(View.INVISIBLE);
          holder.likeCountTextView.setVisibility(View.INVISIBLE);

          holder.infoTextView.setText(DateUtil.formatTimeAgo(displayTopic.createdAt, DateUtil.Variant.DEFAULT));

          holder.titleTextView.setText(displayTopic.title);
          // Cleared so a recycled holder does not keep earlier content.
          holder.contentTextView.setText(null);
          if (displayTopic.lastReplyUser != null) {
            String lastRepliedCountString = String.format(Locale.US, "%d %s", displayTopic.replyCount,
                AppInfo.getInstance().context.getString(com.ralmevan.geappkit.R.string.replies)
            );
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(utcTimeZone);
            sdf.setCalendar(GregorianCalendar.getInstance(utcTimeZone, Locale.US));
            String lastRepliedTimeStampString = String.format(Locale.US, "%s %s",
                AppInfo.getInstance().context.getString(com.ralmevan.geappkit.R.string.last_reply),
                sdf.format(displayTopic.lastRepliedAt)
            );

            holder.lastReplyTextView.setText(String.format(Locale.US, "%s | %s", lastRepliedCountString, lastRepliedTimeStampString));
          }
        }


        // Both branches bind these listeners from topic, so they work before the detail loads.
        final CommunityUser user = topic.user;
        holder.userLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
            Intent intent = CommunityUserActivity.newIntent(TopicActivity.this, user);
            startActivity(intent);
          }
        });

        holder.nodeLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View v) {
            // Opens the screen for the topic's node.
            Intent intent = NodeActivity.newIntent(TopicActivity.this, topic.node);
            startActivity(intent);
          }
        });
      }

    }
  }

}
