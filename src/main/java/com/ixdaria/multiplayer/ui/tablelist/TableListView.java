package com.ixdaria.multiplayer.ui.tablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.multiplayer.state.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link TableListView} shows one {@link TableListTable} row for each table of the current room,
 * top to bottom in ascending display id. A row fades in when its table appears, and fades out and
 * is removed when its table becomes hidden or unavailable.
 */
public class TableListView extends ViewGroup {
    private static final long FadeDurationMillis = 300;

    /**
     * Sorted by display id, without duplicates. A row's position is its index here.
     */
    private final List<TableListTable> tables = new ArrayList<>();

    public TableListView(final Context context) {
        super(context);
    }

    public TableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TableListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drops every row at once, without fading.
     */
    public void removeAllTables() {
        for (TableListTable table : tables) {
            table.getTableView().animate().cancel();
        }
        tables.clear();
        removeAllViews();
    }

    /**
     * Merges an update, which holds only the tables that changed: a table that already has a row
     * gets the new info, a new table that is visible and available gets a row, and every updated
     * row fades to match its table. Rows of tables missing from the update stay as they are.
     */
    public void updateTables(final List<TableInfo> tableInfos) {
        for (TableInfo tableInfo : tableInfos) {
            final boolean shown = tableInfo.isVisible() && tableInfo.isAvailable();

            final int index = indexForDisplayId(tableInfo.getDisplayId());
            TableListTable table = null;
            if (index < tables.size() && tables.get(index).getTableInfo().getDisplayId() == tableInfo.getDisplayId()) {
                table = tables.get(index);
            }

            if (table == null) {
                // A table that can't be joined only matters if it already has a row to fade out.
                if (!shown) {
                    continue;
                }
                table = new TableListTable(this);
                table.setOpacity(0);
                tables.add(index, table);
                addView(table.getTableView());
            }

            table.setTableInfo(tableInfo);
            fadeTable(table, shown ? 1 : 0);
        }

        updatePositions();
    }

    /**
     * The index of the first row whose display id is not lower than displayId, or the row count.
     */
    private int indexForDisplayId(final int displayId) {
        int index = 0;
        while (index < tables.size() && tables.get(index).getTableInfo().getDisplayId() < displayId) {
            index++;
        }
        return index;
    }

    private void fadeTable(final TableListTable table, final float opacity) {
        // A new fade replaces a running one, whose end action then doesn't run.
        table.getTableView().animate()
                .alpha(opacity)
                .setDuration(FadeDurationMillis)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeFadedTables();
                    }
                });
    }

    private void removeFadedTables() {
        boolean removed = false;
        final Iterator<TableListTable> it = tables.iterator();
        while (it.hasNext()) {
            final TableListTable table = it.next();
            if (table.canRemove()) {
                it.remove();
                removeView(table.getTableView());
                removed = true;
            }
        }

        if (removed) {
            updatePositions();
        }
    }

    private void updatePositions() {
        for (int i = 0; i < tables.size(); i++) {
            tables.get(i).setPosition(i);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;
        for (TableListTable table : tables) {
            // A row's height comes from its layout: a fixed size, else what its content needs.
            final int rowHeight = table.getHeight();
            final int rowHeightSpec = rowHeight >= 0
                    ? MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            final View tableView = table.getTableView();
            tableView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), rowHeightSpec);
            height += tableView.getMeasuredHeight();
        }

        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Rows stack in position order, each as tall as it measured.
        int rowTop = 0;
        for (TableListTable table : tables) {
            final View tableView = table.getTableView();
            tableView.layout(0, rowTop, right - left, rowTop + tableView.getMeasuredHeight());
            rowTop += tableView.getMeasuredHeight();
        }
    }
}
