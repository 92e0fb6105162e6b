/*
 * A FrameLayout that always measures itself as a square, sized from the width it is offered.
 */
package com.peldara.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {

    private static final String TAG = "SquareLayout";
    private boolean mDrawPorthole;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the height follow the width constraint,
        // so the layout comes out square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
