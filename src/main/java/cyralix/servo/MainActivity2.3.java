package cyralix.servo;
import android.Manifest;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.amazon.device.ads.AdListener;
import app.model.UserProfile;
import compat.PermissionUtil;
import cyralix.offeria.R;
import geo.GeoPoint;
import host.HostActivity;
import model.Offer;
import receiver.BaseReceiver;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity2 extends Fragment implements AdListener
{
	static List<Offer> offers = new ArrayList<Offer>();
	static int batch = 0;
	private int[] layoutIds;
	private ListView listView;
	private ListAdapter adapter;
	private List<Map<String, Object>> listData;
	private List<Integer> itemIds;
	private TextView emptyText;
	private SwipeRefreshLayout swipeRefresh;
	private ViewGroup chatContainer;
	private static SharedPreferences.Editor prefsEditor;
	static SharedPreferences prefs;
	String imagePath;
	boolean flagC;
	private long lastRefresh;
	private static View rootView;
	static HostActivity activity;
	private int countS;
	static UserProfile userProfile;
	public static UserProfile anotherPersonsAccount;
	private static LocationHelper locationHelper;
	private static String currentUserName;
	private static String memberName;

	/**
	 * Rebuilds listData and itemIds for the given offers. It reuses the existing lists instead of
	 * replacing them, because setupOfferViews2 refreshes later batches by rebuilding the rows and
	 * only notifying the existing adapter.
	 */
	private void buildOfferListData(List<Offer> list)
	{
		try
		{
			if (listData != null)
			{
				listData.clear();
			}
			else
			{
				listData = new ArrayList<Map<String, Object>>();
			}

			if (itemIds != null)
			{
				itemIds.clear();
			}
			else
			{
				itemIds = new ArrayList<Integer>();
			}

		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			buildOfferListData(list);
			return;
		}

		// The counter starts at -1 and goes up before any filter can skip an offer, so itemIds
		// holds each shown row's index in list. For example, if the offer at index 1 of three is
		// skipped, itemIds is [0, 2].
		int counter = -1;
		for (Offer offer : list)
		{
			// Types 600 and 209 are marked in readIds. Every other type has its mark removed, so
			// readIds follows the latest list.
			if( offer.getType() == 600 || offer.getType() == 209 )
			{
				MyApplication.readIds.add( offer.getKey().getId() );
			}
			else
			{
				if( offer.getKey() != null )
					MyApplication.readIds.remove( offer.getKey().getId() );
			}
			counter++;

			// flagX keeps only retailers and excludeRetailers drops them. A null getIsRetailer
			// counts as not a retailer. If both flags are set, every offer is skipped.
			if (flagX)
			{
				if( offer.getIsRetailer() == null || !offer.getIsRetailer() )
				{
					Log.i("Rou", "offer is not retailer, skipping " + offer.getTitle());
					continue;
				}
			}

			if (excludeRetailers)
			{
				if( offer.getIsRetailer() != null && offer.getIsRetailer() )
				{
					Log.i("Rou", "offer is a retailer, skipping " + offer.getTitle());
					continue;
				}
			}

			itemIds.add(counter);
			Map<String, Object> item = new HashMap<String, Object>();

			// Rows with a picture URL use its picture key as the icon. All other rows use the
			// offer id.
			if (!Utils.isNullOrEmpty(offer.getPictureUrl()))
			{
				item.put("placeIcon", getPictureKey(offer));
			}
			else
			{
				item.put("placeIcon", offer.getKey().getId());
			}

			String titleText = "<b><font color=" + OfferDetailsActivity.titleColor + ">" + offer.getTitle() + "</font></b><br>";
			// A type 600 offer with an invite code gets its own title colour.
			if ( offer.getType() == 600 )
			{
				if( !Utils.isNullOrEmpty(offer.getInviteCode()) )
				{
					titleText = "<b><font color=#882244>" + offer.getTitle() + "</font></b><br>";
				}
			}
			titleText = titleText.replace("\u00a0", " ");
			// Type 500 rows get no price or bid lines. Their title is enlarged, the description
			// replaces the distance, and the timestamp is blank.
			if( !offer.getType().equals(500) )
			{
				// Types 100 to 299 count as town square offers and show a price period. Types 100
				// to 199 always use the "Budget:" label, even for a firm price. For example, a
				// firm-priced type 150 shows "Budget:" and a firm-priced type 250 shows "Firm
				// Price:".
				boolean isTownSquareOffer = offer.getType() >= 100 && offer.getType() < 300;
				String timeframe = offer.getFirmPrice() == null || !offer.getFirmPrice() ? "" : "Firm Price:";
				timeframe = !(offer.getType() >= 100 && offer.getType() < 200) ? timeframe : "Budget:";
				if( !Utils.isNullOrEmpty(timeframe) )
				{
					timeframe += "<br>";
				}

				String priceString = "";
				// A price of zero or less shows no price line.
				if( offer.getPrice() > 0 )
				{
					NumberFormat formatter = NumberFormat.getCurrencyInstance();
					// Removes any no-break space the locale puts between the amount and the
					// currency symbol.
					priceString = formatter.format(offer.getPrice()).replace("\u00a0", "");
					if (isTownSquareOffer || offer.getType() == 420)
					{
						priceString += " " + OfferDetailsActivity.getPricePeriod(offer);
					}

					priceString = "<br><font color=\"#07BAAD\">" + timeframe + "</font><font color=\"#FFFFFF\">\u00a0" + priceString + "\u00a0</font>" ;
				}

				// Type 421 always shows "Free!", whatever the price.
				if (offer.getType() == 421)
				{
					priceString = "<br><font color=\"#FFFFFF\">\u00a0Free!\u00a0</font>";
				}
				String bidsString = "<br><font color=\"#07BAAD\">Bids: " + offer.getBidCount() + "</font>";

				// Offers with a positive status show only the price, never bids or participants.
				if (offer.getStatus() != null && offer.getStatus() > 0)
				{
					titleText += priceString;
				}
				else
				{
					if( offer.getType() == 600 )
					{
						// For example, 3 bids show "Participants: 4".
						titleText += "<br><font color=\"#07BAAD\">Participants: " + (offer.getBidCount() + 1) + "</font>";
					}
					else if( offer.getType() == 421 )
					{
						titleText += priceString + bidsString;
					}
					else
					{
						if (isTownSquareOffer || offer.getType() == 420)
						{
							titleText += priceString;
							// The bid line needs at least one bid, and type 209 never shows it.
							if (offer.getBidCount() > 0 && offer.getType() != 209)
							{
								titleText += bidsString;
							}
						}
						else
						{
							// Bid range in dollars whatever the locale. Min 10 and max 15 give "
							// ($10.00-$15.00)". Equal bids give " ($10.00)". With no bids it is
							// empty.
							String roundTripString = offer.getBidCount() > 0 ? "<font color=\"#07BAAD\"> (" + "$" + String.format("%.2f", offer.getMinBid()) + ((offer.getMinBid().equals(offer.getMaxBid())) ? "" : "-$" + String.format("%.2f", offer.getMaxBid())) + ")" : "";
							titleText += priceString + bidsString + roundTripString;
						}
					}
				}
			}

			if( offer.getType().equals(500) )
			{
				titleText = "<br><big>" + titleText + "</big>";
			}
			item.put("placeName", titleText);

			GeoPoint position = new GeoPoint();
			position.setLatitude(offer.getLatitude());
			position.setLongitude(offer.getLongitude());
			// Distance is described only when both a last known location and the offer latitude
			// exist.
			String addressText = "<font color=\"gray\">" + ((locationHelper.getLastLocation() == null || offer.getLatitude() == null) ? "Distance information unavailable" : describeOffer(position)) + "</font>";
			// Status 1 clears both the address and the timestamp lines.
			if( offer.getStatus() != null && offer.getStatus().equals(1L) )
			{
				addressText = "";
			}
			if( offer.getType().equals(500) )
			{
				addressText = Utils.isNullOrEmpty(offer.getDescription()) ? "" : "<big><i>" + offer.getDescription() + "</i></big>";
			}
			item.put("placeAddress", addressText);

			String distanceString = "<font color=\"gray\">" + Utils.formatTimestamp(offer.getTimestamp(), true, false) + "</font>";
			if( offer.getStatus() != null && offer.getStatus().equals(1L) )
			{
				distanceString = "";
			}
			distanceString = offer.getType().equals(500) ? "" : distanceString;
			item.put("placeDistance", distanceString);
			// The "isSold" entry holds the Offer object itself, not a flag.
			item.put("isSold", offer);
			item.put("isBusinessChannel", offer.getType().equals(500));
			// Stored as a float, 1.0 for a retailer and 0.0 otherwise, with null counting as 0.0.
			item.put("isRetailer", offer.getIsRetailer() != null && offer.getIsRetailer() ? 1.0f : 0.0f);
			listData.add(item);
		}
	}

	/**
	 * Binds the offers list. The adapter is rebuilt on batch 0 or when there is no adapter or no
	 * rows; otherwise the rows are rebuilt in place. While the adapter or the list's adapter is
	 * still missing, this method reposts itself every second.
	 */
	private void setupOfferViews2()
	{
		listView = (ListView) activity.findViewById(R.id.PlacesList);

		Log.i("Rou", "offersListAdapter=" + (adapter != null));
		Log.i("Rou", "offersListView.getAdapter()=" + (listView.getAdapter() != null));
		Log.i("Rou", "listData=" + (listData != null));

		if( batch == 0 || adapter == null || listData == null || listData.size() == 0 )
		{
			adapter = createAdapter(offers);
			listView.setAdapter(adapter);
		}
		else
		{
			buildOfferListData(offers);
			if( listView.getAdapter() == null )
				listView.setAdapter(adapter);
		}

		((SimpleAdapter) adapter).notifyDataSetChanged();

		Log.i("Rou", "Batch=" + batch + " sizes: " + offers.size() + " " + listData.size() + " " + adapter.getCount());

		// A list refresh is scheduled only while flagC is false.
		if( adapter != null && !flagC )
		{
			Log.i("Rou", "refreshOffersListView()");
			scheduleListRefresh();
		}

		Log.i("Rou", "(2) offersListAdapter=" + (adapter != null));
		Log.i("Rou", "(2) offersListView.getAdapter()=" + (listView.getAdapter() != null));
		Log.i("Rou", "(2) listData=" + (listData != null));

		if( adapter == null || listView.getAdapter() == null  )
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					setupOfferViews2();
				}
			};
			listView.postDelayed(r, 1000);

			Log.e("Rou", "setupOfferViews() failed");
			Log.e("Rou", "offersListAdapter=" + (adapter != null));
			Log.e("Rou", "offersListView.getAdapter()=" + (listView.getAdapter() != null));
			Log.e("Rou", "listData=" + (listData != null));
		}
	}

	private static boolean flagX = false;
	private static boolean excludeRetailers = false;
	private static int countZ;

	private void showMessageDialog(String title, String message)
	{
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	/**
	 * Does nothing but log when clickedItem has no entry in pendingRequests.
	 */
	private void selectAnotherPersonsAccount(final String clickedItem)
	{
		anotherPersonsAccount = MyApplication.pendingRequests.get(clickedItem);

		if( anotherPersonsAccount == null )
		{
			Log.e("Rou", "anotherPersonsAccountObject was null");
		}
		else
		{
			MainActivity.resetFilters();

			prefsEditor.putBoolean("only_another_persons_activity", true );
			prefsEditor.putString("another_persons_name", anotherPersonsAccount.getName() );
			prefsEditor.putLong("another_persons_account", anotherPersonsAccount.getKey().getId() );
			// commit() writes synchronously, so the filter values are stored before refreshOffers
			// runs.
			prefsEditor.commit();

			MyApplication.flagP = true;
			MyApplication.flagS = false;
			MyApplication.flagR = false;
			MyApplication.flagQ = false;
			refreshOffers();
		}
	}

	final void showSignInDialog(String message)
	{
		String text = message;
		if( Utils.isNullOrEmpty( text ) )
		{
			text = "Please sign in first.  Would you like to sign in now?";
		}

		// No dialog is shown on a finishing activity, whose window may already be gone.
		if( !activity.isFinishing() )
		{
			new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.warning))
					.setMessage(text)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							// The button can be pressed after this fragment is detached.
							if (MainActivity2.this.isAdded())
							{
								((MainActivity) MainActivity.currentActivity).onSignInRequested();
							}
							else
							{
								// The literal 1 equals Toast.LENGTH_LONG.
								Toast.makeText(activity, "Sorry, something went wrong!  Please restart the app.", 1).show();
							}
						}})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					}).show();
		}
	}

	final void pickImageFromGallery(View view)
	{
		int storagePermissionCheck = PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission this requests camera and storage access with code 220 and
		// returns. The user must pick again after granting.
		if( storagePermissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					220);

			return;
		}
        Intent imageAquireIntent = new Intent(Intent.ACTION_GET_CONTENT);
		imageAquireIntent.setType("image/*");
		try
		{
			// Failures such as no app handling ACTION_GET_CONTENT are only logged. The chosen
			// image comes back with request code 104.
			startActivityForResult(imageAquireIntent, 104);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Shade 1 gives the lighter background and any other value gives the darker one.
	 */
	private void addChatThreadView(final String accountName, final String email, final String regId, final long offerId, long lastMsgMillis, int msgCount, int shade, int newMsgCount) {

		final ViewGroup chatThread = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.list_item_chat, chatContainer, false);

		if (shade == 1) {
			chatThread.setBackgroundColor(0xffd4edfc);
		} else {
			chatThread.setBackgroundColor(0xffc6e2ff);
		}

		Utils.loadAccountByName(email, (ImageView)chatThread.findViewById(R.id.creatorImage));

        ((TextView)chatThread.findViewById(R.id.account1)).setText(accountName);
		String textMeta = "" + msgCount + " total message(s)";

		if( newMsgCount > 0 )
			textMeta = "<font color=\"blue\"><b>" + newMsgCount + " new message(s), " + msgCount + " total</b></font>";

		textMeta += "<br>Last message: " + Utils.formatTimeAgo(lastMsgMillis, false);
		((TextView)chatThread.findViewById(R.id.account2)).setText(Html.fromHtml(textMeta));
		((TextView)chatThread.findViewById(R.id.account1)).setTypeface(null, Typeface.BOLD);
		((TextView)chatThread.findViewById(R.id.account1)).setTextColor(Color.parseColor("#00006A"));

		chatThread.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
						.setTitle("Delete Confirmation")
						.setMessage("Are you sure you want to delete this chat thread with " + accountName + "?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
                                chatContainer.removeView(chatThread);
								// Deletes every stored row with this email. Once the last thread
								// is removed, the empty view is shown.
								activity.getApplicationContext().getContentResolver().delete(DataProvider.getContentUri(), "email = ?", new String[] { email });
								if( chatContainer.getChildCount() == 0 )
									activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
			}
		});

		chatThread.findViewById(R.id.elelChatItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The chat details are stored before branching, for both paths.
				prefsEditor.putString("message_msg", "showChatDialog()");
				prefsEditor.putString("message_from_name", accountName);
				prefsEditor.putString("message_from_reg_id", regId);
				prefsEditor.putString("message_from_email", email);
				prefsEditor.putLong("message_offer_id", offerId );
				prefsEditor.commit();

                // Offer ids of zero or less open the chat dialog directly and reload the chats.
                if (offerId <= 0)
                {
					Log.e("Rou", "offerId is: " + offerId);
					showChatDialog2(null);
					loadChats();
				}
                else
                {
					MyApplication.lastTimestamp = offerId;
					MyApplication.flagP = true;
					MyApplication.lastActiveTime = Utils.nowMillis() + 50;
				}
            }
        });

        // Inserted at index 0, so each thread added appears above the earlier ones.
        chatContainer.addView(chatThread, 0);
	}

	/**
	 * Every alarm delivery updates the location.
	 */
	public static class AlarmReceiver extends BaseReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("Rou", "AlarmReceiver onReceive!");
			MainActivity2.updateLocation(context);
		}
	};

	/**
	 * Re-enables both receivers and updates the location.
	 */
	public static class SampleBootReceiver extends BaseReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.e("Rou", "SampleBootReceiver onReceive: " + (intent != null ? intent.getAction() : "null"));
			MainActivity2.enableReceivers(context);
		}
	};

	public static void enableReceivers(Context ctx)
	{
		// Enable receivers
		ComponentName sampleBootReceiver = new ComponentName(ctx, SampleBootReceiver.class);
		ComponentName alarmReceiver = new ComponentName(ctx, AlarmReceiver.class);

		PackageManager pm = ctx.getPackageManager();

		// DONT_KILL_APP stops the running process from being killed when the component state
		// changes.
		pm.setComponentEnabledSetting(sampleBootReceiver,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(alarmReceiver,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);

		// Updates the location at once rather than waiting for the first alarm.
		updateLocation(ctx);
	}

	private boolean loading;

	/**
	 * Needs both camera and storage permission; if either is missing, both are requested with code
	 * 220 and nothing else happens. With a null image, the camera screen opens (request 100) for
	 * one photo of at most 200 pixels. Otherwise the given bitmap is written straight to the file.
	 */
	final void saveCameraImage(View w, Bitmap image, boolean waitForResult)
	{
		int cameraPermissionCheck = PermissionUtil.checkPermission(activity, Manifest.permission.CAMERA);
		int storagePermissionCheck = PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if( cameraPermissionCheck != PackageManager.PERMISSION_GRANTED ||
				storagePermissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					220);

			return;
		}
				// Take picture and pass results along to onActivityResult
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.setWritable(true, false);
		dir.setReadable(true, false);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				new AlertDialog.Builder(w.getContext())
						.setTitle("Error")
						.setMessage("Unable to save image!")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				return;
			}
		}
		// Locale.US keeps the digits ASCII. Names have one-second resolution, so a second image in
		// the same second gets the same path.
		String imageFileName = "servo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		imagePath = dir.getPath() + File.separator + imageFileName;
		Log.i("Rou", "Saving image: " + imagePath);
		File imageFile = new File(imagePath);

		Uri resultUri = Uri.fromFile(imageFile);
		Intent intent = new Intent(activity, CustomCameraSeriesActivity.class);
		intent.putExtra("imageUri", resultUri);
		intent.putExtra("maxAllowedPhotos", 1);
		intent.putExtra("maxDimension", 200);
		// Cleared before either path so no bitmaps are left from an earlier capture.
		MyApplication.bitmapList.clear();

		if( image == null )
		{
			try
			{
				startActivityForResult(intent, 100);
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
				Toast.makeText(activity, "Sorry, please restart chat.", 1).show();
			}
		}
		else
		{
			try
			{
				FileOutputStream out = new FileOutputStream(imageFile);
				// PNG ignores the quality value of 100.
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
	}

	private void updateHeaderView()
	{
		final TextView textView1 = (TextView) rootView.findViewById(R.id.textView1);
		Boolean flagA = prefs.getBoolean("only_my_activity", false);
		Boolean flagB = prefs.getBoolean("only_another_persons_activity", false);
		boolean flagY = (prefs.getInt("category_filter", 0) == 500);
		String currentLocationString = "";

		// The search radius line appears only when no filter is active: not own activity, not
		// another person's activity, not category 500, with flagS and flagR false and
		// lastTimestamp zero.
		if( !flagA && !flagB && !flagY && !MyApplication.flagS &&
			MyApplication.lastTimestamp == 0 && !MyApplication.flagR) {
			SearchFilters filters = buildSearchFilters();

			currentLocationString = "<b><a href=\"\">Searching within " + filters.distanceInMiles + " miles.</a></b>";
		}

		if( !Utils.isNullOrEmpty(currentUserName) )
		{
			((Button) rootView.findViewById(R.id.SignInOut)).setText("Sign Out");
			((Button) rootView.findViewById(R.id.SignInOut)).setVisibility(View.GONE);

			((Button) rootView.findViewById(R.id.MyAccount)).setEnabled(true);
			((Button) rootView.findViewById(R.id.MyAccount)).setText(R.string.myAccount);
			((ImageButton) rootView.findViewById(R.id.CheckIn)).setEnabled(true);
			textView1.setText(Html.fromHtml("Welcome " + memberName + "!" + (Utils.isNullOrEmpty(currentLocationString) ? "" : "<br>" + currentLocationString)));
			// An empty memberName replaces the welcome text set just above.
			if( Utils.isNullOrEmpty(memberName) )
			{
				textView1.setText("\n\nINVALID NAME!\n\n");
			}

            ((EditText) rootView.findViewById(R.id.editText1)).setEnabled(true);
		}
		else
		{
			((Button) rootView.findViewById(R.id.SignInOut)).setText("Sign In");
			((Button) rootView.findViewById(R.id.SignInOut)).setVisibility(View.GONE);

			((Button) rootView.findViewById(R.id.MyAccount)).setEnabled(false);
			((ImageButton) rootView.findViewById(R.id.CheckIn)).setEnabled(true);
			textView1.setVisibility(Utils.isNullOrEmpty(currentLocationString) ? View.GONE : View.VISIBLE);
			textView1.setText(Html.fromHtml(currentLocationString));

            ((EditText) rootView.findViewById(R.id.editText1)).setEnabled(false);
		}


		textView1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity2.this.modifySearchCriteriaClicked( null );
			}
		});
	}

	/**
	 * Assumes exactly two tabs, with countZ being 0 or 1. 1-countZ is the other tab, so countZ 1
	 * highlights tab 1 and resets tab 0.
	 */
	private void highlightSelectedTab(TabHost tabHost) {
		tabHost.getTabWidget().getChildAt(countZ).setBackgroundColor(Color.parseColor("#07BAAD")); // selected
		((TextView) tabHost.getTabWidget().getChildAt(countZ).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
		tabHost.getTabWidget().getChildAt(1-countZ).setBackgroundColor(Color.TRANSPARENT);
		((TextView) tabHost.getTabWidget().getChildAt(1-countZ).findViewById(android.R.id.title)).setTextColor(Color.BLACK);
		tabHost.invalidate();
	}
}
