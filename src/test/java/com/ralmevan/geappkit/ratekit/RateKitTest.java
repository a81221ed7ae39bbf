/*
 * Tests RateKit's decision to ask for a rating, both through real launches of the home screen and
 * through its static calls. launchRequestsReview tells whether a launch asked by looking for the
 * review request in the PlayCore log. The policy is static, so tearDown puts back the default
 * after each test. The second test swaps policies mid-way, and the use count carries across the
 * swap: it counts uses per app version, not per policy.
 */
package com.ralmevan.geappkit.ratekit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.ui.HomeActivity;
import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateKitTest {
    @Rule public final RestStandIn rest = new RestStandIn();

    @After
    public void tearDown() {
        // Restores the default policy so a custom one set by a test cannot change the next test's
        // outcome.
        RateKit.setPolicy(new RateKit.Policy());
    }

    /** Launches the home and tells whether that launch started the Play review flow (which has no store here). */
    private static boolean launchRequestsReview() {
        // Clearing the log first means a request logged by an earlier launch is not counted again.
        ShadowLog.clear();
        // Building, setting up and destroying the activity runs one full launch, which RateKit
        // counts as a single use.
        Robolectric.buildActivity(HomeActivity.class).setup().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
            if (item.msg.contains("requestInAppReview")) return true;
        }
        return false;
    }

    /** J23: each launch of the home is a use; the tenth, a week or more after the first, asks for a rating. */
    @Test
    public void theLaunchThatMeetsTheDefaultPolicyAsksForARatingOncePerVersion() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RateKit", Context.MODE_PRIVATE);
        // The first launch records the first-use date and the first use, and it is too early to
        // ask.
        assertFalse(launchRequestsReview());
        // the first use was eight days ago
        prefs.edit().putLong("rate_kit_first_use_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).apply();
        // Uses two to nine: with the date moved eight days back, only the use count is still short
        // of the default.
        for (int use = 2; use < 10; use++) {
            assertFalse(launchRequestsReview());
        }
        // The tenth use meets both conditions, so this launch asks; the eleventh does not, because
        // the version has already been asked.
        assertTrue(launchRequestsReview());
        assertFalse(launchRequestsReview());
    }

    @Test
    public void reviewIsDueWhenThePolicyIsMetAndRequestedOncePerVersion() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // RateKit reads the application and versionName from AppInfo; the version name is what the
        // once-per-version rule keys on.
        AppInfo.getInstance().application = app;
        AppInfo.getInstance().versionName = "1.0";

        // A policy of one day and zero uses, which fails only on the date, since the first use was
        // just recorded.
        RateKit.setPolicy(new RateKit.Policy(1, 0));
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity)); // first used less than a day ago

        // Zero days and three uses: the earlier trackUse already counts, so this call makes two.
        RateKit.setPolicy(new RateKit.Policy(0, 3));
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity)); // two uses of three
        RateKit.trackUse(app);
        assertTrue(RateKit.showReviewIfDue(app, activity));
        // Idling the main looper lets the started review flow run to its end before the next use.
        shadowOf(Looper.getMainLooper()).idle(); // the review flow runs (and fails: no Play Store)
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity)); // once per version

        AppInfo.getInstance().versionName = "1.1"; // a new version starts over at one use
        RateKit.trackUse(app);
        // After the forced request, three uses meet the policy, yet none is due, because the
        // request already counts for version 1.1.
        RateKit.maybeRequestReview(app, activity); // asks whatever the policy says
        RateKit.trackUse(app);
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity));
    }
}
