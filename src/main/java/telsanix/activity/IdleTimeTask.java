/*
 * Timer tick that passes idle-time display work to the worksheet handler, so dialog views change
 * only on the UI thread; mode goes along unchanged.
 */
package telsanix.activity;

import java.util.TimerTask;

public class IdleTimeTask extends TimerTask {
    public final Worksheet worksheet;
    public final int mode;

    public IdleTimeTask(Worksheet worksheet, int mode) {
        this.worksheet = worksheet;
        this.mode = mode;
    }

    @Override
    public void run() {
        worksheet.handler.post(new IdleTimeUpdater(this));
    }
}
