/*
 * Builds one page of a paged category grid from the shared CategoryCache list. newInstance puts
 * the page number into the argument bundle, onCreate reads it into pageIndex, and onCreateView
 * inflates the layout, looks up eight button, image and label triples, and fills each slot whose
 * list index exists. Tapping a filled slot starts CategoryActivity for the category captured in
 * that slot. The cache list must already be loaded when the view is created; if it is null, the
 * page shows the bare layout with no data or click handlers.
 */
package com.ralmevan.geclassifiedkit.ui.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.manager.CategoryCache;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.ui.CategoryActivity;
import com.squareup.picasso.Picasso;

/**
 * Shows one page of the category grid: up to eight categories from CategoryCache, starting at list
 * index pageIndex * 8.
 */
public final class CategoryPageFragment extends BaseFragment {
    
    /**
     * Key for the page number in the argument bundle; newInstance writes it and onCreate reads it,
     * so both must use this same constant.
     */
    private static final String CATEGORY_PAGE_INDEX_KEY = "co.golisting.listing.category_page_index";
    
    /**
     * Zero-based page number, set in onCreate, which the fragment lifecycle runs before
     * onCreateView reads it.
     */
    int pageIndex;
    
    // ================================
    
    public static CategoryPageFragment newInstance(int pageIndex) {
        // The page number is passed through the argument bundle rather than a constructor, because
        // the system restores a fragment's arguments when it re-creates the fragment.
        CategoryPageFragment fragment = new CategoryPageFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORY_PAGE_INDEX_KEY, pageIndex);
        fragment.setArguments(args);
        return fragment;
    }
    
    // ================================
    // Life-cycle
    // ================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Bundle args = getArguments();
    	// When args is null, pageIndex keeps its default of 0 and the first page is shown.
    	if (args != null) {
            // getInt returns 0 when the key is absent, so a bundle without the key also shows the
            // first page.
            pageIndex = args.getInt(CATEGORY_PAGE_INDEX_KEY);
    	}
    }

    /**
     * Only delegates to the superclass; nothing here depends on the attached context.
     */
    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(ResourceIds.Layout.fragment_category_page, container, false);
        
        // Each id must exist in fragment_category_page with the widget type it is cast to; these
        // fields are only valid after this point.
        categoryButton0 = (Button) contentView.findViewById(ResourceIds.Id.category_button_0);
        categoryImage0 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_0);
        categoryLabel0 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_0);
        categoryButton1 = (Button) contentView.findViewById(ResourceIds.Id.category_button_1);
        categoryImage1 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_1);
        categoryLabel1 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_1);
        categoryButton2 = (Button) contentView.findViewById(ResourceIds.Id.category_button_2);
        categoryImage2 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_2);
        categoryLabel2 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_2);
        categoryButton3 = (Button) contentView.findViewById(ResourceIds.Id.category_button_3);
        categoryImage3 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_3);
        categoryLabel3 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_3);
        categoryButton4 = (Button) contentView.findViewById(ResourceIds.Id.category_button_4);
        categoryImage4 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_4);
        categoryLabel4 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_4);
        categoryButton5 = (Button) contentView.findViewById(ResourceIds.Id.category_button_5);
        categoryImage5 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_5);
        categoryLabel5 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_5);
        categoryButton6 = (Button) contentView.findViewById(ResourceIds.Id.category_button_6);
        categoryImage6 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_6);
        categoryLabel6 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_6);
        categoryButton7 = (Button) contentView.findViewById(ResourceIds.Id.category_button_7);
        categoryImage7 = (ImageView) contentView.findViewById(ResourceIds.Id.category_image_7);
        categoryLabel7 = (TextView) contentView.findViewById(ResourceIds.Id.category_label_7);
        
        // With no list loaded, every slot keeps its layout content and gets no click listener.
        if (CategoryCache.getInstance().categories != null) {
            // The size is read once, so the list must not shrink while the slots are bound below.
            final int itemCount = CategoryCache.getInstance().categories.size();
            
            // First list index for this page. For example, page 2 with 8 per page starts at 16,
            // and slots 0 to 7 show indices 16 to 23. categoriesPerPage must equal the number of slots,
            // or pages would skip or repeat categories.
            int startIndex = pageIndex * categoriesPerPage;
            // Slots past the end of the list are skipped. For example, with 19 categories page 2
            // starts at 16, slots 0 to 2 show indices 16 to 18, and slots 3 to 7 keep their layout
            // content.
            if (startIndex < itemCount) {
                // Declared final so the click listener below captures this slot's own category
                // rather than a later one.
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                // TextUtils.isEmpty is true for both null and "", so a category without an image
                // URL leaves the image view with its layout drawable.
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Picasso loads the image asynchronously with the bitmap setting from AppInfo;
                    // the null callback means nothing is notified on success or failure.
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage0, null);
                }
                categoryLabel0.setText(category.name);
                categoryButton0.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        // getActivity is called at click time, and the intent is built from the
                        // category captured when the view was created.
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
            
            // Each slot takes the next index, so slot k shows index pageIndex * categoriesPerPage + k.
            // This step must sit between slots and stay in slot order.
            startIndex += 1;            
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage1, null);
                }
                categoryLabel1.setText(category.name);
                categoryButton1.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
            
            // Slot 2; on page 0 this shows the third category, index 2.
            startIndex += 1;
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage2, null);
                }
                categoryLabel2.setText(category.name);
                categoryButton2.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
            
            // Slot 3; on page 1 this shows index 11.
            startIndex += 1;
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage3, null);
                }
                categoryLabel3.setText(category.name);
                categoryButton3.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
            
            // Slot 4 shows index pageIndex * 8 + 4, for example 20 on page 2.
            startIndex += 1;
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage4, null);
                }
                categoryLabel4.setText(category.name);
                categoryButton4.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
            
            startIndex += 1;
            // Slot 5; on page 1 this shows index 13, the sixth category of that page.
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage5, null);
                }
                categoryLabel5.setText(category.name);
                categoryButton5.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
                        
            // Slots 6 and 7 cover the last two indices of the page. Adding a slot needs a matching
            // id in the layout and a matching increase of categoriesPerPage.
            startIndex += 1;
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage6, null);
                }
                categoryLabel6.setText(category.name);
                categoryButton6.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }
            
            // Slot 7 is the page's last index, pageIndex * 8 + 7; the next page begins one index
            // later, at (pageIndex + 1) * 8.
            startIndex += 1;
            if (startIndex < itemCount) {
                final Category category = CategoryCache.getInstance().categories.get(startIndex);
                String imageUrl = category.imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    Picasso.get().load(imageUrl).config(AppInfo.getInstance().imageRequestOption).into(categoryImage7, null);
                }
                categoryLabel7.setText(category.name);
                categoryButton7.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = CategoryActivity.createIntent(getActivity(), category);
                        startActivity(intent);
                    }
                });
            }

        }

        // The same inflated view is returned whether every slot, some slots or no slot was filled.
        return contentView;
    }

    /**
     * Only delegates to the superclass; the slot fields are not cleared here.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
    }

    // ================================
    // Buttons
    // ================================
    
    // Number of categories shown on one page.
    private int categoriesPerPage = 8;
    
    /**
     * Each slot has a separate button for clicks, image view for the icon and label for the name;
     * all three are null until onCreateView looks them up.
     */
    private Button categoryButton0;
    private ImageView categoryImage0;
    private TextView categoryLabel0;
    
    private Button categoryButton1;
    private ImageView categoryImage1;
    private TextView categoryLabel1;
    
    private Button categoryButton2;
    private ImageView categoryImage2;
    private TextView categoryLabel2;
    
    private Button categoryButton3;
    private ImageView categoryImage3;
    private TextView categoryLabel3;
    
    private Button categoryButton4;
    private ImageView categoryImage4;
    private TextView categoryLabel4;
    
    private Button categoryButton5;
    private ImageView categoryImage5;
    private TextView categoryLabel5;
    
    private Button categoryButton6;
    private ImageView categoryImage6;
    private TextView categoryLabel6;
    
    /**
     * Last triple, bound to category_button_7, category_image_7 and category_label_7 and filled
     * from index pageIndex * 8 + 7.
     */
    private Button categoryButton7;
    private ImageView categoryImage7;
    private TextView categoryLabel7;
}
