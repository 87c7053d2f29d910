/*
 * Radio group that can change its checked button without notifying the listener, for updates made
 * in code.
 */
package com.galberia.applocker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class MyRadioGroup extends RadioGroup {
    public MyRadioGroup (Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }

    /**
     * RadioGroup offers no getter for its listener, so this copy is what checkWithoutListener
     * restores.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener;
    /**
     * places the check to checkBoxRes without firing the listener
     */
    public void checkWithoutListener(int checkBoxRes){
        super.setOnCheckedChangeListener(null);
        this.check(checkBoxRes);
        super.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        // Every listener must be set through here so the saved copy matches the one in use.
        checkedChangeListener=listener;
    }

}
