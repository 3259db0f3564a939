/*
 * Lets the user pick a model name from a JSON array passed in the launching intent under "model",
 * filtering the list as the user types. onCreate parses the array, registers this activity as the
 * search field's TextWatcher and shows the full list. Every text change re-runs filterModels,
 * which rebuilds the list adapter. A tap on a row, or the next button with the typed text, goes
 * through returnSelection, which hands the choice back and closes the screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class modelActivity extends Activity implements TextWatcher {
	public MultiAutoCompleteTextView searchText;
	public JSONArray models;
	public OsmandApplication application;
	public ListView modelListView;
	public ArrayAdapter<String> listAdapter = null;
	public ListView modelList;
	public static modelActivity instance = null;
	public String filterText;
	public String lastValue;
	public String lastFilter;
	/**
	 * Puts the item into the open driverActivity's model field when there is one. In both branches
	 * the "editTextModel" preference is saved only while application.sidemenuActivity is set, and
	 * the activity finishes either way.
	 */
	public void returnSelection(String item) {
		if (driverActivity.instance != null) {
			driverActivity.instance.modelText.setText(item);
			if (application.sidemenuActivity != null)
				application.setPref("editTextModel", item);
		} else {
			if (application.sidemenuActivity != null) application.setPref("editTextModel", item);
		}
		finish();
	}
	/**
	 * When no side-menu activity is live, it starts SidemenuSampleActivity first, so closing this
	 * screen does not leave the user with nothing open.
	 */
	public void onBackPressed() {
		if (application.sidemenuActivity == null)
			startActivity(new Intent(this, SidemenuSampleActivity.class));
		finish();
	}
	/**
	 * The filter fields start as empty strings rather than null, so string calls on them do not
	 * throw.
	 */
	public modelActivity(){
		filterText = "";
		lastFilter = "";
		lastValue = "";

	}
	/**
	 * Returns the typed text as it stands, so the chosen model need not be one of the listed
	 * entries.
	 */
	public void ButtonNextOnClick(View v) {
		returnSelection(searchText.getText().toString());
	}
	/**
	 * Keeps each entry whose "name" contains the input as a case-insensitive substring, and an
	 * empty input keeps all. For example, input "ol" keeps "Polo" and "Volvo" but drops "Audi". An
	 * entry without "name" becomes "" and shows only when the input is empty.
	 */
	public void filterModels(CharSequence input) {
		try {
			ArrayList<String> filteredNames = new ArrayList<String>();
			for (int i = 0; i < models.length(); i++) {
				String item = "";
				try {
					item = models.getJSONObject(i).getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if ((input.length() == 0) || (item.toLowerCase().contains(input.toString().toLowerCase()))) {
					filteredNames.add(item);
				}
			}
			modelListView = findViewById(R.id.AdresslistView);
			modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// Rows use simple_list_item_1, whose row view is a TextView, so its text
						// is the model name.
						String name = ((TextView) v).getText().toString();
						returnSelection(name);
					} catch (Exception e) {
						application.logError(e);
					}
				}
			});
			// A new adapter is built on every call and replaces the previous list.
			listAdapter = new ArrayAdapter<String>(modelActivity.this, android.R.layout.simple_list_item_1, filteredNames);
			modelList.setAdapter(listAdapter);
		} catch (Exception e) {
			application.logError(e);
		}
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modelactivity);
		modelActivity.instance = this;
		application = (OsmandApplication) modelActivity.this.getApplication();
		searchText = findViewById(R.id.autoCompleteTextViewSearch);
		searchText.addTextChangedListener(this);
    	// If the extra is missing or parsing throws for any reason, the catch falls back to an
    	// empty array and an empty list.
    	String modelsJson = getIntent().getStringExtra("model");
		try {
			models = new JSONArray(modelsJson); 
				
		} catch (Exception e) {
			models = new JSONArray();
			e.printStackTrace();
		}
		modelList = findViewById(R.id.AdresslistView);
		filterModels("");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only while it still points at this instance, so a newer
		// instance stays registered.
		if (instance == this)
			instance = null;
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Every keystroke re-filters the whole array.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		filterModels(s);
	}

}
