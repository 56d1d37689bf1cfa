/*
 * UI helpers. The main colour comes from the CMS config in Prefs, with a fixed fallback, and also
 * feeds the action bar drawable. The other helpers build a padded vertical scroll layout and read
 * dimension resources.
 */
package com.dalvavan.android.util.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;

public class UI {
    private static final String DEFAULT_MAIN_APP_COLOR = "#1565C0";

    /** The CMS's main colour, or the app's own until a config gives one. */
    public static int getMainAppColor() {
        // parseColor accepts #RRGGBB, #AARRGGBB or a known colour name, and throws
        // IllegalArgumentException for anything else stored in the config.
        return Color.parseColor(Prefs.getString(ConfigDumpService.CMS_CONFIG.MAIN_APP_COLOR.beNm(), DEFAULT_MAIN_APP_COLOR));
    }

    public static ColorDrawable getActionBarColorDrawable() {
        return new ColorDrawable(getMainAppColor());
    }

    public static ScrollView getScrollViewWithLinearLayout(Context context, int padding) {
        final ScrollView scrollView = new ScrollView(context);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding, padding, padding, padding);
        // Callers add content to the LinearLayout, which is the scroll view's only child at index
        // 0.
        scrollView.addView(linearLayout);
        return scrollView;
    }

    public static int getPixelsFromResource(Context context, int dimenResource) {
        // The size is converted for the current density and rounded to whole pixels, never below 1
        // for a non-zero size.
        return context.getResources().getDimensionPixelSize(dimenResource);
    }
}
