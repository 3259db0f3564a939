/*
 * Runnable posted to the UI thread when the photo countdown runs out; it sets the photo layout to
 * GONE, which hides it and frees its space.
 */
package telsanix.activity;

import android.view.View;
import android.widget.RelativeLayout;

import telsanix.driverpm.R;

public class CountdownLayoutHider implements Runnable {

    public final CountdownTask task;

    public CountdownLayoutHider(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RelativeLayout relativeLayoutFoto = task.worksheet.findViewById(R.id.RelativeLayoutFoto);
        relativeLayoutFoto.setVisibility(View.GONE);
    }
}
