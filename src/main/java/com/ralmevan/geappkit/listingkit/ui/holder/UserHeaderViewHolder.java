/*
 * Fills a user's profile head row from a UserDetail: avatar, name, joined text and three badges.
 * bind reads the avatar URL from user.profile and everything else through the ProfileInfo type
 * that UserDetail is assigned to. All views are looked up once in the constructor.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.listingkit.model.ProfileInfo;
import com.ralmevan.geclassifiedkit.model.UserDetail;
import com.squareup.picasso.Picasso;

/** A user's profile head: avatar (photoView, a tap target around it), name, joined date and the profile's badges. */
public class UserHeaderViewHolder extends RecyclerView.ViewHolder {
    public final View photoView;
    public final ImageView avatarView;
    public final TextView nameView;
    public final TextView dateView;
    public final View activeBadge;
    public final View visibleBadge;
    public final View verifiedBadge;

    public UserHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_user_header, parent, false));
        photoView = itemView.findViewById(R.id.user_photo);
        avatarView = itemView.findViewById(R.id.user_avatar);
        nameView = itemView.findViewById(R.id.user_name);
        dateView = itemView.findViewById(R.id.user_date);
        activeBadge = itemView.findViewById(R.id.user_active);
        visibleBadge = itemView.findViewById(R.id.user_visible);
        verifiedBadge = itemView.findViewById(R.id.user_verified);
    }

    public void bind(UserDetail user) {
        // A missing profile or an empty URL shows the default avatar directly; with a URL, Picasso
        // shows the same drawable while loading and on error.
        String url = user.profile != null ? user.profile.avatarUrl : null;
        if (TextUtils.isEmpty(url)) {
            avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            Picasso.get().load(url).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(avatarView);
        }
        // The remaining fields are read through UserDetail's ProfileInfo view.
        ProfileInfo profile = user;
        nameView.setText(profile.getUsername());
        // The joined label and DateUtil's time-ago text are joined with one space between them.
        dateView.setText(String.format("%s %s", itemView.getContext().getString(R.string.joined_label),
                DateUtil.formatTimeAgo(profile.getDateJoined(), DateUtil.Variant.DEFAULT)));
        // The active and visible badges use GONE and free their space when hidden; the verified
        // badge uses INVISIBLE, which keeps its space so the layout around it stays in place.
        activeBadge.setVisibility(profile.isProfileActive() ? View.VISIBLE : View.GONE);
        visibleBadge.setVisibility(profile.isProfileVisible() ? View.VISIBLE : View.GONE);
        verifiedBadge.setVisibility(profile.isProfileVerified() ? View.VISIBLE : View.INVISIBLE);
    }
}
