package com.ralmevan.geappkit.ratekit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.ralmevan.geappkit.appkit.app.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateKitTest {
    @Test
    public void reviewIsDueWhenThePolicyIsMetAndRequestedOncePerVersion() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.getInstance().application = app;
        AppInfo.getInstance().versionName = "1.0";

        RateKit.setPolicy(new RateKit.Policy(1, 0));
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity)); // first used less than a day ago

        RateKit.setPolicy(new RateKit.Policy(0, 3));
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity)); // two uses of three
        RateKit.trackUse(app);
        assertTrue(RateKit.showReviewIfDue(app, activity));
        shadowOf(Looper.getMainLooper()).idle(); // the review flow runs (and fails: no Play Store)
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity)); // once per version

        AppInfo.getInstance().versionName = "1.1"; // a new version starts over at one use
        RateKit.trackUse(app);
        RateKit.maybeRequestReview(app, activity); // asks whatever the policy says
        RateKit.trackUse(app);
        RateKit.trackUse(app);
        assertFalse(RateKit.showReviewIfDue(app, activity));
    }
}
