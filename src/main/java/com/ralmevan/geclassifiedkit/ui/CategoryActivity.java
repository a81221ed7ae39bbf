/*
 * Shows one category of classified listings as a single list. A quick-filter row, a banner and
 * two-per-row subcategory cells come first, then the listings, which are fetched from ApiClient.
 * The category arrives as JSON in the launching Intent. onCreate requests the category's filter
 * attributes and the first page of listings, and scrolling to the end appends further pages. The
 * search, filter and single-choice screens report back through onActivityResult, which updates
 * searchQuery, the price texts and attributeSet, then reloads from offset zero. Row positions are
 * derived from attributeSet, categoryRowCount and classifieds, so each change to those is followed
 * by an adapter notify call.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.ListingSettings;
import com.ralmevan.geappkit.listingkit.ui.FilterActivity;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.broadcast.ClassifiedIntents;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.ralmevan.geclassifiedkit.ui.view.AttributeViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.BannerViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.CategoryRowViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;
import com.ralmevan.geclassifiedkit.util.ResourceHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses handleError from ErrorHandlingActivity for failed listing requests. Broadcast receivers
 * keep loaded listings in step with edits, status changes and deletions made on other screens.
 */
public class CategoryActivity extends ErrorHandlingActivity {
    // Adapter view types
    private static final int TYPE_ATTRIBUTE = 0;
    private static final int TYPE_BANNER = 1;
    /**
     * TYPE_CATEGORY_ROW is also the fallback in onCreateViewHolder, so any view type not matched
     * there inflates a subcategory row.
     */
    private static final int TYPE_CATEGORY_ROW = 2;
    private static final int TYPE_CLASSIFIED = 3;

    /**
     * The Category is serialized with Gson under the same extra key that onCreate reads. The
     * screen therefore works on a fresh object rebuilt from JSON, and changes to it never reach
     * the caller's instance.
     */
    public static Intent createIntent(Context context, Category category) {
        Intent intent = new Intent(context, CategoryActivity.class);
        String categoryJson = new Gson().toJson(category, Category.class);
        intent.putExtra("co.ralmevan.assistant.category", categoryJson);
        return intent;
    }

    /** The name BannerFragment and ClassifiedActivity start this screen by. */
    public static Intent newIntent(Context context, Category category) {
        return createIntent(context, category);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        // With the extra absent, category stays null. categoryRowCount then stays 0, so no
        // subcategory rows or banner are shown.
        String categoryJson = intent.getStringExtra("co.ralmevan.assistant.category");
        if (categoryJson != null) {
            Category category = new Gson().fromJson(categoryJson, Category.class);
            this.category = category;
            if (category != null && category.subcategories != null) {
                // Subcategories are laid out two per row, so this rounds up. For example, 5
                // subcategories give (5 + 1) / 2 = 3 rows, and the last row has only a left cell.
                categoryRowCount = (category.subcategories.size() + 1) / 2;
            }
        }

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setCustomView(R.layout.search_action_bar);
            toolbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            toolbar.setDisplayHomeAsUpEnabled(true);

            searchField = (EditText)toolbar.getCustomView().findViewById(R.id.search_edit_text);
            // With both focus modes off, a tap never opens the keyboard in place. It only fires
            // the click listener, which hands the typing over to SearchActivity.
            searchField.setFocusable(false);
            searchField.setFocusableInTouchMode(false);
            if (this.category != null) {
                searchField.setHint(this.category.name);
            }
            searchField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the category and the current query so the search screen starts from
                    // the present state. Request code 0 routes its result to the search branch of
                    // onActivityResult.
                    Intent intent = SearchActivity.createIntent(CategoryActivity.this, category, searchQuery);
                    startActivityForResult(intent, 0);
                }
            });
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        CategoryAdapter adapter = new CategoryAdapter();
        // Stable ids come from getItemId below: negative or zero values for header rows and
        // listing ids for classifieds.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.refresh_indicator,
                R.color.refresh_indicator,
                R.color.refresh_indicator
        );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadClassifieds();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only downward scrolls can reach the end of the list, so upward or horizontal
                // movement never triggers a page load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount =  layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    // The last loaded row is on screen when first visible position plus visible
                    // count reaches the total. For example, 4 + 11 >= 15 loads the next page.
                    if (hasMorePages && (visibleItemCount + pastVisibleItems >= totalItemCount)) {
                        // Clearing the flag before the request stops further scroll events from
                        // sending duplicate requests while this one is in flight. Both callbacks
                        // set it back to true.
                        hasMorePages = false;
                        // Empty price texts become 0. Otherwise toPlainNumber's result must parse
                        // as an int.
                        int minPrice = !TextUtils.isEmpty(minPriceText) ? Integer.parseInt(com.ralmevan.geappkit.text.TextFormat.toPlainNumber(minPriceText)) : 0;
                        int maxPrice = !TextUtils.isEmpty(maxPriceText) ? Integer.parseInt(com.ralmevan.geappkit.text.TextFormat.toPlainNumber(maxPriceText)) : 0;
                        // The offset is the number of listings already held, so the next page
                        // starts right after them. After the first reload of 10 items, the first
                        // page request asks for offset 10.
                        int offset = 0;
                        for (Object item : classifieds) {
                            if (item instanceof ClassifiedItem) {
                                offset++;
                            }
                        }
                        List<AttributeGroup> attributes = attributeSet != null ? attributeSet.attributeGroups : null;
                        // Later pages request 20 items, while reloadClassifieds asks for 10. The
                        // filters sent are the current searchQuery, prices and attribute groups,
                        // so every page matches the first.
                        ApiClient.getInstance().searchClassifieds(searchQuery, category.id, minPrice, maxPrice, attributes, offset, 20, new ApiCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                List<ClassifiedItem> items = (List<ClassifiedItem>) result;
                                // New items are appended, unlike reloadClassifieds, which clears
                                // the list first.
                                classifieds.addAll(items);
                                hasMorePages = true;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(ApiError apiError) {
                                apiError.log();
                                hasMorePages = true;
                                handleError(apiError);
                            }
                        });
                    }
                }
            }
        });

        // Shows the spinner before the first load. reloadClassifieds turns it off on either
        // success or failure.
        refreshLayout.setRefreshing(true);

        int locationId = AccountManager.getInstance().getLocationId();
        // Fetches the category's attributes for the filtering context, scoped to the account's
        // location id.
        ApiClient.getInstance().getCategoryAttributes(category.id, "filtering", locationId, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                ListingSettings settings = (ListingSettings) result;
                attributeSet = settings;
                // Single-choice attributes are gathered across all groups in group order. Only the
                // first two become the quick-filter buttons.
                List<Attribute> singleChoices = new ArrayList<Attribute>();
                for (AttributeGroup group : attributeSet.attributeGroups) {
                    for (Attribute attribute : group.attributes) {
                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                            singleChoices.add(attribute);
                        }
                    }
                }
                // Both quick-filter fields are reassigned on every success, so stale attributes
                // from an earlier load do not survive. Zero matches hide both buttons, and one
                // match hides the second.
                if (singleChoices.size() > 0) {
                    firstChoiceAttribute = singleChoices.get(0);
                    if (singleChoices.size() > 1) {
                        secondChoiceAttribute = singleChoices.get(1);
                    }
                    else {
                        secondChoiceAttribute = null;
                    }
                }
                else {
                    firstChoiceAttribute = null;
                    secondChoiceAttribute = null;
                }

                invalidateOptionsMenu();
                // A non-null attributeSet adds the quick-filter row at position 0, which shifts
                // every later position, so the whole list is rebound.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            // On failure attributeSet stays null. No quick-filter row appears, and searches are
            // sent with null attribute groups.
            @Override
            public void onFailure(ApiError apiError) {

            }
        });

        // Runs at once, without waiting for the attributes request, so the first page is fetched
        // with attributes null.
        reloadClassifieds();

        // The three receivers listen for update, status-change and delete notifications. They stay
        // registered until onDestroy removes them.
        BroadcastRegistry.getInstance().registerReceiver(updateReceiver, new IntentFilter("kUpdateClassifiedSucceedNotification"));
        BroadcastRegistry.getInstance().registerReceiver(statusReceiver, new IntentFilter("kChangeClassifiedSucceedNotification"));
        BroadcastRegistry.getInstance().registerReceiver(deleteReceiver, new IntentFilter("kDeleteClassifiedSucceedNotification"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here, so none outlives the
        // activity.
        BroadcastRegistry.getInstance().unregisterReceiver(updateReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(statusReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(deleteReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed child screen leaves all filter state untouched, whatever the
        // request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 0) {  // Search
            if (data == null) {
                return;
            }

            // The returned query replaces the old one even when empty or null.
            searchQuery = SearchActivity.getQuery(data);
            Attribute attribute = SearchActivity.getAttribute(data);
            AttributeOption value = SearchActivity.getOption(data);
            if (attributeSet != null) {
                for (AttributeGroup group : attributeSet.attributeGroups) {
                    for (Attribute item : group.attributes) {
                        // Every query-type attribute shows the new search text as its hint, so the
                        // filter screen displays it.
                        if (item.type == AttributeType.AttributeTypeQuery.mValue) {
                            item.hint = searchQuery;
                        }

                        // Only the attribute matched by id gets the chosen option as its hint and
                        // default option. The option must be non-null for this to happen.
                        if (attribute != null && value != null && item.id == attribute.id) {
                            item.hint = value.name;
                            item.defaultOption = value;

                            // The quick-filter fields are kept pointing at the same instances that
                            // sit in attributeSet.attributeGroups. Their value and option then travel with
                            // the search request.
                            if (firstChoiceAttribute != null && item.id == firstChoiceAttribute.id) {
                                firstChoiceAttribute = item;
                            }
                            if (secondChoiceAttribute != null && item.id == secondChoiceAttribute.id) {
                                secondChoiceAttribute = item;
                            }
                        }
                    }
                }
            }

            // Mirrors the query in the toolbar field. It is non-focusable, so it only displays the
            // text.
            searchField.setText(searchQuery);

            // Position 0 holds the quick-filter row whenever attributeSet is set. Rebinding it
            // refreshes the button labels from the updated hints.
            recyclerView.getAdapter().notifyItemChanged(0);
            refreshLayout.setRefreshing(true);
            reloadClassifieds();
        } else if (requestCode == 1) {  // Filter
            if (data == null) {
                return;
            }

            // Prices come back as display text and are parsed only when a request is built.
            minPriceText = FilterActivity.getMinPrice(data);
            maxPriceText = FilterActivity.getMaxPrice(data);

            // The filter screen's settings replace attributeSet entirely. They may be null, and
            // then the next searches send no attribute groups.
            attributeSet = FilterActivity.getListingSettings(data);
            if (attributeSet != null) {
                for (AttributeGroup group : attributeSet.attributeGroups) {
                    for (Attribute attribute : group.attributes) {
                        if (attribute.type == AttributeType.AttributeTypeQuery.mValue) {
                            // The query is taken from the filter result only if the returned
                            // settings hold a query-type attribute. Otherwise searchQuery keeps
                            // its earlier value.
                            searchQuery = FilterActivity.getQuery(data);
                        }

                        // Re-points the quick-filter fields at the new instances with matching
                        // ids. Later single-choice picks then edit the objects that are sent with
                        // the search.
                        if (firstChoiceAttribute != null && attribute.id == firstChoiceAttribute.id) {
                            firstChoiceAttribute = attribute;
                        }
                        if (secondChoiceAttribute != null && attribute.id == secondChoiceAttribute.id) {
                            secondChoiceAttribute = attribute;
                        }
                    }
                }
            }


            searchField.setText(searchQuery);
            recyclerView.getAdapter().notifyItemChanged(0);
            refreshLayout.setRefreshing(true);
            reloadClassifieds();
        } else if (requestCode == 2) {  // Single Choice
            if (data == null) {
                return;
            }
            // An absent attribute ends the branch without a reload. A null option clears the
            // selection instead of setting one.
            Attribute attribute = SingleChoiceActivity.getAttribute(data);
            if (attribute != null) {
                AttributeOption value = SingleChoiceActivity.getOption(data);
                if (value != null) {
                    // The chosen option is written onto the quick-filter attribute itself, which
                    // also sits in attributeSet's groups. The next search therefore carries it.
                    if (firstChoiceAttribute != null && attribute.id == firstChoiceAttribute.id) {
                        firstChoiceAttribute.hint = value.name;
                        firstChoiceAttribute.defaultOption = value;
                    }
                    if (secondChoiceAttribute != null && attribute.id == secondChoiceAttribute.id) {
                        secondChoiceAttribute.hint = value.name;
                        secondChoiceAttribute.defaultOption = value;
                    }
                }
                else {
                    // A null option resets both hint and default option. The button then falls
                    // back to showing the attribute's name.
                    if (firstChoiceAttribute != null && attribute.id == firstChoiceAttribute.id) {
                        firstChoiceAttribute.hint = null;
                        firstChoiceAttribute.defaultOption = null;
                    }
                    if (secondChoiceAttribute != null && attribute.id == secondChoiceAttribute.id) {
                        secondChoiceAttribute.hint = null;
                        secondChoiceAttribute.defaultOption = null;
                    }
                }

                recyclerView.getAdapter().notifyItemChanged(0);
                refreshLayout.setRefreshing(true);
                reloadClassifieds();
            }
        } else if (requestCode == 3) {  // Post Category
            if (data == null) {
                return;
            }

            // A successful post opens the new listing at once and reloads this list so it can
            // include it.
            ClassifiedDetail classified = PostCategoryActivity.getClassifiedExtra(data);
            if (classified != null) {
                Intent intent = ClassifiedActivity.createIntent(this, new ClassifiedItem(classified));
                startActivity(intent);
                reloadClassifieds();

                // The analytics event carries only the category id. The same event name is logged
                // for results from both the post-category and publish screens.
                Bundle bundle = new Bundle();
                bundle.putInt("category_id", category.id);
                analytics.logEvent("category_publish_listing", bundle);
            }
        } else if (requestCode == 4) {  // Publish Classified
            if (data == null) {
                return;
            }

            // Same handling as the post-category branch, for a listing published straight into
            // this category.
            ClassifiedDetail classified = PublishClassifiedActivity.getClassifiedExtra(data);
            if (classified != null) {
                Intent intent = ClassifiedActivity.createIntent(this, new ClassifiedItem(classified));
                startActivity(intent);
                reloadClassifieds();

                Bundle bundle = new Bundle();
                bundle.putInt("category_id", category.id);
                analytics.logEvent("category_publish_listing", bundle);
            }
        }
    }

    /**
     * Row order is the quick-filter row, then the banner, then the subcategory rows, then the
     * listings. Which header rows exist depends on attributeSet and categoryRowCount.
     */
    final class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(CategoryActivity.this);
            if (viewType == TYPE_CLASSIFIED) {
                return new ClassifiedViewHolder(inflater, parent);
            }
            else if (viewType == TYPE_ATTRIBUTE) {
                return new AttributeViewHolder(inflater, parent);
            }
            else if (viewType == TYPE_BANNER) {
                return new BannerViewHolder(inflater, parent);
            }
            return new CategoryRowViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemViewType = getItemViewType(position);

            if (itemViewType == TYPE_CLASSIFIED) {
                // Listing rows come after all header rows, so the header count is subtracted. For
                // example, with 5 header rows, position 7 binds classifieds.get(2).
                final ClassifiedItem item = classifieds.get(position - headerCount());
                ClassifiedViewHolder viewHolder = (ClassifiedViewHolder)holder;
                viewHolder.bind(item);

                // Copied into a final local so the click listener opens the profile of the item
                // bound at this time.
                final UserProfile user = item.user;
                viewHolder.userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = UserActivity.newIntent(CategoryActivity.this, user);
                        startActivity(intent);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ClassifiedActivity.createIntent(CategoryActivity.this, item);
                        startActivity(intent);
                    }
                });
            }

            else if (itemViewType == TYPE_ATTRIBUTE) {
                AttributeViewHolder viewHolder = (AttributeViewHolder)holder;
                // These snapshots are used only for the labels. The button listeners read the
                // fields again at click time, so they always use the current attributes.
                final Attribute attribute1 = firstChoiceAttribute;
                final Attribute attribute2 = secondChoiceAttribute;


                // The leading filter button always reads as the "all" string, whatever filters are
                // set.
                CharSequence allText = AttributeViewHolder.toSpannable(ResourceHelper.getString(R.string.filter_all));
                viewHolder.filterText.setText(allText, TextView.BufferType.SPANNABLE);

                // A missing attribute hides its button with GONE, which removes its space. The
                // first button is hidden the same way.
                if (attribute2 == null) {
                    viewHolder.secondAttributeLayout.setVisibility(View.GONE);
                }
                else {
                    viewHolder.secondAttributeLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(attribute2.hint)) {
                        // A non-empty hint, meaning a chosen option or query text, is shown
                        // formatted. Without one, the attribute's own name is the label.
                        String attributeText = AttributeViewHolder.formatValue(attribute2.hint);
                        viewHolder.secondAttributeText.setText(AttributeViewHolder.toSpannable(attributeText), TextView.BufferType.SPANNABLE);
                    }
                    else {
                        viewHolder.secondAttributeText.setText(AttributeViewHolder.toSpannable(attribute2.name), TextView.BufferType.SPANNABLE);
                    }
                }
                if (attribute1 == null) {
                    viewHolder.firstAttributeLayout.setVisibility(View.GONE);
                }
                else {
                    viewHolder.firstAttributeLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(attribute1.hint)) {
                        String attributeText = AttributeViewHolder.formatValue(attribute1.hint);
                        viewHolder.firstAttributeText.setText(AttributeViewHolder.toSpannable(attributeText), TextView.BufferType.SPANNABLE);
                    }
                    else {
                        viewHolder.firstAttributeText.setText(AttributeViewHolder.toSpannable(attribute1.name), TextView.BufferType.SPANNABLE);
                    }
                }

                viewHolder.firstAttributeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 2 sends the pick to the single-choice branch of
                        // onActivityResult. There the result is matched by attribute id against
                        // both quick-filter fields.
                        Intent intent = SingleChoiceActivity.createIntent(CategoryActivity.this, firstChoiceAttribute, -1);
                        startActivityForResult(intent, 2);

                    }
                });

                viewHolder.secondAttributeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = SingleChoiceActivity.createIntent(CategoryActivity.this, secondChoiceAttribute, -1);
                        startActivityForResult(intent, 2);

                    }
                });

                viewHolder.filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The full filter state goes to the filter screen, and request code 1
                        // brings back its replacement.
                        Intent intent = FilterActivity.createIntent(CategoryActivity.this, searchQuery, minPriceText, maxPriceText, attributeSet);
                        startActivityForResult(intent, 1);

                    }
                });
            }

            else if (itemViewType == TYPE_CATEGORY_ROW) {
                // Category rows start after the fixed rows. With both fixed rows, position 3 is
                // row 1 and shows subcategories 2 and 3. Position 4 is row 2: its left cell is
                // index 4, and index 5 is out of range for 5 subcategories.
                int row = position - fixedRowCount();
                final Category leftCategory = category.subcategories.get(row * 2);
                Category sibling = null;
                int rightIndex = row * 2 + 1;
                if (rightIndex < category.subcategories.size()) {
                    sibling = category.subcategories.get(rightIndex);
                }
                final Category rightCategory = sibling;

                CategoryRowViewHolder viewHolder = (CategoryRowViewHolder)holder;
                viewHolder.leftText.setText(leftCategory.name);
                if (rightCategory != null) {
                    viewHolder.rightText.setText(rightCategory.name);
                    viewHolder.rightLayout.setVisibility(View.VISIBLE);
                    viewHolder.rightText.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE keeps the empty right cell's space, so a lone left cell keeps its
                    // half-width position.
                    viewHolder.rightLayout.setVisibility(View.INVISIBLE);
                    viewHolder.rightText.setVisibility(View.INVISIBLE);
                }

                viewHolder.leftLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening a subcategory starts another instance of this screen with that
                        // category.
                        Intent intent = createIntent(CategoryActivity.this, leftCategory);
                        startActivity(intent);
                    }
                });
                if (rightCategory != null) {
                    viewHolder.rightLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = createIntent(CategoryActivity.this, rightCategory);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With attributeSet set and 5 subcategories, the header is 5 rows. Position 0 is the
            // attribute row, position 1 is the banner and positions 2 to 4 are category rows.
            // Without attributeSet, the banner moves to position 0.
            if (position < headerCount()) {
                if (attributeSet != null && position == 0) {
                    return TYPE_ATTRIBUTE;
                }
                else if (categoryRowCount > 0 && position == fixedRowCount() - 1) {
                    // The banner only exists when there are subcategory rows. It is the last fixed
                    // row, just above them.
                    return TYPE_BANNER;
                }
                return TYPE_CATEGORY_ROW;
            }
            return TYPE_CLASSIFIED;
        }

        @Override
        public int getItemCount() {
            return headerCount() + classifieds.size();
        }

        @Override
        public long getItemId(int position) {
            if (position < headerCount()) {
                // Header rows get ids 0, -1, -2 and so on by position, keeping them apart from the
                // positive ids that listings normally have.
                return 0 - position;
            }
            else {
                return classifieds.get(position - headerCount()).id;
            }
        }

        // Rows before the category rows: the attribute row and the banner row
        private int fixedRowCount() {
            // Counts 0, 1 or 2 rows: one for the quick-filter row when attributes have loaded, and
            // one for the banner when subcategories exist.
            int count = 0;
            if (attributeSet != null) {
                count++;
            }
            if (categoryRowCount > 0) {
                count++;
            }
            return count;
        }

        // All rows shown before the classifieds
        private int headerCount() {
            // For example, attributes loaded and 5 subcategories give 2 + 3 = 5 header rows.
            return fixedRowCount() + categoryRowCount;
        }
    }

    private void reloadClassifieds() {
        // Builds the request from the same filter state as the paging call, but always from offset
        // 0 with a page of 10.
        int minPrice = !TextUtils.isEmpty(minPriceText) ? Integer.parseInt(com.ralmevan.geappkit.text.TextFormat.toPlainNumber(minPriceText)) : 0;
        int maxPrice = !TextUtils.isEmpty(maxPriceText) ? Integer.parseInt(com.ralmevan.geappkit.text.TextFormat.toPlainNumber(maxPriceText)) : 0;
        List<AttributeGroup> attributes = attributeSet != null ? attributeSet.attributeGroups : null;
        ApiClient.getInstance().searchClassifieds(searchQuery, category.id, minPrice, maxPrice, attributes, 0, 10, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                List<ClassifiedItem> items = (List<ClassifiedItem>) result;
                // The list is cleared only once results arrive, so the old listings stay visible
                // while the request runs.
                classifieds.clear();
                classifieds.addAll(items);
                recyclerView.getAdapter().notifyDataSetChanged();

                // Stops the spinner on either outcome. It was started by a pull-to-refresh or by
                // the code before this call.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(ApiError apiError) {
                apiError.log();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                handleError(apiError);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from a fixed resource and does not depend on the loaded category.
        getMenuInflater().inflate(R.menu.category, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_publish) {
            if (category != null) {

                // A category without subcategories can take listings directly, and publishing
                // there needs a signed-in account. Otherwise a subcategory is picked first through
                // PostCategoryActivity with request code 4's sibling code 3.
                if (category.subcategories == null || category.subcategories.size() == 0) {

                    if (AccountManager.getInstance().isLoggedIn()) {
                        Intent intent = PublishClassifiedActivity.createIntent(CategoryActivity.this, category);
                        startActivityForResult(intent, 4);
                    }
                    else {
                        // The account screen is started without a result code, so signing in does
                        // not continue on to publishing.
                        startActivity(AccountActivity.createIntent(CategoryActivity.this));
                    }
                }
                else {
                    Intent intent = PostCategoryActivity.createIntent(CategoryActivity.this, category);
                    startActivityForResult(intent, 3);
                }

                // Logged whichever branch ran, including when the account screen was opened
                // instead.
                Bundle bundle = new Bundle();
                bundle.putInt("category_id", category.id);
                analytics.logEvent("category_publish", bundle);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each receiver hops to the UI thread before touching classifieds and the adapter. The list is
     * only changed there by the other code paths as well.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = intent.getIntExtra("co.ralmevan.assistant.classified_id", 0);
                    // An absent id extra reads as 0, and the > 0 check then ignores the broadcast.
                    if (classifiedId > 0) {
                        for (Object item : classifieds) {
                            if (item instanceof ClassifiedItem) {
                                ClassifiedItem classified = (ClassifiedItem) item;
                                if (classifiedId == classified.id) {
                                    // The loaded item is updated in place from the broadcast's
                                    // detail. The loop returns after the first id match even when
                                    // no detail was attached.
                                    ClassifiedDetail classifiedDetail = ClassifiedIntents.getClassified(intent);
                                    if (classifiedDetail != null) {
                                        classified.update(classifiedDetail);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = intent.getIntExtra("co.ralmevan.assistant.classified_id", 0);
                    if (classifiedId > 0) {
                        for (Object item : classifieds) {
                            if (item instanceof ClassifiedItem) {
                                ClassifiedItem classified = (ClassifiedItem) item;
                                if (classifiedId == classified.id) {
                                    // A missing status extra reads as 0 and a missing description
                                    // as null. Both are passed on to updateStatus unchanged.
                                    int status = intent.getIntExtra("co.ralmevan.assistant.classified_status", 0);
                                    String desc = intent.getStringExtra("co.ralmevan.assistant.classified_status_description");
                                    classified.updateStatus(status, desc);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = intent.getIntExtra("co.ralmevan.assistant.classified_id", 0);
                    if (classifiedId > 0) {
                        for (Object item : classifieds) {
                            if (item instanceof ClassifiedItem) {
                                ClassifiedItem classified = (ClassifiedItem) item;
                                if (classifiedId == classified.id) {
                                    // Returning right after the removal ends the for-each loop.
                                    // Continuing to iterate over the changed list would throw
                                    // ConcurrentModificationException.
                                    classifieds.remove(classified);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private EditText searchField;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set once in onCreate from the subcategory count. It drives the banner's presence and all
     * header positions.
     */
    private int categoryRowCount;

    private Category category;
    /**
     * Shared by the initial load, paging, the search screen and the filter screen. A null value is
     * passed through to the API as it is.
     */
    private String searchQuery;
    /**
     * Price bounds are kept as display text and parsed to int each time a request is built. Empty
     * means 0.
     */
    private String minPriceText;
    private String maxPriceText;
    ListingSettings attributeSet;
    /**
     * Either field may be null. When set, it is the instance held in attributeSet.attributeGroups.
     */
    Attribute firstChoiceAttribute;
    Attribute secondChoiceAttribute;
    /**
     * True when no page request is in flight. The paging code clears it while one is pending and
     * sets it back on either callback.
     */
    boolean hasMorePages = true;
    /**
     * Listings in display order. reloadClassifieds replaces the contents, paging appends, and the
     * receivers patch or remove entries by id.
     */
    ArrayList<ClassifiedItem> classifieds = new ArrayList<ClassifiedItem>();
    private FirebaseAnalytics analytics;

}
