/*
 * Drives the search-filter screen: filter values move between the "UserAccount" shared
 * preferences, the instance fields and the form widgets. onCreate builds the spinner adapters and
 * categoryValues, applies defaults with resetFilters, overwrites them from preferences, and then
 * pushes them into the widgets with updateViews, which depends on those adapters and
 * categoryValues already existing. searchButtonClicked runs the reverse path: it reads the widgets
 * into the fields, validates them, saves them and relaunches MainActivity. clear_filters resets,
 * redisplays and saves in that order, so the widgets and the stored values end up equal.
 */
package cyralix.servo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import cyralix.offeria.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FilterActivity extends AppCompatActivity {

	/**
	 * Set to this in onCreate; hideKeyboard and resetFilters use it, so neither may run before
	 * onCreate assigns it.
	 */
	private FilterActivity activity;
	private SharedPreferences preferences;
	/**
	 * Only getMaxRadiusFor uses it, to decide whether a valid location is known.
	 */
	static private LocationProvider locationProvider = LocationProvider.getInstance();
	/**
	 * Radius in whatever unit getDistanceUnit reports; the value is never converted between miles
	 * and km, and a search only accepts 5 through getMaxRadius().
	 */
	private int radiusMiles = 0;
	private String zipcode = "";
	private String description = "";
	private String notes = "";
	private String amount = "";
	private boolean onlyMyActivity = false;
	private boolean subscribedToTopic = false;
	private boolean onlyWithPhotos = false;
	/**
	 * First character of the selected comparison spinner item; updateViews maps '>', '=' and '<'
	 * to positions 0, 1 and 2, and any other character leaves the spinner where it is.
	 */
	private char compare = '>';
	/**
	 * Holds a category value rather than a spinner position; it is translated through
	 * categoryValues in both directions, and 0 means "All Categories".
	 */
	private int category = 0;
	private int condition = 0;	// 0 = Any, 1 = New
	/**
	 * Parallel to the category spinner's items: entry i is the value for item i, so both lists
	 * must keep the same order and length.
	 */
	private ArrayList<Integer> categoryValues;

	/**
	 * Only the label changes with the country code; radiusMiles keeps the same number either way.
	 */
	public static String getDistanceUnit() {
		return MyApplication.countryCode.contains("US") ? "miles" : "km";
	}
	
	/**
	 * Colour is chosen by substring and weight by exact match: "Seeking Services" comes out blue
	 * and bold, while any longer text containing "Seeking" is blue but normal weight; text
	 * matching none of the substrings is black.
	 */
	private static void styleTextView(TextView v){
		String txt = v.getText().toString(); 
		if (txt.contains("Providing")){
			v.setTextColor(Color.rgb(0, 110, 0));
		} else if (txt.contains("Seeking")){
			v.setTextColor(Color.rgb(0, 0, 180));
		} else if (txt.contains("All Categories")){
			v.setTextColor(Color.rgb(135, 0, 135));
		} else {
			v.setTextColor(Color.BLACK);
		}
		if (txt.equals("Providing Services") 
				|| txt.equals("Seeking Services")
				|| txt.equals("Selling Goods")
				|| txt.equals("All Categories")){
			v.setTypeface(null, Typeface.BOLD);
		} else {
			v.setTypeface(null, Typeface.NORMAL);
		}		
	}					
	
	/**
	 * The anonymous adapter keeps a reference to items, and getDropDownView reads row text from it
	 * by position, so the list must not change while the spinner uses it.
	 */
	public static ArrayAdapter<String> createCategoryAdapter(Context context, final ArrayList<String> items){
		return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items) {
			@Override public boolean areAllItemsEnabled() { return false; }
			@Override public boolean isEnabled(int position) { return true; }
			// A recycled convertView is reused as is; only a fresh row is inflated from
			// spinner_row, and every row is restyled because recycled rows still carry the
			// previous row's colour.
			@Override public View getDropDownView(int pos, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.spinner_row, null);
				}
				TextView tv = (TextView)convertView.findViewById(R.id.spinnerTarget);
				tv.setText(items.get(pos));
				styleTextView(tv);
								
				return convertView;			         			           
			}
		};															
	}
	
	/**
	 * Returns 2500 (getMaxRadius) when MainActivity reports no valid location and 250 when it
	 * does; resetFilters uses this as the default radius.
	 */
	static int getMaxRadiusFor(Activity activity){
		return !MainActivity.hasValidLocation(activity, locationProvider) ? getMaxRadius() : 250;
	}

	/**
	 * Returns "" when the field's Editable is null, so callers never receive null.
	 */
	private String readText(int fieldId){
		String s = "";				
		if (((EditText)findViewById(fieldId)).getText() !=null){
			s = ((EditText)findViewById(fieldId)).getText().toString();
		}		
		return s;
	}

	/**
	 * The keyboard is hidden through the activity's InputMethodManager using the field's window
	 * token; clearing focus first stops the field from immediately asking for input again.
	 */
	public void hideKeyboard(final EditText editText){
		editText.clearFocus();
		InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(editText.getWindowToken(), 0); // hide keyboard
	}

	/**
	 * Posting to the view's queue 300 ms later runs the hide after the current layout and focus
	 * pass; updateViews calls it right after setting the distance text.
	 */
	public void hideKeyboardDelayed(final EditText editText){
		editText.postDelayed(new Runnable() {
			public void run() {
				hideKeyboard(editText);
			}
		}, 300);
	}
		
	/**
	 * Also zeroes MyApplication.lastTimestamp, dropping any offer ID that searchButtonClicked
	 * extracted earlier.
	 */
	void resetFilters(){
		radiusMiles = getMaxRadiusFor(activity);
		zipcode = "";
		description = "";
		notes = "";
		amount = "";
		compare = '>';
		onlyMyActivity = false;
		subscribedToTopic = false;
		onlyWithPhotos = false;
		category = 0;
		condition = 0;
		MyApplication.lastTimestamp = 0;
	}

	/**
	 * Besides the filter fields, this writes fixed values to the other-person, parent-channel and
	 * message keys. commit writes synchronously, and preferences must already be assigned in
	 * onCreate.
	 */
	void saveFilters() {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("number_of_miles", radiusMiles);
		editor.putString("default_zipcode", zipcode);		
		editor.putString("description_filter", description);
		editor.putString("notes_filter", notes);		
		editor.putString("amount_filter", amount);
		editor.putString("compare_filter", String.valueOf(compare));
		editor.putBoolean("only_my_activity", onlyMyActivity);
		editor.putBoolean("only_another_persons_activity", false);
		editor.putBoolean("subscribed_to_topic", subscribedToTopic);
		editor.putBoolean("only_with_photos", onlyWithPhotos);
		editor.putInt("category_filter", category);
		editor.putInt("condition_filter", condition);
	    editor.putLong("parent_channel_id", 0);
	    editor.putString("parent_channel_name", "");
	    editor.putString("message_msg", "");
	    editor.commit();
	}
	
    /**
     * Copies the fields into the widgets; it reads categoryValues and the spinner adapters, so it
     * must run after onCreate has built them.
     */
    public void updateViews() {
    	if (MyApplication.countryCode.contains("US")){        	                		                		
    		((TextView) findViewById(R.id.textView1)).setText("Within X miles radius: ");
    	} else {        			            		
    		((TextView) findViewById(R.id.textView1)).setText("Within X km radius");
    	}
                
    	final EditText editDistance = (EditText) findViewById(R.id.editDays);                
    	editDistance.setText(Integer.toString(radiusMiles));
    	hideKeyboardDelayed(editDistance);
    	// The keyboard's search action starts the same search as the button, and returning true
    	// consumes the event.
    	editDistance.setOnEditorActionListener(new EditText.OnEditorActionListener() {
    		@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {        
    			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    				searchButtonClicked(v);
    				return true;        		
    			}
    			return false;
    		}
    	});    	    	                    	    
                
    	AppCompatSeekBar seekBar = findViewById(R.id.seekBar);
    	// SeekBar.setMin is missing on older platform levels and throws there; the catch leaves
    	// the bar's minimum at 0, and searchButtonClicked still rejects radii below 5.
    	try { seekBar.setMin(5); } catch (Throwable e) { e.printStackTrace(); }
    	// The slider's maximum is always getMaxRadius(), even when resetFilters picked the 250
    	// location default.
    	seekBar.setMax(getMaxRadius());
    	seekBar.setProgress(radiusMiles);
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
    		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {    			
    			// Dragging only rewrites the distance text box; searchButtonClicked reads that
    			// text, not the slider.
    			editDistance.setText(Integer.toString(progress));
    		}
    		@Override public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override public void onStopTrackingTouch(SeekBar seekBar) {}
    	});    	

    	((EditText) findViewById(R.id.editZipcode)).setText(zipcode);

    	final EditText editDescription = (EditText)findViewById(R.id.editDescription);
    	editDescription.setText(description);
    	editDescription.setOnEditorActionListener(new EditText.OnEditorActionListener() {
    		@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    				searchButtonClicked(v);        		    				    				    				
    				return true;        		
    			}
    			return false;
    		}
    	});                

    	((EditText) findViewById(R.id.editNotes)).setText(notes);

    	// The positions assume the comparisons array lists '>', '=' and '<' items in that order.
    	switch(compare){
    	case '>':((Spinner) findViewById(R.id.spinner1)).setSelection(0); break;
    	case '=':((Spinner) findViewById(R.id.spinner1)).setSelection(1); break;
    	case '<':((Spinner) findViewById(R.id.spinner1)).setSelection(2); break;
    	}
        
    	// spinner2 is already set           	
    	((Spinner) findViewById(R.id.spinner2)).setSelection(categoryValues.indexOf(category));

    	// spinnerCondition is already set
    	((Spinner) findViewById(R.id.spinnerCondition)).setSelection(condition);
    	    	
    	((EditText) findViewById(R.id.editAmount)).setText(amount);        

    	((CheckBox) findViewById(R.id.onlyVerified)).setChecked(onlyMyActivity);

    	((CheckBox) findViewById(R.id.subscribeToTopic)).setChecked(subscribedToTopic);

    	((CheckBox) findViewById(R.id.onlyWithPhotos)).setChecked(onlyWithPhotos);
    }    
    	
    /**
     * Resetting comes first so updateViews shows the defaults and saveFilters then stores the same
     * values.
     */
    public void clear_filters(View v){
		resetFilters();
		updateViews();
    	saveFilters();		
	}
    
	public void helpClicked(View v) {
		new AlertDialog.Builder(v.getContext())
		.setTitle("Information")
		.setMessage("To search for a specific offer, you can copy and paste here the entire text that was shared with you that has the 'OfferiaID:' in it.\nSearches are case-insensitive.  Use \" marks for exact match.")
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {}
		})
		.show();			
	}    
            
	/**
	 * The order matters: the adapters and categoryValues are created before updateViews runs, and
	 * preferences is assigned before anything can call saveFilters.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);            
		setContentView(R.layout.activity_filter);            

		activity = this;
		
		Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
		// Each item's first character becomes compare in searchButtonClicked, so the array entries
		// have to start with '>', '=' or '<' for the values to round-trip.
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.comparisons, android.R.layout.simple_spinner_item);                   
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(adapter1);

		getPreferences(0);

		final ArrayList<String> categories = new ArrayList<String>();
		categoryValues = new ArrayList<Integer>();
		// fillCategoryList fills the names and values in parallel; the four group entries appended
		// after it use the values 0, 400, 200 and 100.
		AppHelper.fillCategoryList(categories, categoryValues, 7, false);
		categories.add("All Categories");											
		categoryValues.add(0);
		categories.add("Selling Goods");
		categoryValues.add(400);
		categories.add("Providing Services");
		categoryValues.add(200);
		categories.add("Seeking Services");
		categoryValues.add(100);		
		final Spinner categorySpinner = (Spinner) findViewById(R.id.spinner2);
		ArrayAdapter<String> categoryAdapter = createCategoryAdapter(activity, categories);				
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);
		// The closed spinner's selected view is restyled so it matches the dropdown colouring; any
		// exception is printed and ignored, so selection still works.
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				try { styleTextView((TextView)categorySpinner.getSelectedView()); } catch(Throwable e) { e.printStackTrace(); }				
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}	
		});                
		
		// Positions 0 ("Any") and 1 ("New") are stored directly as condition.
		List<String> conditionArray = new LinkedList<String>(Arrays.asList("Any", "New"));
		Spinner conditionSpinner = (Spinner) findViewById(R.id.spinnerCondition);
		ArrayAdapter<String> conditionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditionArray);
		conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		conditionSpinner.setAdapter(conditionAdapter);
		
		// Fill in the form fields from the stored shared preferences
		resetFilters();
		// resetFilters has just supplied the defaults, so every key missing from the store keeps
		// its default. Opening this screen therefore always clears MyApplication.lastTimestamp.
		preferences = getSharedPreferences("UserAccount", 0);
		radiusMiles = preferences.getInt("number_of_miles", radiusMiles);
		zipcode = preferences.getString("default_zipcode", zipcode);		
		description = preferences.getString("description_filter", description);
		notes = preferences.getString("notes_filter", notes);		
		// saveFilters stores String.valueOf(compare), which is one character long, so charAt(0)
		// restores the char.
		compare = preferences.getString("compare_filter", String.valueOf(compare)).charAt(0);
		amount = preferences.getString("amount_filter", amount);
		onlyMyActivity = preferences.getBoolean("only_my_activity", onlyMyActivity);
		subscribedToTopic = preferences.getBoolean("subscribed_to_topic", subscribedToTopic);
		onlyWithPhotos = preferences.getBoolean("only_with_photos", onlyWithPhotos);
		category = preferences.getInt("category_filter", category);	
		condition = preferences.getInt("condition_filter", condition);

		// Runs only once every field has been loaded, so the widgets show the stored values.
		updateViews();
		
        // Replace normal actionbar with a custom view with a logo and title
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#07BAAD"));
        actionbar.setBackgroundDrawable(colorDrawable);
        actionbar.setDisplayShowCustomEnabled(true);        
        actionbar.setDisplayShowTitleEnabled(false);        
        actionbar.setCustomView(LayoutInflater.from(this).inflate(R.layout.titleview, null));
	}
	
    /**
     * Every menu item, including the up arrow, simply closes the screen without saving.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	finish();
    	return true;
	}    	

	public void searchButtonClicked(View v){        
        
		try {
			// If the text is not an integer, radiusMiles keeps its previous value and the error is
			// only logged.
			radiusMiles = Integer.parseInt(readText(R.id.editDays));
		} catch (Exception e){
			Log.e("PARSE INT", "Exception thrown: " + e.toString());
		}
		zipcode = readText(R.id.editZipcode);        
		description = readText(R.id.editDescription);
		notes = readText(R.id.editNotes);
		amount = readText(R.id.editAmount);
		onlyMyActivity = ((CheckBox) findViewById(R.id.onlyVerified)).isChecked();
		subscribedToTopic = ((CheckBox) findViewById(R.id.subscribeToTopic)).isChecked();
		onlyWithPhotos = ((CheckBox) findViewById(R.id.onlyWithPhotos)).isChecked();
		compare = ((Spinner) findViewById(R.id.spinner1)).getSelectedItem().toString().charAt(0);
		// The spinner position is translated to a category value; for example, choosing "Selling
		// Goods" stores 400.
		category = categoryValues.get(((Spinner) findViewById(R.id.spinner2)).getSelectedItemPosition());		
		condition = ((Spinner) findViewById(R.id.spinnerCondition)).getSelectedItemPosition();       
		
		// An offer ID is read as the 16 characters after the 10-character marker, for example
		// "OfferiaID:1234567890123456" gives lastTimestamp 1234567890123456. Text that is too
		// short or not numeric is caught and printed; the keywords are cleared in both cases.
		int pos = description.toLowerCase().indexOf("offeriaid:");
		if (pos >= 0){
			try {
				MyApplication.lastTimestamp = Long.parseLong(description.substring(pos + 10, pos + 26));
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				e.printStackTrace();
			}			
			description = "";
		}
		
		// Checks run in order and only the first failure shows a dialog; on any failure nothing is
		// saved and the screen stays open.
		if (description.length() > 30){
			new AlertDialog.Builder(v.getContext())
			.setTitle(getString(R.string.warning))
			.setMessage("Keywords cannot be longer than 30 characters.")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
		} else if (radiusMiles < 5){						
			new AlertDialog.Builder(v.getContext())
			.setTitle(getString(R.string.warning))
			.setMessage("Distance radius should be at least 5 mile.")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {}
			})
			.show();    				
		} else if (radiusMiles > getMaxRadius()) {
			int maxRadius = getMaxRadius();
			new AlertDialog.Builder(v.getContext())
			.setTitle(getString(R.string.warning))
			.setMessage("Distance radius should be smaller than or equal to " + maxRadius + " " + getDistanceUnit() + ".")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog,int which) {}
			})
			.show();    				
		} else if (!zipcode.isEmpty() && zipcode.length() != 5) {                		
			// An empty zip code passes; otherwise only the length is checked, so "abcde" is
			// accepted.
			new AlertDialog.Builder(v.getContext())
			.setTitle(getString(R.string.warning))
			.setMessage("Invalid default zip code.  Zip code must be 5 digits.")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {}
			})
			.show();    			                
		} else {
			// Successful searches save the filters, set the shared MyApplication state and then
			// replace MainActivity with a new instance.
			saveFilters();
			hideKeyboardDelayed((EditText)findViewById(R.id.editDays));			
			MyApplication.lastActiveTime = AppHelper.nowMillis();
			MyApplication.flagP = true;
			MyApplication.flagS = MyApplication.flagR = MyApplication.flagQ = false;
			// Switched off here; HomeActivity's back path turns it on again.
			MyApplication.notificationsEnabled = false;
			// Switch to the main activity and send it a new search request                                       
			try {
				MainActivity.lastBackTime = AppHelper.nowMillis();
				// The existing MainActivity is finished before a new one starts; an exception,
				// such as one raised when there is no current activity, is printed and the launch
				// continues.
				MainActivity.currentActivity.finish();
			}  catch (Exception e){
				e.printStackTrace();
			}
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			super.onBackPressed();
			finish();
		}
	}

	/**
	 * Fixed upper bound for the radius, used by the slider's maximum, by validation and as the
	 * no-location default.
	 */
	public static int getMaxRadius() {
		return 2500;
	}        
}
