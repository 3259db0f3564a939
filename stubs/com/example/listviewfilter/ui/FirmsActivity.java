package com.example.listviewfilter.ui;

import java.util.ArrayList;

/**
 * Stand-in for the firm-list screen of the filterable list library bundled into the app (not served
 * here), with only what unnamed.FirmsListRefresher calls: the items the list shows, their source
 * before a filter, fillList, and the loading task, which reaches its screen as activity.
 */
public class FirmsActivity {
	public ArrayList<Object> listItems = new ArrayList<>();
	public ArrayList<Object> sourceItems = new ArrayList<>();

	/** The loaded firms become the list's source and are all shown. */
	public void fillList(ArrayList<?> items) {
		sourceItems.addAll(items);
		listItems.addAll(items);
	}

	/** The task that loads the firms for its screen. */
	public class LoadTask {
		public final FirmsActivity activity = FirmsActivity.this;
	}
}
