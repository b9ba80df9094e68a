/*
 * Shows a slider whose integer value runs from a configured minimum to a configured maximum, snaps
 * to a configured step and is persisted as an int. The limits, the step and the two end labels
 * come from layout attributes in an app namespace and are read once at construction. Because
 * SeekBar progress starts at zero, progress holds the value minus the minimum and is shifted back
 * on each change. Each snapped value is offered to the change listener and saved if accepted, and
 * the preference is refreshed when the user lets go.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.cardgame.ui.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Custom Preference that contains a labeled slider between two values
 */
public class SpeedPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final Logger logger = LoggerFactory.getLogger("SpeedPreference");

    //Attribute parsing reference
    private static final String ANDROIDNS="http://schemas.android.com/apk/res/android";
    /**
     * Namespace in which max, min, interval and the two labels are looked up among the layout
     * attributes.
     */
    private static final String APPLICATIONNS="http://ixdaria.com";
    /**
     * Returned by onGetDefaultValue when the preference declares no default in XML.
     */
    private static final int DEFAULT_VALUE=50;

    //Values read from XML attributes
    private int mMaxValue     = 100;
    private int mMinValue     = 0;
    private int mInterval     = 1;
    private String mLabelLeft = "";
    private String mLabelRight = "";

    //Actual parts
    private SeekBar mSeekBar;
    /**
     * Holds the actual value, not the slider progress; progress is this minus mMinValue.
     */
    private int mCurrentValue;

    public SpeedPreference(Context context, AttributeSet attrs) { 
        super(context, attrs);
        initPreference(context, attrs);
    }

    public SpeedPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    }

    /*********************************************************************************************
     *************************** XML Parsing
     *********************************************************************************************/

    private void initPreference(Context context, AttributeSet attrs) {
        setValuesFromXml(attrs);
        setWidgetLayoutResource(R.layout.speed_preference);
    }

    /**
     * Reading in XML values.
     *
     * @param attrs
     */
    private void setValuesFromXml(AttributeSet attrs) {
        // A missing max or min falls back to 100 or 0.
        this.mMaxValue = attrs.getAttributeIntValue(APPLICATIONNS, "max", 100);
        this.mMinValue = attrs.getAttributeIntValue(APPLICATIONNS, "min", 0);

        this.mLabelLeft = getAttributeStringValue(attrs, APPLICATIONNS, "labelLeft", "");
        this.mLabelRight = getAttributeStringValue(attrs, APPLICATIONNS, "labelRight", "");

        // The interval is parsed by hand, so a non-numeric value is logged and the step stays at 1
        // instead of breaking construction.
        try {
            String newInterval = attrs.getAttributeValue(APPLICATIONNS, "interval");
            if(newInterval != null)
                this.mInterval = Integer.parseInt(newInterval);
        }
        catch(Exception e) {
            logger.error("Invalid interval value", e);
        }
    }

    private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        if(value == null)
            value = defaultValue;

        return value;
    }

    /*********************************************************************************************
     *************************** Widget layout/interaction
     *********************************************************************************************/

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Hook up SeekBar and labels
        mSeekBar = (SeekBar)holder.findViewById(R.id.speedPrefSeekBar);
        // For example, min 10 and max 60 give progress 0 to 50, and a current value of 35 sets
        // progress 25.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(mCurrentValue - mMinValue);

        TextView rightLabel = ((TextView)holder.findViewById(R.id.speedPrefLabelRight));
        rightLabel.setText(mLabelRight);

        TextView leftLabel = ((TextView)holder.findViewById(R.id.speedPrefLabelLeft));
        leftLabel.setText(mLabelLeft);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromTouch) {

        // Progress is shifted back into the value range before snapping; the bound checks cover
        // any value outside min to max.
        int actualValue = newValue + mMinValue;

        int intervalSnapValue;

        //It's out of bounds
        if(actualValue > mMaxValue) {
            intervalSnapValue = mMaxValue;
        }
        else if(actualValue < mMinValue) {
            intervalSnapValue = mMinValue;
        }
        else if(mInterval == 1 || actualValue % mInterval == 0) {
            intervalSnapValue = actualValue;
        }
        else {
            // Rounds to the nearest multiple of the interval and then clamps it. With min 0, max
            // 100 and interval 5, a value of 47 gives 9.4, which rounds to 9, for 45; a value of
            // 48 gives 9.6, which rounds to 10, for 50.
            intervalSnapValue = Math.round( (float)actualValue / mInterval );
            intervalSnapValue = Math.max(mMinValue, Math.min(mMaxValue, mInterval * intervalSnapValue));
        }

        // A listener that rejects the value sends the slider back to the last accepted value, so
        // nothing is stored.
        if(!callChangeListener(intervalSnapValue)) {
            seekBar.setProgress(mCurrentValue - mMinValue);
            return;
        }

        // Stored on every move, not only on release, so the saved value follows the slider as it
        // moves.
        mCurrentValue = intervalSnapValue;

        //Persist the value while moving the bar
        this.persistInt(mCurrentValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * notifyChanged waits for the release, so the preference is refreshed once per drag rather
     * than on every step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyChanged();
    }


    /*********************************************************************************************
     *************************** Methods for getting/setting information
     *********************************************************************************************/

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);

        // Without a numeric default the maximum is the fallback. A persisted value, if one exists,
        // wins, and the result is written back, so the first run stores the default.
        int defaultValueBackup = mMaxValue;
        if(defaultValue instanceof Number) {
            defaultValueBackup = ((Number) defaultValue).intValue();
        }

        mCurrentValue = this.getPersistedInt(defaultValueBackup);
        this.persistInt(mCurrentValue);
    }
}
