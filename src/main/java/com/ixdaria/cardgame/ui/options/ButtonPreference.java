/*
 * A preference row that shows a button as its widget. setButtonText stores the text and applies it
 * at once if a button is bound; otherwise onBindViewHolder applies it when the row is next bound.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.cardgame.ui.R;

public class ButtonPreference extends Preference {

    protected Button button;

    private String buttonText;

    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle);
        initPreference(context);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context);
    }

    public ButtonPreference(Context context) {
        super(context);
        initPreference(context);
    }

    private void initPreference(Context context) {
        setWidgetLayoutResource(R.layout.button_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // button refers to the view from the most recent bind; until the first bind it is null and
        // updateButton does nothing.
        this.button = (Button)holder.findViewById(R.id.button);

        updateButton();
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
        updateButton();
    }

    protected void updateButton() {
        if (button != null) {
            button.setText(this.buttonText);
        }
    }
}
