package com.ralmevan.geappkit.community.ui.viewholder;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.date.DateUtil;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A reply under a topic: author (marked when it is the topic's), age, likes and text, whose @mentions open the user. */
public class ReplyViewHolder extends RecyclerView.ViewHolder {
    public interface UserClickListener {
        void onUserClick(String username);
    }

    private static final Pattern MENTION = Pattern.compile("@([\\w.-]+)");

    public final View userLayout;
    final ImageView avatarView;
    final TextView nameView;
    final TextView authorView;
    final TextView infoView;
    final TextView contentView;

    public ReplyViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.reply_item, parent, false));
        userLayout = itemView.findViewById(R.id.reply_user_layout);
        avatarView = itemView.findViewById(R.id.reply_avatar);
        nameView = itemView.findViewById(R.id.reply_name);
        authorView = itemView.findViewById(R.id.reply_author);
        infoView = itemView.findViewById(R.id.reply_info);
        contentView = itemView.findViewById(R.id.reply_content);
    }

    public void bind(Reply reply, String topicAuthor, final UserClickListener listener) {
        String avatarUrl = reply.user.profile != null ? reply.user.profile.avatarUrl : null;
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(R.drawable.avatar_placeholder);
        } else {
            Picasso.get().load(avatarUrl).placeholder(R.drawable.avatar_placeholder).error(R.drawable.avatar_placeholder).into(avatarView);
        }
        nameView.setText(reply.user.profile != null ? reply.user.profile.nickname : reply.user.username);
        authorView.setVisibility(TextUtils.equals(reply.user.username, topicAuthor) ? View.VISIBLE : View.GONE);
        String info = DateUtil.formatTimeAgo(reply.createdAt, DateUtil.Variant.DEFAULT);
        if (reply.likeCount > 0) {
            info += String.format(Locale.US, " | %d %s", reply.likeCount, itemView.getContext().getString(R.string.likes));
        }
        infoView.setText(info);

        // Only text with a mention takes the link movement: it would keep taps on plain text from the row.
        SpannableString content = new SpannableString(reply.content == null ? "" : reply.content);
        Matcher matcher = MENTION.matcher(content);
        boolean mentions = false;
        while (matcher.find()) {
            final String username = matcher.group(1);
            content.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    listener.onUserClick(username);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mentions = true;
        }
        contentView.setText(content);
        contentView.setMovementMethod(mentions ? LinkMovementMethod.getInstance() : null);
    }
}
