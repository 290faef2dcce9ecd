package cyralix.servo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import app.model.UserProfile;
import media.PictureId;
import media.TicketResponse;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stripe.android.view.CardInputWidget;
import ui.HostActivity;
import ui.MessageDialog;
import cyralix.offeria.R;
import geo.GeoPoint;
import mail.EmailMessage;
import offers.Offer;
import transactions.TransactionRecord;
import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for the offer held in the static currentOffer. That field must be set before this
 * activity starts, and most methods here read it without a null check.
 */
public class OfferDetailsActivity extends HostActivity {

	public static Offer currentOffer;
	public static String highlightColor = "#002244";
	int selectedPosition;
	ListView listView;
	TextView titleTextView;
	TextView subtitleTextView;
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Bitmap[] bitmaps;
	Activity hostActivity;
	Button primaryButton;
	Button secondaryButton;
	Dialog dialog = null;
	private boolean isLoading = false;
	List<UserProfile> participants = new ArrayList<>();
	List<TicketResponse> photos = new ArrayList<>();
	private LocationHelper locationHelper = LocationHelper.getInstance();
	String currentUserId = "";
	String currentUserName = "";
	private String draftDescription = "";
	Long currentUserId2;
	UserProfile currentUser = null;
	private UserProfile otherUser = null;
	int loadCount = 0;
	private int defaultZoom = 12;
	boolean imagesLoaded = false;

	/**
	 * True only when findOfferById finds an entry for currentUserId2.
	 */
	public boolean isAccountLoaded()
	{
		return findOfferById(currentUserId2) != null;

	}

	void loadOfferDetails() {

		// An offer without a key has nothing to load. Affiliate offers skip participant loading
		// entirely.
		if (currentOffer.getKey() == null)
		{
			return;		
		}

		if (isAffiliateUrl())
		{
			
			return;
		}

		// button1 is disabled before the participants task starts.
		Button button = (Button) findViewById(R.id.button1);
		button.setEnabled(false);
		new LoadParticipantsTask().execute(currentOffer);
	}

	void loadTicketImages() {

		// Both buttons are disabled before any pictures are gathered. Nothing in this method turns
		// them back on.
		primaryButton.setEnabled(false);
		secondaryButton.setEnabled(false);

		if (isWalmartUrl() || isAmazonUrl() || isJcPenneyUrl()){
			// Picture URLs are space-separated. Consecutive spaces give empty entries, and those
			// still become photo rows.
			String[] temp2 = currentOffer.getPictureUrls().split(" ");
			for (int l = 0; l < temp2.length; l++)
			{
				TicketResponse r = new TicketResponse();
				PictureId pid = new PictureId();
				// Every synthetic photo gets the same id, 1001. Cache entries keyed by that id are
				// therefore shared between these photos.
				pid.setId(1001L);
				r.setKey(pid);
				r.setUrl("EBAYPICTURE"+ temp2[l] +" ");
				Log.i("Rou", "ticket image url: "+ r.getUrl());
				photos.add(r);
			}

			updatePhotoList();
			updateDetails();
		}
		else if (isLinkSynergyUrl())
		{
			TicketResponse r = new TicketResponse();
			PictureId pid = new PictureId();
			pid.setId(1001L);
			r.setKey(pid);
			// The swap only happens when the URL contains "wid=300". Any other URL is used
			// unchanged.
			r.setUrl("EBAYPICTURE"+ currentOffer.getImageUrl().replace("wid=300", "wid=700") +" ");
			Log.i("Rou", r.getUrl());
			photos.add(r);

			updatePhotoList();
			updateDetails();
		} 
		else if (hasDiscount())
		{


			String url = "https://open.api.ebay.com/shopping?callname=GetSingleItem&responseencoding=JSON&appid=YOUR_EBAY_APP_ID&affiliate.trackingId=YOUR_AFFILIATE_TRACKING_ID&affiliate.networkId=9&siteid=0&version=967&ItemID="+ currentOffer.getItemId();
			new LoadPicturesTask().execute(url);
		}
		else if (isTicketmasterUrl())
		{
			String url = "https://app.ticketmaster.com/discovery/v2/events.json?apikey=YOUR_TICKETMASTER_API_KEY&id="+ currentOffer.getEventId();
			new LoadPicturesTask().execute(url);
		}

		// This runs after whichever branch above ran, but only for offers with a positive key id.
		if (currentOffer.getKey() != null && currentOffer.getKey().getId() > 0)
		{
			new RecommendationsTask().execute(currentOffer);
		}
	}	

	/**
	 * Worked total: an amount of 5.00 gives 6% = 0.30, which is below 0.50, so the total is 5.50.
	 * An amount of 20.00 gives 1.20, so the total is 21.20. The two rules meet at about 8.33.
	 */
	public void showCreditCardDialog(final float amount, final UserProfile priceFinder) {

		// isTooFarAway(null) returning true stops the dialog from opening at all.
		if (isTooFarAway(null))
		{
			return;
		}

		// The fee is $0.50 or 6%, whichever is larger
		float total = (float) (amount * 0.06 > 0.5 ? amount * 1.06 : amount + 0.5);
		final Dialog dialog2 = new MessageDialog(hostActivity);
		dialog2.setContentView(R.layout.credit_card_dialog);
		dialog2.setTitle("Pay With Credit Card");

		MainActivity.centerTextView((TextView) dialog2.findViewById(R.id.title));

		CardInputWidget mCardInputWidget = (CardInputWidget) dialog2.findViewById(
				R.id.card_input_widget);

		mCardInputWidget.setVisibility(View.VISIBLE);

		((TextView) dialog2.findViewById(R.id.textViewWarning)).setText("");

		TextView textView1 = (TextView) dialog2.findViewById(R.id.textView1);
		textView1.setVisibility(View.GONE);

		// This hidden, disabled field carries currentUserId into PaymentListener. It is not meant
		// for user input.
		final EditText hiddenDescription = (EditText) dialog2.findViewById(R.id.description);
		hiddenDescription.setText(currentUserId);
		hiddenDescription.setEnabled(false);
		hiddenDescription.setVisibility(View.GONE);

		TextView textViewNote = (TextView) dialog2.findViewById(R.id.textViewName);		
		textViewNote.setVisibility(View.VISIBLE);
		textViewNote.setText(Html.fromHtml("Please provide your credit or debit card information.  <b>There is $0.50 or 6"
				+ "% fee (whichever is larger).</b>  Offeria has no liability or responsibility in this transaction other than money transfer and this payment is non"
				+ "-refundable.  Please make sure the purchased good or service is alright before proceeding.<br>"));

		EditText billingNameEdit = (EditText) dialog2.findViewById(R.id.billingNameEdit);
		billingNameEdit.setInputType(8193);
		// currentUser must be loaded by this point, because its billing and shipping fields
		// prefill the form.
		billingNameEdit.setText(currentUser.getBillingName());
		billingNameEdit.setVisibility(View.VISIBLE);
		billingNameEdit.setEnabled(true);
		dialog2.findViewById(R.id.billingNameEditOuter).setVisibility(View.VISIBLE);

		EditText billingAddressEditText = (EditText) dialog2.findViewById(R.id.billingAddressEditText);
		billingAddressEditText.setText(currentUser.getBillingAddress());
		billingAddressEditText.setVisibility(View.VISIBLE);
		billingAddressEditText.setEnabled(true);
		dialog2.findViewById(R.id.billingAddressEditTextOuter).setVisibility(View.VISIBLE);

		TextView shippingAddressTextView = (TextView) dialog2.findViewById(R.id.shippingAddressTextView);		
		shippingAddressTextView.setVisibility(View.GONE);

		EditText shippingAddressEditText = (EditText) dialog2.findViewById(R.id.shippingAddressEditText);
		shippingAddressEditText.setText(currentUser.getShippingAddress());
		shippingAddressEditText.setVisibility(View.VISIBLE);
		shippingAddressEditText.setEnabled(true);
		dialog2.findViewById(R.id.shippingAddressEditTextOuter).setVisibility(View.VISIBLE);

		TextView textView2 = (TextView) dialog2.findViewById(R.id.textView2);
		textView2.setText("Total amount (in USD)");
		final EditText description = (EditText) dialog2.findViewById(R.id.totalAmount);
		description.setText(String.format("%.2f", total));
		description.setGravity(Gravity.CENTER_HORIZONTAL);
		description.setTypeface(null, Typeface.BOLD);
		// The total is shown for display only. PaymentListener is given the raw amount and this
		// read-only field.
		description.setEnabled(false);
		Button update = (Button) dialog2.findViewById(R.id.update);
		update.setText("Pay");
		Button cancel = (Button) dialog2.findViewById(R.id.cancel);

		// The dialog is shown before the listeners are attached. Nothing can be clicked until this
		// method returns on the UI thread.
		dialog2.show();

		update.setOnClickListener(new PaymentListener(this, hiddenDescription, billingNameEdit, mCardInputWidget, description, shippingAddressEditText, 
				billingAddressEditText, amount, priceFinder, dialog2));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hideKeyboard(hiddenDescription);
				dialog2.dismiss();
			}
		});
	}

	public void sendNotifications(String mCopy, String originalSender) {

		// A non-empty originalSender takes precedence and gets the only mail. Otherwise every
		// participant's lowercased name is used as a recipient. With neither, nothing is sent.
		String sendTo[] = new String[0];

		if (originalSender != null && !originalSender.isEmpty())
		{
			sendTo = new String[] {originalSender};
		}
		else if (participants != null)
		{
			sendTo = new String[participants.size()];
			String fullNames = "";
			for (int i = 0; i < participants.size(); i++)
			{
				sendTo[i] = participants.get(i).getName().toLowerCase();
				fullNames+=sendTo[i]+",";				
			}
		}

		// The try wraps the whole loop, so the first failed send skips every later recipient.
		try
		{
			for (int i = 0; i < sendTo.length; i++)
			{
				// A new MailSender is created for each recipient.
				MailSender mailSender = new MailSender("app.notifications", MyApplication.currentTag, "YOUR_MAIL_PASSWORD");

				EmailMessage email = new EmailMessage();
				email.setSubject("Offeria Notification");

				email.setBody(mCopy);

				
				email.setSenderName(MyApplication.currentTag);
				email.setRecipient(sendTo[i].toLowerCase());
				email.setSenderId(currentUserId2);
				email.setReplyTo(currentUserId);
				mailSender.send(email);
			}

		} 
		catch (Exception e) {
			Log.e("SendMail", e.getMessage(), e);
		}  		
	}

	public void updateFabVisibility()
	{
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// The button appears only for offers with count under 500 that are not affiliate offers
		// and were not created by this user, once at least one participant is loaded.
		// currentUserId2 must not be null here.
		if (currentOffer.getCount() < 500 && !isAffiliateUrl() && !currentUserId2.equals(currentOffer.getCreatorId()) && (participants != null && participants.size() > 0))
		{
			fab.setVisibility(View.VISIBLE);
			fab.setEnabled(true);
			fab.bringToFront();
			// The icon needs the button's measured size, so it is drawn after layout, and only
			// once.
			fab.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							try
							{
								// removeOnGlobalLayoutListener is missing on old API levels. The
								// deprecated variant covers those.
								fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							catch (NoSuchMethodError e)
							{
								fab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}

							// A width of 0 means the button was not laid out. In that case no icon
							// is drawn.
							if (fab.getWidth() > 0){
								Log.i("Rou", "fab 1 has dimensions: "+ fab.getWidth()+", "+ fab.getHeight());
								fab.setImageBitmap(createMarkerIcon(needsPayment() ? "Buy" : "Bid"
										, 120f, fab.getWidth(), fab.getHeight(), Color.WHITE, false));
							}
						}
					});
		}
		else
		{
			fab.setVisibility(View.GONE);
		}
	}

	/**
	 * account2 is kept in three places: a static field, pendingRequests keyed by its name, and
	 * prefs. Its key must not be null. commit() writes prefs synchronously.
	 */
	void saveOtherPerson(UserProfile account2) {

		// put in shared pref
		MainActivity2.anotherPersonsAccount = account2;
		MyApplication.pendingRequests.put(account2.getName(), account2);
		prefsEditor.putString("another_persons_name", account2.getCreatorName());
		prefsEditor.putLong("another_persons_account", account2.getKey().getId());
		prefsEditor.commit();
	}

	/**
	 * Photo bitmaps are cached under the negated id, so id 42 is stored as -42. Passing an offerId
	 * removes only that one entry. Passing null clears every cached bitmap of the current photos,
	 * by id and by URL.
	 */
	public void clearImageCache(Long offerId) {
		if (MyApplication.pendingIds != null)
		{
			MyApplication.pendingIds.clear();
		}
		if (offerId != null)
		{
			MyApplication.bitmapCacheById.remove(offerId * -1);
		}
		else if (photos != null)
		{
			bitmaps = null;
			for (int i = 0; i < photos.size(); i++)
			{
				// Failures are caught per photo, so one bad entry does not stop the rest from
				// being removed.
				try
				{
					Bitmap b = MyApplication.bitmapCacheById.get(photos.get(i).getKey().getId() * -1);
					MyApplication.bitmapCacheById.remove(photos.get(i).getKey().getId() * -1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (photos.get(i).getUrl() != null)
				{
					try
					{
						Bitmap b = MyApplication.bitmapCacheByUrl.get(photos.get(i).getUrl());
						MyApplication.bitmapCacheByUrl.remove(photos.get(i).getUrl());

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		System.gc();
	}

	public void showProgress(boolean progress) {

		// Layouts without the spinner make this call a no-op.
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress_spinner);
		if (pb == null)
		{
			return;
		}
		if (progress)
		{
			pb.setVisibility(View.VISIBLE);
		}
		else
		{
			pb.setVisibility(View.GONE);
		}	
	}
	

	public void showRequestDialog() {

	    // A null isUnavailable is treated as available.
	    if (currentOffer.isUnavailable() != null && currentOffer.isUnavailable())
        {
            Toast.makeText(hostActivity, "Sorry!  This driver is currently unavailable.", Toast.LENGTH_LONG).show();
            return;
        }

		final Dialog dialog2 = new MessageDialog(hostActivity);
		dialog2.setContentView(R.layout.delivery_dialog);
		// The "Rides Offeria" tag switches the wording between rides and deliveries throughout
		// this dialog.
		dialog2.setTitle(MyApplication.currentTag.equals("Rides Offeria") ? "Request A Ride" : "Request A Delivery");
		dialog2.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;

		MainActivity.centerTextView((TextView) dialog2.findViewById(R.id.title));

		TextView textView1 = (TextView) dialog2.findViewById(R.id.textView1);
		textView1.setText(Html.fromHtml("<font color = "+ highlightColor +"><b>" +htmlText(currentOffer.getTitle())+ "</b></font><br>By: "+ htmlText(currentOffer.getCreatorName())));

		TextView textView2 = (TextView) dialog2.findViewById(R.id.textView2);
		textView2.setText(Html.fromHtml("<font color = #177171>Pick up location (automatically populated):</font>"));

		dialog2.findViewById(R.id.creatorLinearLayout).setVisibility(View.GONE);

		// The pickup address is reverse-geocoded from the current location. That location must not
		// be null here.
		String pickupAddress = AppHelper.reverseGeocodeFull(hostActivity.getApplicationContext(), 
				locationHelper.getCurrentLocation().getLatitude(), locationHelper.getCurrentLocation().getLongitude());

		EditText pickupAddressEditText = (EditText) dialog2.findViewById(R.id.pickupAddressEditText);
		pickupAddressEditText.setText(pickupAddress);

		TextView disclaimer = (TextView) dialog2.findViewById(R.id.textView13);
		disclaimer.setText("How much are you offering to pay for this delivery?  You can negotiate the price.");
		disclaimer.setVisibility(View.VISIBLE);

        if (MyApplication.currentTag.equals("Rides Offeria"))
        {
            disclaimer.setText("How much are you offering to pay for this ride?  You can negotiate the price with the driver.");
        }

		final EditText description = (EditText) dialog2.findViewById(R.id.description);
		description.setText("");
		description.setHint("Enter the destination and the delivery description, weight, size, etc. here");

		if (MyApplication.currentTag.equals("Rides Offeria"))
		{
			description.setHint("Enter your destination here");
		}

        final EditText billTotalAmount = (EditText) dialog2.findViewById(R.id.billTotalAmount);
        billTotalAmount.setVisibility(View.VISIBLE);
        billTotalAmount.setHint("Fee (optional)");

		Button update = (Button) dialog2.findViewById(R.id.update);
		update.setText("Send");
		Button cancel = (Button) dialog2.findViewById(R.id.cancel);

		Button button1 = (Button) dialog2.findViewById(R.id.button1);
		button1.setVisibility(View.GONE);

		dialog2.show();
		final Dialog dialog3 = dialog2;

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				OfferDetailsActivity.currentOffer = OfferDetailsActivity.currentOffer;

				Intent intent = new Intent(hostActivity, OfferDetailsActivity.class);
				startActivity(intent);

			}
		});

		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				final EditText pickupAddressEditText = (EditText) dialog2.findViewById(R.id.pickupAddressEditText);
				String pickupAddress = pickupAddressEditText.getText().toString().trim();

				// Both text fields are trimmed and must have at least 5 characters.
				if (pickupAddress == null || pickupAddress.isEmpty() || pickupAddress.length() < 5)
				{
					Toast.makeText(hostActivity, "Pickup address is invalid!", Toast.LENGTH_LONG).show();
					return;
				}

				String deliveryDescription = description.getText().toString().trim();

				if (deliveryDescription == null || deliveryDescription.isEmpty() || deliveryDescription.length() < 5)
				{
					Toast.makeText(hostActivity, "Destination is invalid!", Toast.LENGTH_LONG).show();
					return;
				}

				float deliveryFee = 0;

				// An empty or unparsable fee becomes 0, meaning no offered fee.
				try
				{
					deliveryFee = Calculator.evaluate(billTotalAmount.getText().toString());
				}
				catch (Exception e)
				{
					Log.e("Convert numbers addParticipant", "Exception thrown: "+ e.toString());
					deliveryFee = 0;
				}
				// A nonzero fee below 1 is rejected, for example 0.50 or any negative value.
				if (deliveryFee != 0 && deliveryFee < 1)
				{
					Toast.makeText(hostActivity, "Offer amount must be greater or equal to $1.00.", Toast.LENGTH_LONG).show();
					return;
				}
                // When a minimum is set, a fee of 0 is also rejected whenever that minimum is
                // above 0.
                if (currentOffer.hasMinimumFee() != null && currentOffer.hasMinimumFee() && deliveryFee < currentOffer.getMinimumFee()) {
                    Toast.makeText(hostActivity, "This driver has requested the offer amount to be greater than or equal to $" + String.format("%.2f", currentOffer.getMinimumFee()) + ".", Toast.LENGTH_LONG).show();
                    return;
                }
				// All checks end here. Nothing is recorded or sent until this point is passed.
				if (participants == null || participants.size() == 0)
				{
					Toast.makeText(hostActivity, "The driver information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
					return;
				}
                new AlertDialog.Builder(hostActivity).setTitle("Info").setMessage("Your request has been sent to the driver.  If he/she is available and interested, he/she will contact you.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        }).show();
				// The request is recorded unpaid, with payee 0 and distance 0.
				TransactionRecord tr = new TransactionRecord();
				tr.setPayerId(currentUserId2);
				tr.setRequesterId(currentUserId2);
				tr.setPayeeId(0L);
				tr.setOfferId(currentOffer.getKey().getId());
				tr.setAmount(deliveryFee);
				tr.setDistance(0);
				tr.setActive(true);
				tr.setPaid(Boolean.FALSE);
				AppHelper.addParticipation(tr);
                String pickupLocationMessage;
				GeoPoint pickupLocation2 = new GeoPoint();
				pickupLocation2.setLatitude(currentOffer.getLatitude());
				pickupLocation2.setLongitude(currentOffer.getLongitude());
				// Distance text needs a last known location. Otherwise a fixed notice is used.
				if (locationHelper.getLastKnownLocation() == null)
				{
					pickupLocationMessage = "Distance information unavailable";
				}
				else
				{
					pickupLocationMessage = describeLocation(pickupLocation2);
				}

				boolean hasContact = currentUser.isPhoneVisible() != null && currentUser.isPhoneVisible() && currentUser.getPhone() != null && !currentUser.getPhone().isEmpty();

				// The geo link points at the device's current location, not at the typed pickup
				// address.
				final String pickupLocationAsGeoString = locationHelper.getCurrentLocation().getLatitude() + "," + locationHelper.getCurrentLocation().getLongitude();

				String geoString = "geo:"+pickupLocationAsGeoString + "?z=" + defaultZoom + 
						"&q=" + pickupLocationAsGeoString + "(Pickup Location)"; 

				Log.i("Rou", geoString);

				String emailContent = "This <font color = #177171><b><i>"+ MyApplication.currentTag +"</i></b></font> member: "+ htmlText(currentUserName) +" ("+ htmlText(currentUserId) + (hasContact ? ", Phone: "+ htmlText(draftDescription) : "") +") has requested a pick-up" + (deliveryFee > 0 ? " for $"+ String.format("%.2f", deliveryFee) : "")+ ".  \nDestination: \n\n"+ htmlText(deliveryDescription) +"\n\nPick up location: "+ htmlText(pickupAddress)
						+ "\n\n"+ pickupLocationMessage + "\n\nIf you are interested, please contact them to arrange a ride or delivery.  You can also directly reply to this email.  (OfferiaID:"+ currentOffer.getKey().getId() +")\n";
				// The first text goes by email to the offer's creator email. If that is empty, it
				// goes to all participants instead.
				sendNotifications(emailContent, currentOffer.getCreatorEmail());
				emailContent = "Hi, I requested a pick-up regarding your "+ MyApplication.currentTag +" offer: "+ htmlText(currentOffer.getTitle()) + (deliveryFee > 0 ? " for $"+ String.format("%.2f", deliveryFee) : "") + ".  " + 
						(hasContact ? "(Phone: <a href=\"tel:"+ htmlText(draftDescription) +"\">"+ htmlText(draftDescription) +"</a>)  " : "") + "<br>Destination: <br>"+ htmlText(deliveryDescription) +"<br>Pick up location: <br><a href=\"" + geoString + "\">"+ htmlText(pickupAddress) +"</a><br>" + pickupLocationMessage;
				
				// currentUser is reloaded from prefs so the message uses the stored account. Only
				// the first participant receives it.
				currentUser = AppHelper.loadAccountFromPrefs(prefs);
				MessageSender.sendOfferMessageWithPickup(emailContent, "", currentUser, participants.get(0), currentOffer.getKey().getId(), geoString);

				dialog3.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				description.clearFocus();
				InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
				dialog3.dismiss();
			}
		});
	}

	/**
	 * subscribedPeople holds comma-prefixed ids. Followed ids appear as ",id" and unfollowed ones
	 * as ",-id". Each click removes both forms of the creator's id, then appends the new one.
	 */
	public void followUnfollowClicked(View view) {

		// Signed-out users are asked to sign in, and the button is refreshed to its unchanged
		// state.
		if (needsUserInfo())
		{
			showSignInDialog("Please sign in to follow this person.  Would you like to sign in now?");
			updateFollowButton();
			return;
		}

		currentUser = AppHelper.loadAccountFromPrefs(prefs);
		String subscribedPeople = currentUser.getSubscribedPeople();
		String validIds = "";
		if (subscribedPeople != null && currentUser.getSubscribedPeople().contains("," + currentOffer.getCreatorId()))
		{
			currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace("," + currentOffer.getCreatorId(), ""));
			currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(",-" + currentOffer.getCreatorId(), ""));
			currentUser.setSubscribedPeople(currentUser.getSubscribedPeople() + ",-" + currentOffer.getCreatorId());
			Toast.makeText(hostActivity, "You've unfollowed this person.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (currentUser.getSubscribedPeople() == null)
			{
				currentUser.setSubscribedPeople("");
			}
			currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace("," + currentOffer.getCreatorId(), ""));
			currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replace(",-" + currentOffer.getCreatorId(), ""));
			currentUser.setSubscribedPeople(currentUser.getSubscribedPeople() + "," + currentOffer.getCreatorId());
			Toast.makeText(hostActivity, "You're following this person now.", Toast.LENGTH_SHORT).show();
		}

		// The account is saved with the ",-id" markers still present, and addAccount is called
		// with them too.
		AppHelper.saveAccountToPrefs(prefs, currentUser);
		updateFollowButton();
		AppHelper.addAccount(currentUser, hostActivity.getApplicationContext());
		Log.i("Rou", "SubscribedPeople: " + currentUser.getSubscribedPeople());

		// Only positive ids are counted. Negative (unfollowed), empty and unparsable entries are
		// dropped. For example, ",5,-7,9" gives a count of 2 and ",5,9".
		String[] ids = currentUser.getSubscribedPeople().split(",");
		int followingCount = 0;
		for (int i = 0; i < ids.length; i++)
		{
			if (!ids[i].isEmpty())
			{
				long id;
				try
				{
					id = Long.parseLong(ids[i]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					id = 0L;
				}
				if (id > 0L)
				{
					validIds = validIds + "," + id;
					followingCount++;
				}
			}
		}
		Toast.makeText(hostActivity, "You're following " + followingCount + " people.", Toast.LENGTH_SHORT).show();

		// Once the change has been sent, keep only the followed (positive) ids
		final String followedIds = validIds;
		// The one-second delay leaves the marked list in place briefly before prefs are
		// overwritten with only the followed ids.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				currentUser.setSubscribedPeople(followedIds);
				AppHelper.saveAccountToPrefs(prefs, currentUser);
				Log.i("Rou", "SubscribedPeople: " + currentUser.getSubscribedPeople());
			}
		}, 1000L);
	}

	/**
	 * HTML special characters are escaped. A null argument becomes the literal text "null".
	 */
	private static String htmlText(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}

}
