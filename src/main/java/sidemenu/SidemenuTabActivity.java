package sidemenu;

import android.app.TabActivity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

/**
 * Base of the main screen: a tab host (the layout holds @android:id/tabhost, tabs and
 * tabcontent) and a side menu, the "behind" view, which slides in over the content from the left.
 */
public class SidemenuTabActivity extends TabActivity {

	public TabHost mainTabHost;
	public SideMenu sideMenu;

	/** Set by every setContentView, so the tab host is there right after it. */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mainTabHost = getTabHost();
	}

	/** Puts the menu view over the content, hidden until the menu opens. */
	public void setBehindContentView(View view) {
		if (sideMenu == null) {
			sideMenu = new SideMenu(this);
			((ViewGroup) findViewById(android.R.id.content)).addView(sideMenu,
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		sideMenu.removeAllViews();
		// The menu takes the taps on itself; a tap on the strip of content beside it closes it.
		view.setClickable(true);
		sideMenu.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sideMenu.menu = view;
	}

	/** The width of the strip of content left visible to the right of the open menu. */
	public void setMenuWidth(int px) {
		((FrameLayout.LayoutParams) sideMenu.menu.getLayoutParams()).rightMargin = px;
		sideMenu.menu.requestLayout();
	}

	/** The share of its width that the menu slides while opening. */
	public void setMenuScale(float scale) {
		sideMenu.scale = scale;
	}

	/** Also finds the views of the side menu. */
	@Override
	public <T extends View> T findViewById(int id) {
		T view = super.findViewById(id);
		if (view == null && sideMenu != null) {
			view = sideMenu.findViewById(id);
		}
		return view;
	}

	public static class SideMenu extends FrameLayout {
		public View menu;
		public float scale;
		public boolean opened;

		public SideMenu(Context context) {
			super(context);
			setVisibility(GONE);
		}

		public boolean isOpen() {
			return opened;
		}

		public void open() {
			opened = true;
			setVisibility(VISIBLE);
			menu.setTranslationX(-menu.getWidth() * scale);
			menu.animate().translationX(0);
		}

		public void close() {
			opened = false;
			setVisibility(GONE);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				close();
			}
			return true;
		}
	}
}
