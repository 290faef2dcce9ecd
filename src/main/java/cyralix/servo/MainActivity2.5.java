package cyralix.servo;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

import java.io.ByteArrayOutputStream;

import cyralix.offeria.R;
import mail.EmailMessage;
import app.model.UserProfile;
import offers.Offer;
import sync.MessageSync;
import sync.MessageSyncCallback;
import ui.HostActivity;
import ui.MessageDialog;

/**
 * Fragment that holds the category grid, the options page and the chat dialog. Most of its state
 * is static and shared by every instance.
 */
public class MainActivity2 extends Fragment implements AdListener {

    static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    static HostActivity activity;
    private static long savedTime;
    static int batch;
    private static String currentUserName;
    private static String memberName;
    private static Long currentUserId;
    static UserProfile currentUser;
    public static UserProfile anotherPersonsAccount;
    String filterText;
    public static boolean chatDialogOpen;
    public static MessagesFragment messagesFragment;
    private int[] layoutIds;
    private int[] channelButtonIds;
    private ListView listView;
    private AdLayout bannerAd;
    private AdLayout adLayout;
    private long startTime;
    private Dialog dialog;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean isSetUp;

    /**
     * Every filter change starts from MainActivity.resetFilters(), so only the category and the
     * photo flag set here carry over.
     */
    public void setCategoryFilter(int category, View view) {
        MainActivity.resetFilters();

        prefsEditor.putInt("category_filter", category);
        // Codes 400–499 are the goods grid: 400 from the goods button and 401–425 from the grid
        // tiles. Only these codes turn on only_with_photos.
        if (category >= 400 && category < 500)
            prefsEditor.putBoolean("only_with_photos", true);
        else
            prefsEditor.putBoolean("only_with_photos", false);
        prefsEditor.commit();

        Log.i("Rou", "Category=" + category);

        MyApplication.flagS = false;
        // Resetting lastTimestamp to 0 makes the refresh start over, not continue from the last
        // loaded offer.
        MyApplication.lastTimestamp = 0;
        // Notifications are enabled only for category 209. Any other category turns them off.
        if (category == 209) {
            MyApplication.notificationsEnabled = true;
        } else {
            MyApplication.notificationsEnabled = false;
        }

        refreshOffers();
    }

    public void loadAds() {
        // Ads load only when MyApplication.debugMode is set. setupAds is gated the same way.
        if (!MyApplication.debugMode) return;
        try {
            AdTargetingOptions adOptions = new AdTargetingOptions();
            bannerAd.loadAd(adOptions);
            adLayout.loadAd(adOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendNotification(String message, String recipients) {

        String[] recs = new String[]{
                recipients
        };

        // Stops at the first failed send, so any later recipients are skipped. Recipients are
        // lowercased before sending.
        for (int i = 0; i < recs.length; i++) {

            try {
                MailSender sender = new MailSender("notify.sender", MyApplication.currentTag, "YOUR_MAIL_PASSWORD");
                EmailMessage emailMessage = new EmailMessage();
                emailMessage.setSubject("Offeria Notification");
                emailMessage.setBody(message);
                emailMessage.setSender(MyApplication.currentTag);
                emailMessage.setRecipient(recs[i].toLowerCase());
                emailMessage.setUserId(currentUserId);
                emailMessage.setUserName(currentUserName);

                sender.sendEmail(emailMessage);
            } catch (Exception me) {
                Log.e("Rou", "error: " + me.getMessage(), me);
                return;
            }
        }
    }

    public void followUnfollowClicked(View v){
        if (isNotSignedIn()) {
            showSignInDialog("Please sign in to follow this person.  Would you like to sign in now?");
            return;
        }

        final long id = anotherPersonsAccount.getKey().getId();
        // Reloaded from prefs so the edit applies to the stored list, not the static copy.
        currentUser = Utils.loadAccountFromPrefs(prefs);//Re-load to be sure we have the most up to date version

        // The subscription string is a comma-led list in which ",id" means followed and ",-id"
        // means unfollowed, e.g. ",5,-7". The test for ",id" never matches ",-id", because the
        // minus sign sits between the comma and the digits.
        if (currentUser.getSubscribedPeople() != null && currentUser.getSubscribedPeople().contains("," + id)) {
            //Unfollow
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace("," + id, ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(",-" + id, ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople() + ",-" + id);
            Toast.makeText(activity, "You've unfollowed this person.", Toast.LENGTH_SHORT).show();
        } else {
            //Follow
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace("," + id, ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(",-" + id, ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople() + "," + id);
            Toast.makeText(activity, "You're following this person now.", Toast.LENGTH_SHORT).show();
        }
        Utils.saveAccountToPrefs(prefs, currentUser);
        Utils.saveAccount(currentUser, activity.getApplicationContext());

        Log.i("Rou", "SubscribedPeople: " + currentUser.getSubscribedPeople());

        String[] subscriptions = currentUser.getSubscribedPeople().split(",");
        long subId;
        String ids = "";
        int following = 0;
        // Only positive ids are counted. Unfollow markers parse as negative numbers, and
        // unparseable entries stay 0, so neither is counted.
        for (int i = 0; i < subscriptions.length; i++) {
            if (!subscriptions[i].isEmpty()) {
                subId = 0;
                try {
                    subId = Long.parseLong(subscriptions[i]);
                } catch (Exception e) {
                }
                if (subId > 0) {
                    ids += "," + subId;
                    following++;
                }
            }
        }
        Toast.makeText(activity, "You're following " + following + " people.", Toast.LENGTH_SHORT).show();
        final String finalIds = ids;

        // The full string, unfollow markers included, was already passed to saveAccount above.
        // After one second the in-memory account and prefs are overwritten with the positive ids
        // only.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentUser.setSubscribedPeople(finalIds);
                Utils.saveAccountToPrefs(prefs, currentUser);
                Log.i("Rou", "SubscribedPeople: " + currentUser.getSubscribedPeople());
            }
        }, 1000l);
    }

    protected void setupAds(View rootView) {
        if (!MyApplication.debugMode) return;

        AdRegistration.enableLogging(false);
        AdRegistration.enableTesting(false);

        bannerAd = (AdLayout) rootView.findViewById(R.id.adview);
        adLayout = (AdLayout) rootView.findViewById(R.id.adview1);

        try {
            AdRegistration.setAppKey(MyApplication.apiKey);
        } catch (Exception e) {
            Log.e("Amazon", "Exception thrown: " + e.toString());
            return;
        }
        loadAds();
    }

    public void setupCategoryButtons(View rootView) {

        layoutIds = new int[]{
                R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
                R.id.button11, R.id.button12, R.id.button13, R.id.button14, R.id.button15,
                R.id.button16, R.id.button17, R.id.button18, R.id.button19, R.id.button20,
                R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25
        };

        channelButtonIds = new int[]{
                R.id.button101, R.id.button102, R.id.button103, R.id.button104, R.id.button105,
                R.id.button106, R.id.button107, R.id.button108, R.id.button109, R.id.button110,
                R.id.button111, R.id.button112, R.id.button113, R.id.button114, R.id.button115,
                R.id.button116, R.id.button117
        };

        Button button;
        int i;
        for (i = 0; i < layoutIds.length; i++) {
            // Tile i maps to category i + 401, so button1 gives 401 and button25 gives 425.
            final int categoryCode = i + 401;
            ((LinearLayout) rootView.findViewById(layoutIds[i])).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setCategoryFilter(categoryCode, v);
                        }
                    }
            );
        }

        for (i = 0; i < channelButtonIds.length; i++) {
            // Channel tile i gets view id i + 101, giving 101–117, which matches the
            // button101–button117 order.
            final int viewId = i + 101;
            ((LinearLayout) rootView.findViewById(channelButtonIds[i])).setOnClickListener(
                    new InfoClickListener(this, viewId)
            );
        }

        button = (Button) rootView.findViewById(R.id.goods);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setCategoryFilter(400, v);
            }
        });

        button = (Button) rootView.findViewById(R.id.services);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setCategoryFilter(200, v);
            }
        });

        button = (Button) rootView.findViewById(R.id.channels);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setCategoryFilter(500, v);
            }
        });

        button = (Button) rootView.findViewById(R.id.SignInOut);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    public void refreshOptionsPage() {
        View rootView = getView();
        setupOptionsPage(rootView);
    }

    public void setupOptionsPage(View rootView) {

        // getView() returns null before the fragment's view is created or after it is destroyed,
        // so the page is left untouched then.
        if(rootView == null) {
            Log.e("Rou", "setup_options_page: rootView was null");
            return;
        }

        ((LinearLayout) rootView.findViewById(R.id.elelChat)).setVisibility(View.GONE);

        if (MyApplication.flagP) {
            ((LinearLayout) rootView.findViewById(R.id.elel1)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.elelButtons)).setVisibility(View.GONE);
            if (!Utils.isNullOrEmpty(currentUserName)) {
                ((LinearLayout) rootView.findViewById(R.id.elelSignIn)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) rootView.findViewById(R.id.elelSignIn)).setVisibility(View.VISIBLE);
            }

        } else {
            ((LinearLayout) rootView.findViewById(R.id.elel1)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.elelButtons)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.elelSignIn)).setVisibility(View.GONE);
        }

    }

    public void modifySearchCriteriaClicked(View view) {
        // Resets batch to 0 before the filter screen opens.
        batch = 0;

        Intent intent = new Intent(activity, FilterActivity.class);
        startActivity(intent);
    }

    public void showChatDialog2(final Offer offer) {

        Log.i("Rou", "Running ChatDialog.");

        // Without a user name the dialog is never built, and no read-marking or sync happens.
        if (Utils.isNullOrEmpty(currentUserName)) {
            //We don't allow chatting without signing in as some users may leave their chat
            //open while they are gone and others hop on their account.
            Log.w("Rou", "Not logged in in ChatDialog.");
            return;
        }

        dialog = new MessageDialog(activity);

        // Android requires this call before setContentView, so it must stay ahead of the inflate
        // loop.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//Dismiss the title bar

        chatDialogOpen = false;

        // Retry until the layout inflates; a leftover message fragment is removed after each failure
        while (!chatDialogOpen) {
            try {
                dialog.setContentView(R.layout.chat_dialog);
                chatDialogOpen = true;
                // The chat fragment is looked up through MainActivity.currentActivity's fragment
                // manager, not the dialog. It stays in the static field so the sync callback and
                // the dismiss listener can reach it.
                messagesFragment = (MessagesFragment) MainActivity.currentActivity.getFragmentManager().findFragmentById(R.id.msg_list);
            } catch (Exception e) {
                e.printStackTrace();

                FragmentManager fragmentManager = MainActivity.currentActivity.getFragmentManager();

                messagesFragment = (MessagesFragment) fragmentManager.findFragmentById(R.id.msg_list);
                if(messagesFragment != null)
                    fragmentManager.beginTransaction().remove(messagesFragment).commit();
            }
        }

        dialog.setTitle("Instant Messages");

        View titleTextView = dialog.findViewById(R.id.title);
        MainActivity.centerTextView((TextView) titleTextView);

        // Returning here leaves the dialog unshown and skips all later setup, including the
        // read-marking and the sync.
        if (dialog.findViewById(R.id.titleTextView) == null) {
            Log.e("Rou", "titleTextView in ChatDialog was not found!");
            return;
        }

        ImageView creatorImage = (ImageView) dialog.findViewById(R.id.creatorImage);
        Utils.loadAccountByName(prefs.getString("message_from_email", ""), creatorImage);

        // The offer panel is shown only when an offer is passed and the stored message_offer_id is
        // above 0. The arrow toggle below applies the same rule.
        if (offer != null && prefs.getLong("message_offer_id", 0) > 0)
            PlaceViewBinder.loadTicketImage((ImageView) dialog.findViewById(R.id.offerImage), offer.getImageKey().getId(), true);
        else
            dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);

        ((TextView) dialog.findViewById(R.id.titleTextView)).setText(prefs.getString("message_from_name", ""));
        ((TextView) dialog.findViewById(R.id.titleTextView2)).setText(Html.fromHtml("<font color = " + OfferDetailsActivity.v1 + ">Click here to see her/his profile.</font>"));
        if (offer != null) {
            ((TextView) dialog.findViewById(R.id.offerTitleTextView)).setText(Html.fromHtml("<b><font color=" + OfferDetailsActivity.w1 + ">" + offer.getTitle() + "</font></b>"));
            ((TextView) dialog.findViewById(R.id.offerTitleTextView2)).setText(Html.fromHtml("<font color = " + OfferDetailsActivity.v1 + ">Click here to see the details.</font><br>"));
        }

        dialog.findViewById(R.id.creatorLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile opens only if pendingRequests already holds the sender's email.
                // Otherwise an error toast is shown and the dialog stays open.
                if (MyApplication.pendingRequests.containsKey(prefs.getString("message_from_email", ""))) {
                    selectAnotherPersonsAccount(prefs.getString("message_from_email", ""));
                    dialog.dismiss();
                } else {
                    Toast.makeText(activity, "Sorry, an error occurred loading the account.", Toast.LENGTH_LONG).show();
                    Log.e("Rou", "Account not loaded for: " + prefs.getString("message_from_email", ""));
                }
            }
        });

        dialog.findViewById(R.id.offerLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (offer != null) {
                    // The offer and this fragment are handed to OfferDetailsActivity through
                    // static fields before it starts.
                    OfferDetailsActivity.p1 = offer;
                    OfferDetailsActivity.r1 = MainActivity2.this;
                    Intent intent = new Intent(activity, OfferDetailsActivity.class);
                    startActivity(intent);
                }
            }
        });

        dialog.findViewById(R.id.arrow_button).bringToFront();

        dialog.findViewById(R.id.arrow_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.findViewById(R.id.creatorLinearLayout).getVisibility() == View.VISIBLE) {
                    ((ImageButton) dialog.findViewById(R.id.arrow_button)).setImageResource(R.drawable.arrow_down_float);
                    dialog.findViewById(R.id.creatorLinearLayout).setVisibility(View.GONE);
                    dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
                } else {
                    ((ImageButton) dialog.findViewById(R.id.arrow_button)).setImageResource(R.drawable.arrow_up_float);
                    dialog.findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);
                    if (offer != null && prefs.getLong("message_offer_id", 0) > 0)
                        dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.VISIBLE);
                    else
                        dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
                }
            }
        });

        final ImageButton sendButton = (ImageButton) dialog.findViewById(R.id.send_btn);

        final ImageButton photoButton = (ImageButton) dialog.findViewById(R.id.photo_btn);

        // The window attributes are changed after show() so the dialog is stretched to fill the
        // screen.
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        final EditText sendText = (EditText) dialog.findViewById(R.id.msg_edit);

        // Clears any photo picked before this dialog, so it is not attached to the first message
        // here.
        MyApplication.bitmapList.clear();

        photoButton.setOnClickListener(new PhotoOptionsClickListener(this, photoButton));

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String message = sendText.getText().toString().trim();

                String image = "";

                // Only the first picked bitmap is sent, PNG-encoded and then Base64-encoded. "-1"
                // marks an encoding failure for the check below.
                if (MyApplication.bitmapList.size() > 0) {
                    try {
                        Bitmap bitmap = MyApplication.bitmapList.get(0);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        image = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        image = "-1";
                    }
                }

                Log.i("Rou", "imageStr.length()=" + image.length());
                Log.i("Rou", "imageStr=" + image);

                // If the image fails to encode, only the image is dropped. The text is still sent.
                if (image.equals("-1")) {
                    image = "";
                    Toast.makeText(activity, "An error occurred sending the image.", Toast.LENGTH_LONG).show();
                }

                // Nothing is sent when both the trimmed text and the image are empty.
                if (Utils.isNullOrEmpty(message) && image.isEmpty()) {
                    Toast.makeText(activity, "Message was empty!", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String imageData = image;

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Large images are sent as numbered chunks of 3000 characters; the text goes with the last one
                        if (imageData.length() > 3000) {
                            // Worked example: 7,500 characters gives total = 2, so three sends
                            // with headers "0/2:", "1/2:" and "2/2:", covering characters 0–2,999,
                            // 3,000–5,999 and 6,000–7,499. The loop runs while i <= total, so the
                            // header's total is the index of the final chunk, not the chunk count.
                            int total = (imageData.length() / 3000);
                            for (int i = 0; i <= total; i++) {
                                if ((i + 1) * 3000 >= imageData.length()) {
                                    MessageSender.sendMessage(message, i + "/" + total + ":" + imageData.substring(i * 3000), currentUser.getRegId(),
                                            prefs.getString("message_from_reg_id", ""), memberName,
                                            prefs.getString("message_from_name", ""), currentUserName,
                                            prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0));
                                } else {
                                    MessageSender.sendMessage("", i + "/" + total + ":" + imageData.substring(i * 3000, (i + 1) * 3000), currentUser.getRegId(),
                                            prefs.getString("message_from_reg_id", ""), memberName,
                                            prefs.getString("message_from_name", ""), currentUserName,
                                            prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0));
                                }
                                // Sends are spaced 100 ms apart. An interrupt is logged, and the
                                // remaining chunks are still sent.
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // An image of 3,000 characters or fewer goes in one send with the
                            // header "0/0:". With no image the image field is empty and carries no
                            // header.
                            MessageSender.sendMessage(message, imageData.isEmpty()? "" : "0/0:" + imageData, currentUser.getRegId(),
                                    prefs.getString("message_from_reg_id", ""), memberName,
                                    prefs.getString("message_from_name", ""), currentUserName,
                                    prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0));
                        }
                    }
                }).start();

                // The picker state is reset right away, while the send thread may still be
                // running. The thread uses only its own copies of the text and image.
                MyApplication.bitmapList.clear();
                photoButton.setImageResource(R.drawable.camera);
                setImageButtonWidth(photoButton, 50);

                sendText.setText("");
            }
        });

        MessageSender.sendMessageDetailed("", "", currentUser.getRegId(),
                prefs.getString("message_from_reg_id", ""), currentUser.getCreatorName(),
                prefs.getString("message_from_name", ""), currentUser.getName(),
                prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0),
                "", "true");

        // Marks the sender's profile as read in the local database. The email is passed as a bound
        // argument.
        SQLiteDatabase db = new DataProvider.DatabaseHelper(activity).getWritableDatabase();
        db.execSQL("update profile set is_unread = 0 where email = ?",
                new Object[]{prefs.getString("message_from_email", "")});
        db.close();

        MessageSync.sync(getActivity(), new MessageSyncCallback() {
            @Override
            public void onComplete(boolean success) {
                // The static field is read when the sync finishes, not when it starts. It may be
                // null by then if the dialog was dismissed.
                MessagesFragment fragment = messagesFragment;
                if (fragment != null)
                    fragment.refreshMessages();
            }
        });

        // On dismiss, the stored message and offer id are cleared, so a later dialog opened
        // without an offer hides the offer panel. Removing the msg_list fragment lets the next
        // setContentView inflate without a duplicate.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                MainActivity2.chatDialogOpen = false;
                MainActivity2.prefsEditor.putString("message_msg", "");
                MainActivity2.prefsEditor.putLong("message_offer_id", 0);
                MainActivity2.prefsEditor.commit();

                //Remove current messagesFragment from the Fragment Manager
                FragmentManager fragmentManager = MainActivity.currentActivity.getFragmentManager();
                MainActivity2.messagesFragment = (MessagesFragment) fragmentManager.findFragmentById(R.id.msg_list);
                if(MainActivity2.messagesFragment != null)
                    fragmentManager.beginTransaction().remove(MainActivity2.messagesFragment).commit();
            }


        });
    }
}
