/*
 * Checks sign-in from the splash screen to the home screen against a fresh replacement server per
 * test: picking a device account, consent, registering the account and the failure paths. setUp
 * grants the accounts permission and makes every AsyncTask run its background work at once on the
 * calling thread. After starting an activity and idling the main looper, each test can therefore
 * read started intents, toasts and views without waiting. Accounts are added through the
 * AccountManager shadow before the splash starts, since the splash looks for them as it opens.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cyralix.offeria.R;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ReplacementServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        // Both base URLs point at the local server, so the app's own calls and its third-party
        // calls both reach it.
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Runnable::run executes each task inline, so no test has to wait on background threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addAccounts(String... names) {
        // Each account has type com.google, the same type the chooser result in
        // withoutAccountTheChooserPicksOne names.
        for (String name : names) shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
    }

    private SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return splash;
    }

    @Test
    public void signInWithTheDevicesAccountOpensHome() {
        // With a single account no chooser or dialog appears: the splash goes straight to
        // HomeActivity with the address as email_id and keeps the fetched profile JSON, which
        // holds the full name.
        addAccounts("ada@gmail.example");
        Intent home = shadowOf(startSplash()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ada@gmail.example", home.getStringExtra("email_id"));
        assertTrue(AuthTaskBase.userInfoJson.contains("\"Ada Lovelace\""));
    }

    @Test
    public void consentNeededShowsItsTextAndOpensTheConsentScreen() {
        addAccounts("ada@gmail.example");
        // The consent flag in the account's user data makes the splash start the consent screen
        // for result with request code 200 and show the retry hint.
        AccountManager.get(app).setUserData(new Account("ada@gmail.example", "com.google"), "consent", "needed");
        SplashActivity splash = startSplash();
        ShadowActivity.IntentForResult consent = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(200, consent.requestCode);
        assertEquals("com.google.android.gms.auth.CONSENT", consent.intent.getAction());
        assertEquals("After giving permission, please press back and try again.",
                ((TextView) splash.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void homeShowsTheProfileAndRegistersTheAccount() {
        addAccounts("ada@gmail.example");
        // With the phone permission granted, the line number is read and stored as digits only:
        // "+1 (650) 555-0100" becomes "16505550100".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+1 (650) 555-0100");
        Intent intent = shadowOf(startSplash()).getNextStartedActivity();
        // The intent from the splash carries the email, so Home registers that account with the
        // server.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("ada@gmail.example", ((TextView) home.findViewById(R.id.textViewEmailValue)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) home.findViewById(R.id.textViewNameValue)).getText().toString());
        assertEquals("female", ((TextView) home.findViewById(R.id.textViewGenderValue)).getText().toString());
        assertEquals("1815-12-10", ((TextView) home.findViewById(R.id.textViewBirthdayValue)).getText().toString());
        assertNotNull(((ImageView) home.findViewById(R.id.imageView1)).getDrawable());
        assertEquals("You're now signed in!", ShadowToast.getTextOfLatestToast());
        assertTrue(home.findViewById(R.id.button1).isEnabled());
        // The account number Home saved must equal the id the server gave the stored profile.
        long id = home.getSharedPreferences("UserAccount", Context.MODE_PRIVATE).getLong("account_number", 0);
        assertEquals(String.valueOf(id), server.storage.find("UserProfile", "name", "ada@gmail.example")
                .getAsJsonObject("key").get("id").getAsString());
        assertEquals("16505550100", server.storage.find("UserProfile", "name", "ada@gmail.example").get("phone").getAsString());

        // Back from Home opens the main screen and finishes Home.
        home.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void signInRequestOpensTheSignInScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSignInRequested();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkOnlyTheToastShows() {
        addAccounts("ada@gmail.example");
        // With no active network the splash stops after its toast and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = startSplash();
        assertEquals("No Network Service!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutAccountTheChooserPicksOne() {
        SplashActivity splash = startSplash();
        ShadowActivity.IntentForResult chooser = shadowOf(splash).getNextStartedActivityForResult();
        // With no account on the device the splash starts the account chooser with request code
        // 223.
        assertEquals(223, chooser.requestCode);

        // A cancelled choice only toasts; the same chooser intent is answered again below.
        shadowOf(splash).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No account selected!", ShadowToast.getTextOfLatestToast());

        // The account has to exist before the OK result names it through authAccount and
        // accountType.
        addAccounts("alan@gmail.example");
        shadowOf(splash).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", "alan@gmail.example").putExtra("accountType", "com.google"));
        ShadowLooper.idleMainLooper();
        assertEquals("alan@gmail.example", shadowOf(splash).getNextStartedActivity().getStringExtra("email_id"));
    }

    @Test
    public void severalAccountsAreOfferedInADialog() {
        addAccounts("ada@gmail.example", "alan@gmail.example");
        SplashActivity splash = startSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog holds one button per account in elel1; index 1 is the second account added.
        LinearLayout buttons = dialog.findViewById(R.id.elel1);
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("alan@gmail.example", shadowOf(splash).getNextStartedActivity().getStringExtra("email_id"));
    }

    @Test
    public void deniedPermissionIsAskedForFourMoreTimes() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        SplashActivity splash = startSplash();
        // Shaped as the platform's permission result, with GET_ACCOUNTS denied.
        Intent denial = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.GET_ACCOUNTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // Each denied answer brings another request with code 222: the first plus four repeats,
        // after which nothing more is asked.
        for (int i = 0; i < 5; i++) {
            ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
            assertEquals(222, request.requestCode);
            shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, denial);
        }
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
    }

    @Test
    public void failedInsertLeavesTheAccountUnregistered() {
        addAccounts("ada@gmail.example");
        Intent intent = shadowOf(startSplash()).getNextStartedActivity();
        // Stopping the server before Home opens makes its registration request fail.
        server.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Failed to register your account.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.findViewById(R.id.button1).isEnabled());
        SharedPreferences prefs = home.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
        // No account number is saved when registration fails.
        assertFalse(prefs.contains("account_number"));
    }
}
