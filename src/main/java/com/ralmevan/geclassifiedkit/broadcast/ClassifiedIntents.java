/*
 * Static helpers that read and build the Intents used to broadcast listing changes. Sender and
 * receiver must agree on the action and extra keys written here.
 */
package com.ralmevan.geclassifiedkit.broadcast;

import android.content.Intent;

import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.google.gson.Gson;

/** The extras of the broadcasts that tell the lists a listing changed. */
public final class ClassifiedIntents {
    private ClassifiedIntents() {
    }

    /** The listing an update broadcast carries as JSON (UpdateClassifiedActivity writes it), or null. */
    public static ClassifiedDetail getClassified(Intent intent) {
        String json = intent.getStringExtra("co.ralmevan.assistant.classified");
        // A fresh default Gson is used, so no custom adapters apply. A missing extra gives null
        // without any parsing.
        return json != null ? new Gson().fromJson(json, ClassifiedDetail.class) : null;
    }

    /** A kChangeClassifiedSucceedNotification broadcast: the listing's new status and its text. */
    public static Intent newStatusChangedIntent(int classifiedId, int status, String statusText) {
        // Receivers must filter on this exact action string.
        Intent intent = new Intent("kChangeClassifiedSucceedNotification");
        intent.putExtra("co.ralmevan.assistant.classified_id", classifiedId);
        intent.putExtra("co.ralmevan.assistant.classified_status", status);
        intent.putExtra("co.ralmevan.assistant.classified_status_description", statusText);
        return intent;
    }
}
