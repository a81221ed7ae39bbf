/*
 * Inflates the action row layout and keeps its title TextView, so each bind only sets the title
 * text through setTitle.
 */
package viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralmevan.myassistant.R;

/** A tappable row of a settings list, showing the action's title. */
public class ActionViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;

    public ActionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The row is inflated with attachToRoot false because RecyclerView adds item views to the
        // parent itself.
        super(inflater.inflate(R.layout.view_holder_action, parent, false));
        titleView = itemView.findViewById(R.id.view_holder_action_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
