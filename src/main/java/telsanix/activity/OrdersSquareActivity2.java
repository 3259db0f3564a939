package telsanix.activity;

import android.widget.AbsListView;
import android.widget.ListView;

/** The "square" tab as a list (squareMode 1, or setting show_list_orders_instead_squares = 1). */
public class OrdersSquareActivity2 extends SquareActivity {
	@Override
	public AbsListView createOrdersView() {
		return new ListView(this);
	}
}
