/*
 * Wraps a GameMenuButton and two side labels in a fragment whose settings live in fields.
 * onInflate fills them from the fragment tag's XML attributes, onCreateView inflates the layout
 * and pushes them into the views, and each setter stores its value and pushes again if a view
 * exists. Setters called before the view is created are kept and applied when it is.
 */
package com.ixdaria.android.view;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.R;

public class GameMenuButtonFragment extends Fragment {
    private boolean disabled;
    private boolean hasArrow;
    private String title;
    private String leftLabel;
    private String rightLabel;
    private View.OnClickListener onClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_menu_button_fragment, container, false);
        updateView(view);
        return view;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Attributes absent from the tag give false for disabled, true for hasArrow and null for
        // the three strings, which setText shows as empty text.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.GameMenuButtonFragment);

        disabled = a.getBoolean(R.styleable.GameMenuButtonFragment_disabled, false);

        hasArrow = a.getBoolean(R.styleable.GameMenuButtonFragment_hasArrow, true);

        leftLabel = a.getString(R.styleable.GameMenuButtonFragment_leftLabel);
        rightLabel = a.getString(R.styleable.GameMenuButtonFragment_rightLabel);
        title = a.getString(R.styleable.GameMenuButtonFragment_buttonTitle);
        a.recycle();
    }

    protected void updateView() {
        // Before onCreateView, getView is null, so only the fields change and the values wait for
        // the view.
        if (getView() != null) {
            updateView(getView());
        }
    }

    protected void updateView(View view) {
        GameMenuButton button = (GameMenuButton)view.findViewById(R.id.gameMenuButton);
        button.setText(title);
        // setEnabled follows setArrow, since setArrow can rebuild the button's background and the
        // gray disabled tint is applied to whichever background is current at that moment.
        button.setArrow(hasArrow);
        button.setEnabled(!disabled);
        // Re-applied on every refresh; GameMenuButton wraps the listener each time, replacing its
        // previous wrapper, and a null listener still leaves the click feedback.
        button.setOnClickListener(onClickListener);

        ((TextView)view.findViewById(R.id.textViewLeftLabel)).setText(leftLabel);
        ((TextView)view.findViewById(R.id.textViewRightLabel)).setText(rightLabel);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        updateView();
    }

    public boolean getHasArrow() {
        return hasArrow;
    }

    public void setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
        updateView();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        updateView();
    }

    public String getLeftLabel() {
        return leftLabel;
    }

    public void setLeftLabel(String leftLabel) {
        this.leftLabel = leftLabel;
        updateView();
    }

    public String getRightLabel() {
        return rightLabel;
    }

    public void setRightLabel(String rightLabel) {
        this.rightLabel = rightLabel;
        updateView();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        updateView();
    }
}
