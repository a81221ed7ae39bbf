/*
 * Lets the user enter an offer price and returns the typed text to the caller. It starts from an
 * initial amount and a currency symbol passed in the launching Intent. A TextWatcher reformats the
 * field after each edit so it shows the symbol followed by a formatted amount. The submit menu
 * item sends the result back with RESULT_OK.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.text.TextFormat;

import com.ralmevan.geappkit.ui.BaseActivity;

import co.ralmevan.myassistant.R;

import java.util.Locale;

public class ListingOfferActivity extends BaseActivity
{
    public static final int DEFAULT_VALUE = 0;

    public String currencySymbol;
    /**
     * Read from the Intent in onCreate, and 0.0 when the extra is absent.
     */
    public double initialOfferPrice;
    public EditText priceEditText;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listing_offer);

        currencySymbol =
            getIntent().getStringExtra("co.ralmevan.assistant.currency_symbol");
        initialOfferPrice =
            getIntent().getDoubleExtra("co.ralmevan.assistant.initial_offer_price", 0.0);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final TextView offerTextView = findViewById(R.id.listing_offer_text_view);
        priceEditText = findViewById(R.id.listing_offer_edit_text);
        final String price = TextFormat.formatPrice(initialOfferPrice);
        final String priceText =
            String.format(Locale.US, "%s%s", currencySymbol, price);

        // The initial text is set before the watcher is attached, so it appears exactly as
        // formatted here and does not pass through afterTextChanged.
        priceEditText.setText(priceText);
        priceEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public final void afterTextChanged(Editable inputText)
            {
                // The watcher detaches itself while it rewrites the field, because setText would
                // otherwise call afterTextChanged again and recurse without end. It is reattached
                // at the end.
                priceEditText.removeTextChangedListener(this);

                String formattedOutputText = "";
                final String originalText = inputText.toString();
                final String cleanString = TextFormat.stripNonNumeric(originalText);
                // If no characters survive stripping, the field is cleared to an empty string,
                // which removes the currency symbol as well.
                if (!TextUtils.isEmpty(cleanString))
                {
                    // A leading zero lets a lone decimal point read as 0.
                    final double parsed = Double.parseDouble("0" + cleanString);
                    final String formatted = TextFormat.formatPrice(parsed);

                    /* Edge case: check for '.' at the end of text and append that value to the new
                    formatted text value. (e.g.: "10.")*/
                    final String lastCharacter =
                        cleanString.substring(cleanString.length() - 1);

                    // A parsed double keeps no trailing point, so the point is added back here to
                    // let the user go on typing decimals.
                    if (lastCharacter.contentEquals("."))
                    {
                        formattedOutputText = String.format(Locale.US,
                            "%s%s%s", currencySymbol, formatted, ".");
                    }
                    else
                    {
                        formattedOutputText = String.format(Locale.US,
                            "%s%s", currencySymbol, formatted);
                    }
                }

                priceEditText.setText(formattedOutputText);
                // The cursor is placed at the end of the new text so typing continues after the
                // last character.
                priceEditText.setSelection(formattedOutputText.length());
                priceEditText.addTextChangedListener(this);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_listing_offer, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == R.id.menu_item_submit)
        {
            hideKeyboard();

            // The submitted value is the field's display text, currency symbol included, sent as a
            // String extra that the caller must parse. Empty text, or text with nothing left after
            // stripping non-numerics, leaves the screen open with no result, and the item still
            // reports as handled.
            String offerPrice = priceEditText.getText().toString();
            if (!TextUtils.isEmpty(offerPrice))
            {
                if (!TextUtils.isEmpty(TextFormat.stripNonNumeric(offerPrice)))
                {
                    final Intent result = new Intent();
                    result.putExtra("co.ralmevan.assistant.offer_price", offerPrice);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }

            return true;
        }
        else if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
