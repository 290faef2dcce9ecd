package cyralix.servo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.amazon.geo.mapsv2.AmazonMap;
import cyralix.offeria.R;
import app.model.UserProfile;
import tickets.TicketResponse;
import offers.Offer;
import api.SearchApi;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Screen for one offer: messaging its participants, listing its ticket photos and deleting it. The
 * dialogs read the static currentOffer without null checks, so it must be set before any of them
 * open.
 */
public class OfferDetailsActivity extends d.d_2 {

    ListView listView;
    private ArrayList<Integer> categoryIds;
    private AmazonMap amazonMap;

    int marginRight;

    // Dialogs
    Dialog dialog = null;

    // other variables
    public static Map<String, Integer> idToIndex = new HashMap<>();
    private boolean busy = false;
    private Bitmap cachedBitmap;
    List<UserProfile> participants = new ArrayList<>();
    public static MainActivity2 mainActivity;
    public static Offer currentOffer;
    List<TicketResponse> photos = new ArrayList<>();
    Activity hostActivity;
    SharedPreferences prefs;


    // ------------ Dialogs ----------------
    final void showMessageDialog(final UserProfile user) {
        // Compares names, so a user whose name equals currentUserId is refused before any dialog
        // is built.
        if (currentUserId.equals(user.getName())) {
            Toast.makeText(hostActivity, "You cannot message yourself!", Toast.LENGTH_LONG).show();
            return;
        }
        dialog = new d.h_2(hostActivity);
        dialog.setContentView(R.layout.message_entry);
        if (currentOffer.getOwnerKey().equals(user.getKey().getId()) && currentOffer.getType() != 600) {
            dialog.setTitle("Message Offer Creator");
        } else {
            dialog.setTitle("Message Participant");
        }
        // Not cancelable, so only Send or Cancel closes it, and both hide the keyboard before
        // dismissing.
        dialog.setCancelable(false);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTextView(title);
        final CheckBox burstCheckBox = (CheckBox) dialog.findViewById(R.id.isBurstMessageCheckBox);
        // The bulk option is offered only for type 600 offers with a loaded account and more than
        // two participants.
        if (isAccountLoaded() && currentOffer.getType() == 600 && participants.size() > 2) {
            burstCheckBox.setVisibility(View.VISIBLE);
        }
        // The "instant" wording is used only when both sender and recipient have a non-empty
        // registration id.
        if (currentUser.getRegId() != null && !currentUser.getRegId().isEmpty() && user.getRegId() != null && !user.getRegId().isEmpty()) {
            ((TextView) dialog.findViewById(R.id.textView2)).setText("Please enter your instant message below to " + user.getCreatorName() + "."
            );
        } else {
            ((TextView) dialog.findViewById(R.id.textView2)).setText("Please enter your message below to " + user.getCreatorName() + "."
            );
        }
        ((TextView) dialog.findViewById(R.id.textView2)).setVisibility(View.VISIBLE);
        final NoMenuEditText messageInput = (NoMenuEditText) dialog.findViewById(R.id.description);
        messageInput.setText("");
        messageInput.setHint("");
        // Long press and text selection are turned off on the input.
        messageInput.setLongClickable(false);
        messageInput.setTextIsSelectable(false);
        Button update = (Button) dialog.findViewById(R.id.update);
        update.setText("Send");
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        dialog.show();
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = messageInput.getText().toString().trim();
                if (content.length() < 1) {
                    Toast.makeText(OfferDetailsActivity.this, "Message too short!", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    String whatToSay = "your offer";
                    if (currentOffer.getOwnerKey().equals(user.getKey().getId()) && currentOffer.getType() != 600) {
                        whatToSay = "your offer";
                    } else if (!currentOffer.getOwnerKey().equals(user.getKey().getId()) && currentOffer.getType() != 600) {
                        whatToSay = "your bid on their offer";
                    } else {
                        whatToSay = "the group or event";
                    }
                    // Count repeats of long messages so the same text cannot be sent too often
                    String cleanedMessage = content.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                    // Texts under 20 cleaned characters are never stored, so the get below returns
                    // null and they are always allowed.
                    if (cleanedMessage.length() >= 20) {
                        if (idToIndex.containsKey(cleanedMessage)) {
                            idToIndex.put(cleanedMessage, idToIndex.get(cleanedMessage) + 1);
                        } else {
                            idToIndex.put(cleanedMessage, 1);
                        }
                    }
                    // The count is raised before this check, so the first and second sends pass
                    // (1, 2) and the third gets 3 and is refused.
                    if (idToIndex.get(cleanedMessage) == null || idToIndex.get(cleanedMessage) < 3) {
                        boolean isBurstMessage = false;
                        if (burstCheckBox.isChecked()) {
                            isBurstMessage = true;
                        }
                        // m is the last index to visit. With m at 0 the loop runs once and sends
                        // only to the chosen user. A bulk send walks participants 0 through
                        // size-1.
                        int m = 0;
                        if (isBurstMessage) {
                            m = participants.size() - 1;
                        }
                        Log.i("Rou", "Sending message to " + m + " people.");
                        for (int i = 0; i <= m; i++) {
                            UserProfile participant = user;
                            if (m > 0) {
                                participant = participants.get(i);
                            }
                            // The sender is skipped by name, so a bulk send never messages
                            // oneself.
                            if (!currentUserId.equals(participant.getName())) {
                                Log.i("Rou", "Sending message to: " + participant.getCreatorName() + " - " + participant.getName());
                                Log.i("Rou", "Sending message from: " + draftTitle + " - " + currentUserId);
                                // whatToSay is never empty here, so the HTML notification goes out
                                // only for a single recipient, never for a bulk send.
                                if (!whatToSay.isEmpty() && m == 0) {
                                    // User text is HTML-encoded before it is placed inside the
                                    // HTML body. The offer id appears both in the link and in the
                                    // trailing OfferiaID tag.
                                    String contentForNotification = "Hello there, \n\nThis <font color = #177171><b><i>" +
                                            MyApplication.currentTag +
                                            "</i></b></font> member: <b>" +
                                            TextUtils.htmlEncode(draftTitle) +
                                            "</b> has sent you the message below regarding " +
                                            whatToSay +
                                            ": <a href=\"https://offers.example/offeria.html?id=" +
                                            currentOffer.getKey().getId() + "\">" + TextUtils.htmlEncode(String.valueOf(currentOffer.getTitle())) + "</a>.  " +
                                            ((currentOffer.getType() != 600) ? "Please respond to them as soon as possible and please do not provide your address and/or phone number until they give you theirs first.  \nPlease remember:  Safety first!  Always meet in crowded public places and <i>NEVER</i> provide your bank information or accept any checks.  " : "") +
                                            "(OfferiaID:" + currentOffer.getKey().getId() + ")  \n\n" +
                                            TextUtils.htmlEncode(draftTitle) +
                                            "'s message:  <strong>" + TextUtils.htmlEncode(content) + "</strong>\n";
                                    sendNotifications(contentForNotification, participant.getName());
                                }
                                MessageSender.sendOfferMessage(content, "", currentUser, participant, currentOffer.getKey().getId());
                            }
                        }
                        Toast.makeText(OfferDetailsActivity.this, "Message sent!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(OfferDetailsActivity.this, "Sorry!  You cannot send the same message multiple times.",
                                Toast.LENGTH_LONG).show();
                    }
                    hideKeyboard(messageInput);
                    dialog.dismiss();
                    return;
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(messageInput);
                dialog.dismiss();
            }
        });
    }


    /**
     * One row per ticket. Every row shows the current offer's title and description, and only the
     * image differs.
     */
    private ListAdapter createTicketAdapter(List<TicketResponse> itemList) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (TicketResponse it : itemList) {
            Map<String, Object> datum = new HashMap<String, Object>();

            // An image URL takes priority over inline Base64 data. When a ticket has neither, its
            // negated key id goes in the image slot.
            if (it.getImageUrl() != null && !it.getImageUrl().isEmpty()) {
                datum.put("productImage", it.getImageUrl());
            } else if (it.getImageData() != null && !it.getImageData().isEmpty()) {
                byte[] byteArray = Base64.decode(it.getImageData(), Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                // 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn without density scaling.
                bm.setDensity(0);
                LinearLayout layout = (LinearLayout) findViewById(R.id.elel0);
                double fittingWidth = layout.getWidth();
                double imageWidth = bm.getWidth();
                // Scales the image to the layout width. For example, a 540 px image in a 1080 px
                // layout gets 2.0 and becomes 1080 px wide.
                double scaleCoef = fittingWidth * 1.0 / imageWidth;
                // A layout that has not been measured yet reports width 0, which gives a factor of
                // 0. Below 0.01 the original size is kept.
                if (scaleCoef < 0.01) {
                    scaleCoef = 1.0;
                }
                Bitmap bmn = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scaleCoef), (int) (bm.getHeight() * scaleCoef), true);
                datum.put("productImage", bmn);
            } else {
                datum.put("productImage", it.getKey().getId() * (-1));
                // Maps the negated ticket id to the offer id so the binder can later resolve that
                // row's image.
                MyApplication.timestampById.put(it.getKey().getId() * (-1), currentOffer.getKey().getId());
            }
            datum.put("ticketTitle", currentOffer.getTitle());
            datum.put("ticketDetails", currentOffer.getDescription());
            data.add(datum);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.ticket_item, new String[]{
                "productImage", "ticketTitle", "ticketDetails"}, new int[]{
                R.id.offer_Image, R.id.offer_name, R.id.offer_description

        }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Rows are reused, so the delete button is hidden on every bind, not just on
                // creation.
                ImageButton mImageView = (ImageButton) v.findViewById(R.id.delete_button);
                mImageView.setVisibility(View.GONE);
                return v;
            }
        };
        adapter.setViewBinder(new TicketViewBinder(R.id.offer_Image, R.id.offer_name, R.id.offer_description));
        return adapter;
    }


    /**
     * Checks run in order: owner, type 500, participants fetched, then participant count. The
     * first failing check ends the method.
     */
    private void confirmDelete(String warning) {
        // Check if current user is offer owner
        if (!currentUserId2.equals(currentOffer.getOwnerKey())) {
            Log.i("Rou", "Only the offer creator can delete the offer!");
            return;
        }

        // Check if offer is store
        if (currentOffer.getType() == 500) {
            showAlert("Sorry!", "Stores cannot be deleted.  Please contact our customer service.");
            return;
        }

        // Check if there is any participant
        if (participants == null) {
            Toast.makeText(this, "Failed to fetch participants.  Please try again later.", Toast.LENGTH_LONG).show();
            return;
        }
        // With more than one participant, deletion is refused and only marking SOLD or UNAVAILABLE
        // is offered.
        if (currentOffer.getType() != 600 && participants.size() > 1) {
            if (currentOffer.getType() == 600) {
                showAlert("Sorry!", "Events cannot be deleted if there are any participants.");
                return;
            }
            new AlertDialog.Builder(hostActivity)
                    .setTitle(R.string.warning)
                    .setMessage("Offers cannot be deleted once there are any bids on them.  You can only mark them as SOLD or CLOSED.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setNeutralButton(isGoodsOffer() ? "Mark SOLD" : "Mark UNAVAILABLE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (isGoodsOffer()) {
                                currentOffer.setSold(true);
                            } else {
                                currentOffer.setUnavailable(true);
                            }
                            AppHelper.updateOffer(currentOffer);
                            updateDetails();
                            Toast.makeText(hostActivity,
                                    isGoodsOffer() ? "Offer marked as SOLD!" : "Offer marked as currently UNAVAILABLE!", Toast.LENGTH_LONG).show();
                        }
                    })
                    .show();
        } else {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(hostActivity)
                            .setTitle(R.string.warning)
                            .setMessage(warning)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletion is blocked while photos are pending or listed. In
                                    // that case the offer is saved as enabled and unpublished.
                                    if ((currentOffer.getPendingPhotos() != null && currentOffer.getPendingPhotos()) ||
                                            (photos != null && photos.size() > 0)) {
                                        showAlert("Error!", "Please remove the photo(s) first.");
                                        currentOffer.setEnabled(true);
                                        currentOffer.setPublished(false);
                                        AppHelper.updateOffer(currentOffer);
                                        return;
                                    }
                                    // Buttons are disabled before the request starts, so another
                                    // action cannot be started while it runs.
                                    disableActionButtons();
                                    setProgressBarIndeterminateVisibility(true);
                                    showProgress(true);
                                    new AsyncTask<Long, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Long... params) {
                                            Long id = params[0];
                                            SearchApi.Builder builder = RequestHelper.configureRequest
                                                    (new SearchApi.Builder(t6.a_2.a(),
                                                            new b7.a_2(),
                                                            RequestInitializers.createInitializer()));
                                            builder.setApplicationName(MyApplication.currentTag);
                                            SearchApi service = builder.build();
                                            Log.i("Rou", "Removing offer Async: " + id);
                                            try {
                                                // An IOException is only logged, so onPostExecute
                                                // still shows the deleted message and closes the
                                                // screen.
                                                service.deleteOffer(id).execute();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            if (currentOffer.getType() == 600) {
                                                Toast.makeText(OfferDetailsActivity.this, "Group / event deleted!", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(OfferDetailsActivity.this, "Offer deleted!", Toast.LENGTH_LONG).show();
                                            }
                                            if (mainActivity != null) {
                                                mainActivity.resetList();
                                            }
                                            // Sets the last active time 150 ms into the future.
                                            MyApplication.lastActiveTime = AppHelper.nowMillis() + 150;
                                            finish();
                                        }

                                    }.execute(currentOffer.getKey().getId());
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
            // The mark option is added only for goods, free or promoted offers. Goods are labelled
            // SOLD and the rest UNAVAILABLE.
            if (isGoodsOffer() || isFreeOffer() || isPromoted()) {
                builder.setNeutralButton(isGoodsOffer() ? "Mark SOLD" : "Mark UNAVAILABLE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isGoodsOffer()) {
                            currentOffer.setSold(true);
                        } else {
                            currentOffer.setUnavailable(true);
                        }
                        AppHelper.updateOffer(currentOffer);
                        updateDetails();
                        Toast.makeText(hostActivity,
                                isGoodsOffer() ? "Offer marked as SOLD!" : "Offer marked as currently UNAVAILABLE!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            builder.show();
        }
    }

    // True when no account is loaded and the offer carries photo data
    private boolean hasPhotosToUpload() {
        if (isAccountLoaded() ||
                currentOffer.getPhotoData() == null || currentOffer.getPhotoData().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Display order of item condition names, starting with "Not Specified".
     */
    private java.util.List<String> conditionNames = new LinkedList<String>(Arrays.asList("Not Specified", "New (Brand New)",
            "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)",
            "Damaged or Not Working (For Parts)"));
    Long currentUserId2;
    UserProfile currentUser = null;
    String currentUserId = "";
    String draftTitle = "";


    /**
     * Each lookup is wrapped so that a button missing from the layout, which gives a null view,
     * does not stop the others from being disabled.
     */
    private void disableActionButtons() {
        try {
            (findViewById(R.id.button1)).setEnabled(false);
            (findViewById(R.id.deleteOfferButton)).setEnabled(false);
            (findViewById(R.id.renewButton)).setEnabled(false);
            (findViewById(R.id.addParticipantButton)).setEnabled(false);
            (findViewById(R.id.sendBillButton)).setEnabled(false);
            (findViewById(R.id.addBillButton)).setEnabled(false);
            (findViewById(R.id.showHideBidsButton)).setEnabled(false);
        } catch (Exception exc) {
        }
    }


    /**
     * The single button only closes the alert and takes no action.
     */
    final void showAlert(String title, String msg) {
        new AlertDialog.Builder(hostActivity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }


}
