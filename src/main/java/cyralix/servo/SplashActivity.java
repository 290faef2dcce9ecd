/*
 * Signs in with a Google account on the device. onCreate asks for GET_ACCOUNTS first.
 * syncGoogleAccount then checks the network, reads the account names and starts a token task for
 * the userinfo.profile scope, directly for one account or through a button dialog for several.
 * With no account, getAccountNames opens the system chooser under request code 223, and
 * onActivityResult starts the task for the account picked. A result for request code 200 reruns
 * the whole flow.
 */
package cyralix.servo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cyralix.offeria.R;

public class SplashActivity extends AppCompatActivity {

    AccountManager accountManager;
    /**
     * An alias of the activity, used where a Context is needed in the network check and the
     * dialog.
     */
    Context context = this;
    /**
     * Counts denied permission requests. Re-requests stop once it reaches 5, so at most five
     * requests are made, counting the first.
     */
    int permissionRetries = 0;
    /**
     * Returns the names of com.google accounts. With none, it also opens the account chooser under
     * request code 223 but still returns an empty array, so the caller shows its no-accounts Toast
     * while the chooser opens.
     */
    private String[] getAccountNames(){
       accountManager = AccountManager.get(this);
       Account[] accounts = accountManager.getAccountsByType("com.google");
       if(accounts.length==0) {
            try {startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), 223);
            }catch(Throwable e){Log.e("Rou", e.toString()); e.printStackTrace();}
       }
       String[] names = new String[accounts.length];
       for (int i = 0; i < names.length; i++) {
           names[i] = accounts[i].name;
       }
       Log.i("Rou", "in getAccountNames().length="+names.length);
       return names;
    }
    
    /**
     * Each call builds a new AuthTokenTask, and callers start it with execute().
     */
    private AuthTaskBase createTokenTask(SplashActivity activity, String account, String scope)
    {
        return new AuthTokenTask(activity, account, scope);
    }

    public boolean isNetworkAvailable()
    {
        // Returns true only when there is an active network and it reports connected; a null
        // active network counts as none.
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            Log.e("Network Testing", "***Available***");
            return true;
        }
        else {
            Log.e("Network Testing", "***Not Available***");
            return false;
        }
    }

    public void syncGoogleAccount(){
       Log.i("Rou", "in syncGoogleAccount()");
       if(isNetworkAvailable()) {
       final String[] accounts = getAccountNames();
       if(accounts.length > 0) {
   // With several accounts, the results_table dialog gets one button per account. Each button
   // starts the token task for its account and closes the dialog.
   if(accounts.length > 1) {
           final Dialog dialog = new AppCompatDialog(context);
           dialog.setContentView(R.layout.results_table);
           dialog.setTitle("Choose Account");
           LinearLayout ll1 = dialog.findViewById(R.id.elel1);
           TextView tv = dialog.findViewById(R.id.textView1);
           tv.setText("Multiple accounts found on your device.  Please choose below the account that you'd like to use to login with.");
           for(int i=0;i< accounts.length;i++){
               Button btn1 = new Button(this);
               btn1.setText(accounts[i]);
               // The index is copied to a final local, so each listener keeps its own account.
               final int index = i;
               btn1.setOnClickListener(new View.OnClickListener() {
                   public void onClick(final View v) {
                       createTokenTask(SplashActivity.this, accounts[index], "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
                       dialog.dismiss();
                   }
               });
               ll1.addView(btn1);
           }
           dialog.show();
           Button cb = dialog.findViewById(R.id.cancel);
           cb.setVisibility(View.GONE);
           cb.setOnClickListener(new View.OnClickListener() {
               public void onClick(final View v) {
                   createTokenTask(SplashActivity.this, accounts[0], "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
                   dialog.dismiss();
               }
           });
  }else {
           // A single account is used without asking.
           createTokenTask(this, accounts[0], "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
  }
       } else {
           Toast.makeText(this, "No synced Google accounts found on the device!  Please use other login methods instead.", Toast.LENGTH_LONG).show();
           }
       }else{
           Toast.makeText(this, "No Network Service!", Toast.LENGTH_LONG).show();
       }
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "SplashActivity.onActivityResult: "+requestCode+","+resultCode+","+data);
        // Request 200 reruns the login flow. Request 223 is the chooser started in
        // getAccountNames.
        if(requestCode==200){
            syncGoogleAccount();
        }
        if(requestCode==223){
            // The chooser returns the picked account name in the authAccount extra.
            if(resultCode==android.app.Activity.RESULT_OK){
                Log.i("Rou", "picked account: "+data.getStringExtra("accountType")+" "+data.getStringExtra("authAccount"));
                createTokenTask(SplashActivity.this, data.getStringExtra("authAccount"), "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
            }else if(resultCode==android.app.Activity.RESULT_CANCELED){
                Toast.makeText(this, "No account selected!", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // If the permission is missing, login waits for onRequestPermissionsResult, and the Toast
        // shows while the request is pending.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    222);
            Toast.makeText(this, "Please grant permission and try again.", Toast.LENGTH_LONG).show();
        } else {
            syncGoogleAccount();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 222: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    syncGoogleAccount();
                } else {
                    // Each denial counts toward the retry limit, including a dismissed request
                    // with empty results.
                    permissionRetries++;
                    if(permissionRetries<5) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                222);
                    }
                }
                return;
            }
        }
    }

}
