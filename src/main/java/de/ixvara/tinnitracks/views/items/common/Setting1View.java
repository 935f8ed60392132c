/*
 * Settings row that takes all its behavior from BaseSettingView unchanged and adds only the two
 * layout constructors.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;

public class Setting1View extends BaseSettingView {


    public Setting1View(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public Setting1View(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }

}
