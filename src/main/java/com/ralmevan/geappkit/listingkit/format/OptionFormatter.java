package com.ralmevan.geappkit.listingkit.format;

import android.text.TextUtils;

import com.ralmevan.geappkit.listingkit.model.AttributeOption;

import java.util.List;

/** The text a form row shows for the options picked for an attribute. */
public final class OptionFormatter {
    private OptionFormatter() {
    }

    /** The options' names joined with ", "; empty for no options. */
    public static String join(List<AttributeOption> options) {
        return TextUtils.join(", ", options);
    }
}
