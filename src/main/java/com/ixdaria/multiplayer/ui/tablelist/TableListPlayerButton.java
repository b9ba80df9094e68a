/*
 * Draws one seat of a table as a button: a vertical gradient fill with a left and bottom border,
 * optionally rounded at the top right, with the seat text on top. onLayout builds four gradient
 * paints and both paths whenever the layout changes, and onDraw picks one paint from the seat's
 * state. setPlayerInfo sets that state: a taken seat shows the player's name and is disabled, and
 * an empty seat shows Join and is enabled. The wrapped click listener marks the seat active for
 * five seconds after each click.
 */
package com.ixdaria.multiplayer.ui.tablelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.ui.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TableListPlayerButton} is a button that represents one of the player
 * seats in the {@link TableListView}.
 */
public class TableListPlayerButton extends AppCompatButton {
  private static final Logger logger = LoggerFactory.getLogger("TableListPlayerButton");

  private PlayerInfo playerInfo;

  private boolean active = false;
  private boolean roundedTopRightCorner = false;

  private Paint gradientPaint;
  private Paint pressedGradientPaint;
  private Paint activeGradientPaint;
  private Paint disabledGradientPaint;
  private Paint borderPaint;
  private Path borderPath;
  private Path gradientPath;

  public TableListPlayerButton(final Context context) {
    super(context);
    setup();
  }

  public TableListPlayerButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public TableListPlayerButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup();
  }

  protected void setup() {
    Resources resources = getContext().getResources();

    StateListDrawable drawable = new StateListDrawable();
    // Both the pressed and default states are transparent, so the background adds nothing over the
    // gradient drawn in onDraw.
    drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
    drawable.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
    setBackground(drawable);

    // Text shadow with a 1dp blur radius, no horizontal offset and 1dp downward offset.
    setShadowLayer(AndroidUtils.convertDpToPixel(1), 0, AndroidUtils.convertDpToPixel(1), resources.getColor(R.color.multiplayer_table_list_table_text_shadow));
    setTextAppearance(getContext(), R.style.MultiplayerTableListPlayerButton);
    setMaxLines(1);
    setEllipsize(TextUtils.TruncateAt.END);
    setGravity(Gravity.CENTER);

    setPadding((int)AndroidUtils.convertDpToPixel(4), 0, (int)AndroidUtils.convertDpToPixel(4), 0);

    borderPaint = new Paint();
    borderPaint.setColor(resources.getColor(R.color.multiplayer_table_list_table_border));
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(AndroidUtils.convertDpToPixel(1));
  }

  @Override
  protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // The paints and paths depend on width and height, so they are rebuilt only when the layout
    // changes; roundedTopRightCorner must therefore be set before layout to take effect.
    if (changed) {
      Resources resources = getContext().getResources();

      gradientPaint = new Paint();
      // Each gradient runs from y 0 down to the view height, top color to bottom color, and CLAMP
      // holds the end colors past that range.
      gradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_selectable_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_selectable_seat_gradient_bottom), Shader.TileMode.CLAMP));

      pressedGradientPaint = new Paint();
      pressedGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_selected_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_selected_seat_gradient_bottom), Shader.TileMode.CLAMP));

      activeGradientPaint = new Paint();
      activeGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_active_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_active_seat_gradient_bottom), Shader.TileMode.CLAMP));

      disabledGradientPaint = new Paint();
      disabledGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_disabled_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_disabled_seat_gradient_bottom), Shader.TileMode.CLAMP));

      final float lineThickness = AndroidUtils.convertDpToPixel(1);
      // A stroke is centered on its path, so moving the line in by half its width keeps the whole
      // line inside the view; if 1dp converts to 2 px, the inset is 1 px.
      final float inset = lineThickness / 2;

      borderPath = new Path();
      // The border is a single open path along the left edge and the bottom edge only.
      borderPath.moveTo(inset, 0);
      borderPath.lineTo(inset, getHeight() - inset);
      borderPath.lineTo(getWidth(), getHeight() - inset);

      gradientPath = new Path();
      gradientPath.moveTo(0, 0);
      gradientPath.lineTo(0, getHeight());
      gradientPath.lineTo(getWidth(), getHeight());
      if (roundedTopRightCorner) {
        // The right edge stops arcWidth below the top. A -90 degree arc on the square of side
        // 2*arcWidth in the top-right corner then runs from (width, arcWidth) to (width -
        // arcWidth, 0), giving a 15dp radius.
        final float arcWidth = AndroidUtils.convertDpToPixel(15);
        gradientPath.lineTo(getWidth(), arcWidth);
        gradientPath.arcTo(new RectF(getWidth() - arcWidth * 2, 0, getWidth(), arcWidth * 2), 0, -90);
      } else {
        gradientPath.lineTo(getWidth(), 0);
      }
      // Closing the path draws the top edge back to the origin.
      gradientPath.close();
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final Rect canvasClipBounds = canvas.getClipBounds();

    canvas.save();
    // The translation applies only to the fill and the border; restore undoes it before the
    // superclass draws the text.
    canvas.translate(canvasClipBounds.left, canvasClipBounds.top);

    logger.debug("draw button enabled {} active {} pressed {}", isEnabled(), active, isPressed());

    final Paint gradient;

    // Disabled takes precedence over active, and active over pressed; otherwise the normal
    // gradient is used.
    if (!isEnabled()) {
      gradient = disabledGradientPaint;
    } else if (active) {
      gradient = activeGradientPaint;
    } else if (isPressed()) {
      gradient = pressedGradientPaint;
    } else {
      gradient = this.gradientPaint;
    }

    canvas.drawPath(gradientPath, gradient);
    canvas.drawPath(borderPath, borderPaint);

    canvas.restore();

    // The text is drawn after the restore, on top of the fill.
    super.onDraw(canvas);
  }

  public void setRoundedTopRightCorner(final boolean roundedTopRightCorner) {
    this.roundedTopRightCorner = roundedTopRightCorner;
  }

  public void setPlayerInfo(final PlayerInfo playerInfo) {
    this.playerInfo = playerInfo;

    Resources resources = getContext().getResources();

    if (this.playerInfo != null) {
      // A taken seat is not clickable, and any active highlight left on it is cleared.
      active = false;
      setEnabled(false);
      setText(this.playerInfo.getName());
      setTextColor(resources.getColor(R.color.multiplayer_table_list_table_dull_text));
    } else {
      setEnabled(true);
      setText("Join");
      setTextColor(resources.getColor(R.color.multiplayer_table_list_table_text));
    }

    invalidate();
  }

  public void setActive(final boolean active) {
    // Repaints only when the value actually changes.
    if (this.active != active) {
      this.active = active;
      invalidate();
    }
  }

  @Override
  public void setOnClickListener(final OnClickListener listener) {
    // Wraps the given listener, and clicks on a disabled seat are ignored.
    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (isEnabled()) {
          setActive(true);
          listener.onClick(v);

          // The active highlight lasts 5000 ms and is then cleared on the main thread.
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              setActive(false);
            }
          }, 5000);
        }

      }
    });
  }
}
