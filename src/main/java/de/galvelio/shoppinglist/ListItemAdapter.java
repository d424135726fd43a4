/*
 * Turns a flat List of ListItem into RecyclerView rows of three kinds: headers, open items and
 * done items. Each row's ListItem.ItemType maps to a view type constant. That constant picks the
 * layout and ViewHolder in onCreateViewHolder, and the same type selects the bindHolder overload
 * in onBindViewHolder. The list is kept by reference, so after changing it the caller has to
 * notify the adapter. Category headers open CategoryDialog and open items open EntryActivity for
 * editing, while done items open it for a new entry.
 */
package de.galvelio.shoppinglist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays category headers, open items and done items
 *
 */
public class ListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	public static final int HEADER = 0;
	public static final int CATEGORY = 1;
	public static final int ITEM = 2;
	public static final int DISITEM = 3;
	/**
	 * Used once in the constructor to resolve the theme's selectableItemBackground. The resulting
	 * resource id, mBackground, is given to every holder for its selectable view.
	 */
	private final TypedValue mTypedValue = new TypedValue();
	private int mBackground;
	private List<ListItem> mValues;


	public ListItemAdapter(Context context, List<ListItem> items) {
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
		mBackground = mTypedValue.resourceId;
		// The caller's list itself is stored, not a copy made here.
		mValues = items;
	}

	@Override
	public int getItemViewType(int position) {
		ListItem.ItemType type = mValues.get(position).getType();
		// Starts at HEADER, so an ItemType not listed in the switch is shown as a header.
		int t = 0;
		switch (type) {
			case Header:
				t = HEADER;
				break;
			case Item:
				t = ITEM;
				break;
			case DismissedItem:
				t = DISITEM;
				break;
		}
		return t;
	}

	public ListItem getValueAt(int position) {
		return mValues.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		// Each type inflates its own layout with attachToRoot false, since RecyclerView attaches
		// the rows itself.
		switch (viewType) {
			case HEADER:
				View viewHeader = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.header_item, parent, false);
				viewHolder = new ViewHolderHeader(viewHeader, mBackground);
				break;
			case ITEM:
				View viewItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item, parent, false);
				viewHolder = new ViewHolderItem(viewItem, mBackground);
				break;
			case DISITEM:
				View viewDisItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.dismissed_item, parent, false);
				viewHolder = new ViewHolderDismissed(viewDisItem, mBackground);
				break;

		}
		return viewHolder;

	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		// The type is read again from the same data that getItemViewType used, so each cast
		// matches the holder created for that type.
		ListItem.ItemType type = mValues.get(position).getType();
		switch (type) {
			case Header:
				bindHolder((ViewHolderHeader) viewHolder, position);
				break;
			case Item:
				bindHolder((ViewHolderItem) viewHolder, position);
				break;
			case DismissedItem:
				bindHolder((ViewHolderDismissed) viewHolder, position);
				break;
		}
	}

	/**
	 * Binds a header row. Category headers open CategoryDialog for their Category and refresh
	 * MainActivity when it finishes.
	 */
	private void bindHolder(final ViewHolderHeader holder, final int position) {
		holder.mBoundListItem = mValues.get(position);
		// The done-section header carries no Category, and a holder recycled from a category
		// header loses that header's click listener.
		if (holder.mBoundListItem.isDoneHeader()) {
			holder.mTextView.setText(mValues.get(position).getText());
			holder.mView.setOnClickListener(null);
		} else {
			final Category cat = (Category) holder.mBoundListItem.getObject();
			holder.mTextView.setText(mValues.get(position).getText());
			// add an listener for clicking on the header/category -> opens up edit dialog
			holder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click requires a MainActivity context, because the dialog needs its
					// MainList and refresh.
					final MainActivity act = (MainActivity) v.getContext();
					MainList ml = act.getMainFragment().getMainList();
					CategoryDialog cd = new CategoryDialog(act, ml);
					cd.createCategory(cat, new Runnable() {
						@Override
						public void run() {
							act.refresh();
						}
					});

				}
			});
		}

	}

	// This bind is used for done items
	private void bindHolder(final ViewHolderDismissed holder, final int position) {
		// A done holder is only ever reused for done rows, so the strikethrough flag set below
		// never has to be cleared.
		holder.mBoundListItem = mValues.get(position);
		holder.mTextView.setText(mValues.get(position).getText());
		holder.mTextCategory.setText(mValues.get(position).getCategory());
		//Strikethrough text of done items
		holder.mTextView.setPaintFlags(holder.mTextView.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);

		// add an listener for clicking on a done item -> opens up the entry screen for a new entry
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				// No EntryName extra is passed, so EntryActivity opens for a new entry. Both item
				// types use request code REQ_CODE_REFRESH.
				Intent intent = new Intent(context, EntryActivity.class);
				((Activity) context).startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);
			}
		});
		// Done items always get a grey avatar, whatever their own color.
		setupColorDrawable(holder, position);

	}

	// This bind is used for Normal items ( not done items )
	private void bindHolder(final ViewHolderItem holder, final int position) {
		holder.mBoundListItem = mValues.get(position);
		holder.mTextView.setText(mValues.get(position).getText());
		holder.mTextCategory.setText(mValues.get(position).getCategory());

		// add an listener for clicking on an normal item -> opens up edit dialog
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				Intent intent = new Intent(context, EntryActivity.class);
				// The row text is sent as EntryName, and EntryActivity finds the entry by that
				// name.
				intent.putExtra("EntryName", holder.mBoundListItem.getText());
				((Activity) context).startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);
			}
		});

		setupColorDrawable(holder, position);


	}

	/**
	 * Draws a round avatar holding the first character of the row text, in the item's color;
	 * "Bread" gives "B". Null or empty text becomes a space, so substring(0, 1) never throws.
	 */
	private void setupColorDrawable(ViewHolderItem holder, int position) {
		String strText = mValues.get(position).getText();
		if (strText == null || strText.length() == 0) strText = " ";
		int color = holder.mBoundListItem.getColor();
		TextDrawable drawable = TextDrawable.builder()
				.buildRound(strText.substring(0, 1), color);
		holder.mImageView.setImageDrawable(drawable);
	}

	private void setupColorDrawable(ViewHolderDismissed holder, int position) {
		String strText = mValues.get(position).getText();
		if (strText == null || strText.length() == 0) strText = " ";
		// Grey comes from resources rather than from the item.
		int color = holder.mView.getContext().getResources().getColor(R.color.grey);
		TextDrawable drawable = TextDrawable.builder()
				.buildRound(strText.substring(0, 1), color);
		holder.mImageView.setImageDrawable(drawable);
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	/**
	 * Holder for header rows. The selectable view gets the themed click background.
	 */
	public static class ViewHolderHeader extends RecyclerView.ViewHolder {
		public final View mView;
		public final View mSelectableView;
		public final TextView mTextView;
		public ListItem mBoundListItem;

		public ViewHolderHeader(View view, int backGround) {
			super(view);
			mView = view;
			mTextView = (TextView) view.findViewById(android.R.id.text1);
			mSelectableView = itemView.findViewById(R.id.selectable);
			mSelectableView.setBackgroundResource(backGround);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mTextView.getText();
		}


	}

	/**
	 * Holder for done rows, with layers for swiping. The removable view is what slides, and the
	 * behind view with its two icons shows underneath.
	 */
	public static class ViewHolderDismissed extends RecyclerView.ViewHolder {
		public final View mView;
		public final ImageView mImageView;
		public final TextView mTextView;
		public final TextView mTextCategory;
		public final ImageView mImageViewBehind1;
		public final ImageView mImageViewBehind2;

		public ListItem mBoundListItem;

		private View mRemoveableView;
		private View mSelectableView;
		private View mBehindView;

		public ViewHolderDismissed(View view, int backGround) {
			super(view);
			mView = view;
			mImageView = (ImageView) view.findViewById(R.id.avatar);
			mTextView = (TextView) view.findViewById(android.R.id.text1);
			mTextCategory = (TextView) view.findViewById(android.R.id.text2);

			// Get swipe views of item.
			mRemoveableView = itemView.findViewById(R.id.removable);
			mSelectableView = itemView.findViewById(R.id.selectable);
			mBehindView = itemView.findViewById(R.id.behind);
			mImageViewBehind1 = (ImageView) itemView.findViewById(R.id.iconBehind1);
			mImageViewBehind2 = (ImageView) itemView.findViewById(R.id.iconBehind2);
			mSelectableView.setBackgroundResource(backGround);
		}
		public View getSwipableView() {
			return mRemoveableView;
		}

		/**
		 * Right swipe: the first icon is shown on red. Left swipe: the second icon is shown on
		 * green. One icon is always hidden.
		 */
		public void handleDirection(boolean right) {
			if(right) {
				mImageViewBehind1.setVisibility(View.VISIBLE);
				mImageViewBehind2.setVisibility(View.INVISIBLE);
				mBehindView.setBackgroundResource(R.color.red);
			} else {
				mImageViewBehind1.setVisibility(View.INVISIBLE);
				mImageViewBehind2.setVisibility(View.VISIBLE);
				mBehindView.setBackgroundResource(R.color.green);
			}
		}
		@Override
		public String toString() {
			return super.toString() + " '" + mTextView.getText();
		}

	}

	/**
	 * Holder for open rows. It is like the done holder, but it keeps no behind view, so
	 * handleDirection only switches the icons.
	 */
	public static class ViewHolderItem extends RecyclerView.ViewHolder {
		public final View mView;
		public final ImageView mImageView;
		public final TextView mTextView;
		public final TextView mTextCategory;
		public final ImageView mImageViewBehind1;
		public final ImageView mImageViewBehind2;

		public ListItem mBoundListItem;

		private View mRemoveableView;
		private View mSelectableView;

		public ViewHolderItem(View view, int backGround) {
			super(view);
			mView = view;
			mImageView = (ImageView) view.findViewById(R.id.avatar);
			mTextView = (TextView) view.findViewById(android.R.id.text1);
			mTextCategory = (TextView) view.findViewById(android.R.id.text2);

			// Get swipe views of item.
			mRemoveableView = itemView.findViewById(R.id.removable);
			mSelectableView = itemView.findViewById(R.id.selectable);
			mImageViewBehind1 = (ImageView) itemView.findViewById(R.id.iconBehind1);
			mImageViewBehind2 = (ImageView) itemView.findViewById(R.id.iconBehind2);
			mSelectableView.setBackgroundResource(backGround);
		}

		/**
		 * Returns the layer that moves during a swipe, leaving the icons behind it visible.
		 */
		public View getSwipableView() {
			return mRemoveableView;
		}

		public void handleDirection(boolean right) {
			if(right) {
				mImageViewBehind1.setVisibility(View.VISIBLE);
				mImageViewBehind2.setVisibility(View.INVISIBLE);
			} else {
				mImageViewBehind1.setVisibility(View.INVISIBLE);
				mImageViewBehind2.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mTextView.getText();
		}

	}

}
