/*
 * The listener here takes the nested interface and is wrapped in the platform listener, so the
 * callback gets RadioGroup.this, the same view as the platform argument but typed as this class.
 */
package com.lormebex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RadioGroup whose listener is handed this type.
 */
public class RadioGroup extends android.widget.RadioGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroup group, int checkedId);
    }

    public RadioGroup(Context context) {
        super(context);
    }

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overloads, not overrides, the platform method because the parameter type differs; a
     * platform listener set directly skips the wrapper.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
                listener.onCheckedChanged(RadioGroup.this, checkedId);
            }
        });
    }
}
