package telsanix.activity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer tick that counts photoSecondsPassed upward. Views are touched only through the worksheet
 * handler, because the timer runs off the UI thread.
 */
public class CountdownTask extends TimerTask {

    public final Worksheet worksheet;
    public final int totalSeconds;
    public final Timer timer;

    public CountdownTask(Worksheet worksheet, int totalSeconds, Timer timer) {
        this.worksheet = worksheet;
        this.totalSeconds = totalSeconds;
        this.timer = timer;
    }

    @Override
    public void run() {

        if (totalSeconds - worksheet.photoSecondsPassed > 0)
        {
            worksheet.handler.post(new CountdownButtonUpdate(this));
        }
        else if (totalSeconds - worksheet.photoSecondsPassed <= 0)
        {
            worksheet.handler.post(new CountdownLayoutHider(this));

            // Cancelling stops further ticks; the counter still grows once more below.
            timer.cancel();
        }

        worksheet.photoSecondsPassed++;
    }
}
