/*
 * Keeps an image view square: the parent sets the width, which is then copied into the height.
 */
package com.galberia.applocker.vault.views;

import android.content.Context;
import android.util.AttributeSet;

public class SquarImageView extends androidx.appcompat.widget.AppCompatImageView {
    public SquarImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height worked out by the normal measure pass is discarded here.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
