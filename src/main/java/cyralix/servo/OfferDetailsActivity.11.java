package cyralix.servo;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import base.HostActivity;
import base.MessageDialog;
import cyralix.offeria.R;
import followers.FollowersApi;
import geo.GeoPoint;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import json.JsonCodec;
import offers.Offer;
import app.model.ItemPage;
import app.model.UserProfile;
import search.SearchApi;
import ticketapi.TicketService;
import tickets.OfferImageResponse;
import tickets.TicketResponse;
import transport.TransportFactory;

public class OfferDetailsActivity extends HostActivity {
	private boolean busy = false;
	List<UserProfile> participants = new ArrayList<UserProfile>();

	List<TicketResponse> photos = new ArrayList<TicketResponse>();

	TextView hintText;
	private LocationHelper locationHelper = LocationHelper.getInstance();

	ListView listView;
	Button primaryButton, secondaryButton;
	TextView headerView;
	SharedPreferences preferences;
	public static Offer currentOffer;
	Activity hostActivity;
	private UserProfile cachedParticipant = null;
	Button addBillButton;
	int pendingTasks = 0;
	boolean loading;
	Dialog dialog = null;
	int marginRight;
	String followersTitle;

	class FollowersTask extends AsyncTask<String, Void, ItemPage> {
		private List<UserProfile> followers = new ArrayList<UserProfile>();
		private TextView followersLabel;
		private ListView followersList;

		private ListAdapter buildAdapter(List<UserProfile> listActivity) {
			List<Map<String, Object>> itemDataList = new ArrayList<Map<String, Object>>();
			for (UserProfile p : listActivity) {
				// A positive image ticket wins over a non-empty URL. If there is neither, the
				// default person drawable is used.
				Object imageObject = (p.getImageTicket() != null && p
						.getImageTicket() > 0 ? -1L * p.getImageTicket()
						// a negative value marks an image ticket
						: (p.getImageUrl() != null && (!p.getImageUrl()
								.isEmpty())) ? p.getImageUrl()
								: R.drawable.person_small);
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("offerIcon", imageObject);
                if (p.getImageTicket() != null && p.getImageTicket() > 0) {
                    // The same negated value placed in the row map is recorded here.
                    MyApplication.sentIds.add(-1L * p.getImageTicket());
                }
                m.put("offerTitle", p.getCreatorName());
				String details;
				float avgRating = 0.0f;
				if (p != null && p.getNumRatings() != null
						&& p.getNumRatings().intValue() > 0) {
					// The average is cumulative divided by count. For example, 14 over 4 ratings
					// shows "3.5/5.0 (4 ratings)".
					avgRating = p.getCumRatings().floatValue()
							/ p.getNumRatings().intValue();
				}
				details = "Rating: "
						+ ((p.getNumRatings().intValue() > 0) ? (String
								.format("%.1f", avgRating)
								+ "/5.0 (" + p.getNumRatings() + " ratings)")
								: "N/A") + "<br>";
				GeoPoint userLocation = new GeoPoint();
				userLocation.setLatitude(p.getLatitude());
				userLocation.setLongitude(p.getLongitude());
				String distanceString = "";
				// A distance is shown only when both the device's last location and the
				// participant's latitude are known.
				if (locationHelper.getLastLocation() == null || p.getLatitude() == null) {
					distanceString = "Distance information unavailable";
				} else {
					String distanceDesc = describeLocation(userLocation);
					distanceString = distanceDesc;
				}

				details = details + "<font color=\"gray\">" + distanceString
						+ "</font><br>";
				if (p.getSendSms() != null && p.getSendSms()) {
					if (p.getPhone() != null && !p.getPhone().isEmpty()) {
						details = details
								+ "<font color=\"blue\">Phone number on file.</font>";
					}
				}
				m.put("offerDetails", details);
				itemDataList.add(m);
			}
			SimpleAdapter simpleAdpt = new SimpleAdapter(hostActivity,
					itemDataList, R.layout.person_item, new String[] {
							"offerIcon", "offerTitle", "offerDetails" },
					new int[] { R.id.person_Image,
							R.id.offer_name, R.id.offer_description }) {
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					ImageButton deleteButton = (ImageButton)v.findViewById(R.id.delete_button);
					// The delete button is hidden on every call, since rows may come from recycled
					// views.
					deleteButton.setVisibility(View.GONE);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.i("Rou", "position=" + position);
							// The position indexes the same list passed to buildAdapter, which is
							// the followers field.
							outerActivity().saveOtherPerson(followers.get(position));
							showOtherOffersClicked(null);
						}
					});
					return v;
				}
			};
			simpleAdpt.setViewBinder(new TicketViewBinder(R.id.person_Image,
					R.id.offer_name, R.id.offer_description));

			return simpleAdpt;
		}

		@Override
		protected ItemPage doInBackground(String... currentId) {
			Log.i("Rou", "Followers: " + currentId[0]);
			// An empty id yields null, which onPostExecute reports as "No followers!".
			if (Utils.isNullOrEmpty(currentId[0])) {
				return null;
			}
			FollowersApi.ApiClientBuilder apiClientBuilder = ApiFactory.configureRequest(new FollowersApi.ApiClientBuilder(TransportFactory.newTransport(),
                    new JsonCodec(),null));
			apiClientBuilder.setTag(MyApplication.currentTag);
			FollowersApi serv = apiClientBuilder.build();

			try {
				return serv.listFollowers(currentId[0]).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ItemPage response) {
			// pendingTasks is shared with RecommendationsTask. The progress indicator is hidden
			// only when the last running task finishes.
			pendingTasks--;
			if (pendingTasks == 0) {
				hostActivity.setProgressBarIndeterminateVisibility(false);
				showProgress(false);
			}
            if (response == null || response.getItems() == null || response.getItems().size() < 1) {
                Log.e("Rou", "No followers!");
                Toast.makeText(hostActivity, "No followers!", Toast.LENGTH_LONG)
                        .show();
                return;
            }

			final Dialog followersDialog = new MessageDialog(hostActivity);
			followersDialog.setContentView(R.layout.followers_dialog);
			followersDialog.setTitle("Followers");
			TextView titleView =(TextView) followersDialog.findViewById(R.id.title);
			MainActivity.centerTextView(titleView);

			followersDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

			followersLabel = (TextView) followersDialog
					.findViewById(R.id.FollowersListLabel);
			followersList = (ListView) followersDialog
					.findViewById(R.id.FollowersList);
			followersList = (ListView) followersDialog
					.findViewById(R.id.FollowersList);
			Button cancel = (Button) followersDialog
					.findViewById(R.id.cancel);
			followersLabel.setText(followersTitle);
			// This must be assigned before buildAdapter, because the row click handler reads
			// followers by position.
			followers = response.getItems();
			Log.i("Rou", "Num received followers " + followers.size());

			for (int i = 0; i < followers.size(); i++) {
				// Entries are keyed by name, so a later follower with the same name replaces an
				// earlier one.
				MyApplication.pendingRequests.put(followers.get(i).getName(),
						followers.get(i));
			}
			ListAdapter adapter = buildAdapter(followers);
			followersList.setAdapter(adapter);
			// The dialog is shown before the list height is computed from its rows.
			followersDialog.show();
			final ListAdapter ladapter = adapter;

			// Size the list to the total height of its items
			View view = null;
			int totalHeight = 0;
			int widthMeasureSpec = View.MeasureSpec
					.makeMeasureSpec(followersList.getWidth(), View.MeasureSpec.UNSPECIFIED);
			// The same row view is passed back as convertView on each pass, so one view is
			// measured per item. For example, 3 rows of 60px with 2px dividers give 180 + 2*2 =
			// 184px.
			for (int i = 0; i < ladapter.getCount(); i++) {
				view = ladapter.getView(i, view, followersList);
				if (i == 0) {
					// Layout params are set only on the first pass, because later passes reuse
					// that same view.
					view.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				view.measure(widthMeasureSpec, 0);
				totalHeight += view.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = followersList.getLayoutParams();
			// There are count - 1 dividers between count rows. The list gets its full content
			// height so the dialog does not scroll inside it.
			params.height = totalHeight + (followersList.getDividerHeight() * (ladapter.getCount() - 1));
			followersList.setLayoutParams(params);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					followersDialog.dismiss();
				}
			});
		}

		final OfferDetailsActivity outerActivity() {
			return OfferDetailsActivity.this;
		}

		@Override
		protected void onPreExecute() {
			hostActivity.setProgressBarIndeterminateVisibility(true);
			showProgress(true);
			pendingTasks++;
		}
	}

	private class RecommendationsTask extends AsyncTask<Offer, Void, OfferImageResponse> {
		private RecommendationsTask() {
			Logger.getLogger(RecommendationsTask.class.getName());
		}

		@Override
		protected OfferImageResponse doInBackground(Offer... offers) {
			TicketService.TicketServiceBuilder ticketServiceBuilder = ApiFactory.configureRequest(new TicketService.TicketServiceBuilder(TransportFactory.newTransport(),
                    new JsonCodec(),null));
            ticketServiceBuilder.setTag(MyApplication.currentTag);
			TicketService tService = ticketServiceBuilder.build();

			try {
				// This uses the static currentOffer rather than the task's arguments.
				return tService.listTickets(currentOffer.getKey().getId()).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(OfferImageResponse response) {
			primaryButton.setEnabled(true);
			secondaryButton.setEnabled(true);
			// This returns before the decrement, matching onPreExecute, which returns before the
			// increment on the same condition. The buttons above are re-enabled either way.
			if (isAffiliateUrl()) {
				return;
			}
			pendingTasks--;
			if (pendingTasks == 0) {
				setProgressBarIndeterminateVisibility(false);
				showProgress(false);
				addBillButton.setEnabled(true);
			}
			if (response == null) {
				hintText.setText(R.string.failedToRetrieveRecommendations);
				hintText.setVisibility(View.VISIBLE);
				listView.setAdapter(null);
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				// On failure the list collapses to a single divider's height.
				params.height = listView.getDividerHeight();
				listView.setLayoutParams(params);
				return;
			}

			// The photo list is replaced before both views are refreshed from it.
			photos = response.getItems();
			updatePhotoList();
			updateDetails();

		}

		@Override
		protected void onPreExecute() {
			if (isAffiliateUrl()) {
				return;
			}
			hintText.setVisibility(View.INVISIBLE);
			hintText.setText(R.string.retrievingRecommendations);
			setProgressBarIndeterminateVisibility(true);
			showProgress(true);
			((Button) findViewById(R.id.addParticipantButton))
					.setEnabled(true);
			addBillButton.setEnabled(false);
			pendingTasks++;
		}
	}

    public class AddOfferTask extends AsyncTask<Offer, Void, Offer> {
		@Override
		protected Offer doInBackground(Offer... offers) {
			Offer offer = offers[0];
			SearchApi.SearchApiBuilder builder = ApiFactory.configureRequest(new SearchApi.SearchApiBuilder(
					TransportFactory.newTransport(), new JsonCodec(),
					AccountCredential.getCredential()));
            builder.setTag(MyApplication.currentTag);

			SearchApi searchApi = builder.build();
			Log.i("Rou", "Adding an offer Async: " + offer);
			try {
				return searchApi.addOffer(offer).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Offer offer) {
			if (offer == null) {
				Toast.makeText(hostActivity, "An error occurred.",
						Toast.LENGTH_LONG).show();
				return;
			}
			// The server's returned offer replaces the static current offer.
			currentOffer = offer;

			// The flag is cleared before toggleWishlist so a pending wishlist toggle runs only
			// once. On a null result, both the offer and the flag stay as they were.
			if (OfferDetailsActivity.this.loading) {
				OfferDetailsActivity.this.loading = false;
				toggleWishlist();
			}
		}
	}

}
