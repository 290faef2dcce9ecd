/*
 * Lists the signed-in account's chat threads from the DataProvider table and opens a full-screen
 * chat dialog for a tapped thread. onCreate binds the static activity, prefs and account fields,
 * then loadChatList builds the rows, and OfferLoaderTask later fills in the offer titles and
 * chatOffers. onResume starts a poller thread that reloads the list on the UI thread whenever
 * MyApplication.chatsChanged is set; onPause stops it through the paused flag. Photos are taken or
 * picked through activities started with request codes 100 and 104, and their results land in
 * MyApplication.bitmapList for SendMessageListener to send. Thread details travel through the
 * "UserAccount" prefs, which SendChunksRunnable also reads.
 */
package cyralix.servo;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.model.UserProfile;
import base.HostActivity;
import base.MessageDialog;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import cyralix.offeria.R;
import sync.MessageSyncCallback;
import sync.MessageSync;
import offerapi.OffersClient;
import offers.Offer;
import offerdata.OfferList;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class ChatActivity extends HostActivity
        implements MessagesFragment.MessagesListener
{
    private Logger logger = Logger.getLogger(ChatActivity.class.getName());
    private int maxChatCount = 1000000;

    /**
     * Set to this in onCreate; static so the listener classes and AlertDialogs can reach the live
     * screen as ChatActivity.activity.
     */
    static HostActivity activity;
    private ViewGroup chatContainer;
    private long lastOfferId = 0;

    /**
     * Path of the last captured or picked image; empty means no photo. capturePhoto and the code
     * 104 result set it, and PickPhotoListener empties it.
     */
    String photoPath = "";
    /**
     * Null until showChatDialog2 runs. The results for codes 100 and 104 read the photo button
     * from it, so those results assume the dialog was built first.
     */
    private Dialog chatDialog = null;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * The "UserAccount" preferences, set in onCreate. Static so SendChunksRunnable can read
     * message_from_reg_id, which the row click handler stores.
     */
    static SharedPreferences prefs;

    // Offer id shown in each chat row.
    Map<ViewGroup, Long> offerTitleViews = new HashMap<ViewGroup, Long>();

    /**
     * Written on the UI thread in onPause/onResume and read by the poller thread, hence volatile.
     */
    private volatile boolean paused = false;
    /** The polling thread of the latest resume; an older one stops once another is here. */
    private volatile Thread poller;

    /**
     * Reset in onCreate and stamped by the poller each time it reloads the chat list.
     */
    private static long lastResumeTime = 0;
    private static long lastPauseTime = 0;

    /**
     * Reset to 0 in onCreate and before opening the filter screen.
     */
    static int searchPage = 0;
    /**
     * When not null, the contact result (code 110) writes the chosen contact's email into this
     * field.
     */
    static EditText messageEdit;

    /**
     * Shared tracker: started in onCreate and onResume, stopped in onPause.
     */
    private static LocationProvider locationTracker = LocationProvider.getInstance();

    /**
     * Empty until loadAccountState runs. myEmail decides which chat rows are shown and gates
     * showChatDialog2.
     */
    static String myEmail = "", myFullName = "";
    private static String myDisplayName = "";
    private static boolean myVerified = false;
    /**
     * A value of 0 or null counts as signed out in isSignedOut.
     */
    static Long myId = 0L;
    private static Float myRating = 0F;
    private static Long myOfferCount = 0L;
    static UserProfile myAccount = null;

    /**
     * Set by openAccountProfile from MyApplication.pendingRequests before MainActivity is
     * restarted.
     */
    public static UserProfile otherAccount = null;

    /**
     * Doubles as the loop flag in showChatDialog2: false while the dialog layout is still being
     * set, true once it is set, false again on dismiss.
     */
    public static boolean dialogOpen = false;

    // Chat fragment.
    public static MessagesFragment messagesFragment = null;

    private static CharSequence notSignedInMessage = "You are not signed in currently.\n" +
            "Please press the \"Sign In\" button.";

    private static boolean adShown = false;

    /**
     * Created by AdLoaderRunnable and made visible by AdLoadListener; each banner load replaces
     * it.
     */
    AdView adView;
    private static boolean adLoaded = false;
    private static int adRetryCount = 0;

    private static boolean resumed = false;

    static String pendingText = "";

    /**
     * Static list, cleared in onCreate so a new screen starts without offers from before.
     */
    static List<Offer> offers = new ArrayList<>();
    /**
     * Filled by OfferLoaderTask. A row tapped before the task succeeds finds no offer here and
     * opens the dialog without the offer section.
     */
    private List<Offer> chatOffers = new ArrayList<>();

    public void showIFollowClicked(View v)
    {

    }

    public void showMyFollowersClicked(View v)
    {

    }

    /**
     * Shows a yes/no prompt, falling back to the default text when the message is empty. Nothing
     * is shown while the activity is finishing. "Yes" calls onSignInRequested on
     * MainActivity.currentActivity, which must then be a MainActivity.
     */
    private void showSignInPrompt(String message)
    {
        if (AppHelper.isNullOrEmpty(message))
        {
            message = "Please sign in first.  Would you like to sign in now?";
        }

        if (!activity.isFinishing())
        {
            new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.warning))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ((MainActivity) MainActivity.currentActivity).onSignInRequested();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing
                        }
                    })
                    .show();
        }
    }

    // Launches the image picker when the user clicks the "Choose Photo" button.
    final void launchImagePicker(View view)
    {
        // Only the storage permission is checked, while both camera and storage are requested
        // (code 220). In that case the method returns without launching; the picker starts only on
        // a call made once the permission is granted.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            final String[] requiredPermissions = new String[]
                    { Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(activity,
                    requiredPermissions, 220);
        } else
        {
            // Runtime permissions granted, start the Activity.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try
            {
                // The chosen image comes back to onActivityResult under code 104. The Throwable
                // catch covers the case of no app handling ACTION_GET_CONTENT.
                startActivityForResult(intent, 104);
            } catch (Throwable e)
            {
                Log.e("Rou", e.toString(), e);
            }
        }
    }

    final void capturePhoto(View menuItemView, Bitmap bitmapImage,
                            boolean launchCustomCam)
    {
        // Both permissions must be granted; otherwise both are requested and nothing is captured
        // on this call.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            final String[] requiredPermissions = new String[]
                    { Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(activity,
                    requiredPermissions, 220);
        } else
        {
            final File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // The ownerOnly argument false widens read/write to everyone on the public Pictures
            // directory.
            mediaStorageDir.setWritable(true, false);
            mediaStorageDir.setReadable(true, false);

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists())
            {
                // If the directory can't be created, an error dialog is shown and no photo path is
                // set.
                if (!mediaStorageDir.mkdirs())
                {
                    Log.d("MyCameraApp", "failed to create directory");
                    new AlertDialog.Builder(menuItemView.getContext())
                            .setTitle("Error")
                            .setMessage("Unable to save image!")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .show();
                    return;
                }
            }

            // fileUri is to specify where to save the image
            Uri fileUri;
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US).format(new Date());

            // The name is "servo_" plus a yyyyMMdd_HHmmss stamp in Locale.US, so two captures
            // within the same second get the same path.
            photoPath = mediaStorageDir.getPath() + File.separator +
                    "servo_" + timeStamp + ".jpg";

            Log.i("Rou", "Saving image: " +
                    photoPath);

            final File mediaFile = new File(photoPath);
            fileUri = Uri.fromFile(mediaFile);

            // The target URI, a one-photo limit and a max dimension of 200 are passed to
            // CustomCameraSeriesActivity as extras.
            final Intent intent = new Intent(activity,
                    CustomCameraSeriesActivity.class);
            intent.putExtra("imageUri", fileUri);
            int maxAllowedImages = 1;
            intent.putExtra("maxAllowedPhotos", maxAllowedImages);
            intent.putExtra("maxDimension", 200);

            // Emptied so that the code 100 result can take the new photo from index 0.
            MyApplication.bitmapList.clear();

            // With no bitmap, the camera activity is started and its result comes back as code
            // 100. With a bitmap, it is written as a PNG to mediaFile and no activity is started.
            if (bitmapImage == null)
            {
                try
                {
                    startActivityForResult(intent,
                            100);
                } catch (Throwable e)
                {
                    Log.e("Rou", e.toString(), e);
                    // If the camera activity can't be started, the user is asked to restart the
                    // chat.
                    Toast.makeText(activity,
                            "Sorry, please restart chat.",
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                try
                {
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    bitmapImage.compress(Bitmap.CompressFormat.PNG,
                            100, fos);
                    fos.close();
                } catch (Throwable e)
                {
                    Log.e("Rou", e.toString(), e);
                }
            }
        }
    }

    /**
     * Linear scan of chatOffers by key id. equals compares the boxed Long values. Returns null
     * when the id is absent or the offers haven't loaded.
     */
    private Offer findChatOffer(Long offerId)
    {
        for (Offer offer : chatOffers)
        {
            if (offer.getKey().getId().equals(
                    offerId))
            {
                return offer;
            }
        }

        return null;
    }

    /**
     * The ad width is the screen width in dp. For example, 1080 px at density 2.75 gives 392.7,
     * which the int cast truncates to 392.
     */
    final AdSize buildAdSize()
    {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.
                getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The int cast drops the fraction, so the banner is never wider than the screen.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * numNew receives the is_unread column from loadChatList, and offerId values of 0 or below
     * mean the thread has no offer.
     */
    private void addChatRow(final String name, final String email, final String regId,
                            final long offerId, final long lastTimestamp,
                            final int count, final int oddOrEven, final int numNew)
    {
        // Create a chat item here.
        final ViewGroup row = (ViewGroup) LayoutInflater.from(activity)
                .inflate(R.layout.list_item_chat,
                chatContainer, false);

        // oddOrEven is row % 2 from loadChatList, so shown rows alternate between the two
        // background colors.
        if (oddOrEven == 1)
        {
            row.setBackgroundColor(-2822660);
        } else
        {
            row.setBackgroundColor(-3742977);
        }

        AppHelper.loadAccountByName(email,
                (ImageView) row.findViewById(R.id.creatorImage));

        // Rows with an offer are registered in offerTitleViews so OfferLoaderTask can find them by
        // id later.
        if (offerId <= 0)
        {
            row.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
        } else
        {
            // The offer title is filled in when OfferLoaderTask finishes.
            offerTitleViews.put(row, offerId);
        }

        ((TextView) row.findViewById(R.id.account1)).setText(name);

        final String countStr = count + " total message(s)";
        String info = countStr;

        // With unread messages the info line turns bold blue. For example, numNew 1 and count 5
        // give "1 new message(s), 5 total" instead of "5 total message(s)".
        if (numNew > 0)
        {
            info = "<font color=\"blue\"><b>" + numNew + " new message(s), " + count + " total</b></font>";
        }

        final String msgStr = info + "<br>" +
                "Last message: " + AppHelper.formatTimeAgo(lastTimestamp, false);

        ((TextView) row.findViewById(R.id.account2)).setText(Html.fromHtml(msgStr));

        ((TextView) row.findViewById(R.id.account1)).setTypeface(null, Typeface.BOLD);
        ((TextView) row.findViewById(R.id.account1)).setTextColor(Color.parseColor("#00006A"));

        // Confirming a delete removes the row and deletes every DataProvider row with that email,
        // whatever my_email it has. The empty view returns when the last row goes.
        row.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //  Confirm we want to remove the chat thread
                new AlertDialog.Builder(
                        v.getContext()).setTitle("Delete Confirmation")
                        .setMessage("Are you sure you want to delete this chat thread with " + name + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                chatContainer.removeView(row);
                                activity.getApplicationContext().getContentResolver().delete(DataProvider.getContentUri(),
                                        "email = ?",
                                        new String[]{email});

                                if (chatContainer.getChildCount() == 0)
                                {
                                    activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                }
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing
                    }
                }).show();
            }
        });

        // Tapping a row stores the thread's name, reg id, email and offer id with a synchronous
        // commit, because showChatDialog2 and SendChunksRunnable read them back from prefs. The
        // chat list is then rebuilt.
        row.findViewById(R.id.chatListItemLL).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                prefsEditor.putString("message_msg", "showChatDialog()");
                prefsEditor.putString("message_from_name", name);
                prefsEditor.putString("message_from_reg_id", regId);
                prefsEditor.putString("message_from_email", email);
                prefsEditor.putLong("message_offer_id", offerId);
                prefsEditor.commit();
                Log.e("Rou", "offerId is: " + offerId);

                // findChatOffer may return null here; showChatDialog2 then falls back to the
                // stored message_offer_id and hides the offer section.
                showChatDialog2(findChatOffer(offerId), name, email);
                loadChatList();
            }
        });

        // To add at bottom, do chatContainer.addView(row), top
        // would be chatContainer.addView(row, 0).
        chatContainer.addView(row, 0);
    }

    private void loadChatList()
    {
        // A signed-out user only gets the sign-in prompt with its default text; the list is left
        // untouched.
        if (isSignedOut())
        {
            showSignInPrompt("");
            return;
        }

        Log.i("Rou", "ChatActivity init_chats()");

        // New messages set MyApplication.chatsChanged, on which the poll rebuilds the list.
        MessageSync.sync(activity, new MessageSyncCallback()
        {
            @Override
            public void onComplete(boolean success)
            {
            }
        });

        final LinearLayout elelChat = (LinearLayout) activity.findViewById(R.id.elelChat);
        elelChat.setVisibility(View.VISIBLE);

        // The list is rebuilt from scratch on each call.
        chatContainer.removeAllViews();

        final List<Long> chatOfferIds = new ArrayList<Long>();

        // Retrieve all profiles in the profile SQLite table and create views for each.
        String[] mProjection =
                {
                        "*"
                };

        final String[] mSelectionArgs = new String[0];
        String mSelectionClause = "";
        // With no selection every row is returned, oldest first. Each row is inserted at index 0,
        // so the most recent thread ends up on top.
        String orderBy = "last_timestamp ASC";

        final Cursor cursor = activity.getApplicationContext().getContentResolver().
                query(
                        DataProvider.getContentUri(),    // The content URI of the profile table
                        mProjection,                        // The columns to return for each row
                        mSelectionClause,                   // No selection
                        mSelectionArgs,                    // No selection arguments
                        orderBy);                           // The sort order for the returned rows

        // A null cursor leaves the list empty, and the empty view is shown below.
        if (cursor != null)
        {
            Log.i("Rou", "profile table has " +
                    cursor.getCount() + " records.");

            if (cursor.moveToFirst())
            {
                // Counts only the rows actually shown, so the striping alternates among visible
                // threads. The first shown row gets 1, then 0, 1, and so on.
                int row = 0;

                do
                {
                    final int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                    final String name = cursor.getString(cursor.getColumnIndex("name"));
                    final String email = cursor.getString(cursor.getColumnIndex("email"));
                    final String myEmail = cursor.getString(cursor.getColumnIndex("my_email"));
                    final String regId = cursor.getString(cursor.getColumnIndex("reg_id"));
                    final long offerId = cursor.getLong(cursor.getColumnIndex("offer_id"));
                    final long timestamp = cursor.getLong(cursor.getColumnIndex("last_timestamp"));
                    final int count = cursor.getInt(cursor.getColumnIndex("count"));
                    final short unread = cursor.getShort(cursor.getColumnIndex("is_unread"));

                    Log.i("Rou", "Chat " + chatId + ": " + name + ", " +
                            email + ", " + myEmail + ", " + offerId +
                            " ----- " + regId);

                    // Only show threads of the signed-in account with someone else, and collect their offer ids.
                    if (!ChatActivity.myEmail.equals(email) &&
                            ChatActivity.myEmail.equals(myEmail))
                    {
                        // The counter is raised before the call, so the first shown row passes 1 %
                        // 2 = 1.
                        row++;
                        addChatRow(name, email, regId, offerId, timestamp,
                                count, row % 2, unread);

                        // Only positive ids are sent to the server. The same offer id can appear
                        // more than once when several threads share an offer.
                        if (offerId > 0)
                        {
                            chatOfferIds.add(offerId);
                        }
                    }
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        // The offer lookup runs asynchronously; until it ends, rows show their layout's
        // placeholder offer text.
        if (!chatOfferIds.isEmpty())
        {
            new OfferLoaderTask().execute(chatOfferIds);
        }

        // Toggles the "empty" view by whether any row was added.
        if (chatContainer.getChildCount() > 0)
        {
            activity.findViewById(R.id.empty).setVisibility(View.GONE);
        } else
        {
            activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    private void loadAdBanner()
    {
        Log.i("Rou", "In loadAdMobBanner()");
        final LinearLayout adsLinearLayout = (LinearLayout)
                findViewById(R.id.adsLinearLayout);

        // Posting runs AdLoaderRunnable on the UI thread through the layout's queue. Both onResume
        // and the ad SDK's init callback call this method, and each run builds a new AdView.
        adsLinearLayout.post(new AdLoaderRunnable(this,
                adsLinearLayout));
    }

    /**
     * Converts dp to pixels before applying. For example, 50 dp at density 2 gives 100 px. Only
     * the width changes; the height keeps its layout value.
     */
    final void resizeButton(ImageButton btn, int size)
    {
        // Convert the dps to pixels, based on density scale
        size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                size,
                getResources().
                        getDisplayMetrics());

        // Apply the size.
        ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
        layoutParams.width = size;

        // Without requestLayout the new width would not take effect until something else triggered
        // a layout pass.
        btn.requestLayout();
    }

    // Shows or hides the progress spinner.
    private void showProgress(final boolean show)
    {
        // Sets both the action bar's indeterminate indicator and the progress_spinner view.
        activity.setSupportProgressBarIndeterminateVisibility(show);

        final ProgressBar mProgressView = (ProgressBar)
                findViewById(R.id.progress_spinner);

        if (show)
        {
            mProgressView.setVisibility(View.VISIBLE);
        } else
        {
            mProgressView.setVisibility(View.GONE);
        }
    }

    public void modifySearchCriteriaClicked(View v)
    {
        // Resetting the page makes the filtered search start from its first page.
        searchPage = 0;
        final Intent filterActivity = new Intent(activity, FilterActivity.class);

        try
        {
            startActivity(filterActivity);
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
    }

    /**
     * Opens MainActivity filtered to one person's offers. The account must already be in
     * MyApplication.pendingRequests; otherwise only a log line is written. The filter travels through
     * prefs and MyApplication flags. The running MainActivity is finished and a new one is
     * started.
     */
    final void openAccountProfile(String anotherPersonsEmailStr)
    {
        otherAccount = MyApplication.pendingRequests.get(
                anotherPersonsEmailStr);

        if (otherAccount == null)
        {
            Log.e("Rou", "anotherPersonsAccountObject was null");
            return;
        }

        // Filters are reset before the one-person filter is written to prefs, so no earlier filter
        // stays combined with it.
        MainActivity.resetFilters();
        MainActivity2.anotherPersonsAccount = otherAccount;

        prefsEditor.putBoolean("only_another_persons_activity", true);
        prefsEditor.putBoolean("only_with_photos", false);
        prefsEditor.putString("another_persons_name", otherAccount.getName());
        prefsEditor.putLong("another_persons_account", otherAccount.getKey().getId());
        prefsEditor.commit();

        MyApplication.flagP = true;
        MyApplication.flagS = false;
        MyApplication.chatsChanged = false;
        MyApplication.flagR = false;
        MyApplication.flagR = false;
        MyApplication.flagQ = false;
        // lastActiveTime is set 50 ms ahead of the current time.
        MyApplication.lastActiveTime = AppHelper.nowMillis() + 50;

        try
        {
            // The poller in onResume calls checkLocationForPosting on every tick within 2000 ms
            // after lastBackTime, so stamping it opens that window.
            MainActivity.lastBackTime = AppHelper.nowMillis();

            // Close the MainActivity.
            MainActivity.currentActivity.finish();
        } catch (Throwable e)
        {
            // If MainActivity.currentActivity is null or finish fails, the error is only logged
            // and the new MainActivity is still started.
            Log.e("Rou", e.toString(), e);
        }

        // Open up Main Activity
        final Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);

        MyApplication.openedMainActivity = true;
    }

    public void showChatDialog2(final Offer offer, final String name,
                                final String email)
    {
        Log.i("Rou", "Running ChatDialog in ChatActivity: " +
                email + " " + name);

        // No dialog is built without a signed-in email.
        if (AppHelper.isNullOrEmpty(myEmail))
        {
            Log.w("Rou", "Not logged in in ChatDialog.");
            return;
        }

        // The fallback offer id is the one the row click stored; a known offer overrides it. For
        // example, a null offer with a stored 42 uses 42, and an offer keyed 57 uses 57.
        long offerId = prefs.getLong("message_offer_id", 0);

        if (offer != null)
        {
            offerId = offer.getKey().getId();
        }

        chatDialog = new MessageDialog(activity);

        // The dialog has no title bar.
        chatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Reset so the loop below runs at least once.
        dialogOpen = false;

        // Retry until the layout is set, removing any leftover messages fragment on failure.
        while (!dialogOpen)
        {
            try
            {
                // Each failed attempt removes every fragment still registered under msg_list
                // before the layout is set again.
                chatDialog.setContentView(R.layout.chat_dialog);
                dialogOpen = true;

                messagesFragment = (MessagesFragment) activity.getFragmentManager().
                        findFragmentById(R.id.msg_list);
            } catch (Throwable e)
            {
                Log.e("Rou", e.toString(), e);

                final FragmentManager fragManager = activity.getFragmentManager();

                messagesFragment = (MessagesFragment) fragManager.
                        findFragmentById(R.id.msg_list);

                while (messagesFragment != null)
                {
                    Log.e("Rou", "fucking fragment is not null");
                    fragManager.beginTransaction().remove(messagesFragment).commit();
                    // executePendingTransactions applies the removal at once, so the next
                    // findFragmentById no longer sees the removed fragment.
                    fragManager.executePendingTransactions();

                    messagesFragment = (MessagesFragment) fragManager.
                            findFragmentById(R.id.msg_list);
                }
            }
        }

        // The title is set, and the title view is centred through MainActivity.centerTextView.
        chatDialog.setTitle("Instant Messages");

        MainActivity.centerTextView((TextView) chatDialog.findViewById(R.id.title));

        // Stop if the dialog layout is missing its views.
        if (chatDialog.findViewById(R.id.titleTextView) == null)
        {
            Log.e("Rou", "titleTextView in ChatDialog was not found!");
            return;
        }

        // Set the image.
        AppHelper.
                loadAccountByName(email,
                        (ImageView) chatDialog.
                        findViewById(R.id.creatorImage));

        // Without an offer the offer section stays hidden; with one, its ticket image is loaded by
        // id.
        if (offer == null)
        {
            chatDialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
        } else
        {
            PlaceViewBinder.loadTicketImage(
                    (ImageView) chatDialog.findViewById(R.id.offerImage),
                    offer.getKey().getId(), true);
        }

        ((TextView) chatDialog.findViewById(R.id.titleTextView)).setText(name);

        ((TextView) chatDialog.findViewById(R.id.titleTextView2)).setText(Html.fromHtml("<font color = " +
                OfferDetailsActivity.accentColor + ">Click here to see her/his profile or to rate them.</font>"));

        if (offer != null)
        {
            // And the title.
            ((TextView) chatDialog.findViewById(R.id.offerTitleTextView)).
                    setText(Html.fromHtml("<b><font color=" + OfferDetailsActivity.highlightColor + ">" +
                            offer.getTitle() + "</font></b>"));

            ((TextView) chatDialog.findViewById(R.id.offerTitleTextView2)).setText(Html.fromHtml("<font color = " +
                    OfferDetailsActivity.accentColor + ">Click here to see the details.</font><br>"));
        }

        // Tapping the person's area opens the Interact dialog for viewing their profile or rating
        // them.
        chatDialog.findViewById(R.id.creatorLinearLayout).setOnClickListener(new InteractClickListener(this,
                email, offer));

        // Opens OfferDetailsActivity by handing over the offer through its static currentOffer; a
        // tap does nothing when offer is null.
        chatDialog.findViewById(R.id.offerLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (offer != null)
                {
                    OfferDetailsActivity.currentOffer = offer;
                    final Intent offerDetailsActivity = new Intent(activity, OfferDetailsActivity.class);
                    startActivity(offerDetailsActivity);
                    MyApplication.openedOfferDetails = true;
                }
            }
        });

        // Raised above its siblings so it stays tappable over the header views.
        chatDialog.findViewById(R.id.arrow_button).bringToFront();

        chatDialog.findViewById(R.id.arrow_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Collapsing hides both header sections. Expanding shows the person's section, and
                // the offer section only when an offer exists.
                if (chatDialog.findViewById(R.id.creatorLinearLayout).getVisibility() == View.VISIBLE)
                {
                    ((ImageButton) chatDialog.findViewById(R.id.arrow_button)).
                            setImageResource(R.drawable.arrow_down_float);
                    chatDialog.findViewById(R.id.creatorLinearLayout).setVisibility(View.GONE);
                    chatDialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
                } else
                {
                    ((ImageButton) chatDialog.findViewById(R.id.arrow_button)).
                            setImageResource(R.drawable.arrow_up_float);
                    chatDialog.findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);

                    if (offer == null)
                    {
                        chatDialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
                    } else
                    {
                        chatDialog.findViewById(R.id.offerLinearLayout).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        final ImageButton send_btn = (ImageButton) chatDialog.findViewById(R.id.send_btn);
        final ImageButton photoButton = (ImageButton) chatDialog.findViewById(R.id.photo_btn);

        // The window attributes are changed after show so the dialog fills the screen in both
        // directions.
        chatDialog.show();

        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(chatDialog.getWindow().getAttributes());

        dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        chatDialog.getWindow().setAttributes(dialogParams);

        final EditText inputMessage = (EditText)
                chatDialog.findViewById(R.id.msg_edit);

        // Emptied so that no photo from an earlier chat is sent in this one.
        MyApplication.bitmapList.clear();

        // Attach a click listener to the photo button
        photoButton.setOnClickListener(new PhotoButtonListener(this,
                photoButton));

        // Attach a click listener to the send button.
        send_btn.setOnClickListener(new SendMessageListener(this,
                inputMessage, name, email, offerId, photoButton));

        // Clear the number of unread message readings for this account.
        MessageSender.sendMessageDetailed("", "",
                ChatActivity.myAccount.getRegId(), prefs.getString("message_from_reg_id", ""),
                ChatActivity.myAccount.getCreatorName(), name,
                ChatActivity.myAccount.getName(), email,
                offerId, "", "true");

        // Marks every thread with this email as read in the local table, matching the read receipt
        // just sent.
        SQLiteDatabase database = new DataProvider.DatabaseHelper(activity)
                .getWritableDatabase();

        database.execSQL("update profile set is_unread = 0 where email = ?",
                new Object[]{email});

        database.close();

        // After the sync ends, the message list refreshes if the fragment is still present.
        MessageSync.sync(activity, new MessageSyncCallback()
        {
            @Override
            public void onComplete(boolean success)
            {
                if (messagesFragment != null)
                {
                    messagesFragment.refreshMessages();
                }
            }
        });

        // This fires when the ChatDialog closes.
        chatDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                // Dismissing resets dialogOpen and clears the stored message and offer id. It then
                // removes the msg_list fragment, so the next showChatDialog2 starts without it.
                ChatActivity.dialogOpen = false;

                prefsEditor.putString("message_msg", "");
                prefsEditor.putLong("message_offer_id", 0);
                prefsEditor.commit();

                // Remove the messages fragment if it is still there.
                final FragmentManager fragManager = activity.getFragmentManager();

                messagesFragment = (MessagesFragment) fragManager.
                        findFragmentById(R.id.msg_list);

                if (messagesFragment != null)
                {
                    fragManager.beginTransaction().remove(messagesFragment).commit();
                }
            }
        });
    }

    private boolean isSignedOut()
    {
        // Signed out means no id, an id of 0, or an empty full name. For example, myId 0L gives
        // true even with a name set.
        return (myId == null || myId.equals(0L) ||
                AppHelper.isNullOrEmpty(myFullName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // MainActivity.currentActivity must be a MainActivity here, or the cast throws.
            case R.id.menuAddOffer:
                ((MainActivity) MainActivity.currentActivity).
                        createOfferClicked(
                                (Button) activity.findViewById(
                                        R.id.MyAccount));

                return true;

            case R.id.menuChatList:
                loadChatList();
                return true;

            // Refresh only empties the four MyApplication caches, each when not null; it doesn't
            // reload the chat list.
            case R.id.menuRefresh:
                if (MyApplication.bitmapCacheById != null)
                {
                    MyApplication.bitmapCacheById.clear();
                }

                if (MyApplication.bitmapCacheByUrl != null)
                {
                    MyApplication.bitmapCacheByUrl.clear();
                }

                if (MyApplication.pendingIds != null)
                {
                    MyApplication.pendingIds.clear();
                }

                if (MyApplication.pendingRequests != null)
                {
                    MyApplication.pendingRequests.clear();
                }

                return true;

            case R.id.menuSearchFilter: // Search filter for list and map.
                modifySearchCriteriaClicked(null);
                return true;

            case R.id.menuAbout:
                Intent viewCustomHTMLActivity = new Intent(activity,
                        CrossfadeActivity.class);
                startActivity(viewCustomHTMLActivity);
                return true;

            case R.id.menuPrivacyPolicy:
                final Intent myIntent = new Intent(activity,
                        ScreenSlideActivity.class);
                startActivity(myIntent);
                return true;

            case R.id.menuShareApp:
                MainActivity.shareApp();
                return true;

            case R.id.menuReviewApp:
                MainActivity.showRateAppDialog();
                return true;

            // Unhandled items still return true, so the menu tap is consumed.
            case R.id.menuPeopleFollowingMe:
                // TODO: Implement me!
                return true;

            case R.id.menuPeopleIFollow:
                showIFollowClicked(null);
                return true;

            case R.id.menuFindPeople:
                // TODO: Implement me!
                return true;

            case R.id.menuHelp:
                // TODO: Implement me!
                return true;

            // The action bar's Up arrow is routed through onBackPressed.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);

        String contactEmail = "";

        // A contact was picked: put its email into the message field.
        if (requestCode == 110 && resultCode == RESULT_OK)
        {
            // Code 110 returns a contact. A null data Intent throws inside the try, and the
            // Throwable catch leaves contactEmail empty.
            Cursor cursor = null;

            try
            {
                final Uri contactUri = data.getData();
                final String[] projection = {"display_name", "data1"};
                cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    final int nameIndex = cursor.getColumnIndex("display_name");
                    // The "data1" column is read as the email.
                    contactEmail = cursor.getString(cursor.getColumnIndex("data1"));
                    Log.i("Rou", "Got email: " + contactEmail + " for " + cursor.getString(nameIndex));
                }
            } catch (Throwable e)
            {
                Log.e("Rou", "Failed to get email data", e);
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }

                // The finally block runs on success and failure alike, so the message field is
                // overwritten even with an empty email, and the toast appears in that case.
                Log.i("Rou", "contact email: " + contactEmail);

                if (messageEdit != null)
                {
                    messageEdit.setText(contactEmail);
                }

                if (contactEmail.length() == 0)
                {
                    Toast.makeText(activity, "No Email for Selected Contact",
                            Toast.LENGTH_LONG).show();
                }
            }

            // Returning here keeps a contact result from reaching the photo branches below.
            return;
        }

        // A photo was taken with the camera.
        if (requestCode == 100)
        {
            // Code 100 comes from capturePhoto's camera activity.
            final ImageButton photoButton = (ImageButton) chatDialog.findViewById(R.id.photo_btn);

            // On success the button shows the new photo and grows to 100 dp; on cancel or failure
            // it shrinks back to 50 dp.
            if (resultCode == RESULT_OK)
            {
                Log.i("Rou", "Image captured and saved to fileUri specified in the Intent");
                Log.i("Rou", "data: " + data);
                // The camera activity is expected to have put the photo into MyApplication.bitmapList,
                // which capturePhoto emptied beforehand.
                photoButton.setImageBitmap(MyApplication.bitmapList.get(0));
                resizeButton(photoButton, 100);
            } else
            {
                resizeButton(photoButton, 50);
            }
        }

        // A photo was chosen from the gallery.
        if (requestCode == 104)
        {
            // Code 104 comes from launchImagePicker. PathUtils.getPath is tried first, with
            // getPathFallback when it returns null or an empty string.
            if (data != null)
            {
                final Uri imageUri = data.getData();

                if (imageUri != null)
                {
                    try
                    {
                        final String path = PathUtils.getPath(activity, imageUri);
                        photoPath = path;

                        if (path == null || path.isEmpty())
                        {
                            photoPath = PathUtils.getPathFallback(activity, imageUri);
                        }
                    } catch (Throwable e)
                    {
                        Log.e("Rou", e.toString(), e);
                        Log.e("Rou", e.toString(), e);
                    }
                }

                Log.i("Rou", "Image selected as fileUri specified in the Intent:  " + photoPath);
            }

            // When data is null, photoPath keeps whatever value it had before this result.
            final String path = photoPath;

            if (path != null && !path.isEmpty())
            {
                final ImageView imageView = (ImageView) chatDialog.findViewById(R.id.imageView1);

                if (imageView != null)
                {
                    imageView.setVisibility(View.VISIBLE);
                }

                final File file = new File(photoPath);

                // The image is added only if the file exists and decodes at a max dimension of
                // 200. The button shows index 0, which PickPhotoListener emptied before launching
                // the picker.
                if (file.exists())
                {
                    Log.i("Rou", "onActivityResult received image: " + file.getAbsolutePath());
                    file.setReadable(true, false);
                    final Bitmap bitmap = MainActivity.decodeScaledBitmap(file.getAbsolutePath(), 200);

                    if (bitmap != null)
                    {
                        MyApplication.bitmapList.add(bitmap);
                        final ImageButton photoButton = (ImageButton) chatDialog.findViewById(R.id.photo_btn);
                        photoButton.setImageBitmap(MyApplication.bitmapList.get(0));
                        resizeButton(photoButton, 100);
                        // Returning skips the failure toast and reset below.
                        return;
                    }
                }
            }

            // Any path, file or decode failure ends here: the button shrinks to 50 dp and
            // photoPath is cleared.
            Toast.makeText(activity, "Image path was empty!", Toast.LENGTH_LONG).show();
            resizeButton((ImageButton) chatDialog.findViewById(R.id.photo_btn), 50);
            photoPath = "";
        }
    }

    @Override
    public void onBackPressed()
    {
        // The flag is cleared on first use, so only the next back press returns to offer details.
        if (MyApplication.returnToOfferDetails)
        {
            MyApplication.returnToOfferDetails = false;
            Intent myIntent = new Intent(activity, OfferDetailsActivity.class);
            // The flag is set on the OfferDetailsActivity intent rather than a fresh task.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(myIntent);
        } else
        {
            // Go back to the main screen.
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // super.onBackPressed finishes this screen after the target activity has been started.
        super.onBackPressed();
    }

    /**
     * The destroy method.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The pause method.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // The app is marked paused first, then location updates stop, and any failure there is
        // only logged.
        MyApplication.markActivityPaused();

        try
        {
            locationTracker.stopLocationUpdates();
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }

        // The poller sees this on its next check, up to about 200 ms later, so one more UI update
        // may still run.
        paused = true;
    }

    /**
     * The resume method.
     */
    @Override
    public void onResume()
    {
        Log.i("Rou", "ChatActivity onResume() called");

        // The first start happens only with fine location granted; the second call further down
        // runs whatever the permission state, with any Throwable only logged.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
        {
            // Permissions are already granted.
            locationTracker.startLocationUpdates(activity);
        }

        MyApplication.markActivityResumed();
        super.onResume();

        try
        {
            locationTracker.startLocationUpdates(activity);
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }

        // Cleared before the new poller starts, so its loop condition holds.
        paused = false;

        final Runnable t = new Runnable()
        {
            @Override
            public void run()
            {
                // Background priority keeps the polling loop from competing with the UI thread.
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Poll until the activity is paused.
                while (!paused && poller == Thread.currentThread())
                {
                    try
                    {
                        // Sleep for 200ms.
                        Thread.sleep(200);
                    } catch (InterruptedException e)
                    {
                        // An interrupt is only logged; the loop keeps going until paused or
                        // replaced.
                        Log.e("Rou", e.toString(), e);
                    }

                    // Work is posted to the UI thread because loadChatList and the location check
                    // touch views.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            System.gc();

                            // With a 200 ms tick, the 2000 ms window after lastBackTime gives
                            // about ten calls to checkLocationForPosting.
                            if (AppHelper.nowMillis() < (MainActivity.lastBackTime + 2000))
                            {
                                MainActivity.checkLocationForPosting(activity, locationTracker, false);
                            }

                            // The flag is consumed here: the list is rebuilt, then the flag is
                            // cleared.
                            if (MyApplication.chatsChanged)
                            {
                                lastResumeTime = AppHelper.nowMillis();

                                // Reload the chat list.
                                loadChatList();
                                MyApplication.chatsChanged = false;
                            }
                        }
                    });
                }
            }
        };

        // start thread
        poller = new Thread(t);
        // Stored before it starts, so the old poller's poller == currentThread check fails and
        // that poller stops.
        poller.start();

        if (MyApplication.adsEnabled)
        {
            loadAdBanner();
        }
    }

    @Override
    public void onStart()
    {
        Log.i("Rou", "ChatActivity onStart() called");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("Rou", "ChatActivity onStop() called");
        super.onStop();
    }

    public void hideKeyboard(EditText messageEditHere)
    {
        messageEditHere.clearFocus();
        // Focus is cleared first, then the keyboard is hidden using the field's window token with
        // no flags.
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
                INPUT_METHOD_SERVICE);

        keyboard.hideSoftInputFromWindow(messageEditHere.getWindowToken(), 0);
    }

    /**
     * The onCreate method, called when the Activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // Must be set before the ad, location and prefs calls below, which all go through the
        // static activity.
        activity = this;

        // Reset the offers list.
        if (offers == null)
        {
            offers = new ArrayList<>();
        } else
        {
            offers.clear();
        }

        // initAdSdk loads the banner from its init callback; onAdsReady has no body here.
        if (MyApplication.adsEnabled)
        {
            initAdSdk();
            onAdsReady();
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            Log.i("Rou", "request permission onCreateView");
        } else
        {
            // Permissions are already granted.
            locationTracker.startLocationUpdates(activity);
        }

        // prefs and prefsEditor must exist before loadAccountState and loadChatList, which both
        // read them.
        prefs = activity.getSharedPreferences(
                "UserAccount", Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        // Load account state.
        loadAccountState();

        // Clear the text field and hide the keyboard.
        final EditText editText1 = (EditText)
                findViewById(R.id.editText1);

        editText1.setText("");
        hideKeyboard(editText1);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // The Up button is enabled; onOptionsItemSelected routes it to onBackPressed.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#07BAAD")));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        final View titleView = LayoutInflater.from(this).
                inflate(R.layout.titleview, null);
        actionBar.setCustomView(titleView);


        searchPage = 0;
        lastResumeTime = 0;
        lastPauseTime = 0;

        // chatContainer must be found before loadChatList fills it.
        chatContainer = (ViewGroup) activity.findViewById(R.id.container);

        MyApplication.openedOfferDetails = false;
        MyApplication.openedMainActivity = false;

        // The first build of the list; the poller rebuilds it later when chats change.
        loadChatList();
    }

    @Override
    public String getContactEmail()
    {
        // Returns the thread email stored by the row click, or "" when none is stored.
        return prefs.getString("message_from_email", "");
    }

    /**
     * Copies the stored account into the static my* fields. AppHelper.loadAccountFromPrefs must return a
     * non-null account with a key.
     */
    public void loadAccountState()
    {
        ChatActivity.myAccount = AppHelper.loadAccountFromPrefs(prefs);
        ChatActivity.myEmail = ChatActivity.myAccount.getName();
        ChatActivity.myDisplayName = ChatActivity.myAccount.getCreatorName();
        ChatActivity.myFullName = ChatActivity.myAccount.getCreatorName();
        ChatActivity.myVerified = ChatActivity.myAccount.isVerified();
        ChatActivity.myId = ChatActivity.myAccount.getKey().getId();
        ChatActivity.myRating = ChatActivity.myAccount.getRating();
    }

    protected void initAdSdk()
    {
        // Initialize the Mobile Ads SDK.
        try
        {
            // Each adapter's name, description and latency are logged, then the banner is loaded.
            // Any Throwable from initialize is only logged.
            MobileAds.initialize(activity, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initStat)
                {
                    // The status map is raw, so keys and values are cast by hand.
                    Map adapterStatusMap = initStat.getAdapterStatusMap();

                    for (Object o : adapterStatusMap.keySet())
                    {
                        String adapterClass = (String) o;
                        AdapterStatus status = (AdapterStatus) adapterStatusMap.get(adapterClass);

                        Log.i("Rou", (String.format(
                                "Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status.getDescription(), status.getLatency())));
                    }

                    // Start loading ads here...
                    loadAdBanner();
                }
            });
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
    }

    protected void onAdsReady()
    {
    }

    /**
     * Fetches the offers for the listed chat rows off the UI thread. onPreExecute and
     * onPostExecute toggle the spinner around the request.
     */
    class OfferLoaderTask extends AsyncTask<List<Long>, Void, OfferList>
    {
        @Override
        protected OfferList doInBackground(List<Long>... offerIdLists)
        {
            Log.i("Rou", "ChatOfferIds: " + offerIdLists);

            OfferList featuredOfferResponse = null;

            // Only the first list passed to execute is used; a null or empty list skips the
            // request and yields null.
            if (offerIdLists != null && offerIdLists[0] != null && !(offerIdLists[0].isEmpty()))
            {
                final List<Long> chatOfferIds = offerIdLists[0];

                // Prepare the request.
                final OffersClient.Builder offersClientBuilder =
                        RequestHelper.configureRequest(
                                new OffersClient.Builder(
                                        new NetHttpTransport(),
                                        new GsonFactory(), null));

                // The client is built with NetHttpTransport and GsonFactory, configured by
                // RequestHelper, and named with MyApplication.currentTag.
                offersClientBuilder.setApplicationName(MyApplication.currentTag);
                final OffersClient offersClient = offersClientBuilder.build();

                // Make the call and save the response.
                try
                {
                    // Any Throwable from the call is logged and leaves the result null.
                    featuredOfferResponse = offersClient.getOffers(chatOfferIds).execute();
                } catch (Throwable e)
                {
                    Log.e("Rou", e.toString(), e);
                }
            }

            // Returned results
            return featuredOfferResponse;
        }

        @Override
        protected void onPostExecute(OfferList featuredOfferResponse)
        {
            showProgress(false);

            // On a null or empty response, rows keep their placeholder text and are not marked as
            // failed.
            if (featuredOfferResponse == null ||
                    featuredOfferResponse.getItems() == null ||
                    featuredOfferResponse.getItems().size() < 1)
            {
                Log.e("Rou", "No chat offers!");
                return;
            }

            // The stored offers are replaced by this response, which findChatOffer then searches.
            chatOffers = featuredOfferResponse.getItems();
            Log.i("Rou", "Num received chat offers " + chatOffers.size());

            // Match up the offer titles and images with the chat rows.
            for (final Offer offer : chatOffers)
            {
                // Every offer is compared with every registered row, so each row with a matching
                // id gets the title, its second line hidden, and the image.
                for (Map.Entry<ViewGroup, Long> entry :
                        offerTitleViews.entrySet())
                {
                    if (entry.getValue().equals(offer.getKey().getId()))
                    {
                        ((TextView) entry.getKey().
                                findViewById(R.id.offerTitleTextView)).
                                setText(offer.getTitle());

                        ((TextView) entry.getKey().
                                findViewById(R.id.offerTitleTextView2)).
                                setVisibility(View.GONE);

                        PlaceViewBinder.
                                loadTicketImage((ImageView) entry.getKey().findViewById(R.id.offerImage),
                                        offer.getKey().getId(), true);
                    }
                }
            }

            // Find any offerTitleViews that don't have an offer association.
            // Display error.
            for (ViewGroup key : offerTitleViews.keySet())
            {
                final TextView offerTitle = (TextView) key.
                        findViewById(R.id.offerTitleTextView);

                // A row whose title still reads exactly "Loading offer..." got no matching offer,
                // so it is marked as failed with an error icon.
                if (offerTitle.getText().toString().
                        equals("Loading offer..."))
                {
                    offerTitle.setText("Loading offer failed.  " +
                            "It may have been deleted.");
                    offerTitle.setError("Error");
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(true);
        }
    }

}
