/*
 * Handles JSON replies for a driver form submission and its photo uploads, dispatching on
 * method_name. A successful form reply stores the result text and the id on the stepper activity
 * and starts the photo upload at index 0. Each successful photo reply requests the next index, so
 * photos go one per round trip.
 */
package unnamed;

import com.android.volley.Response;

import org.json.JSONObject;

import telsanix.driverpm.R;
import telsanix.stepper.StepperActivity;

public class DriverFormResponseHandler implements Response.Listener<JSONObject> {

    public final StepperActivity activity;

    public DriverFormResponseHandler(StepperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject json) {
        if (json != null) {
            try {
                // Missing keys throw JSONException; the catch turns it into a dismissed progress
                // dialog and an unknown-error message.
                String method_name = json.getString("method_name");
                if (method_name.equals("driver_form")) {
                    if (json.getString("status").equals("error"))
                    {
                        String message = json.getString("result");
                        activity.showMessageDialog("error", message);
                    }
                    else{
                        if (json.getString("status").equals("ok"))
                        {
                            activity.completionMessage = json.getString("result");
                            activity.driverId = json.getString("id_bort");
                            activity.sendPhoto(0, false);
                            // Returns early so the progress dialog stays open while photos upload;
                            // error and unexpected statuses fall through and dismiss it.
                            return;
                        }
                        else{
                            activity.showMessageDialog("error", activity.app.getResString(R.string.unknown_error));
                        }
                    }
                    activity.progressDialog.dismiss();
                }
                else if (method_name.equals("driver_form_photo")) {
                    // Status checks are case-sensitive: photo replies expect upper-case OK, while
                    // form replies expect lower-case ok. For example, index 2 with OK requests
                    // photo 3, and error resends the photo at key with true.
                    if (json.getString("status").equals("OK")) {
                        int i = json.getInt("index");
                        i++;
                        activity.sendPhoto(i, false);
                    }
                    else if (json.getString("status").equals("error"))
                    {
                        int i = json.getInt("key");
                        activity.sendPhoto(i, true);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace(System.out);
                activity.progressDialog.dismiss();
                activity.showMessageDialog("error", activity.app.getResString(R.string.unknown_error));
            }
        }
    }
}
