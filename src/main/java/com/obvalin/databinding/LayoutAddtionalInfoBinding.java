/*
 * Holds the two text views of an additional-info row so callers fill the row without looking its
 * views up again.
 */
package com.obvalin.databinding;

import android.view.View;
import android.widget.TextView;

import com.obvalin.R;

/**
 * The views of layout_addtional_info, found once per row.
 */
public final class LayoutAddtionalInfoBinding {

    public final TextView tvText;
    public final TextView tvTextValue;

    private LayoutAddtionalInfoBinding(TextView tvText, TextView tvTextValue) {
        this.tvText = tvText;
        this.tvTextValue = tvTextValue;
    }

    /**
     * Null when the view is not a layout_addtional_info row (it lacks tvText or tvTextValue).
     */
    public static LayoutAddtionalInfoBinding bind(View view) {
        TextView tvText = view.findViewById(R.id.tvText);
        TextView tvTextValue = view.findViewById(R.id.tvTextValue);
        // Both views must be found; if either one is missing the result is null, so callers must
        // check before using it.
        return tvText == null || tvTextValue == null ? null : new LayoutAddtionalInfoBinding(tvText, tvTextValue);
    }
}
