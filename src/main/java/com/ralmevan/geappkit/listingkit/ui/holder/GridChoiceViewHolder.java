/*
 * Shows one attribute's options in a three-column grid nested inside the row, each cell a plain
 * TextView. The screen sets choices and textSize on the holder, and the inner ChoiceAdapter reads
 * both fields each time it binds, so changes appear once the grid rebinds.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.SelectedOption;

import java.util.ArrayList;
import java.util.List;

/** A several-options attribute of a listing: every option in a grid of three, the chosen ones in bold with a tick. */
public class GridChoiceViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    public final TextView nameTextView;
    public final RecyclerView recyclerView;
    /**
     * Starts empty so the grid shows no cells until filled; getItemCount also treats null as zero.
     */
    public List<SelectedOption> choices = new ArrayList<>();
    /**
     * Taken as scaled pixels, as TextView.setTextSize(float) reads it.
     */
    public float textSize = 14;

    public GridChoiceViewHolder(LayoutInflater inflater, ViewGroup parent, Context context) {
        super(inflater.inflate(R.layout.listingkit_grid_choices, parent, false));
        this.context = context;
        nameTextView = itemView.findViewById(R.id.field_name);
        recyclerView = itemView.findViewById(R.id.choice_grid);
        // Three columns, so seven options lay out as rows of 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(new ChoiceAdapter());
    }

    private final class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(40 * context.getResources().getDisplayMetrics().density)));
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SelectedOption choice = choices.get(position);
            TextView view = (TextView) holder.itemView;
            view.setTextSize(textSize);
            // Selected cells get a tick prefix and bold text; others are set back to the plain
            // name and normal weight, since a recycled cell may still carry the old style.
            view.setText(choice.selected ? "\u2713 " + choice.option.name : choice.option.name);
            view.setTypeface(null, choice.selected ? Typeface.BOLD : Typeface.NORMAL);
        }

        @Override
        public int getItemCount() {
            return choices != null ? choices.size() : 0;
        }
    }
}
