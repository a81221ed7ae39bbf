package com.ralmevan.geappkit.ratekit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.network.Connectivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * RateKit is a Rate This App helper utility.
 * RateKit tracks how many times the app has been opened and requests an in-app review.
 */

public final class RateKit {

	/**
	 * The default minimum time that the app must have been first-opened before it asks for a rating is **7 days**.
	 * The default minimum usage count that the app must be opened before it asks for a rating is **10 times**.
	 *
	 * This policy can be overridden by calling the `RateKit.setPolicy` method.
	 */
	public static final class Policy {

		/**
		 * Defines the minimum time when you want to ask user for rating.
		 * Example: 7 days from first open date.
		 */
		int days;
		/**
		 * Defines the minimum number of app opens when you want to ask user for rating.
		 * Example: At least 10 times since app opening.
		 */
		int minUseCount;

		/**
		 * Initialise a policy with a default of 7 days and 10 uses.
		 */
		public Policy() {
			this(7, 10);
		}

		/**
		 * Initialise a custom policy.
		 * @param days Defines the minimum time when you want to ask user for rating.
		 * @param minUseCount Defines the minimum number of app opens when you want to ask user for rating.
		 */
		public Policy(int days, int minUseCount) {
			this.days = days;
			this.minUseCount = minUseCount;
		}
	}

	/**
	 * Until trackUse runs, the first-use time is class-load time and the count is 0. A review is
	 * due then only if both policy values are zero or less.
	 */
	private static Date firstUseDate = new Date();
	private static Policy policy = new Policy();

	private static int useCount = 0;

	/**
	 * Set a custom rating request policy.
	 * @param policy The policy you want RateKit to follow.
	 */
	public static void setPolicy(Policy policy) {
		// The policy must be non-null, because showReviewIfDue reads its fields directly.
		RateKit.policy = policy;
	}

	/**
	 * Register a use of the application.
	 *
	 * @param context The context to access shared preferences.
	 */
	public static void trackUse(Context context) {
		if (context == null) return;

		SharedPreferences prefs = context.getSharedPreferences("RateKit", Context.MODE_PRIVATE);

		String currentVersion = AppInfo.getInstance().versionName;
		// An empty default means no version has been stored yet.
		String storedVersion = prefs.getString("rate_kit_current_version", "");

		// First time storing current version
		if (TextUtils.isEmpty(storedVersion)) {
			// Setting the local copy makes the check below match, so the first run also counts
			// this use.
			storedVersion = currentVersion;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("rate_kit_current_version", currentVersion);
			editor.apply();
		}

		if (storedVersion.contentEquals(currentVersion)) {
			// Versions matched

			SharedPreferences.Editor editor = prefs.edit();

			// First save first use time
			long firstUseInMillis = prefs.getLong("rate_kit_first_use_date", 0);
			// A stored 0 means the time has not been set yet. The first-use time is written only
			// once per tracked version.
			if (firstUseInMillis == 0) {
				editor.putLong("rate_kit_first_use_date", new Date().getTime());
			}

			// Then save current use count
			int useCount = prefs.getInt("rate_kit_use_count", 0);
			editor.putInt("rate_kit_use_count", useCount + 1);

			// Apply change
			editor.apply();
		} else if (prefs.getBoolean("rate_kit_rated_current_version", false)) {
			// Versions differ and it has been rated for current version

			SharedPreferences.Editor editor = prefs.edit();
			// The version changed after a review was requested, so the window restarts: the time
			// is now, the count is 1 and the request flag is cleared.
			editor.putString("rate_kit_current_version", currentVersion);
			editor.putLong("rate_kit_first_use_date", new Date().getTime());
			editor.putInt("rate_kit_use_count", 1);
			editor.putBoolean("rate_kit_rated_current_version", false);
			editor.apply();
		} else {
			// Versions differ and it has not been rated for current version

			SharedPreferences.Editor editor = prefs.edit();
			// The version changed with no request yet, so only the version is updated. The
			// first-use time and count carry over, and this call does not add a use.
			editor.putString("rate_kit_current_version", currentVersion);
			editor.apply();
		}

		// Retrieve the values after tracking is finished.
		firstUseDate = new Date(prefs.getLong("rate_kit_first_use_date", 0));
		useCount = prefs.getInt("rate_kit_use_count", 0);

		// Summary of the stored state; the built text is not used.
		SharedPreferences storedPrefs = context.getSharedPreferences("RateKit", Context.MODE_PRIVATE);
		new StringBuilder("First Use Date: ").append(new Date(storedPrefs.getLong("rate_kit_first_use_date", 0)));
		new StringBuilder("Use Count: ").append(storedPrefs.getInt("rate_kit_use_count", 0));
		new StringBuilder("Current Version: ").append(storedPrefs.getString("rate_kit_current_version", ""));
		new StringBuilder("Rated: ").append(storedPrefs.getBoolean("rate_kit_rated_current_version", false));
	}

	/**
	 * Requests an in-app review if it's within the policy.
	 *
	 * Call `RateKit.setPolicy` to set another policy.
	 *
	 * Once a review has been requested for the current version, future calls to this method will have no effect
	 * until the version changes.
	 *
	 * @param context The context to access shared preferences.
	 * @param activity The current Activity that the review should be shown on.
	 *
	 * @return Whether a review has been requested.
	 */
	public static boolean showReviewIfDue(Context context, Activity activity) {
		if (context == null) return false;

		// Returns before reading any state, so being offline never uses up the one request per
		// version.
		if (!Connectivity.isConnected()) return false;

		SharedPreferences prefs = context.getSharedPreferences("RateKit", Context.MODE_PRIVATE);
		boolean rated = prefs.getBoolean("rate_kit_rated_current_version", false);
		// This uses the in-memory values from the last trackUse call in this process. With the
		// default policy it needs 604,800,000 ms (7 days) since first use and at least 10 uses.
		boolean isDue =
			!rated &&
				(new Date().getTime() - firstUseDate.getTime()) >= TimeUnit.DAYS.toMillis(policy.days) &&
				useCount >=policy.minUseCount;

		// The result reflects the policy check only. requestReview still returns early when
		// activity is null.
		if (isDue) {
			RateKit.requestReview(context, activity);
		}
		return isDue;
	}

	/**
	 * Requests an in-app review without checking the policy.
	 * Nothing happens if a review has already been requested for the current version.
	 *
	 * @param context The context to access shared preferences. This must be non-null or nothing will happen.
	 * @param activity The current Activity that the review should be shown on.
	 */
	public static void maybeRequestReview(Context context, Activity activity) {
		if (context == null) return;

		if (!Connectivity.isConnected()) return;

		SharedPreferences prefs = context.getSharedPreferences("RateKit", Context.MODE_PRIVATE);
		boolean rated = prefs.getBoolean("rate_kit_rated_current_version", false);
		// This skips the policy: only the per-version request flag is checked.
		if (!rated) {
			RateKit.requestReview(context, activity);
		}
	}

	private static void requestReview(Context context, Activity activity) {
		if (context == null) return;

		// A null activity returns before the flag is set, so a later call can still request a
		// review.
		if (activity == null) return;

		SharedPreferences.Editor editor = context.getSharedPreferences("RateKit", Context.MODE_PRIVATE).edit();
		// The flag is set before the review flow runs, so a failed or unshown flow still counts as
		// this version's one request.
		editor.putBoolean("rate_kit_rated_current_version", true);
		editor.apply();

		ReviewManager reviewManager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				// On failure nothing is launched, and the flag stays set.
				if (task.isSuccessful()) {
					// We can get the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();
					launchReviewFlow(activity, reviewManager, reviewInfo);
				}
			}
		});
	}

	/**
	 * This can be called directly with a ReviewInfo from requestReviewFlow. It bypasses the
	 * request flag.
	 */
	public static void launchReviewFlow(Activity activity, ReviewManager reviewManager, ReviewInfo reviewInfo) {
		Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
		flow.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				// The flow has finished. The API does not indicate whether the user
				// reviewed or not, or even whether the review dialog was shown. Thus, no
				// matter the result, we continue our app flow.
			}
		});
	}
}
