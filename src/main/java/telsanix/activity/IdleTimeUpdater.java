/*
 * Refreshes the idle-time dialog on the UI thread. It recounts the taximeter, shows the elapsed
 * idle time as mm:ss and, once any free idle period is used up, shows the idle charge and the fare
 * plus that charge. While the driver is still inside the free period, the time turns red and the
 * total shows only the base fare.
 */
package telsanix.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

import unnamed.TariffInfo;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class IdleTimeUpdater implements Runnable {

    public final IdleTimeTask task;

    public IdleTimeUpdater(IdleTimeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Worksheet worksheet = task.worksheet;
        Dialog dialog = worksheet.dialog;
        // The dialog can close between posting and running; in that case nothing is updated.
        if (dialog == null) {
            return;
        }

        int mode = task.mode;
        OsmandApplication app = worksheet.app;
        try {
            app.taximeter.count();
            TextView textTime = dialog.findViewById(R.id.textTimeProstoi);
            int idleMs = app.idleTimeMs;
            // Both values come from integer division: 125000 ms gives 125 seconds and 2 minutes,
            // so sec becomes 5 and the text reads 02:05.
            int seconds = Math.round(idleMs / 1000);
            int minutes = Math.round(idleMs / 60000);

            String min = String.valueOf(minutes);
            String sec = String.valueOf(seconds - minutes * 60);

            if (min.length() == 0) {
                min = "00";
            } else if (min.length() == 1) {
                min = "0" + min;
            }

            if (sec.length() == 0) {
                sec = "00";
            } else if (sec.length() == 1) {
                sec = "0" + sec;
            }

            textTime.setText(min + ":" + sec);

            TextView textSumm = worksheet.dialog.findViewById(R.id.textSummProstoi);
            TextView textTotal = worksheet.dialog.findViewById(R.id.textSummItogo);

            // the free idle period applies unless both the mode and the flag are set
            if (mode == 0 || app.idleNoFreePeriod == 0) {
                // Inside the free period the idle sum field keeps its old text, and the method
                // returns before the black colour is restored.
                if (seconds < app.freeIdleSeconds) {
                    textTime.setTextColor(Color.RED);

                    double total;
                    if (app.currentOrder.tariff != null) {
                        total = app.currentOrder.tariff.calculateCost(true, false);
                    } else {
                        total = app.calcPrice(true, false);
                    }
                    textTotal.setText(String.valueOf(app.round(total, 1)));
                    return;
                }

                if (app.subtractFreeIdle == 1) {
                    // With subtraction on, only time past the free period is billed: 300 s with
                    // 120 free bills 180 s, which at a minute price of 10 is 30.
                    seconds -= app.freeIdleSeconds;
                }
            }

            TariffInfo tariff = app.currentOrder.tariff;
            // The order's tariff price per minute is used when the order has a tariff; otherwise
            // the app-wide price applies.
            double idleSum = app.round(seconds / 60.0
                    * (tariff != null ? app.currentOrder.tariff.idleMinutePrice : app.idleMinutePrice), 1);
            textSumm.setText(String.valueOf(idleSum));

            double base;
            if (app.currentOrder.tariff != null) {
                base = app.currentOrder.tariff.calculateCost(true, false);
            } else {
                base = app.calcPrice(true, false);
            }
            textTotal.setText(String.valueOf(app.round(base + idleSum, 1)));
            textTime.setTextColor(Color.BLACK);
        } catch (Exception e) {
            worksheet.app.logError(e);
        }
    }
}
