/*
 * Fills a seller row from a UserProfile: the display name, whether the verified badge takes space,
 * and the avatar. Picasso is used only when there is an avatar URL; otherwise the default drawable
 * is set directly.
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
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.squareup.picasso.Picasso;

/** A listing's seller: avatar, name and a verified badge. */
public class UserViewHolder extends RecyclerView.ViewHolder {
    public final ImageView avatarImageView;
    private final TextView nameView;
    private final View verifiedBadge;

    public UserViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_user, parent, false));
        avatarImageView = itemView.findViewById(R.id.user_avatar);
        nameView = itemView.findViewById(R.id.user_name);
        verifiedBadge = itemView.findViewById(R.id.user_verified);
    }

    public void bind(UserProfile user) {
        // The nickname wins; a null or empty nickname falls back to username, so "" and null
        // behave alike.
        nameView.setText(TextUtils.isEmpty(user.nickname) ? user.username : user.nickname);
        // GONE rather than INVISIBLE, so an unverified user's row leaves no gap where the badge
        // would be.
        verifiedBadge.setVisibility(user.verified ? View.VISIBLE : View.GONE);
        String url = user.avatar != null ? user.avatar.url : null;
        if (TextUtils.isEmpty(url)) {
            avatarImageView.setImageResource(R.drawable.default_avatar);
        } else {
            // The default avatar shows while the photo loads and stays if the load fails.
            Picasso.get().load(url).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(avatarImageView);
        }
    }
}
