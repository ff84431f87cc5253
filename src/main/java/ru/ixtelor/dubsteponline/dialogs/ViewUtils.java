package ru.ixtelor.dubsteponline.dialogs;

import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class ViewUtils {
	/**
	 * Removes the view from its parent, if there is one.
	 * 
	 * @param view the view to detach
	 */
	public static final void removeParent(View view) {
		// Any exception is swallowed, including a null parent or a parent that is not a
		// ViewManager, so calling this on a detached view does nothing.
		try {
			ViewParent parent = view.getParent();
			((ViewManager) parent).removeView(view);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Returns the size needed for a list view.
	 * 
	 * @return size[0] width, size[1] height
	 */
	public static final int[] getSizesOfListView(AbsListView list) {
		ListAdapter listAdapter = list.getAdapter();

		// With no adapter the result is {0, 0}.
		if (listAdapter == null) {
			return new int[2];
		}

		int width = 0;
		int height = 0;

		View listItem = null;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous item is passed back so the adapter can recycle it. Its size is read
			// before the next call, so the reuse does not affect the totals.
			listItem = listAdapter.getView(i, listItem, null);
			// measure(0, 0) is UNSPECIFIED on both axes, so each row reports its natural size.
			// Width is the widest row and height is the sum of all rows.
			listItem.measure(0, 0);
			int measured_width = listItem.getMeasuredWidth();
			if(width < measured_width)
				width = measured_width;
			height = height + listItem.getMeasuredHeight();
		}
		
		return new int[] { width, height };
	}
	
	/**
	 * Returns the size needed for a grid view.
	 * 
	 * @return size[0] width, size[1] height
	 */
	public static final int[] getSizesOfGridView(AbsListView list, int columns) {
		GridView grid = (GridView) list;
		ListAdapter listAdapter = grid.getAdapter();

		if (listAdapter == null) {
			return new int[2];
		}

		int width = 0;
		int height = 0;

		int rowHeight = 0;
		int rowWidth = 0;

		View listItem = null;

		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			listItem = listAdapter.getView(i, listItem, null);
			// Each cell is capped at 256 px in each direction.
			listItem.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.AT_MOST));

			int measured_width = listItem.getMeasuredWidth();
			rowWidth = rowWidth + measured_width;
			
			int measured_height = listItem.getMeasuredHeight();
			if(rowHeight < measured_height) {
				rowHeight = measured_height;
			}
			// A row closes after every `columns` items or at the last item, so 5 items in 2
			// columns give rows of 2, 2 and 1. Width is the largest per-row sum of cell widths,
			// and height adds each row's tallest cell.
			if(itIsDivides(i + 1, columns) || (i == (count - 1))) {
				if(width < rowWidth)
					width = rowWidth;
				
				height = height + rowHeight;
				
				rowWidth = 0;
				rowHeight = 0;
			}
		}
		
		return new int[] { width, height };
	}

	/**
	 * Returns the size needed for a grid view, based on the largest cell.
	 * 
	 * @return size[0] total width, size[1] total height, size[2] cell width, size[3] cell height
	 */
	public static final int[] getSizesOfGridViewMaxCellBased(AbsListView list, int columns) {
		GridView grid = (GridView) list;
		ListAdapter listAdapter = grid.getAdapter();

		if (listAdapter == null) {
			return new int[4];
		}

		int width = 0;
		int height = 0;

		int widthResult = 0;
		int heightResult = 0;
		
		View listItem = null;

		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			listItem = listAdapter.getView(i, listItem, null);
			listItem.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.AT_MOST));

			int measured_width = listItem.getMeasuredWidth();
			if(width < measured_width)
				width = measured_width;

			int measured_height = listItem.getMeasuredHeight();
			if(height < measured_height)
				height = measured_height;
			// width and height here are never reset, so they are maxima over all cells so far. For
			// example, heights 10, 20 and 15 in 2 columns add 20 + 20 = 40. The final width is the
			// widest cell times columns.
			if(itIsDivides(i + 1, columns) || (i == (count - 1))) {
				widthResult = width * columns;
				heightResult = heightResult + height;
			}
		}
		
		return new int[] { widthResult, heightResult, width, height };
	}
	
	/**
	 * True when `dividend` is a whole multiple of `divisor` under integer division. For example, 6
	 * and 3 give 6 / 3 * 3 = 6, which is true, while 7 and 3 give 6, which is false. A zero in
	 * either argument returns false.
	 */
	public static final boolean itIsDivides(int dividend, int divisor) {
		if(divisor == 0 || dividend == 0){
			return false;
		}
		if(dividend == (dividend / divisor * divisor))
			return true;
		
		return false;
	}

}
