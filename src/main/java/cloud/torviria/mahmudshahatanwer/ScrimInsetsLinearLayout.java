/*
 * Draws the same edge scrim as the frame-layout variant, but over a LinearLayout, and reads the
 * same styleable. A copy of the insets from fitSystemWindows is kept, drawing is enabled only when
 * a scrim drawable was found, and a redraw is posted. draw lets the children paint first and then
 * covers four bands with the drawable. Attaching and detaching set and clear the drawable's
 * callback.
 */
package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

  private Rect insets;
  private Drawable scrimDrawable;
  private InsetsCallback insetsCallback;

  /**
   * Reused for each band in draw, so that no Rect is allocated per frame.
   */
  private Rect tempBounds = new Rect();

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, /* defStyleAttr */0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Reads the ScrimInsetsFrameLayout styleable, taking the scrim drawable from insetForeground.
    // Drawing stays off until fitSystemWindows supplies insets.
    TypedArray styledAttrs =
        context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
            defStyle, 0);
    if (styledAttrs == null) {
      return;
    }
    scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    styledAttrs.recycle();

    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    final int width = getWidth();
    final int height = getHeight();

    if (insets != null && scrimDrawable != null) {
      // The canvas state is saved before translating and restored to this count at the end, so the
      // translation does not carry over to later drawing.
      final int sc = canvas.save();
      canvas.translate(getScrollX(), getScrollY());

      // Top
      tempBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      tempBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      // Left
      tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
      // The left and right bands start below the top band and end above the bottom band; with
      // width 480 and insets.right 0 the right band has zero width and paints nothing.
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      // Right
      tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy is kept because the framework's Rect may be reused after this call returns.
    this.insets = new Rect(insets);
    // A layout without a scrim drawable keeps drawing off, and draw's null check also skips it.
    setWillNotDraw(scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so the children do not get them.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrimDrawable != null) {
      // Setting the callback lets an animated or changing drawable ask this view to redraw; it is
      // cleared on detach so the drawable no longer points at the view.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {

  }
}
