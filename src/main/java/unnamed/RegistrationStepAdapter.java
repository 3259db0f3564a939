/*
 * Turns the form description's category_list into wizard steps. The constructor parses the list
 * once, and getCount reports its length. createStep builds a RegistrationStep that carries its
 * position and category name, and records it in the activity's stepList.
 */
package unnamed;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsanix.stepper.StepperActivity;

/** The registration wizard's steps: one a category of the form description's category_list, in its order. */
public class RegistrationStepAdapter extends AbstractFragmentStepAdapter {

	public final StepperActivity activity;
	public JSONArray categories = new JSONArray();

	public RegistrationStepAdapter(FragmentManager fragmentManager, Context context, String response, StepperActivity activity) {
		super(fragmentManager, context);
		this.activity = activity;
		try {
			// On malformed JSON the list stays empty, so getCount is 0 and the wizard has no
			// steps.
			categories = new JSONObject(response).getJSONArray("category_list");
		} catch (JSONException e) {
			activity.app.logError(e);
		}
	}

	@Override
	public Step createStep(int position) {
		RegistrationStep step = new RegistrationStep();
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		// optJSONObject gives null past the list's end, so position must stay below getCount.
		arguments.putString("category", categories.optJSONObject(position).optString("category"));
		step.setArguments(arguments);
		activity.stepList.add(step);
		return step;
	}

	@Override
	public int getCount() {
		return categories.length();
	}
}
