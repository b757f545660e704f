package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A flow grid: fixed-width columns, and views tagged with {@link #SPAN} that fill an
 * entire row -- so a section header can sit among the tiles and start a new line.
 */
final class TileGrid extends ViewGroup {

    /** Put on a view to make it span the whole width instead of sharing a row. */
    static final String SPAN = "span";

    private final int minTile;
    private final int gap;

    // Where each child sits, remembered between measure and layout.
    private int[] left = new int[0];
    private int[] top = new int[0];

    TileGrid(Context context, int minTileDp, int gapDp) {
        super(context);
        minTile = Ui.dp(context, minTileDp);
        gap = Ui.dp(context, gapDp);
    }

    /** How many columns fit a given width. At least one, even when nothing fits. */
    static int columns(int width, int minTile, int gap) {
        // Example: width 1000, minTile 200, gap 20 gives (1000+20)/(200+20) = 4 columns. The width
        // plus one gap is divided because the last column has no gap after it.
        return Math.max(1, (width + gap) / (minTile + gap));
    }

    @Override
    protected void onMeasure(int widthSpec, int unused) {
        int width = MeasureSpec.getSize(widthSpec);
        int columns = columns(width, minTile, gap);
        // Example: (1000 - 3·20)/4 = 235. Any remainder of the integer division is left empty at
        // the right edge.
        int cellWidth = (width - (columns - 1) * gap) / columns;

        // Position arrays are indexed by child index and are reallocated only when the child count
        // changes.
        if (left.length != getChildCount()) {
            left = new int[getChildCount()];
            top = new int[getChildCount()];
        }

        int y = 0;
        int rowTop = 0;
        int rowHeight = 0;
        int rowStart = 0;
        int used = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            boolean span = SPAN.equals(child.getTag());
            // A full row makes this tile start the next one.
            boolean full = used == columns;
            if (span || full) {
                // Closes the open row: its tiles are measured again to the common height, and y
                // moves below the row.
                if (used > 0) {
                    fixRow(rowStart, i, cellWidth, rowHeight);
                    y += rowHeight + gap;
                }
                used = 0;
                rowHeight = 0;
                rowStart = i;
            }
            if (span) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                left[i] = 0;
                top[i] = y;
                y += child.getMeasuredHeight() + gap;
                // A spanning view ends its row; the next tile starts a new row below it.
                rowStart = i + 1;
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A row is at least cellWidth tall, so tiles are never shorter than they are wide.
            rowHeight = Math.max(rowHeight, Math.max(cellWidth, child.getMeasuredHeight()));
            rowTop = y;
            left[i] = used * (cellWidth + gap);
            top[i] = rowTop;
            used++;
        }
        if (used > 0) {
            fixRow(rowStart, getChildCount(), cellWidth, rowHeight);
            y += rowHeight + gap;
        }
        // The trailing gap is dropped, and an empty grid gets height 0. The height spec is
        // ignored.
        setMeasuredDimension(width, Math.max(0, y - gap));
    }

    /** Measures the tiles of a row again to the row's height. */
    private void fixRow(int from, int to, int cellWidth, int rowHeight) {
        for (int i = from; i < to; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || SPAN.equals(child.getTag())) {
                continue;
            }
            // Every tile in the row is given the same exact height, so the row lines up.
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Uses the positions stored by the last onMeasure, which must have seen the same
            // children.
            child.layout(left[i], top[i], left[i] + child.getMeasuredWidth(),
                    top[i] + child.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
