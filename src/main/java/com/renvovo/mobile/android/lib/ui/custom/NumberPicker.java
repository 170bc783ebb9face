package com.renvovo.mobile.android.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Integer picker for layout XML, on top of the platform NumberPicker. The range is inclusive.
 */
public class NumberPicker extends android.widget.NumberPicker
{
    public NumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setRange(int min, int max)
    {
        setMinValue(min);
        setMaxValue(max);
    }

    public void setCurrent(int current)
    {
        setValue(current);
    }

    public int getCurrent()
    {
        return getValue();
    }
}
