/*
 * A Spinner whose extra listener fires on every setSelection(int) call, even one that picks the
 * position already selected, which the standard OnItemSelectedListener does not report.
 */
package com.selritia.speedfleet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerPropio extends Spinner
{
    AdapterView.OnItemSelectedListener listener;

    public SpinnerPropio(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position)
    {
        super.setSelection(position);
        if (null != listener)
        {
            // The id argument is always 0, not the adapter's item id.
            listener.onItemSelected(this, getSelectedView(), position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener)
    {
        this.listener = listener;
    }
}
