/*
 * Holds one touch event as a mutable bundle: a TouchEventType, up to two MotionEvent references
 * and two float parameters, all settable after construction. Handlers read these through the
 * getters, and toString renders them for logging.
 */
package com.ixdaria.android.input;

import android.view.MotionEvent;

import java.util.Locale;

/**
 * A wrapper object for MotionEvent objects representing user touch actions on the screen.
 * It also includes the source TouchEventType, and a set of two optional numerical parameters.
 */
public class TouchEvent {

    private TouchEventType type;
    /**
     * Either MotionEvent reference may be null, which toString reports as "null".
     */
    private MotionEvent motionEvent1;
    private MotionEvent motionEvent2;
    /**
     * Both numeric parameters are 0 after the no-argument constructor.
     */
    private float value1;
    private float value2;

    public TouchEvent(TouchEventType type, MotionEvent motionEvent1, MotionEvent motionEvent2, float value1, float value2) {
        this.type = type;
        this.motionEvent1 = motionEvent1;
        this.motionEvent2 = motionEvent2;
        this.value1 = value1;
        this.value2 = value2;
    }

    /**
     * Produces an empty event of type None with no MotionEvents and both values 0, to be filled in
     * through the setters.
     */
    public TouchEvent() {
        this(TouchEventType.None, null, null, 0, 0);
    }

    public TouchEventType getType() {
        return type;
    }

    public void setType(TouchEventType type) {
        this.type = type;
    }

    public MotionEvent getMotionEvent1() {
        return motionEvent1;
    }

    public void setMotionEvent1(MotionEvent motionEvent1) {
        this.motionEvent1 = motionEvent1;
    }

    public MotionEvent getMotionEvent2() {
        return motionEvent2;
    }

    public void setMotionEvent2(MotionEvent motionEvent2) {
        this.motionEvent2 = motionEvent2;
    }

    public float getValue1() {
        return value1;
    }

    public void setValue1(float value1) {
        this.value1 = value1;
    }

    public float getValue2() {
        return value2;
    }

    public void setValue2(float value2) {
        this.value2 = value2;
    }

    @Override
    public String toString() {
        // Uses Locale.US so floats always print with a dot and two decimals, for example 1.5
        // becomes "1.50"; each MotionEvent shows its raw getAction() int plus its x and y.
        return String.format(Locale.US, "TouchEvent(%s, %s, %s, %.2f, %.2f)",
                type,
                motionEvent1 == null ? "null" :  String.format(Locale.US, "%s @ (%.2f, %.2f)", motionEvent1.getAction(), motionEvent1.getX(), motionEvent1.getY()),
                motionEvent2 == null ? "null" :  String.format(Locale.US, "%s @ (%.2f, %.2f)", motionEvent2.getAction(), motionEvent2.getX(), motionEvent2.getY()),
                value1, value2);
    }
}
