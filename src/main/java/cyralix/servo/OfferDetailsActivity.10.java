package cyralix.servo;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.Marker;
import java.util.ArrayList;
import java.util.List;

import accounts.UserAccount;
import billing.BillingConnection;
import compat.HostActivity;
import compat.MessageDialog;
import cyralix.offeria.R;
import entries.ListEntry;
import maps.MapController;
import model.Offer;
import sharedialog.LinkShareDialog;
import sharing.LinkContent;

public class OfferDetailsActivity extends HostActivity {

	public static Offer currentOffer;
	static MessageDialog dataHolder;
	private boolean editing;
	boolean loading;
	int selectedPosition;
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Activity hostActivity;
	Button secondaryButton;
	BillingConnection billingClient;
	private AdLayout adLayout;
	private AmazonMap amazonMap;
	private MapController googleMap;
	Dialog dialog = null;
	private boolean busy=false;
	private static boolean flagEnabled;
	List<ListEntry> listEntries = new ArrayList<>();
	private List<Marker> markers = null;
	String currentUserId = "";
	String draftTitle = "";
	Long currentUserId2;
	UserAccount currentUser = null;
	private UserAccount cachedParticipant = null;
	float tiltX = 0.0f;
	float tiltY = 0.0f;
	float scaleFactor = 1.0f;
	SensorManager sensorManager = null;
	private boolean suppressUpdates = false;
	Handler handler = new Handler();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false keeps the menu from being shown until an offer is loaded.
		if (currentOffer==null) return false;

		getMenuInflater().inflate(R.menu.activity_pool_details, menu);

		super.onCreateOptionsMenu(menu);
		MenuItem item=(MenuItem) menu.findItem(R.id.menuShowCalculator);
		item.setChecked(flagEnabled);

        // The busy flag doubles as the wishlist state, and the menu toggle reads it back. It is
        // set before updateDetails runs.
        busy = isInWishlist();
        updateDetails();
        item=(MenuItem) menu.findItem(R.id.menuWishlist);
		item.setChecked(busy);

        if (busy) {
            item.setIcon(R.drawable.wishlist_white_full);
        } else {
            item.setIcon(R.drawable.wishlist_white);
        }

		// Calculator visibility is driven by the static flag, so it carries over between instances
		// of this screen.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.calculatorLayout);
		if (!flagEnabled) {
			linearLayout.setVisibility(View.GONE);
		} else {
			linearLayout.setVisibility(View.VISIBLE);
		}

        return true;
	}
	
	@Override
	public void onDestroy(){

		if (billingClient!=null) {
			billingClient.endConnection();
		}
		billingClient=null;

		clearImageCache(null);

		MyApplication.listView=null;
		try {
			super.onDestroy();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent calls see the new extras.
        setIntent(intent);

        if (intent.getBooleanExtra("hard_start", false)) {

            ((ScrollView) findViewById(R.id.scrollView1)).scrollTo(0,0);

            clearImageCache(null);

            MyApplication.listView=null;
            hostActivity.recreate();
            overridePendingTransition(0, 0);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			MyApplication.loading=false;
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.menuClipboard:
			if (currentOffer==null) {
				return true;
			}
			String s;
			// Offers with a server key are copied as an ID string that can be pasted into search.
			// Offers without one fall back to the share URL.
			if (currentOffer.getKey()==null) {
				s=getShareUrl();
			} else {
				s = "OfferiaID:" + currentOffer.getKey().getId();
			}
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Offeria offer", s);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(hostActivity,"Offer copied to clipboard.",Toast.LENGTH_LONG).show();
			break;
		case R.id.menuFacebookShare:
    		 LinkContent content = new LinkContent.Builder()
    		 .setQuote(currentOffer.getTitle())
             .setContentUrl(Uri.parse(getShareUrl()))
             .build();
         LinkShareDialog.show(hostActivity, content);
			break;
		case R.id.menuPeopleFollowingMe:
			showMyFollowersClicked(null);
			break;
		case R.id.menuPeopleIFollow:
			showIFollowClicked(null);
			break;
		case R.id.menuReportOffer:

			if (isAffiliateUrl()) {
				Toast.makeText(hostActivity, "External offers cannot be reported.", Toast.LENGTH_LONG).show();
				break;
			}

			final MessageDialog dataHolder = new MessageDialog(hostActivity);
			dataHolder.setContentView(R.layout.custom_dialog);
			dataHolder.setTitle("Report Offer");
			MainActivity.centerTextView((TextView) dataHolder.findViewById(R.id.title));

			TextView textView = (TextView) dataHolder.findViewById(R.id.textView1);
			textView.setText("Please tell us briefly why you'd like to report this offer below.");

			textView = (TextView) dataHolder.findViewById(R.id.textView2);
			textView.setVisibility(View.GONE);

			textView = (TextView) dataHolder.findViewById(R.id.textView3);
			textView.setVisibility(View.GONE);

			final EditText input = (EditText) dataHolder.findViewById(R.id.description);
			input.setVisibility(View.VISIBLE);
			input.setText("");
			input.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			final EditText budget = (EditText) dataHolder.findViewById(R.id.totalAmount);
			budget.setVisibility(View.GONE);
			final EditText amount = (EditText) dataHolder.findViewById(R.id.paidAmount);
			amount.setVisibility(View.GONE);
			Button button = (Button) dataHolder.findViewById(R.id.update);
			button.setText("Report");
			Button cancel = (Button) dataHolder.findViewById(R.id.cancel);
			dataHolder.show();
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String message = input.getText().toString().trim();
					// The length is measured after trimming, so padding with spaces does not count
					// toward the 20 characters.
					if (message.length()<20) {
						Toast.makeText(hostActivity, "Minimum 20 characters reporting reason required.", Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(OfferDetailsActivity.this, "Thanks!  The offer has been reported for further review.", Toast.LENGTH_LONG).show();
					sendNotifications("This member: " + draftTitle + " " + currentUserId2 + " " + currentUserId + " has reported this offer: "+ currentOffer.getTitle() + " (OfferiaID:"+ currentOffer.getKey().getId() +")"+"\n\n" + "Custom message: " + message,  "reports@mail.example");
					hideKeyboard(input);
					dataHolder.dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideKeyboard(input);
				         dataHolder.dismiss();
				}
			});

			break;
		case R.id.menuShareOffer:
			if (currentOffer==null) {
				return true;
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			String cc="";
			Integer p=currentOffer.getCategory();
			// Category 600 is worded as a group or event here and in the subject line below.
			if (p!=null&&p.intValue()==600) {
				cc="group or event";
			} else {
				cc="offer";
			}
			String text="Hi, I'd like to share this " + cc + ": " + currentOffer.getTitle() +" on " + MyApplication.currentTag + " with you.  ";
			// The ID-and-link message needs both a key and an expiration date. Otherwise only the
			// share URL is appended.
			if (currentOffer.getKey()!=null&&currentOffer.getExpirationDate()!=null) {
				text+="Please select this exact whole message and paste it in the search box in the " + MyApplication.currentTag + " app. (" + "OfferiaID:" + currentOffer.getKey().getId()+ ") " + "\n\n" + "https://share.example/offer.html?id=" + currentOffer.getKey().getId() + "\n\n" + "You can download " + MyApplication.currentTag + " from here: " + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
			} else {
				text+="\n\n" + getShareUrl();
			}
			sendIntent.setType("text/plain");
			if (p!=null&&p.intValue()==600) {
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Invitation to Join a Group or Event");
			} else {
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shared Item On " + MyApplication.currentTag);
			}
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(sendIntent, "Share via:"));
			break;
		case R.id.menuShowCalculator:
		 useCalculator(null);
			break;
		case R.id.menuWishlist:
			if (needsUserInfo()) {
				showSignInDialog("Please sign in first.  Would you like to sign in now?");
				break;
			}
			// The check state flips before saving, so saveOfferIfNeeded sees the new busy value.
			if (item.isChecked()) {
				item.setChecked(false);
				item.setIcon(R.drawable.wishlist_white);
				busy=false;
			} else {
				item.setChecked(true);
				item.setIcon(R.drawable.wishlist_white_full);
				busy=true;
			}
			saveOfferIfNeeded();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (amazonMap!=null) {
			if (ContextCompat.checkSelfPermission(hostActivity,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(hostActivity,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						221);
			} else {
				try {
					amazonMap.setMyLocationEnabled(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			amazonMap.setTrafficEnabled(false);
		}

		if (googleMap!=null) {
			if (ContextCompat.checkSelfPermission(hostActivity,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(hostActivity,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						221);
			} else {
				googleMap.setMyLocationEnabled(false);
			}
			googleMap.setTrafficEnabled(false);
		}

		super.onPause();
		MyApplication.markActivityPaused();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only the camera request code is handled. Results for the location request sent from
			// onPause are ignored.
			case 220:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					launchCamera(null,editing);

				} else {
					return;
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyApplication.markActivityResumed();

		try {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// Listeners registered here at the fastest rate are removed in onStop. Without that,
			// they keep firing in the background.
			sensorManager.registerListener(tiltListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(tiltListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}

	@Override
	public void onStart() {

		Log.i("Rou", "OfferDetailsActivity onStart() called");
		super.onStart();

	// onStop leaves this true. Without resetting it before posting, the new task would run once
	// and never repost.
	suppressUpdates = false;
	// Repeats every 10 ms until onStop() sets suppressUpdates
	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			zoomMapIn();
			AppHelper.fitListViewHeight(MyApplication.listView);
				if (!suppressUpdates) {
					handler.postDelayed(this, 10);
				}
			}
		};
		handler.postDelayed(updateTask, 10);
	}
	
	@Override
	protected void onStop() {
		Log.i("Rou", "OfferDetailsActivity onStop() called");
		try {
			sensorManager.unregisterListener(tiltListener);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			super.onStop();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Set after super.onStop so the last queued run of the update task sees it and stops
		// reposting.
		suppressUpdates = true;
	}

	protected void initAds(View rootView) {

		// Ads load only when debugMode is true.
		if (!MyApplication.debugMode) return;

		AdRegistration.enableLogging(true);
		AdRegistration.enableTesting(false);

		adLayout = (AdLayout) findViewById(R.id.adview);

		String amazonAppKey = MyApplication.apiKey;

		try {
			AdRegistration.setAppKey(amazonAppKey);
		} catch (Exception e) {
			Log.e("Amazon", "Exception thrown: " + e.toString());
			// A rejected key stops setup before any ad is requested.
			return;
		}

		loadAd();
	}

	public void refreshParticipantsClicked(View view) {
		loadOfferDetails();
	}

	public void renewOfferClicked(View view) {
        currentOffer.setRenewed(true);
        AppHelper.updateOffer(currentOffer);
        // The posted time is set locally after the renewed offer is passed to updateOffer.
        currentOffer.setPostedTime(AppHelper.currentTimestamp());
        // Disabling the button allows only one renewal from this screen.
        secondaryButton.setEnabled(false);
        if (currentOffer.getCategory().intValue()==600) {
            Toast.makeText(hostActivity, "This group or event has been renewed.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(hostActivity, "This offer has been renewed.", Toast.LENGTH_LONG).show();
        }
	}

	Bitmap thumbBitmap;

	public void updateFloatingImage(int x,int y,int rawX, int rawY) {

		if (thumbBitmap==null) return;

		Matrix srcMatrix = new Matrix();

		// Rotation runs about the touch point (x, y) by the sum of both tilt angles. The point is
		// then moved to the origin, scaled, and placed at (rawX + x, rawY + y). For example, x=10,
		// y=20, rawX=100, rawY=50 and scale 2 send the touch point to (110, 70).
		srcMatrix.postRotate( -tiltX - tiltY, x, y);
		srcMatrix.postTranslate(-x, -y);
		srcMatrix.postScale(scaleFactor, scaleFactor);
		srcMatrix.postTranslate(rawX + x, rawY + y);

		ImageView imageView = (ImageView) hostActivity.findViewById(R.id.imageViewFloat);
		int width = imageView.getWidth();
		int height = imageView.getHeight();

		try {
		// The buffer is sized from the image view the first time only and then reused on later
		// calls. A view with zero width or height makes createBitmap throw, which the catch below
		// logs.
		if (cachedBitmap==null) cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Clearing to transparent first stops the previous frame showing through. The dim fill
		// with alpha 200 then covers the whole buffer before the thumbnail is drawn.
		cachedBitmap.eraseColor(0);
		Canvas cv = new Canvas(cachedBitmap);
		cv.drawColor(Color.argb(200, 0, 0, 0));
			cv.drawBitmap(thumbBitmap, srcMatrix, null);
			imageView.setImageBitmap(cachedBitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} catch (Throwable t) {
			Log.e("Rou","Exception thrown: " + t.toString());
		}
	}

	public void showHideBidsClicked(View view) {

		final LinearLayout hide = (LinearLayout) findViewById(R.id.elel1);

		if (hide.getVisibility()==View.GONE) {
			// The scroll position is saved before the section becomes visible. Restoring it
			// afterwards keeps the view from jumping.
			ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
			int pos = scrollView.getScrollY();

			AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
			inAnimation.setDuration(1000);
			hide.setAnimation(inAnimation);
			hide.setVisibility(View.VISIBLE);
			updateBidsButton();

			((ScrollView)findViewById(R.id.scrollView1)).setScrollY(pos);
		} else {

			hide.animate()
					.translationY(hide.getHeight())
					.alpha(0.0f)
					.setDuration(500)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							hide.setVisibility(View.GONE);
							// Clearing the listener and restoring translation and alpha makes the
							// next show start from the normal position. It also keeps this end
							// callback from firing on later animations.
							hide.animate().setListener(null);
							hide.animate().translationY(0);
							hide.animate().alpha(1);
							updateBidsButton();
						}
					});

		}
	}

	public void showIFollowClicked(View view) {
		if (needsUserInfo()) {
			showSignInDialog("");
			return;
		}
		if (cachedParticipant==null) {
			Log.i("Rou", "mCreatorAccountObject is null");
		}
		// Without a signed-in account, the task receives an empty string.
		String userName="";
		if (currentUser !=null) userName=currentUser.getFollowing();
		followersTitle="People who I follow:";
		new FollowersTask().execute(userName);
	}

	public void showMyFollowersClicked(View view) {
		if (needsUserInfo()) {
			showSignInDialog("");
			return;
		}
		if (cachedParticipant==null) {
			Log.i("Rou", "mCreatorAccountObject is null");
		}
		String userName="";
		if (currentUser !=null) userName=currentUser.getFollowers();
		followersTitle="My followers:";
		new FollowersTask().execute(userName);
	}

	String followersTitle;


	public void showOtherOffersClicked(View view) {

		MainActivity.resetFilters();

		// commit writes synchronously, so the filters are stored before the main screen restarts.
		prefsEditor.putBoolean("only_another_persons_activity", true);
		prefsEditor.putBoolean("only_with_photos", false);
		prefsEditor.commit();

		MyApplication.flagS=false;
		MyApplication.flagR=false;
		MyApplication.flagQ=false;
		MyApplication.notificationsEnabled=false;

		// Finishing the existing main screen first avoids stacking a second copy. A missing
		// instance is caught and logged.
		try {
			MainActivity.lastBackTime = AppHelper.nowMillis();
			MainActivity.currentActivity.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivity(new Intent(this, MainActivity.class));
		MyApplication.loading=true;
        MyApplication.syncing=false;
	}

	private Bitmap cachedBitmap;

	public void useCalculator(View view) {
				// An already open calculator is reused, so repeated taps re-evaluate the input
				// instead of opening new dialogs.
				if (dataHolder==null||!dataHolder.isShowing()) {
					dataHolder = new MessageDialog(hostActivity);
					dataHolder.setContentView(R.layout.calculator_dialog);
					dataHolder.setTitle("Calculator");
                    dataHolder.setCancelable(false);

					MainActivity.centerTextView((TextView) dataHolder.findViewById(R.id.title));
					dataHolder.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
					dataHolder.show();
				}

				Button cancel = (Button) dataHolder.findViewById(R.id.cancel);
				final EditText input = (EditText) dataHolder.findViewById(R.id.calculatorEditText);
		// Invalid expressions leave the result at 0 and show "0.00". For example, 3.14159 displays
		// as "3.14".
		float res=0;
		try {
			res = Calculator.evaluate(input.getText().toString());
		} catch (Exception t) {
			Log.e("Convert numbers", "Exception thrown: " + t.toString());
		}
		TextView textView = (TextView) dataHolder.findViewById(R.id.textView7);
		textView.setText(String.format("%.2f", res));

				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hideKeyboard(input);
						dataHolder.dismiss();
					}
				});
	}

	protected void saveOfferIfNeeded() {
		// The loading flag keeps a second upload from starting while one is in flight.
		if (currentOffer!=null && !loading) {
			// External offers that are not on the server yet are uploaded first
			if (isAffiliateUrl() && currentOffer.getKey()==null) {
				loading=true;
				new AddOfferTask().execute(currentOffer);
				return;
			}
			storeWishlistState();
		}
	}
}
