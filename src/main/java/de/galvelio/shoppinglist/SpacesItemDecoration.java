package de.galvelio.shoppinglist;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves space below each row, and beside it when the list has several columns.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
	private final int space;
	private final boolean singleColumn;

	public SpacesItemDecoration(int space, boolean singleColumn) {
		this.space = space;
		this.singleColumn = singleColumn;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.bottom = space;
		if (!singleColumn) {
			outRect.left = space;
			outRect.right = space;
		}
	}
}
