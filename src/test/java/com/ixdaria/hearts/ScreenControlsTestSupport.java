package com.ixdaria.hearts;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a player can reach on the screen of an activity, as it is laid out: the controls (shown,
 * not transparent, enabled views that take a tap, and text fields; not a container of such), and
 * the places where one lies on another or a label is cut short.
 */
public final class ScreenControlsTestSupport {

    private ScreenControlsTestSupport() {
    }

    /**
     * Each pair of controls that lie on each other, and each control whose label is cut short, as
     * "name [left,top widthxheight]" for assertion messages; empty when there are none.
     */
    public static List<String> faults(Activity activity) {
        List<View> controls = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), 1f, controls);
        List<String> faults = new ArrayList<>();
        for (int i = 0; i < controls.size(); i++) {
            View control = controls.get(i);
            for (View other : controls.subList(i + 1, controls.size())) {
                if (Rect.intersects(rect(control), rect(other))) {
                    faults.add(describe(control) + " on " + describe(other));
                }
            }
            Layout label = control instanceof TextView && !(control instanceof EditText) ? ((TextView) control).getLayout() : null;
            if (label != null && label.getLineCount() > 0 && label.getEllipsisCount(label.getLineCount() - 1) > 0) {
                faults.add(describe(control) + " cut short");
            }
        }
        return faults;
    }

    /**
     * Adds the controls in the view's tree; true when it has any.
     */
    private static boolean collect(View view, float alpha, List<View> controls) {
        alpha *= view.getAlpha();
        if (!view.isShown() || alpha == 0f) {
            return false;
        }
        boolean hasControls = false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hasControls |= collect(((ViewGroup) view).getChildAt(i), alpha, controls);
            }
        }
        if (!hasControls && view.isEnabled() && (view.isClickable() || view instanceof EditText)) {
            controls.add(view);
            return true;
        }
        return hasControls;
    }

    private static Rect rect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private static String describe(View view) {
        String name = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            name += " (" + view.getResources().getResourceEntryName(view.getId()) + ")";
        }
        Rect rect = rect(view);
        return name + " [" + rect.left + "," + rect.top + " " + rect.width() + "x" + rect.height() + "]";
    }
}
