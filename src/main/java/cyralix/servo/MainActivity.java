package cyralix.servo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import api.SearchApi;
import app.model.UserProfile;
import base.HostActivity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import cyralix.offeria.R;
import offers.Offer;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * The launcher: hosts the main screen's fragment in R.id.fragment_container.
 */
public class MainActivity extends HostActivity {
    public static Activity currentActivity;
    public static long lastBackTime;
    /** The search filters as stored when a search last started (AppHelper.loadSearchState()). */
    public static Map<String, ?> lastSearchState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.fragment_container, new MainActivity2()).commit();
        // A new main screen holds no offers (its fragment empties them): it opens on the list (flagP) and asks for
        // a search of the offers near the user, as FilterActivity and HomeActivity ask when they come back here.
        MyApplication.flagP = MyApplication.placesRequested = true;
        MyApplication.lastActiveTime = AppHelper.nowMillis();
    }

    /** Opens the sign-in screen. */
    public void onSignInRequested() {
        startActivity(new Intent(this, SplashActivity.class));
    }

    private MainActivity2 fragment() {
        return (MainActivity2) getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // The fragment's layout names these onClick handlers; they reach the activity, which hands them on.
    public void followUnfollowClicked(View view) {
        fragment().followUnfollowClicked(view);
    }

    public void modifySearchCriteriaClicked(View view) {
        fragment().modifySearchCriteriaClicked(view);
    }

    public void onRetrievePlaces(View view) {
        fragment().onRetrievePlaces(view);
    }

    public void showIFollowClicked(View view) {
        fragment().showIFollowClicked(view);
    }

    public void showMyFollowersClicked(View view) {
        fragment().showMyFollowersClicked(view);
    }

    public void contactParticipant(View view) {
        fragment().contactParticipant();
    }

    /** Reports the person whose offers the list shows; the block option adds them to the current user's list. */
    public void showReportDialog(View view) {
        fragment().showReportDialog(Objects.toString(MainActivity2.currentUser.getBlockedPeople(), ""));
    }

    public void setProgressVisible(boolean visible) {
        setLoading(visible);
    }

    /**
     * Adds a new offer of the signed-in user here (SearchApi.addOffer, as OfferDetailsActivity.AddOfferTask does) and
     * opens it on the details screen, where its creator edits it. Signed out, the sign-in screen opens instead.
     */
    public void createOfferClicked(Button button) {
        UserProfile account = AppHelper.loadAccountFromPrefs(getSharedPreferences("UserAccount", MODE_PRIVATE));
        LocationProvider location = LocationProvider.getInstance();
        if (account.getKey().getId() == 0L) {
            onSignInRequested();
            return;
        }
        if (!checkLocationForPosting(this, location, false)) return;
        // 425 (Other Goods) is in the edit form's category list, so the form shows its spinner for the creator to set.
        final Offer offer = new Offer().setUserName(account.getName()).setType(425).setTitle("").setDescription("")
                .setLatitude(location.getGeoPoint().getLatitude()).setLongitude(location.getGeoPoint().getLongitude())
                .setTimestamp(AppHelper.currentTimestamp());
        offer.setEditMode(Boolean.TRUE);
        new AsyncTask<Void, Void, Offer>() {
            @Override
            protected Offer doInBackground(Void... none) {
                SearchApi.Builder builder = RequestHelper.configureRequest(new SearchApi.Builder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), RequestInitializers.createInitializer()));
                builder.setApplicationName(MyApplication.currentTag);
                try {
                    return builder.build().addOffer(offer).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Offer added) {
                if (added == null) {
                    Toast.makeText(MainActivity.this, "An error occurred.", Toast.LENGTH_LONG).show();
                    return;
                }
                added.setEditMode(Boolean.TRUE);
                OfferDetailsActivity.currentOffer = added;
                OfferDetailsActivity.mainActivity = fragment();
                startActivity(new Intent(MainActivity.this, OfferDetailsActivity.class));
            }
        }.execute();
    }

    /** Centres a (dialog) title. */
    public static void centerTextView(TextView view) {
        view.setGravity(Gravity.CENTER);
    }

    /** Stores the default search filters (as FilterActivity's reset does) and clears the shared offer id. */
    public static void resetFilters() {
        SharedPreferences.Editor editor = currentActivity.getSharedPreferences("UserAccount", MODE_PRIVATE).edit();
        editor.putInt("number_of_miles", FilterActivity.getMaxRadiusFor(currentActivity));
        editor.putString("default_zipcode", "");
        editor.putString("description_filter", "");
        editor.putString("notes_filter", "");
        editor.putString("amount_filter", "");
        editor.putString("compare_filter", ">");
        editor.putBoolean("only_my_activity", false);
        editor.putBoolean("only_another_persons_activity", false);
        editor.putBoolean("subscribed_to_topic", false);
        editor.putBoolean("only_with_photos", false);
        editor.putInt("category_filter", 0);
        editor.putInt("condition_filter", 0);
        editor.putLong("parent_channel_id", 0);
        editor.putString("parent_channel_name", "");
        editor.putString("message_msg", "");
        editor.commit();
        MyApplication.lastTimestamp = 0;
    }

    public static boolean hasValidLocation(Activity activity, LocationProvider provider) {
        return AppHelper.hasValidLocation(provider.getLocation());
    }

    /** True when the position is known; otherwise asks for location updates, tells the user and gives false. */
    public static boolean checkLocationForPosting(Activity activity, LocationProvider provider, boolean forGroup) {
        if (hasValidLocation(activity, provider)) return true;
        provider.startLocationUpdates(activity);
        Toast.makeText(activity, "Your location is not known yet. Please turn on location services to "
                + (forGroup ? "join groups and events." : "post and contact people."), Toast.LENGTH_LONG).show();
        return false;
    }

    /** The picture in the file, scaled down so that its longer side is at most maxPx; null when it cannot be read. */
    public static Bitmap decodeScaledBitmap(String path, int maxPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxPx) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        float scale = Math.min(1f, (float) maxPx / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Lets the user send the app's store link through any app. */
    public static void shareApp() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "Check out " + currentActivity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + currentActivity.getPackageName());
        currentActivity.startActivity(Intent.createChooser(send, "Share via"));
    }

    /** Asks the user to review the app, and opens its store page when they agree. */
    public static void showRateAppDialog() {
        new AlertDialog.Builder(currentActivity)
                .setTitle("Review " + currentActivity.getString(R.string.app_name))
                .setMessage("Would you like to rate this app in the store?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + currentActivity.getPackageName())));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
