/*
 * Backs a RecyclerView row with an empty Space view created in the parent's context, so the row
 * draws nothing.
 */
package viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

/** A row with nothing to show. */
public class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(new Space(parent.getContext()));
    }
}
