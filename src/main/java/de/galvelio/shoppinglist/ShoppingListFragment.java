/*
 * Shows one shopping list as a flat row list in a RecyclerView inside a pull-to-refresh layout and
 * lets the user rearrange it by touch. The row list holds category headers, open items, a done
 * header, then checked-off rows. onCreateView reads the list number and column count from the
 * arguments, then builds the layout manager, adapter and ItemTouchHelper; refresh rebuilds the
 * rows from the list. Swipes move rows across the done header or delete them with a snackbar undo,
 * and dragging a header moves its whole category. Each change edits theItems in place, notifies
 * the adapter, then calls syncData to write the rows back.
 */
package de.galvelio.shoppinglist;

import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class ShoppingListFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the SwipeRefreshLayout itself, and it is also the view returned;
        // the recycler view is looked up inside it.
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_shopping_list, container, false);
        recyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.recyclerview);
        // Both arguments must be read before the setup calls, because getShoppingList uses
        // mListNumber and the layout manager's span count uses mColumns.
        mListNumber = getArguments().getInt(ARG_LIST_NUMBER);
        mColumns = getArguments().getInt(ARG_COLUMNS);
        setupSwipeRefreshLayout();
        setupRecyclerView(recyclerView);
        setupTouchHelper(recyclerView);
        // The second argument is true only for the single-column layout.
        recyclerView.addItemDecoration(new SpacesItemDecoration(1, mColumns == 1));
        return swipeRefreshLayout;
    }

    public void setupSwipeRefreshLayout() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.green));
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // stop showing the refresh animation:
                swipeRefreshLayout.setRefreshing(false);
                // Assumes the host activity is MainActivity. The spinner is stopped at once, so
                // any progress shown during the sync comes from showProgress.
                MainActivity ma = (MainActivity) getActivity();
                ma.sync();
            }
        });
    }

    public void showProgress(final boolean show) {
        // post runs setRefreshing on the view's UI thread queue, so callers off the UI thread can
        // use this method.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(show);
            }
        });
    }

    /**
     * Reloads the rows from the shopping list and sets a new adapter; a saved scroll state in
     * mListState is reapplied.
     */
    public void refresh() {
        setupRecyclerView(recyclerView);
    }

    /**
     * Rows shown by the adapter. ListItemAdapter gets this same list instance, so in-place edits
     * plus notify calls keep it in step. The list is replaced as a whole on each
     * setupRecyclerView. Positions before getDonePosition are open rows; later ones are checked
     * off.
     */
    private ArrayList<ListItem> theItems = new ArrayList<>();
    /**
     * Undo stack for the current snackbar: newest deletion first, index-aligned with
     * deletedPosition, which holds each row's place below the done header.
     */
    private ArrayList<ListItem> deletedItems = new ArrayList<>();
    private ArrayList<Integer> deletedPosition = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Grid column count from the arguments. Values above 1 make headers and the done header span
     * the full width.
     */
    private int mColumns = 1;
    private RecyclerView recyclerView;

    private void setupTouchHelper(final RecyclerView recyclerView) {
        // getMovementFlags is overridden, so the directions passed here are not what decides which
        // rows can move.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Because the adapter shares theItems, the adapter position indexes theItems
                // directly.
                int adapterPosition = viewHolder.getAdapterPosition();
                ListItem item = theItems.get(adapterPosition);
                // Rows at or below the done header are checked off: a left swipe brings them back,
                // and any other swipe deletes them. Rows above it are checked off by any swipe.
                // With no done header, getDonePosition returns 0, so every swipe takes the first
                // branch.
                if (adapterPosition >= getDonePosition()) {
                    if (swipeDir == ItemTouchHelper.LEFT) {
                        performBackToMainList(adapterPosition, item);
                    } else {
                        performDelete(adapterPosition, item);
                    }
                } else {
                    performDone(adapterPosition, item);
                }
                // false: rows are written back without recomputing category orders.
                syncData(false);
            }

            // Moves a checked-off row back among the open rows. The row's category header is
            // recreated if it is missing. That header always goes above the done header and so
            // before this row, which shifts the row down by one; hence the increment.
            private void performBackToMainList(int adapterPosition, ListItem item) {
                if (insertCategoryIfNeeded(item)) {
                    adapterPosition++;
                }
                theItems.remove(adapterPosition);
                recyclerView.getAdapter().notifyItemRemoved(adapterPosition);
                item.setType(ListItem.ItemType.Item);
                item.setModified(true);
                int insertPos = getInsertPosition(item);
                theItems.add(insertPos, item);
                recyclerView.getAdapter().notifyItemInserted(insertPos);
            }

            // Matches headers by name, not by uuid. Returns true only when it had to insert a
            // header, which tells the caller that positions shifted.
            boolean insertCategoryIfNeeded(ListItem item) {
                Entry e = (Entry) item.getObject();
                String catUuid = e.getCategoryUuid();
                Category cat = getShoppingList().findCategoryByUuid(catUuid);
                for (ListItem li : theItems) {
                    if (li.isHeader() && li.getText().equals(cat.getName()))
                        return false;
                }
                insertCategory(cat);
                return true;
            }

            // Scans open rows and stops at the done header or at the first header with a greater
            // order, or the same order and a name collating later. This keeps headers sorted by
            // order, then name. Example: headers with orders 1 and 3 and a new order 2 give
            // insertion before the 3. With neither stop found, the header is appended.
            private void insertCategory(Category cat) {
                int i;
                Collator collator = Collator.getInstance(Locale.getDefault());
                // PRIMARY strength compares base letters only, ignoring case and accents.
                collator.setStrength(Collator.PRIMARY);
                for (i = 0; i < theItems.size(); i++) {
                    ListItem li = theItems.get(i);
                    if (li.isDoneHeader())
                        break;
                    if (li.isHeader() && (((Category) li.getObject()).getOrder() > cat.getOrder() || ((Category) li.getObject()).getOrder() == cat.getOrder() && collator.compare(li.getText(), cat.getName()) > 0)) {
                        break;
                    }
                }
                ListItem newItem = new ListItem(cat.getName(), cat);
                newItem.setModified(true);

                theItems.add(i, newItem);
                recyclerView.getAdapter().notifyItemInserted(i);
            }


            // Walks open rows until the header whose text equals the item's category. It then
            // stops at the next header or at the first row collating after the item. Example:
            // header Fruit at 0, Apple at 1, Pear at 2; inserting Banana stops at Pear and returns
            // 2. If the category is never found, it returns the done header's index.
            private int getInsertPosition(ListItem item) {
                int i = 0;
                boolean catFound = false;
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.PRIMARY);

                for (ListItem li : theItems) {
                    if (li.isDoneHeader())
                        break;
                    if (catFound && (li.isHeader() || collator.compare(li.getText(), item.getText()) > 0))
                        break;
                    if (!catFound && li.isHeader() && li.getText().equals(item.getCategory()))
                        catFound = true;
                    i++;
                }
                // Only reached when there is no done header to stop the walk; the row then goes to
                // the top.
                if (i >= theItems.size())
                    i = 0;

                return i;
            }

            // Moves the row to the very end as a dismissed row, below the done header. It then
            // drops any category header the move left empty.
            private void performDone(int adapterPosition, ListItem item) {
                theItems.remove(adapterPosition);
                recyclerView.getAdapter().notifyItemRemoved(adapterPosition);
                item.setType(ListItem.ItemType.DismissedItem);
                item.setModified(true);
                theItems.add(item);
                recyclerView.getAdapter().notifyItemInserted(theItems.size() - 1);
                removeEmptyCategory();
            }

            // A header followed directly by another header or by the done header has no rows left,
            // so it is removed.
            private void removeEmptyCategory() {
                for (int i = 0; i < theItems.size() - 1; i++) {
                    ListItem li1 = theItems.get(i);
                    ListItem li2 = theItems.get(i + 1);
                    if (li1.isHeader() && li2.isHeader() ||
                            li1.isHeader() && ((li2.isDoneHeader()))) {
                        theItems.remove(i);
                        recyclerView.getAdapter().notifyItemRemoved(i);
                    }
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A header above the done header may not be dropped at or below it.
                if (viewHolder.getAdapterPosition() < getDonePosition() && target.getAdapterPosition() >= getDonePosition()) {
                    // not above done header
                    return false;
                }
                // Only headers are draggable, per getMovementFlags, so the holder is always a
                // header holder here.
                ListItem li = ((ListItemAdapter.ViewHolderHeader) viewHolder).mBoundListItem;
                String catName = li.getText();
                int pos = viewHolder.getAdapterPosition();
                int targetPos = target.getAdapterPosition();
                // Moving up is allowed only onto another header, so the dragged header lands in
                // front of a whole category. Moving down, the target must belong to another
                // category and be followed by a header or the done header. That is, it must be the
                // last row of a category.
                if (targetPos < pos) {
                    if (!theItems.get(targetPos).isHeader())
                        return false;
                } else {
                    ListItem targetItem = theItems.get(targetPos);
                    ListItem nextItem = theItems.get(targetPos + 1);
                    if (targetItem.getCategory().equals(catName))
                        return false;
                    if (!nextItem.isHeader() && !nextItem.isDoneHeader())
                        return false;
                }

                // Only the header moves here; its rows stay where they were until onMoved regroups
                // them after the drop.
                theItems.remove(li);
                theItems.add(targetPos, li);
                li.setModified(true);
                recyclerView.getAdapter().notifyItemMoved(pos, targetPos);

                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                String catName = ((ListItemAdapter.ViewHolderHeader) viewHolder).mBoundListItem.getText();
                ArrayList<Integer> movedItems = new ArrayList<>();
                ArrayList<ListItem> movedListItems = new ArrayList<>();

                findMovedItems(catName, movedItems, movedListItems);

                removeMovedItems(recyclerView, movedItems);
                addMovedItems(recyclerView, catName, movedListItems);
                syncData(true);

                // rebind all headers
                for (int i = 0; i < theItems.size(); i++) {
                    ListItem li = theItems.get(i);
                    if (li.isHeader())
                        recyclerView.getAdapter().notifyItemChanged(i);
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Non-done headers can be dragged in all four directions but not swiped. Item rows
                // can be swiped both ways. The done header gets no flags, so it can be neither
                // dragged nor swiped.
                int swipeFlags = 0;
                int dragFlags = 0;
                int idleFlags = 0;

                if (viewHolder.getItemViewType() == ListItemAdapter.HEADER) {
                    ListItemAdapter.ViewHolderHeader vh = (ListItemAdapter.ViewHolderHeader) viewHolder;
                    if (!vh.mBoundListItem.isDoneHeader())
                        dragFlags = makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                                ItemTouchHelper.UP |
                                        ItemTouchHelper.DOWN |
                                        ItemTouchHelper.LEFT |
                                        ItemTouchHelper.RIGHT);

                } else {
                    idleFlags = makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT);
                    swipeFlags = makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                }
                return dragFlags | swipeFlags | idleFlags;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // For item and dismissed rows, only the inner swipable view is moved and reset, so
                // the rest of the row stays in place under it. Headers use the default handling.
                if (viewHolder.getItemViewType() == ListItemAdapter.ITEM) {
                    ListItemAdapter.ViewHolderItem h = (ListItemAdapter.ViewHolderItem) viewHolder;
                    getDefaultUIUtil().clearView(h.getSwipableView());
                } else if (viewHolder.getItemViewType() == ListItemAdapter.DISITEM) {
                    ListItemAdapter.ViewHolderDismissed h = (ListItemAdapter.ViewHolderDismissed) viewHolder;
                    getDefaultUIUtil().clearView(h.getSwipableView());
                } else {
                    super.clearView(recyclerView, viewHolder);
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // viewHolder is null when the selection ends, and nothing needs doing then.
                if (viewHolder != null) {
                    if (viewHolder.getItemViewType() == ListItemAdapter.ITEM) {
                        ListItemAdapter.ViewHolderItem h = (ListItemAdapter.ViewHolderItem) viewHolder;
                        getDefaultUIUtil().onSelected(h.getSwipableView());
                    } else if (viewHolder.getItemViewType() == ListItemAdapter.DISITEM) {
                        ListItemAdapter.ViewHolderDismissed h = (ListItemAdapter.ViewHolderDismissed) viewHolder;
                        getDefaultUIUtil().onSelected(h.getSwipableView());
                    } else {
                        super.onSelectedChanged(viewHolder, actionState);
                    }
                }
            }


            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder.getItemViewType() == ListItemAdapter.ITEM) {
                    ListItemAdapter.ViewHolderItem h = (ListItemAdapter.ViewHolderItem) viewHolder;
                    getDefaultUIUtil().onDraw(c, recyclerView, h.getSwipableView(), dX, dY, actionState, isCurrentlyActive);
                    // handleDirection gets true while the row is pulled to the right.
                    h.handleDirection(dX > 0);
                } else if (viewHolder.getItemViewType() == ListItemAdapter.DISITEM) {
                    ListItemAdapter.ViewHolderDismissed h = (ListItemAdapter.ViewHolderDismissed) viewHolder;
                    getDefaultUIUtil().onDraw(c, recyclerView, h.getSwipableView(), dX, dY, actionState, isCurrentlyActive);
                    h.handleDirection(dX > 0);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder.getItemViewType() == ListItemAdapter.ITEM) {
                    ListItemAdapter.ViewHolderItem h = (ListItemAdapter.ViewHolderItem) viewHolder;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, h.getSwipableView(), dX, dY, actionState, isCurrentlyActive);
                } else if (viewHolder.getItemViewType() == ListItemAdapter.DISITEM) {
                    ListItemAdapter.ViewHolderDismissed h = (ListItemAdapter.ViewHolderDismissed) viewHolder;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, h.getSwipableView(), dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Removes the row, pushes it onto the undo stack and shows an indefinite snackbar counting all
     * pending deletions. It does not sync; callers run syncData afterwards.
     */
    private void performDelete(int adapterPosition, ListItem item) {
        theItems.remove(adapterPosition);
        // Newest first in both lists, so undo re-inserts in reverse order and each stored index is
        // valid when used. For example, deleting at 3 and then at 5 restores 5 first, then 3. The
        // index is kept below the done header, which rows checked off or restored meanwhile move.
        deletedItems.add(0, item);
        deletedPosition.add(0, adapterPosition - getDonePosition());
        item.setModified(true);

        recyclerView.getAdapter().notifyItemRemoved(adapterPosition);

        // Each deletion shows a new snackbar, which dismisses the previous one with a consecutive
        // event. That event does not clear the stack, so deletions accumulate under one Undo.
        Snackbar.make(recyclerView, deletedItems.size() + " item(s) deleted", Snackbar.LENGTH_INDEFINITE)
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // The action event is not listed because the Undo click clears the stack
                        // itself. Consecutive is not listed so the stack survives a newer
                        // snackbar.
                        switch (event) {
                            case Snackbar.Callback.DISMISS_EVENT_SWIPE:
                            case Snackbar.Callback.DISMISS_EVENT_TIMEOUT:
                            case Snackbar.Callback.DISMISS_EVENT_MANUAL:
                                deletedItems.clear();
                                deletedPosition.clear();
                                break;
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }
                })
                .setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = 0;
                        for (ListItem li : deletedItems) {
                            // The stored offset is rebased on the current done header and clamped
                            // to the list end. Example: with the done header at 4 and a stored
                            // offset of 2, the row returns at 6.
                            int pos = Math.min(getDonePosition() + deletedPosition.get(i), theItems.size());
                            theItems.add(pos, li);
                            recyclerView.getAdapter().notifyItemInserted(pos);
                            li.setModified(true);
                            i++;
                        }
                        deletedItems.clear();
                        deletedPosition.clear();
                        syncData(false);
                    }
                })
                .show();
    }

    /**
     * Inserts the gathered rows after each header named catName, in their original order, by
     * advancing the insert index after every insertion.
     */
    private void addMovedItems(RecyclerView recyclerView, String catName, ArrayList<ListItem> movedListItems) {
        int size = theItems.size();
        for (int i = 0; i < size; i++) {
            ListItem li = theItems.get(i);
            if (!(li.getText().equals(catName) && li.isHeader()))
                continue;
            int idx = i + 1;
            for (ListItem li2 : movedListItems) {
                theItems.add(idx, li2);
                recyclerView.getAdapter().notifyItemInserted(idx++);
            }
        }
    }

    /**
     * Removes rows from the highest gathered index down, so indices still to be removed are not
     * shifted.
     */
    private void removeMovedItems(RecyclerView recyclerView, ArrayList<Integer> movedItems) {
        for (int i = movedItems.size() - 1; i >= 0; i--) {
            int posi = movedItems.get(i);
            theItems.remove(posi);
            recyclerView.getAdapter().notifyItemRemoved(posi);
        }
    }

    /**
     * Gathers, in ascending position, the open rows whose category equals catName. Headers and
     * dismissed rows are left out, so checked-off rows stay below the done header.
     */
    private void findMovedItems(String catName, ArrayList<Integer> movedItems, ArrayList<ListItem> movedListItems) {
        int pos = 0;
        for (ListItem li : theItems) {
            if (!li.getCategory().equals(catName)) {
                pos++;
                continue;
            }
            if (li.getType() == ListItem.ItemType.Item) {
                movedItems.add(pos);
                movedListItems.add(li);
            }
            pos++;
        }
    }

    /**
     * Keys the creator must put in the fragment's arguments bundle.
     */
    public static final String ARG_LIST_NUMBER = "list_number";
    public static final String ARG_COLUMNS = "columns";

    private int mListNumber = 0;

    private void setupRecyclerView(RecyclerView recyclerView) {
        GridLayoutManager manager = new GridLayoutManager(recyclerView.getContext(), mColumns);
        if (mColumns > 1) {
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // In a multi-column grid, the done header and category headers take a whole
                    // line and other rows take one cell.
                    return (position == getDonePosition()) ? mColumns : (isHeaderPosition(position) ? mColumns : 1);
                }
            });
        }
        recyclerView.setLayoutManager(manager);
        // The rows are rebuilt from the shopping list, and a fresh adapter is bound to the new
        // list.
        theItems = fillTheItems();
        recyclerView.setAdapter(new ListItemAdapter(getActivity(), theItems));
        // Scroll state is applied after the adapter is set, so the restored position refers to the
        // new rows.
        if (mListState != null) {
            manager.onRestoreInstanceState(mListState);
        }
    }


    MainList getMainList() {
        return MainActivity.getMainList();
    }


    /**
     * Also sets the action bar title to the list name; this needs a MainActivity host with a
     * support action bar.
     */
    private ArrayList<ListItem> fillTheItems() {

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getShoppingList().getName());
        return getShoppingList().getListItems(getActivity());
    }

    public ShoppingList getShoppingList() {
        // Falls back to the first list when the stored position is out of range. If no list is
        // left, a new unnamed-by-user list titled with the app name is built on every call.
        if (mListNumber >= getMainList().sizeWithoutDeleted())
            mListNumber = 0;

        MainList ml = getMainList();
        ShoppingList sl;
        if (ml.sizeWithoutDeleted() == 0) {
            sl = new ShoppingList(ml);
            sl.setName(getString(R.string.app_name));
        } else {
            sl = getMainList().getWithoutDeleted(mListNumber);
        }
        return sl;
    }

    public int getColumns() {
        return mColumns;
    }

    public void setColumns(int columns) {
        mColumns = columns;
    }


    public int getListNumber() {
        return mListNumber;
    }

    /**
     * Linear scan for the done header. It returns 0 when there is none, which callers then treat
     * as a done header at the top. The span lookup calls it for every position.
     */
    private int getDonePosition() {
        int i = 0;
        for (ListItem li : theItems) {
            if (li.isDoneHeader())
                return i;
            i++;
        }
        return 0;
    }

    private boolean isHeaderPosition(int position) {
        return theItems.get(position).isHeader();
    }

    /**
     * Writes the rows back into the shown list.
     */
    private void syncData(boolean setOrders) {
        // setOrders is true only after a header drag.
        ShoppingList shoppingList = getShoppingList();
        shoppingList.syncData(theItems, setOrders);
    }


    /**
     * Captures the grid's scroll state into mListState. It is run directly from
     * onSaveInstanceState.
     */
    Runnable saveStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (recyclerView != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    mListState = layoutManager.onSaveInstanceState();
                }
            }
        }
    };
    /**
     * Kept across refresh and rotation so setupRecyclerView can reapply the last scroll position.
     */
    private Parcelable mListState;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateRunnable.run();
        // The key must match the one read in onViewStateRestored.
        outState.putParcelable("myState", mListState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable("myState");
        }
    }

    public void deleteAll() {
        // Deletes rows from the end upward until reaching the done header, which ends the loop.
        // Each row goes through performDelete, so one snackbar ends up counting all of them and
        // Undo restores them all. Index 0 is never deleted.
        for (int i = theItems.size() - 1; i > 0; i--) {
            if (i == getDonePosition())
                return;
            performDelete(i, theItems.get(i));
            syncData(false);
        }
    }
}
