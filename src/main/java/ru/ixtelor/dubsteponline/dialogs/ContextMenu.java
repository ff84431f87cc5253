/*
 * Builds an anchored popup menu that shows MenuItem rows in a ListView (LIST mode) or a GridView
 * (GRID mode), both fed by one MenuAdapter. The constructors fix the mode, then create() builds
 * the PopupWindow and the list view. put() and clear() fill the adapter before show(), which
 * measures the items, adds an optional title, picks a side of the anchor and opens the window.
 * While the menu is open, a layout listener on the active activity's content view calls
 * recompute() to move the window using the saved content size. Dismissing the window removes that
 * listener.
 */
package ru.ixtelor.dubsteponline.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.Resources;
import ru.ixtelor.dubsteponline.activities.ModiActivity;
import ru.ixtelor.dubsteponline.tools.JLinearLayout;

public class ContextMenu {

	public static enum Mode {
		LIST, GRID
	}

	public static enum ItemsOrientation {
		VERTICAL, HORIZONTAL
	}

	private PopupWindow mWindow;

	private View mAnchor;

	/**
	 * Content width measured in computeAndShow(), including the background padding; recompute()
	 * reuses it so the items are not measured again.
	 */
	private int mComputedContentWidth;

	private int mComputedContentHeight;

	private Mode mMode;

	private int mColumnsNumber;

	private Context mContext;

	private JLinearLayout mOnLayoutView;

	private CharSequence mTitle;

	private AbsListView mList; // Either ListView or GridView

	private MenuAdapter mAdapter;

	private ItemsOrientation mOrientation;

	/**
	 * Left plus right padding of the dark background drawable; it is added to the measured list
	 * size so the drawable's frame does not cover the items.
	 */
	private int mBackWidthPadding;

	private int mBackHeightPadding;

	/**
	 * These static colors are shared by every menu instance.
	 */
	private static int mTitleColor = 0xffffffff;

	private static int mTitleBackColor = 0x00000000;

	private static int mItemLabelColor = 0xff111111;

	// Constructors
	/**
	 * Creates a context menu in list mode; it is shown by show() and must be
	 * closed by dismiss()
	 * 
	 * @param anchor
	 */
	public ContextMenu(View anchor) { // Default mode is LIST
		mMode = Mode.LIST;
		mOrientation = ItemsOrientation.HORIZONTAL;
		mAnchor = anchor;
		// create() reads mMode and mColumnsNumber, so both must be set before this call.
		create();
	}

	public ContextMenu(View anchor, int columns) {
		mMode = Mode.GRID;
		mOrientation = ItemsOrientation.HORIZONTAL;
		mColumnsNumber = columns;
		mAnchor = anchor;
		create();
	}

	// Public API
	/**
	 * Sets new anchor, requires call of show() method to apply effect
	 * 
	 * @param anchor
	 */
	public final void setAnchor(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
	}

	/**
	 * Sets title text
	 * 
	 * @param title
	 */
	public final void setTitle(CharSequence title) {
		mTitle = title;
	}

	public final void setItemsOrientation(ItemsOrientation orientation) {
		mOrientation = orientation;
	}

	/**
	 * Sets on item click listener
	 * 
	 * @param listener
	 */
	public final void setOnItemClickListener(
			AdapterView.OnItemClickListener listener) {
		if (mList != null)
			mList.setOnItemClickListener(listener);
	}

	/**
	 * Sets OnItemLongClickListener
	 * 
	 * @param listener
	 */
	public final void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		if (mList != null)
			mList.setOnItemLongClickListener(listener);
	}

	private final void create() {
		mAdapter = new MenuAdapter();
		mContext = mAnchor.getContext();
		// The placeholder view is replaced by the real content each time computeAndShow() runs.
		mWindow = new PopupWindow(new View(mContext)); // Do not show it here
		mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				ContextMenu.this.onDismiss();
			}
		});
		Drawable back = mContext.getResources().getDrawable(
				R.drawable.dialog_background_dark);
		Rect rect = new Rect();
		back.getPadding(rect);

		// For example, padding of 12 left and 12 right gives 24 px, which is added to the content
		// width.
		mBackWidthPadding = rect.left + rect.right;
		mBackHeightPadding = rect.top + rect.bottom;

		mWindow.setBackgroundDrawable(back);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setClippingEnabled(true);

		// The list view is built once per menu and reused by every show().
		if (mMode == Mode.LIST) {
			ListView list = new ListView(mContext);
			list.setCacheColorHint(0x00000000);
			list.setDividerHeight(0);
			list.setAdapter(mAdapter);
			mList = list;
		} else {
			GridView grid = new GridView(mContext);
			grid.setCacheColorHint(0x00000000);
			grid.setNumColumns(mColumnsNumber);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			grid.setAdapter(mAdapter);
			mList = grid;
		}
		mList.setSelector(mContext.getResources().getDrawable(
				R.drawable.selector));
	}

	/**
	 * Add an item that will be shown in list
	 * 
	 * @param item
	 */
	public final void put(MenuItem item) {
		mAdapter.add(item);
	}

	/**
	 * Clears item list
	 */
	public final void clear() {
		mAdapter.clear();
	}

	/**
	 * Renders menu items and shows window
	 */
	private final void computeAndShow() {
		// If fetching the active decor view throws, the method returns quietly and nothing is
		// shown.
		View decor;
		try {
			decor = ModiActivity.peekActiveActivityDecorView();
		} catch (Throwable e) {
			return;
		}
		LinearLayout base = new LinearLayout(mContext);
		base.setOrientation(LinearLayout.VERTICAL);
		base.setGravity(Gravity.CENTER_HORIZONTAL);
		// Slots 0 and 1 get the anchor's window x and y, and slots 2 and 3 its width and height.
		int[] anchor = new int[4];
		mAnchor.getLocationInWindow(anchor);
		anchor[2] = mAnchor.getWidth();
		anchor[3] = mAnchor.getHeight();
		int anchor_ycenter = anchor[1] + anchor[3] / 2;

		View view = ModiActivity.getActiveActivity().getContentView();

		// The listener is attached only when the content view is a JLinearLayout; otherwise the
		// popup keeps its first position.
		if (view instanceof JLinearLayout) {
			mOnLayoutView = (JLinearLayout) view;
			mOnLayoutView.setOnLayoutListener(new JLinearLayout.OnLayoutListener() {

				@Override
				public void onLayout(boolean changed, int l, int t, int r, int b) {
					// Repositions only when the layout actually changed, for example after
					// rotation.
					if (changed)
						recompute();
				}
			});
		}

		int screenw = view.getWidth();
		int screenh = view.getHeight();

		int[] size;

		if (mMode == Mode.LIST)
			size = ViewUtils.getSizesOfListView(mList);
		else { // GridView
			// In grid mode, slots 2 and 3 give the size that the adapter then forces on every
			// cell, so all cells match.
			size = ViewUtils.getSizesOfGridViewMaxCellBased(mList, mColumnsNumber);
			mAdapter.setMaxSizes(size[2], size[3]);
		}

		int contentw = size[0] + mBackWidthPadding;
		int contenth = size[1] + mBackHeightPadding;

		if (mTitle != null) {
			TextView title_tv = new TextView(mContext);
			title_tv.setGravity(Gravity.CENTER_HORIZONTAL);
			title_tv.setSingleLine();
			title_tv.setEllipsize(TextUtils.TruncateAt.END);
			title_tv.setTextSize(17);
			title_tv.setTypeface(Typeface.DEFAULT_BOLD);
			title_tv.setTextColor(mTitleColor);
			title_tv.setBackgroundColor(mTitleBackColor);
			int padding = Resources.intByDensity(3);
			title_tv.setPadding(padding, padding, padding, padding);
			title_tv.setText(mTitle);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					size[0], LinearLayout.LayoutParams.WRAP_CONTENT);
			title_tv.setLayoutParams(params);
			// The AT_MOST height spec caps the title at 64 px, so the title adds at most 64 px to
			// contenth.
			title_tv.measure(
					View.MeasureSpec.makeMeasureSpec(size[0],
							View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST));
			// Title height is limited to 64 px
			int measured_height = title_tv.getMeasuredHeight();
			contenth += measured_height;

			base.addView(title_tv);
		}

		// mList is reused across shows, and a view can have only one parent; without this, addView
		// would throw IllegalStateException on a second show.
		ViewUtils.removeParent(mList);

		base.addView(mList);
		mList.setFocusable(true);
		mList.requestFocus();

		mComputedContentWidth = contentw;
		mComputedContentHeight = contenth;

		// window_w and window_h start at the full content size and may shrink below to fit the
		// free space.
		int window_w = contentw;
		int window_h = contenth;

		// If the content does not fit to the right of the anchor's left edge, the right edges are
		// aligned instead. Example: screen 480, anchor at x 400 with width 60, content 200: 200 >
		// 80, so x = 400 + 60 - 200 = 260.
		boolean on_left = window_w > screenw - anchor[0];
		int x;

		if (on_left) {
			int free_space = anchor[0];
			if (window_w > free_space)
				window_w = free_space;
			x = anchor[0] + anchor[2] - contentw;
		} else
			x = anchor[0];

		// Anchors in the lower half open the menu above them, the others below. Example: height
		// 800, anchor at y 600 with height 50 gives a center of 625 > 400, so it opens above. A
		// 700 px window is clamped to 600, giving y = 0.
		boolean on_top = anchor_ycenter > screenh / 2;

		int y;

		if (on_top) {
			int free_space = anchor[1];
			if (window_h > free_space)
				window_h = free_space;
			y = anchor[1] - window_h;
		} else {
			// Below the anchor, the free space runs from the anchor's bottom edge to the bottom of
			// the content view.
			int free_space = screenh - (anchor[1] + anchor[3]);
			if (window_h > free_space)
				window_h = free_space;
			y = anchor[1] + anchor[3];
		}

		mWindow.setContentView(base);
		mWindow.setWidth(window_w);
		mWindow.setHeight(window_h);
		mWindow.showAtLocation(decor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Recalculates window coordinates and updates window. Uses existing content
	 * view, width and height
	 */
	private final void recompute() {
		// Same placement as computeAndShow(), but it only moves and resizes the open window
		// through update().
		int[] anchor = new int[4];
		mAnchor.getLocationInWindow(anchor);
		anchor[2] = mAnchor.getWidth();
		anchor[3] = mAnchor.getHeight();
		int anchor_ycenter = anchor[1] + anchor[3] / 2;

		View view = ModiActivity.getActiveActivity().getContentView();
		int screenw = view.getWidth();
		int screenh = view.getHeight();

		int contentw = mComputedContentWidth;
		int contenth = mComputedContentHeight;

		int window_w = contentw;
		int window_h = contenth;

		boolean on_left = window_w > screenw - anchor[0];
		int x;

		if (on_left) {
			int free_space = anchor[0];
			if (window_w > free_space)
				window_w = free_space;
			x = anchor[0] + anchor[2] - contentw;
		} else
			x = anchor[0];

		boolean on_top = anchor_ycenter > screenh / 2;

		int y;

		if (on_top) {
			int free_space = anchor[1];
			if (window_h > free_space)
				window_h = free_space;
			y = anchor[1] - window_h;
		} else {
			int free_space = screenh - (anchor[1] + anchor[3]);
			if (window_h > free_space)
				window_h = free_space;
			y = anchor[1] + anchor[3];
		}

		mWindow.update(x, y, window_w, window_h);
	}

	/**
	 * Shows menu as popup
	 */
	public final void show() {
		computeAndShow();
	}

	/**
	 * Dismisses menu
	 */
	public final void dismiss() {
		// Dismissing fires the window's dismiss listener, which calls onDismiss().
		if (mWindow != null)
			mWindow.dismiss();
	}

	/**
	 * Releases the layout listener after the menu is dismissed
	 */
	private final void onDismiss() {
		// Removing the listener stops recompute() from running on a closed menu.
		if (mOnLayoutView != null)
			mOnLayoutView.setOnLayoutListener(null);

		mOnLayoutView = null;
	}

	private final class MenuAdapter extends BaseAdapter {

		/**
		 * Guarded by the adapter's monitor in add() and clear(); the read methods do not
		 * synchronize.
		 */
		private final ArrayList<MenuItem> mList;

		/**
		 * Set only by setMaxSizes(), which only grid mode calls.
		 */
		private boolean mUseSizeOverriding;
		private int mMaximumWidth;
		private int mMaximumHeight;

		MenuAdapter() {
			mList = new ArrayList<MenuItem>();
		}

		public final synchronized void add(MenuItem item) {
			mList.add(item);
		}

		public final synchronized void clear() {
			mList.clear();
		}

		protected void setMaxSizes(int w, int h) {
			mMaximumWidth = w;
			mMaximumHeight = h;
			mUseSizeOverriding = true;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			MenuItem item = mList.get(position);
			// The listeners' id argument is the item's own id, not its position.
			return item.mId;
		}

		@Override
		public boolean isEnabled(int idx) {
			// Separators and out-of-range positions are not clickable.
			if (idx < getCount() && idx >= 0) {
				MenuItem item = getItem(idx);
				return !item.mIsSeparator;
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				v = createItem();
			} else
				v = convertView;

			// A separator has no padding and hidden children, so this 2 dp minimum height is its
			// whole thickness.
			v.setMinimumHeight(Resources.intByDensity(2));
			MenuItem item = getItem(position);

			// Ids 1 and 2 are the ones createItem() assigns to the icon and the label.
			ImageView icon = (ImageView) v.findViewById(1);
			TextView label = (TextView) v.findViewById(2);

			// Because rows are recycled, every branch resets visibility, background and padding
			// left over from an earlier item.
			if (item.mIsSeparator) {
				icon.setVisibility(View.GONE);
				label.setVisibility(View.GONE);
				v.setBackgroundColor(0x77000000);
				v.setPadding(0, 0, 0, 0);
			} else {
				// A row without an icon hides its ImageView, so the label is not shifted by an
				// empty icon.
				icon.setVisibility((item.mIcon != null) ? View.VISIBLE
						: View.GONE);
				label.setVisibility(View.VISIBLE);
				v.setBackgroundColor(0x00000000);
				int padding = Resources.intByDensity(10);
				v.setPadding(padding, padding, padding, padding);
				icon.setImageBitmap(item.mIcon);
				label.setText(item.mLabel);
				
				if(mUseSizeOverriding) 
					v.setLayoutParams(new AbsListView.LayoutParams(mMaximumWidth, mMaximumHeight));
			}
			return v;
		}

		private final View createItem() {
			LinearLayout base = new LinearLayout(mContext);

			ImageView icon = new ImageView(mContext);
			icon.setId(1);
			TextView label = new TextView(mContext);
			label.setTextColor(mItemLabelColor);
			label.setTextSize(17);
			int padding = Resources.intByDensity(5);
			label.setPadding(padding, padding, padding, padding);
			label.setId(2);

			// The setGravity calls on base in this branch are overridden by the call after it.
			if (mOrientation == ItemsOrientation.HORIZONTAL) {
				base.setOrientation(LinearLayout.HORIZONTAL);
				base.setGravity(Gravity.NO_GRAVITY);
				label.setGravity(Gravity.NO_GRAVITY);
			} else {
				base.setOrientation(LinearLayout.VERTICAL);
				base.setGravity(Gravity.CENTER_HORIZONTAL);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			// Vertical items keep their horizontal centering.
			base.setGravity(mOrientation == ItemsOrientation.VERTICAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			base.addView(icon);
			base.addView(label);
			return base;
		}
	}

	public static final class MenuItem {
		public Bitmap mIcon;
		public String mLabel;
		public long mId;
		public boolean mIsSeparator;

		/**
		 * Constructor for separator
		 */
		public MenuItem() {
			mIsSeparator = true;
			// Every separator shares this fixed id.
			mId = 81298342918273129L; // special id for separator
		}

		/**
		 * Constructor
		 * 
		 * @param label
		 */
		public MenuItem(String label, long id) {
			mId = id;
			// Concatenating with an empty string turns a null label into the text "null".
			mLabel = "" + label;
		}

		/**
		 * Constructor
		 * 
		 * @param icon
		 * @param label
		 */
		public MenuItem(Bitmap icon, String label, long id) {
			mId = id;
			mIcon = icon;
			// Unlike the two-argument constructor, this one stores the label as given, including
			// null.
			mLabel = label;
		}
	}

	public final void bindShowOnViewClick(View view) {
		// Replaces any click listener already set on the view.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				show();
			}
		});
	}
}
