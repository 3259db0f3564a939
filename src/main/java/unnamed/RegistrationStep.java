package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driverpm.R;
import telsanix.stepper.StepperActivity;

/**
 * A step of the registration wizard: the fields of one category, built from the form description's
 * body items of that category, in body order, each registered with StepperActivity. A body item:
 * {"category", "type": "text" (the default), "spinner", "autocomplete" or "photo", "name_key",
 * "name" (the label), "value_key", "required" (true: must be filled in, a photo taken), "values"
 * (spinner: [{"name": shown text, "value": its value}], autocomplete: [suggestions]),
 * "visibility_filtr" ({"name_key": a spinner's key, "allowed_values": [values]} as text: the field
 * is shown only while that spinner has one of these values)}.
 */
public class RegistrationStep extends Fragment implements BlockingStep {

	public StepperActivity activity;
	public int position;
	// what must be filled in before the step is left: required text fields and the photo buttons
	public final List<View> checkedFields = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (StepperActivity) getActivity();
		position = getArguments().getInt("position");
		LinearLayout fields = new LinearLayout(activity);
		fields.setOrientation(LinearLayout.VERTICAL);
		try {
			JSONArray body = new JSONObject(activity.getIntent().getStringExtra("response")).getJSONArray("body");
			for (int i = 0; i < body.length(); i++)
				if (body.getJSONObject(i).getString("category").equals(getArguments().getString("category")))
					addField(fields, body.getJSONObject(i));
		} catch (JSONException e) {
			activity.app.logError(e);
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(fields);
		return scroll;
	}

	void addField(LinearLayout fields, JSONObject item) throws JSONException {
		final String key = item.getString("name_key");
		String label = item.optString("name");
		String type = item.optString("type");
		String filterText = item.optString("visibility_filtr");
		JSONObject filter = filterText.startsWith("{") && filterText.endsWith("}") ? new JSONObject(filterText) : new JSONObject();
		boolean visible = filter.length() == 0;
		View field;
		if (type.equals("spinner")) {
			TextView labelView = new TextView(activity);
			labelView.setText(label);
			labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
			fields.addView(labelView);
			HashMap<String, String> options = new HashMap<>();
			List<String> names = new ArrayList<>();
			JSONArray values = item.getJSONArray("values");
			for (int i = 0; i < values.length(); i++) {
				names.add(values.getJSONObject(i).getString("name"));
				options.put(values.getJSONObject(i).getString("name"), values.getJSONObject(i).getString("value"));
			}
			AppCompatSpinner spinner = new AppCompatSpinner(activity);
			spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names));
			// a new value shows and hides the fields it filters
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
					activity.applyVisibilityFilters(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			activity.registerSpinnerField(spinner, label, key, item.optString("value_key"), options, visible, filter, labelView);
			field = spinner;
		} else if (type.equals("autocomplete")) {
			AutoCompleteTextView text = new AutoCompleteTextView(activity);
			text.setHint(label);
			List<String> suggestions = new ArrayList<>();
			JSONArray values = item.optJSONArray("values");
			for (int i = 0; values != null && i < values.length(); i++)
				suggestions.add(values.getString(i));
			text.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, suggestions));
			TextInputLayout layout = new TextInputLayout(activity);
			layout.addView(text);
			activity.registerAutoCompleteField(text, key, label, visible, filter, layout);
			field = layout;
		} else if (type.equals("photo")) {
			Button button = new Button(activity);
			button.setText(label);
			button.setBackgroundResource(R.drawable.button_background);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.requestPhoto(key);
				}
			});
			activity.registerPhotoField(activity.app.photoNameKeys.size(), button, item.optBoolean("required"), label, key, item.optString("value_key"), filter);
			checkedFields.add(button);
			field = button;
		} else {
			MaterialEditText text = new MaterialEditText(activity);
			text.setHint(label);
			activity.registerEditTextField(text, key, label, visible, filter);
			field = text;
		}
		if (item.optBoolean("required") && !type.equals("photo"))
			checkedFields.add(field);
		field.setVisibility(visible ? View.VISIBLE : View.GONE);
		fields.addView(field);
	}

	/** The first shown field of this step that is still empty, or its required photo not taken yet. */
	@Override
	public StepVerificationError verifyStep() {
		for (View field : checkedFields) {
			int i = activity.editTexts.indexOf(field);
			if (i >= 0 && activity.editTextVisible.get(i) && activity.editTexts.get(i).getText().toString().trim().isEmpty())
				return new StepVerificationError(activity.app.getResString(R.string.fill_in_the_field) + ": " + activity.editTextLabels.get(i));
			i = activity.textInputLayouts.indexOf(field);
			if (i >= 0 && activity.autoCompleteVisible.get(i) && activity.autoCompleteViews.get(i).getText().toString().trim().isEmpty())
				return new StepVerificationError(activity.app.getResString(R.string.fill_in_the_field) + ": " + activity.textInputLabels.get(i));
			i = activity.app.photoButtons.indexOf(field);
			if (i >= 0 && activity.app.photoActive.get(i) && !activity.app.photoReady.get(i))
				return new StepVerificationError(activity.app.getResString(R.string.to_make_a_photo) + ": " + activity.app.photoTitles.get(i));
		}
		return null;
	}

	@Override
	public void onError(StepVerificationError error) {
		activity.showSnackbar(error.getErrorMessage());
	}

	/** To the next category with a shown field; when none is left the form is sent (applyVisibilityFilters). */
	@Override
	public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
		if (activity.applyVisibilityFilters(position + 1))
			callback.getStepperLayout().setCurrentStepPosition(shownCategory(position + 1, 1));
	}

	@Override
	public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
		// the pass copies the fields' texts for the form
		if (activity.applyVisibilityFilters(position))
			callback.complete();
	}

	@Override
	public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
		int previous = shownCategory(position - 1, -1);
		if (previous >= 0)
			callback.getStepperLayout().setCurrentStepPosition(previous);
		else
			callback.goToPrevStep();
	}

	/** The first category from index on, in direction (1 or -1), that the last filter pass left shown. */
	int shownCategory(int index, int direction) {
		while (index >= 0 && index < activity.categoryVisible.size() && !activity.categoryVisible.get(index))
			index += direction;
		return index;
	}
}
