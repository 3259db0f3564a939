/*
 * Resets the firms activity's list: clears both listItems and sourceItems, then refills from the
 * first array in lists. Any further elements are ignored.
 */
package unnamed;

import com.example.listviewfilter.ui.FirmsActivity;

import java.util.ArrayList;

public class FirmsListRefresher implements Runnable {
    public final FirmsActivity.LoadTask task;
    public final ArrayList[] lists;

    @Override
    public void run() {
        this.task.activity.listItems.clear();
        this.task.activity.sourceItems.clear();
        this.task.activity.fillList(lists[0]);
    }

    public FirmsListRefresher(final FirmsActivity.LoadTask task, final ArrayList[] lists) {
        this.task = task;
        this.lists = lists;
    }
}
