/*
 * A RadioGroup laid out as a grid. onMeasure gives every child the same exact width, an equal
 * share of the inner width, and adds the tallest child of each row to the group's height. onLayout
 * then places child i in column i % columnNum and starts a new row after each last column. Both
 * passes walk the children in the same order, so the layout relies on the widths that measuring
 * left behind.
 */
package com.soltevio.soilTester;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A RadioGroup that lays its buttons out row by row in columnNum equal columns.
 */
public class GridRadioGroup extends RadioGroup {
    private int columnNum;

    public GridRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridRadioGroup);
        columnNum = a.getInt(R.styleable.GridRadioGroup_columnNum, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder: for example, 1000 px inside the padding over 3
        // columns gives 333 px cells and leaves 1 px unused.
        int cellSpec = MeasureSpec.makeMeasureSpec((width - getPaddingLeft() - getPaddingRight()) / columnNum, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(cellSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes at its last column or at the last child, so 17 children in 3 columns
            // give six rows, the last holding two.
            if (i % columnNum == columnNum - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The column offset uses this child's own measured width, which equals the cell width
            // only because onMeasure measured every child with the same cellSpec.
            int left = getPaddingLeft() + (i % columnNum) * child.getMeasuredWidth();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columnNum == columnNum - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
