package com.ralmevan.geclassifiedkit.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geclassifiedkit.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.SelectionCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * The image picker over the Matisse stand-in: the device's images of the types the caller chose with
 * Matisse.from(...), in a grid. A tap picks an image or puts it back, up to maxSelectable (with one allowed, a
 * tap swaps the pick); Apply returns the picked content URIs, which the caller reads with Matisse.obtainResult.
 * Up or Back returns nothing.
 */
public class AppMatisseActivity extends BaseActivity {
    private static final int COLUMNS = 3;

    private final ArrayList<Uri> picked = new ArrayList<>();
    private SelectionCreator selection;
    private List<Uri> images;
    private RecyclerView recyclerView;
    private Button applyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        selection = Matisse.selection();
        if (selection.themeId != 0) {
            setTheme(selection.themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matisse);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        images = selection.queryImages(this);
        findViewById(R.id.matisse_empty_text).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView = findViewById(R.id.matisse_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        recyclerView.setAdapter(new ImageAdapter());

        applyButton = findViewById(R.id.matisse_apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, Matisse.result(picked));
                finish();
            }
        });
        updateApplyButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggle(Uri image) {
        if (!picked.remove(image)) {
            if (selection.maxSelectable == 1) {
                picked.clear();
            } else if (picked.size() >= selection.maxSelectable) {
                showMessage(getString(R.string.matisse_limit, selection.maxSelectable));
                return;
            }
            picked.add(image);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        updateApplyButton();
    }

    private void updateApplyButton() {
        applyButton.setEnabled(!picked.isEmpty());
        applyButton.setText(getString(R.string.matisse_apply, picked.size()));
    }

    private final class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.matisse_image_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            final Uri image = images.get(position);
            if (selection.imageEngine != null) {
                selection.imageEngine.loadThumbnail(holder.imageView, image,
                        getResources().getDisplayMetrics().widthPixels / COLUMNS);
            }
            int index = picked.indexOf(image);
            holder.checkView.setVisibility(index < 0 ? View.GONE : View.VISIBLE);
            holder.checkView.setText(selection.countable ? String.valueOf(index + 1) : getString(R.string.matisse_picked));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle(image);
                }
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }

    static final class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView checkView;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.matisse_image);
            checkView = itemView.findViewById(R.id.matisse_check);
        }
    }
}
