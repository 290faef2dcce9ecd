package cyralix.servo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import billing.BillingHelper;
import cyralix.offeria.R;
import imaging.ImageManager;
import offermodel.Offer;
import ticketapi.TicketService;
import ticketmodel.TicketResponse;
import app.model.UserProfile;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen for one offer. Its details dialog lets the offer's creator edit the offer and upload
 * photos for it.
 */
public class OfferDetailsActivity extends d.d_2 {

    // Views
    TextView headerView;
    TextView priceView;
    Button primaryButton;
    Button secondaryButton;
    Button addBillButton;

    // Preferences
    SharedPreferences preferences;

    Activity hostActivity;

    // Participants
    List<UserProfile> participants = new ArrayList<>();

    List<TicketResponse> photos = new ArrayList<>();

    // The current offer
    public static Offer currentOffer;

    // Purchases
    BillingHelper billingClient;

    private ImageManager googleMapFragment;
    private Session session = Session.getInstance();

    Long currentUserId2;
    /**
     * The chained assignment sets both channelId and currentUserId2 to 0, so neither starts out
     * null.
     */
    private Long channelId = currentUserId2 = 0L;
    String imagePath = "";
    String currentText = "";
    private String previousText = "";
    Bitmap photoBitmap;
    Bitmap thumbBitmap;
    private Bitmap cachedBitmap;

    int imageWidth;
    int imageHeight;
    int photoRotation;

    /**
     * Holds the open details dialog. offerDetailsClicked opens no second one while it is showing.
     */
    Dialog dialog = null;
    private boolean dataLoaded = false;
    int photoCount = 0;
    boolean bidsShown = false;
    /**
     * Number of photo uploads still running. The progress indicator is hidden only when this drops
     * back to 0.
     */
    int pendingTasks = 0;

    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryIds;
    /**
     * The selected position in this list is stored as the offer's condition and read back as a
     * spinner index. Inserting or reordering entries changes what saved values mean.
     */
    private List<String> conditionNames = new LinkedList<>(Arrays.asList(
            "Not Specified",
            "New (Brand New)",
            "Refurbished",
            "Used - Excellent (Like New)",
            "Used - Good (Normal Wear)",
            "Used - Fair or Poor (As Is)",
            "Damaged or Not Working (For Parts)"));

    TextWatcher descriptionWatcher;
    ImageView[] photoViews;
    List<View> photoContainers;

    public void offerDetailsClicked(final View view) {
        // Only the creator may edit. Anyone else gets an alert and no dialog.
        if (!currentUserId2.equals(currentOffer.getCreatorId())) {
            showAlert(getString(R.string.warning), "Only the creator of the offer can add service details.");
            return;
        }
        // Ignore repeated taps while the dialog is already up.
        if (dialog != null && dialog.isShowing()) return;
        dialog = new d.h_2(view.getContext());
        dialog.setContentView(R.layout.bill_entry);
        dialog.setTitle("Offer Details");
        if (currentOffer.getType().intValue() == 600) {
            dialog.setTitle("Event Details");
        }

        MainActivity.centerTextView((TextView) dialog.findViewById(R.id.title));

        // Start with no pending camera path, so an old capture is not attached to this edit.
        imagePath = "";
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        final EditText titleField = (EditText)dialog.findViewById(R.id.titleEdit);
        titleField.setText(currentOffer.getTitle());
        titleField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Same 3–50 character range as the check on save. The tint is only a hint and does
                // not block typing.
                if (s.length() >= 3 && s.length() <= 50) {
                    titleField.getBackground().mutate().setColorFilter(
                            Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                } else {
                    titleField.getBackground().mutate().setColorFilter(
                            getResources().getColor(android.R.color.holo_red_light),
                            PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        final androidx.appcompat.widget.k_2 descriptionField =
                (androidx.appcompat.widget.k_2)dialog.findViewById(R.id.description);
        descriptionField.setText(currentOffer.getDescription());
        if (currentOffer.getType().intValue() == 209) {
            descriptionField.setHint("Description and terms, vehicle make & model");
        }
        // Types below 500 need at least 20 characters, so a shorter description starts out tinted
        // as invalid.
        if (descriptionField.getText().length() < 20 && currentOffer.getType().intValue() < 500) {
            tintButton(descriptionField, true);
        } else {
            tintButton(descriptionField, false);
        }
        // Description limit is 200 characters for type 500 and 2000 for every other type.
        final int maxDescriptionLength = (currentOffer.getType().intValue()==500) ? 200 : 2000;
        descriptionField.addTextChangedListener(descriptionWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Invalid when the text is too short for a type below 500, or longer than the
                // limit for any type.
                if ( (currentOffer.getType().intValue() < 500 && s.length() < 20) || s.length() > maxDescriptionLength) {
                    tintButton(descriptionField, true);
                } else {
                    tintButton(descriptionField, false);
                }
            }
        });

        final EditText passwordField = (EditText)dialog.findViewById(R.id.passwordEdit);
        if (currentOffer.getType().intValue()==600) {
            View pwdLayout = dialog.findViewById(R.id.passwordInputLayout);
            pwdLayout.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            passwordField.setText(currentOffer.getPassword());
        }

        final EditText amountField = (EditText)dialog.findViewById(R.id.billTotalAmount);
        if (currentOffer.getPrice()!=null && currentOffer.getPrice()>0) {
            // Only a positive price is shown, with two decimals. For example, 12.5 becomes
            // "12.50". Null or 0 leaves the field empty.
            amountField.setText( String.format("%.2f", currentOffer.getPrice()) );
        }

        final Button updateButton = (Button)dialog.findViewById(R.id.update);
        updateButton.setText("Save");
        final Button cancelButton = (Button)dialog.findViewById(R.id.cancel);
        final Button addNewPhotoButton = (Button)dialog.findViewById(R.id.addNewPhoto);
        final Button addExistingPhotoButton = (Button)dialog.findViewById(R.id.addExistingPhoto);

        // Reset per dialog so counts from an earlier opening do not carry over.
        photoCount=0;
        bidsShown = false;

        final ImageButton rotateLeftButton = (ImageButton)dialog.findViewById(R.id.rotateLeftPhotoButton);
        final ImageButton rotateRightButton = (ImageButton)dialog.findViewById(R.id.rotateRightPhotoButton);
        populatePhotoViews();

        final Switch soldSwitch = (Switch)dialog.findViewById(R.id.soldSwitch);
        if (isGoodsOffer()) {
            LinearLayout conditionLayout = (LinearLayout)dialog.findViewById(R.id.conditionLinearLayout);
            conditionLayout.setVisibility(View.VISIBLE);
            // A null available flag is treated as false.
            soldSwitch.setChecked( currentOffer.getAvailable()==null ? false : currentOffer.getAvailable().booleanValue() );
            if (currentOffer.getAvailable()!=null && currentOffer.getAvailable()) {
                soldSwitch.setVisibility(View.VISIBLE);
            }
        }
        if (isFreeOffer()) {
            soldSwitch.setText("I am unavailable now.");
            soldSwitch.setChecked( currentOffer.getUnavailable()==null ? false : currentOffer.getUnavailable().booleanValue() );
            if (!AppHelper.isNullOrEmpty(descriptionField.getText().toString())) {
                soldSwitch.setVisibility(View.VISIBLE);
            }
        }
        final Switch channelSwitch = (Switch)dialog.findViewById(R.id.channelSwitch);
        if (currentOffer.getType().intValue() < 500 && (channelId!=null && channelId>0) ) {
            channelSwitch.setVisibility(View.VISIBLE);
            channelSwitch.setChecked( hasQuantity() );
        }

        final Switch retailerSwitch = (Switch)dialog.findViewById(R.id.retailerSwitch);
        if (currentOffer.getType()==500) {
        }
        // Types 500 and above have no editable price.
        if (currentOffer.getType().intValue() >= 500) {
            LinearLayout priceLayout = (LinearLayout)dialog.findViewById(R.id.priceLinearLayout);
            priceLayout.setVisibility(View.GONE);
        }

        final Switch hidePubliclySwitch = (Switch)dialog.findViewById(R.id.hidePubliclySwitch);
        final Spinner unitSpinner = (Spinner)dialog.findViewById(R.id.unitSpinner);
        if (isServicesOffer()) {
            unitSpinner.setVisibility(View.VISIBLE);
        }
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, unitsFor(currentOffer.getType().intValue()));
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
        // The stored unit is a spinner position. Null falls back to the first entry.
        unitSpinner.setSelection(currentOffer.getUnit()==null ? 0 : currentOffer.getUnit().intValue());

        final CheckBox firmCheckBox = (CheckBox)dialog.findViewById(R.id.isFirmCheckBox);
        firmCheckBox.setChecked( currentOffer.getFirm()==null ? false : currentOffer.getFirm().booleanValue() );
        if (currentOffer.getType().intValue() < 500 && !hasQuantity() && !isPromoted()) {
            firmCheckBox.setVisibility(View.VISIBLE);
        }

        final Spinner conditionSpinner = (Spinner)dialog.findViewById(R.id.conditionSpinner);
        ArrayAdapter<String> conditionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, conditionNames);
        conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionSpinner.setAdapter(conditionAdapter);
        conditionSpinner.setSelection(currentOffer.getCondition()==null ? 0 : currentOffer.getCondition().intValue());
        if (currentOffer.getType().intValue()==420) {
            LinearLayout conditionLayout = (LinearLayout)dialog.findViewById(R.id.conditionLinearLayout);
            conditionLayout.setVisibility(View.GONE);
            unitSpinner.setVisibility(View.VISIBLE);
        }

        final Spinner categorySpinner = (Spinner)dialog.findViewById(R.id.categorySpinner);
        ArrayAdapter<String> typeAdapter = FilterActivity.createCategoryAdapter(hostActivity, categoryNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(typeAdapter);
        int category = currentOffer.getType();
        Log.e("Rou", "indexOf(category)=" + categoryIds.indexOf(category));
        // indexOf returns -1 for a type not in categoryIds. The spinner is then hidden instead of
        // pointing at a wrong entry.
        if (categoryIds.indexOf(category)>=0) {
            categorySpinner.setSelection(categoryIds.indexOf(category));
        } else {
            categorySpinner.setVisibility(View.GONE);
        }
        if (currentOffer.getType().intValue() >= 500) {
            categorySpinner.setEnabled(false);
        }

        // Clicks are delivered on the main thread after this method returns, so attaching the
        // listeners after show() still catches every tap.
        dialog.show();

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = descriptionField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                String eventTitle = titleField.getText().toString().trim();
                int category = categoryIds.get(categorySpinner.getSelectedItemPosition());
                // An affiliate URL forces category 450, whatever the spinner shows.
                if (isAffiliateUrl()) {
                    category = 450;
                }
                float target_price = 0f;
                try {
                    // If the amount cannot be evaluated, the price stays 0 and the range checks
                    // below decide.
                    target_price = Calculator.evaluate(amountField.getText().toString());
                } catch (Exception ex) {
                    Log.e("Convert numbers", "Exception thrown: " + ex.toString());
                }
                // Store items (with quantity, not promoted, not type 500) must cost more than 0
                // and less than 1000. For example, 0 and 1000 are both rejected.
                if (!currentOffer.getType().equals(500) && hasQuantity() && !isPromoted() && (target_price <= 0 || target_price >= 1000)) {
                    showAlert("Invalid Input!", "Store items' purchase price cannot be zero or negative or larger than $1,000.  Please try again.");
                    return;
                }
                // Every offer's price must be in [0, 100000).
                if (target_price < 0 || target_price >= 100000) {
                    showAlert("Invalid Input!",
                            "Target price cannot be negative or larger than $100,000.  Please try again.");
                    return;
                }
                if (eventTitle.length() < 3 || eventTitle.length() > 50) {
                    showAlert("Invalid Input!",
                            "Title must be between 3 and 50 characters.  Please try again.");
                    return;
                }
                // Categories 500 and above may have a short or empty description. All others need
                // at least 20 characters. The upper limit applies to all.
                if (!((description.length() >= 20 && description.length() <= maxDescriptionLength)
                        || (category >= 500 && description.length() <= maxDescriptionLength))) {
                    showAlert("Invalid Input!",
                            "Description must be at least 20 characters and no more than " + maxDescriptionLength + ".  Please try again.");
                    return;
                }
                if (AppHelper.containsBannedWords(eventTitle) || AppHelper.containsBannedWords(description)) {
                    Toast.makeText(hostActivity, "Sorry, your offer contains banned words!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The password is optional. If given for category 600, it must be 6–30 characters.
                if (category==600 && !AppHelper.isNullOrEmpty(password) && (password.length()<6 || password.length()>30)) {
                    showAlert("Invalid Input!", "Password must be at least 6 characters and no more than 30.  Please try again.");
                    return;
                }
                // The offer is changed only after every check has passed. An early return above
                // leaves it untouched and the dialog open.
                currentOffer.setTitle(eventTitle);
                currentOffer.setDescription(description);
                currentOffer.setType(category);
                currentOffer.setPrice(target_price);
                currentOffer.setCondition(conditionSpinner.getSelectedItemPosition());
                currentOffer.setUnit(unitSpinner.getSelectedItemPosition());
                // The same switch stores "unavailable" for free offers and "available" for all
                // others.
                if (isFreeOffer()) {
                    currentOffer.setUnavailable(soldSwitch.isChecked());
                } else {
                    currentOffer.setAvailable(soldSwitch.isChecked());
                }
                // The channel is kept only if the switch is on and a positive channel id exists.
                // Otherwise it is reset to 0.
                if (!currentOffer.getType().equals(500) && (channelId!=null && channelId>0) && channelSwitch.isChecked()) {
                    currentOffer.setChannelId(channelId);
                } else {
                    currentOffer.setChannelId(Long.valueOf(0L));
                }
                if (currentOffer.getType().equals(500)) {
                }
                currentOffer.setFirm(firmCheckBox.isChecked());
                currentOffer.setHasPhoto(false);
                currentOffer.setPassword(password);
                Log.e("Rou", "hasPhoto or not? "+currentOffer.getHasPhoto()+"");
                // Offer fields are saved before any photo upload starts.
                AppHelper.updateOffer(currentOffer);
                if (currentOffer.getAvailable()!=null && currentOffer.getAvailable()) {
                    secondaryButton.setVisibility(View.GONE);
                }
                updateDetails();

                // One pass per cached bitmap. Slots without a visible container are skipped.
                for (int i = 0; i < MyApplication.bitmapList.size(); i++) {
                    if (i>=photoContainers.size() || photoContainers.get(i).getVisibility() == View.GONE) {
                        continue;
                    }
                    String imageStr = getImageBase64(i);
                    Log.i("Rou", "imageStr.length()=" + imageStr.length());
                    // "-1" signals that the image could not be loaded. The save stops here, but
                    // uploads already started in this loop keep running.
                    if (imageStr.equals("-1")) {
                        Toast.makeText(OfferDetailsActivity.this, "An error occurred loading the image.", Toast.LENGTH_LONG).show();
                        hideKeyboard(descriptionField);
                        dialog.dismiss();
                        return;
                    }
                    // Type 500 allows 1 photo, every other type 5. photos is not changed inside
                    // this loop, so the count is the one from before this save.
                    int maxPhoto = (currentOffer.getType().intValue() == 500) ? 1 : 5;
                    if (photos != null && !imageStr.isEmpty() && photos.size() >= maxPhoto) {
                        Toast.makeText(OfferDetailsActivity.this, "There are too many images.  Maximum is " + maxPhoto + " photos per offer.", Toast.LENGTH_LONG).show();
                        hideKeyboard(descriptionField);
                        dialog.dismiss();
                        return;
                    }
                    // An empty string means the slot has no image. This ends the save as a
                    // text-only update, and later slots are not visited.
                    if (imageStr.isEmpty()) {
                        Toast.makeText(OfferDetailsActivity.this, "Description added or updated!  You may need to refresh page.", Toast.LENGTH_LONG).show();
                        hideKeyboard(descriptionField);
                        dialog.dismiss();
                        return;
                    }
                    // Announce the upload once, on the first slot.
                    if (i==0) {
                        Toast.makeText(OfferDetailsActivity.this, "Uploading image(s)....  Please wait.", Toast.LENGTH_LONG).show();
                    }
                    final TicketResponse ticket = new TicketResponse();
                    ticket.setUserId(currentUserId2);
                    ticket.setTimestamp(AppHelper.currentTimestamp());
                    ticket.setImage(imageStr);
                    setProgressBarIndeterminateVisibility(true);
                    showProgress(true);
                    // Must be balanced by the decrement in onPostExecute, or the progress
                    // indicator never hides.
                    pendingTasks++;
                    primaryButton.setEnabled(false);
                    secondaryButton.setEnabled(false);
                    addBillButton.setEnabled(false);
                    try {
                        // Blocks the main thread 200 ms per photo. For example, 5 photos delay
                        // closing the dialog by 1 s.
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    new AsyncTask<TicketResponse, Void, TicketResponse>() {

                        @Override
                        protected TicketResponse doInBackground(TicketResponse... params) {
                            final TicketResponse newTicket = params[0];
                            TicketService.Builder builder =
                                    RequestHelper.configureRequest(new TicketService.Builder(t6.a_2.a(),
                                            new b7.a_2(), RequestInitializers.createInitializer()));
                            builder.setTag(MyApplication.currentTag);
                            final TicketService service = builder.build();
                            TicketResponse result;
                            Log.i("Rou", "Adding a ticket Async: ");
                            try {
                                // The offer id is read from the static currentOffer when the
                                // upload runs.
                                Long offerId = currentOffer.getKey().getId();
                                result = service.addTicket(offerId, newTicket).execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                                result = null;
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(TicketResponse result) {
                            primaryButton.setEnabled(true);
                            secondaryButton.setEnabled(true);
                            pendingTasks--;
                            if (pendingTasks==0) {
                                setProgressBarIndeterminateVisibility(false);
                                showProgress(false);
                            }
                            if (result != null) {
                                imagePath = "";
                                Log.i("Rou", "Received a ticket response: " + result.getKey());
                                // Drop cached images for the new ticket and this offer, so
                                // loadTicketImages fetches fresh copies.
                                clearImageCache(result.getKey().getId());
                                MyApplication.bitmapCacheById.remove(currentOffer.getKey().getId());
                                loadTicketImages();
                            }
                        }
                    }.execute(ticket);
                }
                // Reached only after every slot was handled without an early return.
                hideKeyboard(descriptionField);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(descriptionField);
                // Discard any pending capture path so a later result is not attached.
                imagePath = "";
                dialog.dismiss();
                return;
            }
        });

        addNewPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchCamera(null, false);
            }
        });

        addExistingPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pickPhotos(view, false);
            }
        });

        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Rotates the previews 90° counter-clockwise. The right button below uses +90.
                rotatePhotos(-90, photoViews);
            }
        });

        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rotatePhotos(90, photoViews);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: "+requestCode+","+resultCode+","+data);
        // Each request code is checked in its own if, not an else-if chain, so one result could
        // match more than one block.
        if (requestCode == 101) {
            Log.i("Rou", "Purchase result received.");
            // Purchase results are passed on to the billing helper.
            if (billingClient.handleActivityResult(requestCode, resultCode, data)) {
                Log.i("Rou", "onActivityResult handled by IABUtil.");
            }
        }
        if (requestCode == 100 ) {
            if (resultCode == RESULT_OK) {
                Log.i("Rou", "Image captured and saved to fileUri specified in the Intent");
                Log.i("Rou", "data: " + data);
                // A capture that arrives with no dialog open is dropped.
                if (dialog == null) {
                    return;
                }
                // The camera writes to the imagePath given when the capture was launched, not to
                // the returned Intent.
                File file = new File(imagePath);
                Log.i("Rou", "onActivityResult received image: "+file.getAbsolutePath());
                // The false argument makes the file readable by everyone, not only its owner.
                file.setReadable(true, false);
                showRotatePhotos();
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("Rou", "User cancelled the image capture");
                imagePath = "";
            } else {
                Log.e("Rou","Image capture failed, advise user");
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Image capture failed!")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                imagePath = "";
            }
        }
        /*
        Retrieve a single or multiple images from another app.
         */
        if (requestCode == 104) {
            // Both a dialog and returned data are needed to attach picked images.
            if (dialog==null || data==null) {
                return;
            }
            // A single pick arrives in getData. A multiple pick arrives in ClipData and is handled
            // item by item.
            if (data.getData()!=null) {
                Uri imageUri = data.getData();
                handleSelectedImage(imageUri);
                showRotatePhotos();
            } else if (data.getClipData()!=null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri imageUri = item.getUri();
                    handleSelectedImage(imageUri);
                }
                showRotatePhotos();
            } else {
                Toast.makeText(this, "Image path was empty!", Toast.LENGTH_LONG).show();
                imagePath = "";
            }
        }
        if (requestCode == 103 && resultCode == RESULT_OK) {
            // A missing extra leads to the error branch.
            String signedRequest = data.getStringExtra("signedrequest");
            if (signedRequest!=null) {
                PaymentIntents pi = new PaymentIntents();
                PaymentIntents.SignedResponse response = pi.sign(signedRequest, "YOUR_SIGNING_SECRET");
                // Only status "1" is verified and completed. Any other status is ignored.
                if (response.getStatus().equals("1")) {
                    response.verify();
                    response.complete();
                }
            } else {
                String error_message = data.getStringExtra("error_message");
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open floating image is closed first. It takes one more back press to leave the
        // screen.
        if (hostActivity.findViewById(R.id.imageViewFloat).getVisibility() == View.VISIBLE) {
            hostActivity.findViewById(R.id.imageViewFloat).setVisibility(View.GONE);
            updateFabVisibility();
            return;
        }

        // Clear the loading flag and reopen MainActivity before this activity finishes.
        MyApplication.loading = false;
        startActivity(new Intent(OfferDetailsActivity.this, MainActivity.class));
        super.onBackPressed();
    }

}
