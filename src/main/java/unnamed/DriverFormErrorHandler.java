package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import telsanix.driverpm.R;
import telsanix.stepper.StepperActivity;

/** A form or photo upload of the registration wizard that got no reply: the progress closes and the driver is told. */
public class DriverFormErrorHandler implements Response.ErrorListener {

	public final StepperActivity activity;

	public DriverFormErrorHandler(StepperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		activity.app.logError(error);
		activity.progressDialog.dismiss();
		activity.showMessageDialog("error", activity.app.getResString(R.string.there_is_no_communication_with_the_server));
	}
}
