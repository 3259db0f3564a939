package unnamed;

import com.example.listviewfilter.ui.FirmsActivity;

import java.util.ArrayList;

public class FirmsListRefresher implements Runnable {
    public final FirmsActivity.LoadTask holder;
    public final ArrayList[] lists;

    @Override
    public void run() {
        this.holder.this$0.listItems.clear();
        this.holder.this$0.sourceItems.clear();
        this.holder.this$0.fillList(lists[0]);
    }

    public FirmsListRefresher(final FirmsActivity.LoadTask holder, final ArrayList[] lists) {
        this.holder = holder;
        this.lists = lists;
    }
}
