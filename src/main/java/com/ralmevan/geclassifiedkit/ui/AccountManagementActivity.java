/*
 * Screen that offers two account actions, deactivation and deletion, as a fixed four-row list.
 * Tapping an action row opens a confirmation dialog. Confirming swaps the list for a progress bar
 * and sends an asynchronous DELETE request through the shared ApiClient's OkHttp client, which
 * hands the reply to a callback holding this activity. signOut is a static helper that clears
 * local session state and finishes the screen with RESULT_OK. The adapter and its listeners are
 * inner classes, so each reaches the activity through AccountManagementActivity.this.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.EmptyResultCallback;

import com.ralmevan.geappkit.ui.BaseActivity;
import base.DeactivateCallback;
import base.DeleteCallback;

import co.ralmevan.myassistant.R;

import org.greenrobot.eventbus.EventBus;

import events.AccountDeletedEvent;

import http.RequestBodies;

import com.ralmevan.geappkit.widget.list.ListSetup;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.manager.DeviceManager;
import com.ralmevan.geclassifiedkit.manager.ServerManager;

import viewholder.ActionViewHolder;
import com.ralmevan.geappkit.widget.holder.HistoryHeaderViewHolder;
import viewholder.SimpleViewHolder;

public class AccountManagementActivity extends BaseActivity
{
    public static final int DEFAULT_VALUE = 0;

    public ProgressBar progressBar;
    public RecyclerView recyclerView;

    /**
     * Clears local session state in a fixed order. The account manager logs out, subscribers of
     * the default EventBus receive an AccountDeletedEvent, the API token and device token are set
     * to null, and the country provider's cache is cleared. Only after all of that is RESULT_OK
     * set and the activity finished.
     */
    public static void signOut(AccountManagementActivity activity)
    {
        AccountManager.getInstance().logout();

        EventBus.getDefault().post(new AccountDeletedEvent());

        ApiClient.getInstance().setToken(null);

        DeviceManager.getInstance().deviceToken = null;

        CountryManager.getInstance().provider.clearCache();

        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Cross-fades between the list and the progress bar over the platform's short animation time.
     * Passing true brings up the progress bar; passing false brings the list back.
     */
    public final void showLoading(final boolean show)
    {
        final int duration = getResources()
            .getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade and set again in onAnimationEnd with the same value,
        // so each view ends in the requested state once its animation completes. setListener
        // replaces any listener left on that view's animator by an earlier call.
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.animate()
            .setDuration(duration)
            .alpha(show ? 0f : 1f)
            .setListener(new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd(Animator animation)
            {
                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate()
            .setDuration(duration)
            .alpha(show ? 1f : 0f)
            .setListener(new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd(Animator animation)
            {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_management);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.account_management_progress_bar);

        recyclerView = findViewById(R.id.account_management_recycler_view);
        ListSetup.setup(this, recyclerView);
        // The adapter takes no data, because its four rows are fixed by position.
        recyclerView.setAdapter(new OptionsAdapter());
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so this screen adds no items of its own to the
        // options menu.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes the
        // screen.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each row purely from its position: 0 is the deactivate header, 1 the deactivate
     * action, 2 the delete header and 3 the delete action.
     */
    public final class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        static final int ACTION_TYPE = 0;
        static final int HEADER_TYPE = 1;
        static final int ITEM_TYPE = 2;

        @Override
        public final int getItemViewType(int position)
        {
            // Positions 1 and 3 are actions and positions 0 and 2 are headers; any other position
            // would get ITEM_TYPE. The casts in onBindViewHolder rely on this mapping matching the
            // holder types created in onCreateViewHolder.
            if (position == 1 || position == 3)
            {
                return ACTION_TYPE;
            }

            if (position == 0 || position == 2)
            {
                return HEADER_TYPE;
            }

            return ITEM_TYPE;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final LayoutInflater inflater = LayoutInflater.from(AccountManagementActivity.this);

            if (viewType == ACTION_TYPE)
            {
                return new ActionViewHolder(inflater, parent);
            }

            if (viewType == HEADER_TYPE)
            {
                return new HistoryHeaderViewHolder(inflater, parent);
            }

            return new SimpleViewHolder(inflater, parent);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The type is recomputed from the position instead of being read from the holder. A
            // new click listener is attached on every bind, replacing any earlier one on a
            // recycled row.
            final int viewType = getItemViewType(position);
            final Context context = AccountManagementActivity.this;

            if (viewType == ACTION_TYPE)
            {
                final ActionViewHolder actionHolder = (ActionViewHolder) holder;
                final View view = actionHolder.itemView;

                if (position == 1)
                {
                    actionHolder.setTitle(context.getString(
                        R.string.account_management_deactivate_account));

                    view.setOnClickListener(new DeactivateClickListener());
                }
                else if (position == 3)
                {
                    actionHolder.setTitle(context.getString(
                        R.string.account_management_delete_account));

                    view.setOnClickListener(new DeleteClickListener());
                }
            }
            else if (viewType == HEADER_TYPE)
            {
                final HistoryHeaderViewHolder headerHolder = (HistoryHeaderViewHolder) holder;
                // Header text is aligned to the start edge, and this is set on every bind.
                headerHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                if (position == 0)
                {
                    headerHolder.setTitle(context.getString(
                        R.string.account_management_action_deactivate));
                }
                else if (position == 2)
                {
                    headerHolder.setTitle(context.getString(
                        R.string.delete));
                }
            }
        }

        @Override
        public final int getItemCount()
        {
            // Fixed at four rows to match the positions handled above, so adding a row also means
            // updating getItemViewType and onBindViewHolder.
            return 4;
        }

        /**
         * Opens a confirmation dialog with an alert icon, and deletion only starts from its
         * positive button.
         */
        public final class DeleteClickListener implements View.OnClickListener
        {
            @Override
            public final void onClick(View v)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AccountManagementActivity.this);
                builder.setTitle(R.string.account_management_confirm_delete);
                builder.setMessage(R.string.account_management_message_delete);
                builder.setPositiveButton(R.string.delete, new DeleteConfirmListener());
                builder.setNegativeButton(R.string.cancel, new DeleteCancelListener());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }

            public final class DeleteConfirmListener implements DialogInterface.OnClickListener
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Shows the progress bar first, then enqueues the request so it runs off the
                    // main thread. The result goes to an EmptyResultCallback that holds the
                    // ApiClient and wraps a DeleteCallback bound to this activity.
                    final AccountManagementActivity activity = AccountManagementActivity.this;
                    activity.showLoading(true);

                    final ApiClient apiClient = ApiClient.getInstance();
                    final DeleteCallback callback = new DeleteCallback(activity);
                    final Request.Builder requestBuilder = new Request.Builder();
                    // The endpoint is built by appending a fixed path to ServerManager's base URL
                    // with plain string concatenation.
                    requestBuilder.url(ServerManager.getInstance().getBaseUrl() + "/api/v5/delete/");
                    requestBuilder.method("DELETE", RequestBodies.EMPTY);
                    final Request request = requestBuilder.build();
                    final OkHttpClient httpClient = apiClient.client;
                    httpClient.newCall(request)
                        .enqueue(new EmptyResultCallback(apiClient, callback));
                }
            }

            /**
             * Does nothing on cancel: the AlertDialog closes itself when a button is tapped, and
             * the list stays as it was.
             */
            public final class DeleteCancelListener implements DialogInterface.OnClickListener
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                }
            }
        }

        /**
         * Follows the same flow as deletion, with its own title, message and positive-button
         * label.
         */
        public final class DeactivateClickListener implements View.OnClickListener
        {
            @Override
            public final void onClick(View v)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AccountManagementActivity.this);
                builder.setTitle(R.string.account_management_confirm_deactivate);
                builder.setMessage(R.string.account_management_message_deactivate);
                builder.setPositiveButton(R.string.account_management_action_deactivate,
                    new DeactivateConfirmListener());
                builder.setNegativeButton(R.string.cancel, new DeactivateCancelListener());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }

            public final class DeactivateConfirmListener implements DialogInterface.OnClickListener
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Runs the same sequence as deletion, but with a DeactivateCallback and the
                    // deactivate path; both requests use the DELETE method.
                    final AccountManagementActivity activity = AccountManagementActivity.this;
                    activity.showLoading(true);

                    final ApiClient apiClient = ApiClient.getInstance();
                    final DeactivateCallback callback = new DeactivateCallback(activity);
                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(ServerManager.getInstance().getBaseUrl() + "/api/v5/deactivate/");
                    requestBuilder.method("DELETE", RequestBodies.EMPTY);
                    final Request request = requestBuilder.build();
                    final OkHttpClient httpClient = apiClient.client;
                    httpClient.newCall(request)
                        .enqueue(new EmptyResultCallback(apiClient, callback));
                }
            }

            public final class DeactivateCancelListener implements DialogInterface.OnClickListener
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                }
            }
        }
    }
}
