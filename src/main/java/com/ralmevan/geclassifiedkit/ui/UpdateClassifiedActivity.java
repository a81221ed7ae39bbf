/*
 * Edits an existing classified listing. The listing arrives as JSON in two intent extras, and its
 * core fields are copied into activity state. The category's form definition is then fetched and
 * shown as a RecyclerView: a photo strip first, then one row per attribute. Row listeners and the
 * child pickers (request codes 0 to 4, handled in onActivityResult) write edits back into the
 * Attribute objects and into the core fields. Save validates the form, builds a multipart POST
 * from that state and, on success, updates both listing models, broadcasts the result and
 * finishes. loadForm reads category and classified, so onCreate must set both first.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.hash.HashUtils;
import com.ralmevan.geappkit.listingkit.draft.PendingImage;
import com.ralmevan.geappkit.listingkit.format.OptionFormatter;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.AttributeValue;
import com.ralmevan.geappkit.listingkit.model.AttributeValueGroup;
import com.ralmevan.geappkit.listingkit.model.ListingImage;
import com.ralmevan.geappkit.listingkit.model.ListingSettings;
import com.ralmevan.geappkit.listingkit.model.Location;
import com.ralmevan.geappkit.listingkit.model.SelectedOption;
import com.ralmevan.geappkit.listingkit.ui.MultipleChoiceActivity;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geappkit.listingkit.ui.viewholder.DatePickerViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.GridChoiceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.PhotoPickerViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.ChoiceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.SwitchViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.DescriptionViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.TextFieldViewHolder;
import com.ralmevan.geappkit.text.TextFormat;
import com.ralmevan.geappkit.ui.viewholder.FallbackViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ClassifiedUpdateCallback;
import com.ralmevan.geclassifiedkit.engine.AppImageEngine;
import com.ralmevan.geclassifiedkit.image.ImageFileReader;
import com.ralmevan.geclassifiedkit.image.ImageUtils;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.Store;
import com.ralmevan.geclassifiedkit.model.Country;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * handleError, showMessage and hideKeyboard are called here without being defined in this class,
 * so they come from ErrorHandlingActivity or its ancestors.
 */
public class UpdateClassifiedActivity extends ErrorHandlingActivity {
    /**
     * Row layout: position 0 is the photo picker, positions 1 to n map to attributes.get(position
     * - 1), and one extra row at n + 1 falls through to view type 7. With an empty attributes list
     * the adapter has no rows at all, so even the photo strip stays hidden until loadForm
     * succeeds.
     */
    private class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater li = LayoutInflater.from(UpdateClassifiedActivity.this);

            // The numbers here must match the values returned by getItemViewType. Type 7, which
            // covers group headers and the trailing row, and any unknown value get the fallback
            // holder.
            if (viewType == 0) {
                return new PhotoPickerViewHolder(li, viewGroup, UpdateClassifiedActivity.this);
            } else if (viewType == 1) {
                return new TextFieldViewHolder(li, viewGroup);
            } else if (viewType == 2) {
                return new DescriptionViewHolder(li, viewGroup);
            } else if (viewType == 3) {
                return new SwitchViewHolder(li, viewGroup);
            } else if (viewType == 4) {
                return new DatePickerViewHolder(li, viewGroup);
            } else if (viewType == 5) {
                return new ChoiceViewHolder(li, viewGroup);
            } else if (viewType == 6) {
                return new GridChoiceViewHolder(li, viewGroup, UpdateClassifiedActivity.this);
            } else {
                // group.
                return new FallbackViewHolder(li, viewGroup);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            // Dispatches on the same view type used in onCreateViewHolder, so each cast below
            // matches the holder class created for that type.
            int itemType = getItemViewType(position);

            if (itemType == 0) {
                final PhotoPickerViewHolder holder = (PhotoPickerViewHolder) viewHolder;
                // The holder is given the activity's own photos list rather than a copy, so any
                // later change to photos shows up as soon as the row is notified.
                holder.images = photos;
                holder.recyclerView.getAdapter().notifyDataSetChanged();

                // A new listener is built on every bind. It reads the photos field directly, so it
                // always sees the current list.
                holder.listener = new PhotoPickerViewHolder.Listener() {
                    @Override
                    public void onAddClick() {
                        // At most 8 photos are allowed. pickPhotos checks the same cap again when
                        // it computes how many images may still be chosen.
                        if (photos.size() >= 8) {
                            return;
                        }
                        pickPhotos();
                    }

                    @Override
                    public void onEmptySlotClick(final int position) {
                        // A tap on a slot past the end of the list counts as an empty slot and
                        // opens the picker to add photos. For example, with 3 photos, a tap on
                        // slot 5 adds rather than edits.
                        if (position >= photos.size()) {
                            pickPhotos();
                            return;
                        }

                        final PendingImage photo = photos.get(position);
                        // Only photos that came from the server (image set, no new bitmap) get the
                        // replace and delete menu. A photo picked in this session, or one already
                        // replaced, has a bitmap, so taps on it are ignored here.
                        if (photo.image == null || photo.bitmap != null) {
                            return;
                        }

                        new AlertDialog.Builder(UpdateClassifiedActivity.this)
                                .setTitle(null)
                                .setMessage(null)
                                .setPositiveButton(ResourceIds.StringRes.replace_photo, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        replacePhoto(photo);
                                    }
                                })
                                .setNegativeButton(ResourceIds.StringRes.delete_photo, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The position is the one captured when the slot was
                                        // tapped. confirmPhotoDelete asks again before it removes
                                        // that index.
                                        confirmPhotoDelete(position);
                                    }
                                })
                                .setNeutralButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onRemoveClick(int position) {
                        // Ignores a position that no longer exists, for example after an earlier
                        // removal left the holder's index behind the list.
                        if (photos.size() <= position) {
                            return;
                        }
                        photos.remove(position);
                        // Rebinds every row, including the photo strip, so the holder's inner list
                        // and its slot positions are rebuilt from the shortened list.
                        FormAdapter.this.notifyDataSetChanged();
                    }
                };
            } else if (itemType == 1) {
                final TextFieldViewHolder holder = (TextFieldViewHolder) viewHolder;
                // Attribute rows are offset by one because position 0 is the photo strip.
                final Attribute attribute = attributes.get(position - 1);

                holder.setTextSize(16.0f);
                holder.bind(attribute);
                holder.listener = new TextFieldViewHolder.TextChangeListener() {
                    @Override
                    public void onTextChanged(EditText editText, String text) {
                        // Integer fields are reformatted while typing; price also gets the currency prefix
                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue) {
                            String numericText = TextFormat.stripNonNumeric(text);
                            // The value is parsed as a double first so that an out-of-range value
                            // can be detected without Integer.parseInt throwing. For example,
                            // 2147483648 is greater than Integer.MAX_VALUE (2147483647), so the
                            // field falls back to attribute.hint, the last accepted value.
                            if (!TextUtils.isEmpty(numericText) && Double.parseDouble(numericText) > Integer.MAX_VALUE) {
                                // A digit that takes the number past the int range is refused:
                                // the field goes back to the value it had.
                                numericText = TextFormat.stripNonNumeric(attribute.hint);
                            }
                            if (!TextUtils.isEmpty(numericText)) {
                                int value = Integer.parseInt(numericText);
                                String formattedText = TextFormat.formatInteger(value);
                                // Price fields are prefixed with the form's currencySymbol.
                                // onCreate seeds the initial price with classified.currency
                                // instead.
                                if (attribute.type == AttributeType.AttributeTypePrice.mValue) {
                                    formattedText = String.format(Locale.US, "%s%s", listingForm.currencySymbol, formattedText);
                                }
                                text = formattedText;
                            } else {
                                text = "";
                            }

                            // The reformatted text replaces what the user typed. The cursor is
                            // moved to the end so that further typing continues after the
                            // formatted value.
                            editText.setText(text);
                            editText.setSelection(text.length());
                        }

                        // attribute.hint holds the field's current value. Save validation, the
                        // attribute_<id> submission and setDefaultValue all read it from there.
                        attribute.hint = text;

                        // Core attributes are also mirrored into activity fields, because save
                        // sends those fields rather than the attribute. Only the first matching
                        // type applies.
                        if (attribute.type == AttributeType.AttributeTypeTitle.mValue) {
                            title = text;
                            return;
                        }

                        if (attribute.type == AttributeType.AttributeTypePrice.mValue) {
                            price = text;
                            return;
                        }

                        if (attribute.type == AttributeType.AttributeTypeAddress.mValue) {
                            // Only the free-text address changes. A place name and coordinates set
                            // earlier by the store picker or taken from the classified are kept,
                            // and save still sends them.
                            address.address = text;
                            return;
                        }

                        if (attribute.type == AttributeType.AttributeTypePostalCode.mValue) {
                            postalCode = text;
                            return;
                        }

                        if (attribute.type == AttributeType.AttributeTypePhoneNumber.mValue) {
                            phoneNumber = text;
                            return;
                        }
                    }
                };
            } else if (itemType == 2) {
                Attribute attribute = attributes.get(position - 1);

                final DescriptionViewHolder holder = (DescriptionViewHolder) viewHolder;
                holder.bind(attribute);
                holder.listener = new DescriptionViewHolder.TextChangeListener() {
                    @Override
                    public void onTextChanged(String text) {
                        // Every text-view row stores its text in hint, but only the
                        // description-type attribute also updates the description field sent on
                        // save.
                        attribute.hint = text;
                        if (attribute.type == AttributeType.AttributeTypeDescription.mValue) {
                            description = text;
                        }
                    }
                };
            } else if (itemType == 3) {
                final Attribute attribute = attributes.get(position - 1);

                SwitchViewHolder holder = (SwitchViewHolder) viewHolder;
                holder.setTextSize(16.0f);
                holder.bind(attribute);
                // A new checked-change listener replaces the one left from the holder's previous
                // bind, so a recycled switch writes only to this row's attribute.
                holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The switch state is kept in attribute.searchable. Save sends it as
                        // "true" or "false" for default-type attributes.
                        attribute.searchable = isChecked;
                    }
                });
            } else if (itemType == 4) {
                final Attribute attribute = attributes.get(position - 1);

                DatePickerViewHolder holder = (DatePickerViewHolder) viewHolder;
                // Holders are recycled, so state from a previously bound date row is cleared
                // before this attribute is bound.
                holder.reset();
                holder.bind(attribute);
                holder.dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        // The dialog opens on the stored date if there is one, otherwise on today.
                        if (attribute.updatedAt != null) {
                            calendar.setTime(attribute.updatedAt);
                        }

                        new DatePickerDialog(UpdateClassifiedActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The picked day is stored at local midnight with all time parts
                                // zeroed, so only the date matters. DatePicker months are
                                // zero-based like Calendar's, so month goes in unchanged.
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, month);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);

                                attribute.updatedAt = cal.getTime();
                                attribute.hint = DateUtil.formatDate(attribute.updatedAt);
                                // Uses the bind-time position to redraw this row with the newly
                                // formatted hint.
                                FormAdapter.this.notifyItemChanged(position);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
            } else if (itemType == 5) {
                final ChoiceViewHolder holder = (ChoiceViewHolder) viewHolder;
                // The attribute index goes to the picker and comes back in its result, so
                // onActivityResult can find this attribute and redraw row index + 1.
                final int attributeIndex = position - 1;
                final Attribute attribute = attributes.get(attributeIndex);

                holder.setTextSize(16.0f);
                holder.bind(attribute);
                holder.choiceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;

                        // Each picker kind has its own request code (1 category, 2 single choice,
                        // 3 multiple choice, 4 store), and onActivityResult branches on it. A
                        // field type matching none of these does nothing on click.
                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeCategoryPicker.mValue) {
                            intent = CategoryPickerActivity.createIntent(UpdateClassifiedActivity.this, attributeIndex);
                            startActivityForResult(intent, 1);
                            return;
                        }

                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                            intent = SingleChoiceActivity.createIntent(UpdateClassifiedActivity.this, attribute, attributeIndex);
                            startActivityForResult(intent, 2);
                            return;
                        }

                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue) {
                            intent = MultipleChoiceActivity.createIntent(UpdateClassifiedActivity.this, attribute, attributeIndex);
                            startActivityForResult(intent, 3);
                            return;
                        }

                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeStorePicker.mValue) {
                            intent = StorePickerActivity.createIntent(UpdateClassifiedActivity.this, attributeIndex);
                            startActivityForResult(intent, 4);
                            return;
                        }
                    }
                });
            } else if (itemType == 6) {
                final GridChoiceViewHolder holder = (GridChoiceViewHolder) viewHolder;
                final Attribute attribute = attributes.get(position - 1);

                // Grid choices are edited inline. Each selection change replaces
                // attribute.defaultOptions directly, with no activity round trip.
                holder.listener = new GridChoiceViewHolder.SelectionListener() {
                    @Override
                    public void onSelectionChanged(List<AttributeOption> options) {
                        attribute.defaultOptions = options;
                    }
                };

                holder.setTextSize(16.0f);
                holder.spacing = 15;
                holder.bind(attribute);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // No rows exist until the form has loaded, so every position returns 7 in that state,
            // though getItemCount is then 0.
            if (attributes.size() > 0) {
                if (position == 0) {
                    return 0;
                }

                // With 3 attributes, positions 1 to 3 are attribute rows and position 4, the extra
                // row counted in getItemCount, falls through to 7.
                if (position > 0 && position < attributes.size() + 1) {
                    Attribute attribute = attributes.get(position - 1);
                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeCategoryPicker.mValue ||
                        attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue ||
                        attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue ||
                        attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeStorePicker.mValue) {
                        // The four picker-backed field types share one row layout. The click
                        // handler tells them apart by fieldType.
                        return 5;
                    }

                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
                        return 6;
                    }

                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeTextView.mValue) {
                        return 2;
                    }

                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue) {
                        return 3;
                    }

                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                        return 4;
                    }

                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue) {
                        // Synthetic group headers made by loadForm use this field type and render
                        // through the fallback holder.
                        return 7;
                    }

                    // Any other field type, including integer, title and price fields, is shown as
                    // a text field.
                    return 1;
                }
            }

            return 7;
        }

        @Override
        public int getItemCount() {
            if (attributes.size() > 0) {
                // Two rows are added to the attribute count: the photo strip at the start and the
                // trailing fallback row. For example, 3 attributes give 5 rows.
                return attributes.size() + 2;
            }
            return 0;
        }
    }

    RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Detail model of the listing being edited. It is read by loadForm and setDefaultValue, and
     * updated in place after a successful save.
     */
    ClassifiedDetail classified;
    /**
     * Summary model of the same listing, passed in alongside the detail. It is only updated after
     * a successful save.
     */
    ClassifiedItem simpleClassified;
    /**
     * Form definition from the last successful loadForm. Its attributeGroups drive both the rows
     * and the submitted attributes, and its currencySymbol prefixes typed prices.
     */
    private ListingSettings listingForm;
    /**
     * Flat row list built by loadForm, with a header before each group's attributes. The list is
     * replaced as a whole on every load, never edited in place.
     */
    private List<Attribute> attributes = new ArrayList<>();

    /**
     * Core listing values. onCreate seeds them from the classified, row listeners and pickers
     * update them, setDefaultValue reads them back on each reload, and save sends them as named
     * form fields.
     */
    private Category category;
    private String title;
    private String price;
    private Location address;
    private String postalCode;
    private String description;
    private String phoneNumber;
    /**
     * Holds server photos (image set, bitmap null) and photos picked here (bitmap set). Add paths
     * cap it at 8, and list order sets the photo_<i> index used on save.
     */
    ArrayList<PendingImage> photos = new ArrayList<>();
    /**
     * Non-null only while a replacement pick is in progress. It switches the request-code-0 result
     * from adding photos to replacing this one.
     */
    private PendingImage pendingPhoto;

    private PhoneNumberUtil phoneNumberUtil;

    /**
     * Serializes both models to JSON with Gson under fixed extra keys. onCreate reads them back
     * under exactly the same keys.
     */
    public static Intent createIntent(
            Context context,
            ClassifiedItem simpleClassified,
            ClassifiedDetail detailClassified) {

        Intent intent = new Intent(context, UpdateClassifiedActivity.class);
        Gson gson = new Gson();

        intent.putExtra(
                "co.ralmevan.assistant.simple_classified",
                gson.toJson(simpleClassified, ClassifiedItem.class));

        intent.putExtra(
                "co.ralmevan.assistant.classified",
                gson.toJson(detailClassified, ClassifiedDetail.class));

        return intent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.Layout.activity_update_classified);

        // Created before the classified is parsed because formatPhoneNumber below needs it. Save
        // uses it again to look up the country calling code.
        phoneNumberUtil = PhoneNumberUtil.createInstance(getApplicationContext());

        {
            // A missing extra leaves simpleClassified null.
            String json = getIntent().getStringExtra("co.ralmevan.assistant.simple_classified");
            if (json != null) {
                Gson gson = new Gson();
                simpleClassified = gson.fromJson(json, ClassifiedItem.class);
            }
        }

        {
            String json = getIntent().getStringExtra("co.ralmevan.assistant.classified");
            if (json != null) {
                Gson gson = new Gson();
                classified = gson.fromJson(json, ClassifiedDetail.class);
            }

            // Core fields are seeded only when the detail extra was present and parsed.
            if (classified != null) {
                // Each server image is wrapped with image set and bitmap null. The photo row's tap
                // handler and the upload loop both use that pairing to tell server photos from new
                // ones.
                for (ListingImage image : classified.images) {
                    PendingImage pendingImage = new PendingImage();
                    pendingImage.image = image;
                    photos.add(pendingImage);
                }

                category = classified.category;
                title = classified.title;
                address = new Location(classified);
                postalCode = classified.postalCode;
                description = classified.description;
                // The number is stored in display form. Save later prefixes it with the account
                // region's country calling code.
                phoneNumber = classified.formatPhoneNumber(phoneNumberUtil);

                // The price is shown as the listing's currency text followed by the integer
                // formatted by TextFormat.formatInteger, the same shape the price field produces
                // while typing.
                String priceText = TextFormat.formatInteger(classified.price);
                price = String.format(Locale.US, "%s%s", classified.currency, priceText);
            }
        }

        progressBar = (ProgressBar) findViewById(ResourceIds.Id.progress_bar);

        recyclerView = (RecyclerView) findViewById(ResourceIds.Id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ListSetup.setup(this, recyclerView);
        // The adapter is attached before loadForm runs so that its notifyDataSetChanged has a
        // target.
        recyclerView.setAdapter(new FormAdapter());

        // Must run after the seeding above, because setDefaultValue copies these fields into the
        // attribute hints.
        loadForm();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            // A cancelled photo pick also ends replace mode, so the next pick adds photos instead
            // of replacing a stale one.
            if (requestCode == 0) {
                pendingPhoto = null;
            }
            return;
        }

        // Photo
        if (requestCode == 0) {
            if (data == null) { return; }

            List<Uri> uris = Matisse.obtainResult(data);
            // Replace mode uses only the first chosen image. Clearing image and setting bitmap
            // turns the server photo into a new upload at the same index, so photo order is kept.
            if (pendingPhoto != null) {
                if (uris.size() > 0) {
                    Uri uri = uris.get(0);
                    Bitmap image = ImageUtils.loadBitmap(uri);
                    // If decoding fails, the photo is left as it was, but replace mode still ends
                    // below.
                    if (image != null) {
                        pendingPhoto.image = null;
                        pendingPhoto.bitmap = image;
                    }
                }
                pendingPhoto = null;
            } else {
                // Add mode appends each image that decodes. Images that fail to load are skipped
                // without any message.
                for (Uri uri : uris) {
                    Bitmap image = ImageUtils.loadBitmap(uri);
                    if (image != null) {
                        PendingImage pendingImage = new PendingImage();
                        pendingImage.image = null;
                        pendingImage.bitmap = image;

                        photos.add(pendingImage);
                    }
                }
            }

            // Only the photo strip changes, so only row 0 is redrawn.
            recyclerView.getAdapter().notifyItemChanged(0);
            return;
        }

        // Category
        if (requestCode == 1) {
            if (data == null) { return; }

            Category category = CategoryPickerActivity.getCategory(data);
            if (category == null) {
                return;
            }

            int attributeIndex = CategoryPickerActivity.getAttributeIndex(data);
            // A negative index means the result is not tied to a row, so only the category itself
            // is updated.
            if (attributeIndex >= 0) {
                attributes.get(attributeIndex).hint = category.name;
            }

            // Changing category reloads the whole form for that category. Core fields survive
            // because setDefaultValue reads them from activity state, while other attributes go
            // back to the classified's stored values.
            this.category = category;
            recyclerView.getAdapter().notifyDataSetChanged();
            loadForm();
            return;
        }

        // Single Choice
        if (requestCode == 2) {
            if (data == null) { return; }

            int attributeIndex = SingleChoiceActivity.getAttributeIndex(data);
            if (attributeIndex < 0) {
                return;
            }

            Attribute attribute = attributes.get(attributeIndex);
            // A null option leaves the row and its previous choice unchanged.
            AttributeOption option = SingleChoiceActivity.getSelectedOption(data);
            if (option != null) {
                attribute.hint = option.name;
                attribute.defaultOption = option;
                // The row index is attributeIndex + 1 because of the photo strip.
                recyclerView.getAdapter().notifyItemChanged(attributeIndex + 1);
            }

            return;
        }

        // Multiple Choice
        if (requestCode == 3) {
            if (data == null) { return; }

            int attributeIndex = MultipleChoiceActivity.getAttributeIndex(data);
            if (attributeIndex < 0) {
                return;
            }

            // The picker returns the whole attribute with a checked flag on each option, and only
            // the checked ones are kept. For example, A checked, B unchecked and C checked give
            // defaultOptions [A, C], joined by OptionFormatter for the row text.
            Attribute attributeData = MultipleChoiceActivity.getAttribute(data);
            if (attributeData == null) {
                return;
            }

            Attribute attribute = attributes.get(attributeIndex);

            List<AttributeOption> options = new ArrayList<>();
            for (AttributeOption pickerOption : attributeData.options) {
                if (pickerOption.checked) {
                    options.add(pickerOption);
                }
            }
            attribute.hint = OptionFormatter.join(options);
            attribute.defaultOptions = options;

            recyclerView.getAdapter().notifyItemChanged(attributeIndex + 1);
            return;
        }

        // Store
        if (requestCode == 4) {
            if (data == null) { return; }

            int attributeIndex = StorePickerActivity.getAttributeIndex(data);
            if (attributeIndex < 0) {
                return;
            }

            Store store = StorePickerActivity.getStore(data);
            if (store == null) {
                return;
            }

            // A picked store becomes a named location with its address and coordinates. Save sends
            // these as place_name, latitude and longitude.
            Location location = new Location(store.name, store.address, store.latitude, store.longitude);

            Attribute attribute = attributes.get(attributeIndex);
            attribute.hint = location.name;

            // Only an address-type row changes the listing's location. Any other store-picker row
            // just shows the store name.
            if (attribute.type == AttributeType.AttributeTypeAddress.mValue) {
                address = location;
            }

            recyclerView.getAdapter().notifyItemChanged(attributeIndex + 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceIds.MenuRes.update_classified, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == ResourceIds.Id.action_save) {
            hideKeyboard();

            // At least one photo is required before any other check runs.
            if (photos.size() == 0) {
                showMessage(getString(ResourceIds.StringRes.photo_required));
                return true;
            }

            // Checks attributes in row order and stops at the first missing required value. Single
            // choice needs defaultOption, date needs updatedAt, and other types need a non-empty
            // hint. Boolean, multiple choice, grid and group rows never block saving.
            for (Attribute attribute : attributes) {
                short fieldType = attribute.fieldType;

                if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                    if (attribute.required && attribute.defaultOption == null) {
                        showMessage(String.format(getString(ResourceIds.StringRes.field_required), attribute.name));
                        return true;
                    }
                    continue;
                }
                if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue ||
                    fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue ||
                    fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue ||
                    fieldType == AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue) {
                    continue;
                }

                if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                    if (attribute.required && attribute.updatedAt == null) {
                        showMessage(String.format(getString(ResourceIds.StringRes.field_required), attribute.name));
                        return true;
                    }
                } else {
                    if (attribute.required && TextUtils.isEmpty(attribute.hint)) {
                        showMessage(String.format(getString(ResourceIds.StringRes.field_required), attribute.name));
                        return true;
                    }
                }
            }

            hideKeyboard();
            // The form stays hidden behind the spinner until the request callback calls
            // showProgress(false).
            showProgress(true);

            // The price is reduced to digits for the integer price_value field.
            String rawPrice = TextFormat.stripNonNumeric(price);
            String phoneNumber = this.phoneNumber;
            // A local copy is prefixed with the country calling code of the account's region, so
            // the field keeps its display form if the save fails. For example, code 1 and "555
            // 0100" give "+1 555 0100". An empty number is sent unchanged.
            if (!TextUtils.isEmpty(phoneNumber)) {
                Country country = AccountManager.getInstance().account.profile.region.country;
                int countryCode = phoneNumberUtil.getCountryCodeForRegion(country.regionCode);
                phoneNumber = String.format(Locale.US, "+%d %s", countryCode, this.phoneNumber);
            }

            ApiClient apiClient = ApiClient.getInstance();
            int classifiedId = classified.id;
            int priceValue = Integer.parseInt(rawPrice);
            List<AttributeGroup> attributeGroups = listingForm.attributeGroups;
            // On success, both listing models are merged with the server's result, the change is
            // broadcast, and the screen closes. On failure, the form is shown again and the error
            // goes to handleError.
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Object object) {
                    // The success object is treated as the server's updated ClassifiedDetail.
                    ClassifiedDetail updated = (ClassifiedDetail) object;
                    showProgress(false);
                    Toast.makeText(UpdateClassifiedActivity.this, ResourceIds.StringRes.classified_updated, Toast.LENGTH_SHORT)
                            .show();
                    simpleClassified.update(updated);
                    UpdateClassifiedActivity.this.classified.update(updated);

                    ClassifiedDetail current = UpdateClassifiedActivity.this.classified;
                    // Broadcasts the classified id and the merged detail as JSON, so receivers can
                    // refresh without refetching.
                    Intent intent = new Intent("kUpdateClassifiedSucceedNotification");
                    intent.putExtra("co.ralmevan.assistant.classified_id", current.id);
                    intent.putExtra("co.ralmevan.assistant.classified", new Gson().toJson(current, ClassifiedDetail.class));
                    BroadcastRegistry.getInstance().sendBroadcast(intent);
                    finish();
                }

                @Override
                public void onFailure(ApiError error) {
                    showProgress(false);
                    handleError(error);
                }
            };

            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Uses the current category, which may have been changed by the category picker during
            // this edit.
            builder.addFormDataPart("category", Integer.toString(category.id));
            builder.addFormDataPart("title", title);
            builder.addFormDataPart("price_value", Integer.toString(priceValue));
            builder.addFormDataPart("description", description);
            // A listing without an address whose row is absent, or optional and left untouched,
            // sends an empty one.
            builder.addFormDataPart("address", address.address != null ? address.address : "");
            // Place name and coordinates are sent only when the location has a name, which comes
            // from a store pick or from the classified's own location.
            if (!TextUtils.isEmpty(address.name)) {
                builder.addFormDataPart("place_name", address.name);
                builder.addFormDataPart("latitude", Double.toString(address.latitude));
                builder.addFormDataPart("longitude", Double.toString(address.longitude));
            }
            // Postal code is left out entirely when empty, unlike phone_number, which is always
            // sent.
            if (!TextUtils.isEmpty(postalCode)) {
                builder.addFormDataPart("postal_code", postalCode);
            }
            builder.addFormDataPart("phone_number", phoneNumber);

            // Only attributes of the default type are sent as "attribute_<id>" fields
            if (attributeGroups != null) {
                for (AttributeGroup group : attributeGroups) {
                    for (Attribute attribute : group.attributes) {
                        // Core types such as title and price are already sent as named fields
                        // above, and group headers exist only in the row list, so only
                        // default-type attributes are sent here.
                        if (attribute.type != AttributeType.AttributeTypeDefault.mValue) {
                            continue;
                        }

                        // For example, attribute id 42 gives the key "attribute_42".
                        String key = String.format(Locale.US, "attribute_%d", attribute.id);
                        short fieldType = attribute.fieldType;

                        if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                            if (attribute.defaultOption != null) {
                                builder.addFormDataPart(key, Integer.toString(attribute.defaultOption.id));
                            }
                        } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue ||
                                fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
                            if (attribute.defaultOptions != null) {
                                for (AttributeOption option : attribute.defaultOptions) {
                                    builder.addFormDataPart(key, Integer.toString(option.id));
                                }
                            }
                        } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue) {
                            // Boolean attributes are always sent, as "true" or "false".
                            builder.addFormDataPart(key, Boolean.toString(attribute.searchable));
                        } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                            // Dates are sent in ISO 8601 form, with time zeroed by the date
                            // picker.
                            builder.addFormDataPart(key, DateUtil.formatIso8601(attribute.updatedAt));
                        } else if (!TextUtils.isEmpty(attribute.hint)) {
                            if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue) {
                                builder.addFormDataPart(key, TextFormat.stripNonNumeric(attribute.hint));
                            } else {
                                builder.addFormDataPart(key, attribute.hint);
                            }
                        }
                    }
                }
            }

            // New photos are uploaded from their bitmap, existing ones are re-read from their url
            for (int i = 0; i < photos.size(); i++) {
                // The index is the photo's position in the list, so photo 2 is sent as part
                // "photo_2" with file "photo_2.jpg" and, when a hash exists, "photo_2_hash".
                PendingImage photo = photos.get(i);
                if (photo.bitmap != null) {
                    // The hash is computed over exactly the bytes being uploaded.
                    byte[] bytes = ImageUtils.compress(photo.bitmap);
                    builder.addFormDataPart(String.format(Locale.US, "photo_%d", i),
                            String.format(Locale.US, "photo_%d.jpg", i),
                            RequestBody.create(ApiClient.jpegMediaType, bytes, 0, bytes.length));
                    String hash = HashUtils.hash(bytes);
                    if (hash != null) {
                        builder.addFormDataPart(String.format(Locale.US, "photo_%d_hash", i), hash);
                    }
                } else if (photo.image.imageUrl != null) {
                    // Server photos are read back from their URL and uploaded again. If nothing is
                    // read, that index is left out of the request.
                    byte[] bytes = ImageFileReader.read(photo.image.imageUrl);
                    if (bytes != null && bytes.length > 0) {
                        builder.addFormDataPart(String.format(Locale.US, "photo_%d", i),
                                String.format(Locale.US, "photo_%d.jpg", i),
                                RequestBody.create(ApiClient.jpegMediaType, bytes, 0, bytes.length));
                        String hash = HashUtils.hash(bytes);
                        if (hash != null) {
                            builder.addFormDataPart(String.format(Locale.US, "photo_%d_hash", i), hash);
                        }
                    }
                }
            }

            // Posts to the API base plus "/api/v6/classifieds/<id>/". For example, id 1234 gives
            // "/api/v6/classifieds/1234/".
            Request request = new Request.Builder()
                    .url(ServerManager.getInstance().getApiBaseUrl()
                            + String.format(Locale.US, "/api/v6/classifieds/%d/", classifiedId))
                    .method("POST", builder.build())
                    .build();
            // The call is queued asynchronously, so this returns at once while the spinner stays
            // up. ClassifiedUpdateCallback wraps the callback above.
            apiClient.client.newCall(request).enqueue(new ClassifiedUpdateCallback(apiClient, callback));

            return true;
        } else if (itemId == ResourceIds.Id.action_cancel) {
            // Cancel asks for confirmation. "Yes" closes the screen and discards all edits, and
            // "No" leaves the form open.
            new AlertDialog.Builder(this)
                    .setTitle(ResourceIds.StringRes.discard_title)
                    .setMessage(ResourceIds.StringRes.discard_message)
                    .setPositiveButton(ResourceIds.StringRes.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(ResourceIds.StringRes.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the category's attribute definition for "updating" in the classified's city. On
     * success it flattens every non-empty group into a header row followed by that group's
     * attributes, fills each attribute's value, and replaces the row list. The spinner covers the
     * form during the request, and a failure goes to handleError.
     */
    private void loadForm() {
        showProgress(true);

        ApiClient.getInstance().getCategoryAttributes(
                category.id,
                "updating",
                classified.city.id,
                new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                ListingSettings listingSettings = (ListingSettings) object;
                listingForm = listingSettings;

                List<Attribute> attributes = new ArrayList<>();
                // For example, group G1 with attributes a and b, and group G2 with none, give the
                // rows [G1 header, a, b]. G2 is skipped because it is empty.
                for (AttributeGroup group : listingForm.attributeGroups) {
                    if (group.attributes.size() > 0) {
                        // The header is a synthetic attribute built only for display. It carries
                        // the group type and group field type, so it renders as a fallback row and
                        // is skipped by validation and submission.
                        Attribute groupHeader = new Attribute();
                        groupHeader.name = group.name;
                        groupHeader.type = (short) AttributeType.AttributeTypeGroup.mValue;
                        groupHeader.fieldType = (short) AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue;
                        attributes.add(groupHeader);

                        attributes.addAll(group.attributes);

                        for (Attribute attribute : group.attributes) {
                            // Every attribute gets its starting value here before the list goes
                            // live.
                            setDefaultValue(attribute);
                        }
                    }
                }

                // The whole list is swapped, so positions held by old holders or open pickers
                // refer to the previous list.
                UpdateClassifiedActivity.this.attributes = attributes;
                recyclerView.getAdapter().notifyDataSetChanged();

                showProgress(false);
            }

            @Override
            public void onFailure(ApiError error) {
                showProgress(false);
                handleError(error);
            }
        });
    }

    /**
     * Fills one attribute's starting value. Core types come from activity fields, so typed edits
     * survive a reload. Other types come from the value stored on the classified with the same
     * attribute id. An attribute with no stored value keeps whatever the server sent.
     */
    private void setDefaultValue(Attribute attribute) {
        if (attribute.type == AttributeType.AttributeTypeCategory.mValue) {
            attribute.hint = category.name;
            return;
        }

        if (attribute.type == AttributeType.AttributeTypeTitle.mValue) {
            attribute.hint = title;
            return;
        }

        if (attribute.type == AttributeType.AttributeTypePrice.mValue) {
            attribute.hint = price;
            return;
        }

        if (attribute.type == AttributeType.AttributeTypeAddress.mValue) {
            // The address row shows the place name when there is one, otherwise the street
            // address.
            if (!TextUtils.isEmpty(address.name)) {
                attribute.hint = address.name;
            } else {
                attribute.hint = address.address;
            }
            return;
        }

        if (attribute.type == AttributeType.AttributeTypePostalCode.mValue) {
            attribute.hint = postalCode;
            return;
        }

        if (attribute.type == AttributeType.AttributeTypeDescription.mValue) {
            attribute.hint = description;
            return;
        }

        if (attribute.type == AttributeType.AttributeTypePhoneNumber.mValue) {
            attribute.hint = phoneNumber;
            return;
        }

        // Find the classified's stored value for this attribute
        AttributeValue value = null;
        // The first match wins, and the outer loop stops as soon as one is found.
        for (AttributeValueGroup group : classified.attributeGroups) {
            for (AttributeValue storedValue : group.values) {
                if (storedValue.attribute.id == attribute.id) {
                    value = storedValue;
                    break;
                }
            }
            if (value != null) {
                break;
            }
        }

        if (value == null) {
            return;
        }

        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
            // Single choice takes the first stored option as both the row text and the selection.
            if (value.options.size() > 0) {
                SelectedOption option = value.options.get(0);
                attribute.hint = option.option.name;
                attribute.defaultOption = option.option;
            }
        } else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue) {
            // Multiple choice keeps every stored option and joins their names for the row text.
            List<AttributeOption> options = new ArrayList<>();
            for (SelectedOption option : value.options) {
                options.add(option.option);
            }
            attribute.defaultOptions = options;

            attribute.hint = OptionFormatter.join(options);
        } else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
            // Grid choice keeps only the options flagged as selected. No hint is set, since the
            // grid shows the options themselves.
            List<AttributeOption> options = new ArrayList<>();
            for (SelectedOption option : value.options) {
                if (option.selected) {
                    options.add(option.option);
                }
            }
            attribute.defaultOptions = options;
        } else {
            // All three typed values are copied, whatever the field type. The hint is then
            // replaced for integer fields with the formatted integerValue, and for date fields
            // with the formatted date when one exists.
            attribute.hint = value.value;
            attribute.searchable = value.booleanValue;
            attribute.updatedAt = value.dateValue;

            if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue) {
                attribute.hint = TextFormat.formatInteger(value.integerValue);
            } else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                if (value.dateValue != null) {
                    attribute.hint = DateUtil.formatDate(value.dateValue);
                }
            }
        }
    }

    /**
     * Cross-fades the form and the spinner over the system's short animation time. Visibility is
     * set both at once and again when the fade ends, so the final state holds even if another call
     * starts a new fade.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void pickPhotos() {
        // The number of images still allowed. For example, 5 existing photos allow 3 more, and 8
        // or more open nothing.
        final int maxSelectable = 8 - photos.size();
        if (maxSelectable <= 0) {
            return;
        }

        // Requests storage permission first. On grant, it builds a Matisse selection (JPEG, PNG
        // and GIF, counted, up to maxSelectable) and starts AppMatisseActivity with request code
        // 0.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Matisse
                            .from(UpdateClassifiedActivity.this)
                            .choose(MimeType.of(
                                    MimeType.JPEG,
                                    MimeType.PNG,
                                    MimeType.GIF))
                            .theme(ResourceIds.Style.matisse_theme)
                            .countable(true)
                            .maxSelectable(maxSelectable)
                            .imageEngine(new AppImageEngine());
                        Intent intent = new Intent(
                                UpdateClassifiedActivity.this,
                                AppMatisseActivity.class);
                        startActivityForResult(intent, 0);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial, a dialog that cannot be dismissed by tapping outside offers a
                        // shortcut to this app's system settings page.
                        new AlertDialog.Builder(UpdateClassifiedActivity.this)
                                .setTitle(ResourceIds.StringRes.permission_denied)
                                .setMessage(ResourceIds.StringRes.storage_permission_required)
                                .setPositiveButton(ResourceIds.StringRes.settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package" URI with this app's package name opens the
                                        // details page for this app.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // The request continues without showing any rationale text.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Removes the photo at the index captured when the slot was tapped, but only after a second
     * confirmation. Then only the photo strip is redrawn.
     */
    private void confirmPhotoDelete(final int position) {
        new AlertDialog.Builder(UpdateClassifiedActivity.this)
                .setTitle(null)
                .setMessage(ResourceIds.StringRes.delete_photo_confirm)
                .setPositiveButton(ResourceIds.StringRes.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        photos.remove(position);
                        recyclerView.getAdapter().notifyItemChanged(0);
                    }
                })
                .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Records the photo before the permission check, so the request-code-0 result runs in replace
     * mode. The picker allows one image for the swap.
     */
    private void replacePhoto(final PendingImage photo) {
        pendingPhoto = photo;

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Matisse
                                .from(UpdateClassifiedActivity.this)
                                .choose(MimeType.of(
                                        MimeType.JPEG,
                                        MimeType.PNG,
                                        MimeType.GIF))
                                .theme(ResourceIds.Style.matisse_theme)
                                .countable(true)
                                .maxSelectable(1)
                                .imageEngine(new AppImageEngine());
                        Intent intent = new Intent(
                                UpdateClassifiedActivity.this,
                                AppMatisseActivity.class);
                        startActivityForResult(intent, 0);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        new AlertDialog.Builder(UpdateClassifiedActivity.this)
                                .setTitle(ResourceIds.StringRes.permission_denied)
                                .setMessage(ResourceIds.StringRes.storage_permission_required)
                                .setPositiveButton(ResourceIds.StringRes.settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Back presses are ignored, so the screen can only be left through the save or cancel menu
     * actions.
     */
    @Override
    public void onBackPressed() { }
}
