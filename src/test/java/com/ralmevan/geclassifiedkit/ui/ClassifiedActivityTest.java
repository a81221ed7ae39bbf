/*
 * Robolectric tests drive ClassifiedActivity, the listing detail screen, against the server run by
 * RestStandIn. open(id) builds the intent from the classifieds row's id and seller, then returns
 * only once activity.detail has loaded. signIn and signOut change the AccountManager account and
 * the ApiClient token together: the menu follows the account, while requests carry the token.
 * menu() fills a fresh RoboMenu from onCreateOptionsMenu, so it reflects the state at the moment
 * of the call. layOut and holder give the tests laid-out RecyclerView rows to find and tap.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.listingkit.ui.PlaceActivity;
import com.ralmevan.geappkit.listingkit.ui.holder.AddressMapViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.CategoryViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.DescriptionViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.PlaceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.RatingViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;

import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.rest.ClassifiedsArea;

@RunWith(RobolectricTestRunner.class)
public class ClassifiedActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aListingOpenedAndFavourited() throws Exception {
        // Alice owns listing 1 (she marks it sold below), so favouriting is tried on listing 2.
        signIn(1, "alice-token");
        ClassifiedActivity activity = open(2);

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        // The favourite request is asynchronous; detail.favorited turning true marks its end,
        // after which the server holds one favourite and the rebuilt menu offers unfavourite.
        RestStandIn.await(() -> activity.detail.favorited);

        assertEquals(1, rest.server.table("favorites").size());
        assertNotNull(menu(activity).findItem(R.id.action_unfavorite));
    }

    @Test
    public void theOwnerMarksTheListingFinished() throws Exception {
        signIn(1, "alice-token");
        ClassifiedActivity activity = open(1);

        assertEquals("Mark as sold", menu(activity).findItem(R.id.action_mark_as_finished).getTitle());
        // Marking as sold asks for confirmation; only the dialog's positive button sends the
        // request, after which the screen finishes.
        shadowOf(activity).clickMenuItem(R.id.action_mark_as_finished);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestStandIn.await(activity::isFinishing);

        // After the change, row 1 of classifieds holds status 3.
        assertEquals(3, rest.server.find("classifieds", 1).get("status").getAsInt());
    }

    @Test
    public void aGuestsFavouriteAsksForLogin() throws Exception {
        // With no account and no token, the favourite request goes out unauthenticated.
        signOut();
        ClassifiedActivity activity = open(2);

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        RestStandIn.await(() -> ShadowDialog.getLatestDialog() != null);

        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the text of the rejection, and no favourite row is written.
        assertEquals("Authentication credentials were not provided.", message.getText().toString());
        assertEquals(0, rest.server.table("favorites").size());
    }

    @Test
    public void anUpdateArrivingBeforeTheListingHasLoadedIsLeftToTheLoad() throws Exception {
        ClassifiedItem item = new ClassifiedItem();
        item.id = 2;
        item.user = new Gson().fromJson(rest.server.find("classifieds", 2).get("user"), com.ralmevan.geclassifiedkit.model.UserProfile.class);
        // Only create() runs, so the screen is not started or resumed, and the broadcast below
        // reaches it before its own load has finished.
        ClassifiedActivity activity = Robolectric.buildActivity(ClassifiedActivity.class,
                ClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), item)).create().get();
        // The action string and the two extra keys are matched literally, and the listing travels
        // as the JSON text built by ClassifiedsArea.detail.
        Intent updated = new Intent("kUpdateClassifiedSucceedNotification");
        updated.putExtra("co.ralmevan.assistant.classified_id", 2);
        updated.putExtra("co.ralmevan.assistant.classified", ClassifiedsArea.detail(rest.server, rest.server.find("classifieds", 2)).toString());
        // sendBroadcastSync delivers to receivers on the calling thread before it returns.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(updated);
        RestStandIn.await(() -> activity.detail != null);

        // Once the load has finished, detail holds the server's title for listing 2.
        assertEquals("Galaxy S21", activity.detail.title);
    }

    @Test
    public void theRoleDecidesTheMenu() throws Exception {
        signOut();
        // Each role opens listing 1 afresh. A guest sees favourite but no report, bob (2) sees
        // mark-as-pending but no edit, and the owner sees edit but no favourite.
        Menu guest = menu(open(1));
        assertNotNull(guest.findItem(R.id.action_favorite));
        assertNull(guest.findItem(R.id.action_report));

        signIn(2, "bob-token");
        Menu admin = menu(open(1));
        assertNotNull(admin.findItem(R.id.action_mark_as_pending));
        assertNull(admin.findItem(R.id.action_edit));

        signIn(1, "alice-token");
        Menu owner = menu(open(1));
        assertNotNull(owner.findItem(R.id.action_edit));
        assertNull(owner.findItem(R.id.action_favorite));
    }

    @Test
    public void aListingFromItsCategoryShowsItsDescriptionAndOpensItsCategory() throws Exception {
        CategoryActivity category = CategoryActivityTest.openPhones(rest);
        layOut(category.findViewById(R.id.recycler_view));
        // The category list is laid out first, because holder() searches only attached rows;
        // tapping the first listing row queues the intent that builds the detail screen.
        holder(category.findViewById(R.id.recycler_view), ClassifiedViewHolder.class).itemView.performClick();
        ClassifiedActivity activity = Robolectric.buildActivity(ClassifiedActivity.class,
                shadowOf(category).getNextStartedActivity()).setup().get();
        RestStandIn.await(() -> activity.detail != null);
        RecyclerView rows = layOut(activity.findViewById(R.id.recycler_view));

        assertEquals("Galaxy S22", activity.detail.title);
        // The description row and the category row come from the loaded detail.
        assertEquals("New, Samsung.", holder(rows, DescriptionViewHolder.class).textView.getText().toString());
        CategoryViewHolder categoryRow = holder(rows, CategoryViewHolder.class);
        assertEquals("Phones", categoryRow.valueTextView.getText().toString());
        categoryRow.itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping the category row starts CategoryActivity with the category as JSON, whose id
        // must be 31.
        assertEquals(31, new Gson().fromJson(opened.getStringExtra("co.ralmevan.assistant.category"), Category.class).id);
    }

    @Test
    public void theMapShowsTheListingsMarkerAndThePlaceAndRatingRowsOpenTheirScreens() throws Exception {
        signIn(1, "alice-token");
        ClassifiedActivity activity = open(2);
        // The first layout creates the map row, whose fragment is only added once the looper runs.
        layOut(activity.findViewById(R.id.recycler_view));
        shadowOf(Looper.getMainLooper()).idle(); // the map's fragment comes in, and the window lays the list out again
        RecyclerView rows = layOut(activity.findViewById(R.id.recycler_view));

        // In these tests the map fragment's view is a TextView, and its text starts with the
        // listing's address.
        TextView map = (TextView) ((AddressMapViewHolder) holder(rows, AddressMapViewHolder.class)).mapFragment.getView();
        assertTrue(map.getText().toString().startsWith("Lingkaran Syed Putra, Kuala Lumpur"));
        holder(rows, PlaceViewHolder.class).itemView.performClick();
        Intent place = shadowOf(activity).getNextStartedActivity();
        // The place row's intent is used to build PlaceActivity, which shows the place's name.
        PlaceActivity placeActivity = Robolectric.buildActivity(PlaceActivity.class, place).setup().get();
        assertEquals("Mid Valley Megamall", ((TextView) placeActivity.findViewById(R.id.place_name)).getText().toString());

        holder(rows, RatingViewHolder.class).itemView.performClick();
        Intent reviews = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        ReviewActivity reviewActivity = Robolectric.buildActivity(ReviewActivity.class, reviews).setup().get();
        // Reviews load asynchronously, so the test waits for the one review the server holds.
        RestStandIn.await(() -> reviewActivity.reviews.size() == 1);
        assertEquals("Quick to answer, the phone was as described.", reviewActivity.reviews.get(0).content);
    }

    /**
     * Exact specs of 480x5000 px lay out every row, and holder() can only find rows that are laid
     * out.
     */
    static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        return list;
    }

    /** The first row of the list shown by a holder of that class. */
    static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, Class<T> type) {
        // Only attached children are searched, so call layOut first; when no row matches, an
        // AssertionError names the missing holder class.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (type.isInstance(holder)) return type.cast(holder);
        }
        throw new AssertionError("no " + type.getSimpleName() + " row");
    }

    private ClassifiedActivity open(int id) throws Exception {
        // Picasso's provider is registered first, since Picasso takes its context from that
        // provider when the screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ClassifiedItem item = new ClassifiedItem();
        item.id = id;
        // The seller profile is taken from the row's "user" object, and the intent carries it
        // alongside the id.
        item.user = new Gson().fromJson(rest.server.find("classifieds", id).get("user"), com.ralmevan.geclassifiedkit.model.UserProfile.class);
        Intent intent = ClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), item);
        ClassifiedActivity activity = Robolectric.buildActivity(ClassifiedActivity.class, intent).setup().get();
        RestStandIn.await(() -> activity.detail != null);
        return activity;
    }

    private static Menu menu(ClassifiedActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void signIn(int id, String token) {
        // The token must be one the server accepts for that account; it is set on ApiClient
        // separately because logging in only sets the account.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", id), Account.class), token);
        ApiClient.getInstance().setToken(token);
    }

    private static void signOut() {
        // Both the account and the token are cleared, so the menu and the requests both behave as
        // a guest's.
        AccountManager.getInstance().logout();
        ApiClient.getInstance().setToken(null);
    }
}
