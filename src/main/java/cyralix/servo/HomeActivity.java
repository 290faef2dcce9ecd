/*
 * Shows the signed-in user's profile from the JSON in AuthTaskBase.userInfoJson and the "email_id"
 * intent extra, and downloads the profile picture in the background. When an email is present it
 * builds a UserProfile from that data, the saved filter preferences and the device's phone number,
 * and inserts it through FollowersApi on a worker thread. A successful insert is saved to
 * preferences and enables button1; otherwise a toast reports the failure. Back navigation, from
 * the button or the system, finishes the current MainActivity and starts a new one.
 */
package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import api.FollowersApi;

import app.model.UserProfile;

import cyralix.offeria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

	private SharedPreferences preferences;
	private Activity activity;
    ImageView profileImage;
    TextView nameView, emailView, genderView, birthdayView;
    /**
     * Filled from the profile JSON in onCreate; a value stays null when its key is missing, and
     * name and pictureUrl go into the UserProfile as they are.
     */
    String name, email, gender, birthday, pictureUrl;    
	
	/**
	 * v is never read, so onBackPressed can pass null. lastActiveTime is set 50 ms ahead of now,
	 * and notifications are turned back on after FilterActivity turned them off.
	 */
	public void backButtonClicked(View v){                

		MyApplication.lastActiveTime = AppHelper.nowMillis() + 50;
		MyApplication.notificationsEnabled = true;
		// Switch to the main activity
		try {
			MainActivity.lastBackTime = AppHelper.nowMillis();
			MainActivity.currentActivity.finish();
		}  catch (Exception e){
			e.printStackTrace();
		}                                
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		super.onBackPressed();
		finish();
	}		
	
    /**
     * System back goes through the same relaunch path as the on-screen button.
     */
    @Override public void onBackPressed() {
    	backButtonClicked(null);
    }
    
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);						

		activity = this;

        //Initializing views
		profileImage = findViewById(R.id.imageView1);
		nameView = findViewById(R.id.textViewNameValue);
		emailView = findViewById(R.id.textViewEmailValue);
		genderView = findViewById(R.id.textViewGenderValue);
		birthdayView = findViewById(R.id.textViewBirthdayValue);

		// This is the same store FilterActivity writes, so the keyword and subscription flag sent
		// with the account come from the last saved filters.
		preferences = getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
	    preferences.edit();			
        email = getIntent().getStringExtra("email_id");        
        emailView.setText(email);
        try {
            System.out.println("On Home Page***"+AuthTaskBase.userInfoJson);
            // Each key is optional; a JSONException skips all keys after the failing one, but
            // registration below still proceeds with whatever was set.
            JSONObject obj = new JSONObject(AuthTaskBase.userInfoJson);                          
            if (obj.has("picture")){
            	pictureUrl = obj.getString("picture");          
            	// The download is started only when a picture URL exists, so profileImage
            	// otherwise keeps its layout image.
            	new ImageDownloadTask().execute(pictureUrl);
            }                         
            if (obj.has("name")){
            	name = obj.getString("name");
            	nameView.setText(name);
            }
            if (obj.has("gender")){
                gender = obj.getString("gender");
                genderView.setText(gender);
            }
            if (obj.has("birthday")){
                birthday = obj.getString("birthday");
                birthdayView.setText(birthday);
            }                
        } catch (JSONException e) {
            e.printStackTrace();
        }                            		    	    			    
		// Prepare this account entry
		if (email != null && !email.isEmpty()){								
			// The account's name is the email address, and the display name goes into the creator
			// name.
			final UserProfile account = new UserProfile();
			account.setName(email);									
			account.setCreatorName(name);
			account.setImageUrl(pictureUrl);

			String searchKeyword = preferences.getString("description_filter", "");
				
			account.setSearchKeyword(searchKeyword);
			account.setSubscribedToKeyword(preferences.getBoolean("subscribed_to_topic", false));		
			account.setRegId(AppHelper.fetchPushToken(activity));
			account.setPlatform(AppHelper.getClientTag());		
			account.setPin("VeRiFiEd-NOSMS");
			
			final TelephonyManager tMgr = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);				
			String phone = "";												
			try{   
				// The number is read only when any one of the three permissions is granted;
				// non-digits are then stripped, so "+1 555-0100" becomes "15550100". Any thrown
				// error is printed and skipped.
				if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
						|| checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
						|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
					phone = tMgr.getLine1Number();
					phone = phone.replaceAll("[^0-9]", "");
				}
			} catch (Throwable e){
				e.printStackTrace();
			}
				
			account.setPhone(phone);
			account.setDate(AppHelper.currentTimestamp());				
			       									
			 // Asynchronously add a user account.  
	         new AsyncTask<UserProfile, Void, UserProfile>() {
	    		  // The client is built and called on the worker thread; any failure is logged and
	    		  // produces null, which onPostExecute reports as a failed registration.
	    		  @Override protected UserProfile doInBackground(UserProfile... params) {
	    			FollowersApi.Builder followersApiBuilder = RequestHelper.configureRequest(new FollowersApi.Builder(new NetHttpTransport(), new GsonFactory(), RequestInitializers.createInitializer()));
	    			followersApiBuilder.setApplicationName(getString(R.string.app_name));
	    			FollowersApi myService = followersApiBuilder.build();	    		  
           			System.out.println("Adding a Google account Async: ");
                      
	    			UserProfile r = null;                    
	    			try {
	    				//  Try inserting the new account
	    				r = myService.insert(account).execute();   
	    			} catch (Throwable e) {
	    				Log.e("Rou", e.getMessage(), e);                                        
	    			}     
	    			return r;
	    		  }               		  
	    			  
	    		  // If the new account is successfully added, then inform the user
	    		  @Override protected void onPostExecute(UserProfile result) { 	    					  
	    			// Runs on the UI thread: only a non-null response is saved to preferences and
	    			// enables button1.
	    			if (result != null){
						System.out.println("Received an account response: "+result.getKey().getName());
						AppHelper.saveAccountToPrefs(preferences, result);	    		    	 				    			  
						Toast.makeText(activity, "You're now signed in!", Toast.LENGTH_LONG).show();				    			  	
						Button button1 = findViewById(R.id.button1);
						button1.setEnabled(true);
	    			} else {
						Toast.makeText(activity, "Failed to register your account.", Toast.LENGTH_LONG).show();
	    			}
	    		  }                     
	    	 }.execute(account);
		} else {
			Toast.makeText(activity, "Failed to retrieve your Google account.", Toast.LENGTH_LONG).show();
	    }
		
        // Replace normal actionbar with a custom view with a logo and title
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#07BAAD"));
        actionbar.setBackgroundDrawable(colorDrawable);
        actionbar.setDisplayShowCustomEnabled(true);        
        actionbar.setDisplayShowTitleEnabled(false);        
        actionbar.setCustomView(LayoutInflater.from(this).inflate(R.layout.titleview, null));		
	}
	
    /**
     * Downloads every URL passed in but keeps only the bitmap from the last one, then shows it in
     * profileImage on the UI thread.
     */
    public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
     
    	 
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                for (String url : params) {
                    bitmap = downloadBitmap(url);
                }
                return bitmap;
            }
     
            // Sets the Bitmap returned by doInBackground
            @Override
            protected void onPostExecute(Bitmap result) {
            	// A null result (a failed download) clears the image.
            	profileImage.setImageBitmap(result);
            }
     
            //Creates Bitmap from InputStream and returns it
            private Bitmap downloadBitmap(String url) {
                Bitmap bitmap = null;
                InputStream stream = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
     
                try {
                    stream = openStream(AppHelper.mapUrl(url));
                    bitmap = BitmapFactory.decodeStream(stream,	null, options);
                    if (bitmap != null) bitmap.setDensity(Bitmap.DENSITY_NONE);
                    stream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return bitmap;
            }
     
            // Makes an HttpURLConnection and returns its InputStream, or null on failure
            private InputStream openStream(String url) throws IOException {
                URLConnection connection = new URL(url).openConnection();
                InputStream stream = null;
                try {
                	HttpURLConnection conn = (HttpURLConnection) connection;
                	conn.setRequestMethod("GET");
                	conn.connect();
                	if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                		stream = conn.getInputStream();
                	}
                } catch (Exception e){
                	e.printStackTrace();
                }
                return stream;
            }
    }
}
