package com.android.devicecontrol.ui.settings;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per option, in the given row layout (a TextView).
 */
public class OptionAdapter extends ArrayAdapter<String> {

    /**
     * ArrayAdapter puts each string into the root view of itemLayoutRes, so that root must be a
     * TextView.
     */
    public OptionAdapter(Context context, int itemLayoutRes, List<String> items) {
        super(context, itemLayoutRes, items);
    }
}
