package com.ixdaria.hearts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a player can reach on the screen of an activity, as it is laid out: the controls (shown,
 * not transparent, enabled views that take a tap, and text fields; not a container of such, nor a
 * list, whose rows may be controls), and the places where one lies on another, a label is cut
 * short or reads too faintly on its face.
 */
public final class ScreenControlsTestSupport {

    private ScreenControlsTestSupport() {
    }

    /**
     * Each pair of controls that lie on each other, and each control whose label is cut short or
     * has less than 3:1 contrast against the button's face (a plain colour), as "name [left,top
     * widthxheight]" for assertion messages; empty when there are none. Each of the given texts,
     * too, that is not shown whole or lies on a control.
     */
    public static List<String> faults(Activity activity, TextView... texts) {
        List<View> controls = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), 1f, controls);
        List<String> faults = new ArrayList<>();
        for (TextView text : texts) {
            Layout layout = text.getLayout();
            if (!text.isShown() || layout == null || layout.getEllipsisCount(layout.getLineCount() - 1) > 0
                    || layout.getHeight() > text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom()) {
                faults.add(describe(text) + " not shown whole");
            }
            for (View control : controls) {
                if (Rect.intersects(rect(text), rect(control))) {
                    faults.add(describe(text) + " on " + describe(control));
                }
            }
        }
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
            Drawable face = control.getBackground() != null ? control.getBackground().getCurrent() : null;
            if (label != null && ((TextView) control).length() > 0 && face instanceof GradientDrawable && ((GradientDrawable) face).getColor() != null
                    && contrast(((TextView) control).getCurrentTextColor(), ((GradientDrawable) face).getColor().getDefaultColor()) < 3) {
                faults.add(describe(control) + " hard to read");
            }
        }
        return faults;
    }

    /**
     * True when the view, as drawn (native graphics), shows a mark such as a word: some of its
     * opaque pixels have at least 3:1 contrast against its face, the colour that most of them have.
     */
    public static boolean showsReadableMark(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) == 255) {
                    counts.merge(bitmap.getPixel(x, y), 1, Integer::sum);
                }
            }
        }
        int face = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        return counts.entrySet().stream().filter(count -> contrast(count.getKey(), face) >= 3).mapToInt(Map.Entry::getValue).sum() >= 20;
    }

    /**
     * The contrast ratio of two colours (WCAG's, from their relative luminance), 1 to 21.
     */
    private static double contrast(int colour, int other) {
        double lighter = Math.max(luminance(colour), luminance(other));
        double darker = Math.min(luminance(colour), luminance(other));
        return (lighter + 0.05) / (darker + 0.05);
    }

    private static double luminance(int colour) {
        double luminance = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        int[] channels = {Color.red(colour), Color.green(colour), Color.blue(colour)};
        for (int i = 0; i < 3; i++) {
            double channel = channels[i] / 255.0;
            luminance += weights[i] * (channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4));
        }
        return luminance;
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
        if (!hasControls && view.isEnabled() && (view.isClickable() || view instanceof EditText) && !(view instanceof AdapterView)) {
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
