/*
 * Runs on the UI thread to put the remaining photo countdown on the photo button, using the count
 * captured when the timer tick created it.
 */
package telsanix.activity;

import android.widget.Button;

import telsanix.driverpm.R;

public class CountdownButtonUpdate implements Runnable {

    public final CountdownTask task;
    // taken when the tick posts this, before the tick counts on
    public final int secondsLeft;

    public CountdownButtonUpdate(CountdownTask task) {
        this.task = task;
        secondsLeft = task.totalSeconds - task.worksheet.photoSecondsPassed;
    }

    @Override
    public void run() {
        String text = task.worksheet.app.getResString(R.string.to_make_a_photo);
        Button buttonfoto = task.worksheet.findViewById(R.id.buttonfoto);

        // The label is the localized text with the count in parentheses, so 5 seconds left gives
        // "text (5)".
        buttonfoto.setText(text + " ("
                + secondsLeft + ")");
    }
}
