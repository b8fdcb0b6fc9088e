/*
 * Paints a scrim drawable over the bands of the view that system window insets cover, on top of
 * the children. The drawable comes from the insetForeground attribute at construction.
 * fitSystemWindows stores a copy of the insets, turns drawing on only if a drawable exists, and
 * asks for a redraw. draw then paints four bands: full-width top and bottom, and left and right
 * bands between them. Attaching and detaching set and clear the drawable's callback.
 */
package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

  private Rect insets;
  private Drawable scrimDrawable;
  private InsetsCallback insetsCallback;

  private Rect tempBounds = new Rect();

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, /* defStyleAttr */0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  /**
   * Reads the scrim drawable from the styleable's insetForeground. Drawing stays off until
   * fitSystemWindows supplies insets.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray styledAttrs =
        context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
            defStyle, 0);
    if (styledAttrs == null) {
      return;
    }
    scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    styledAttrs.recycle();

    // With no insets yet there is nothing to paint, so the view's own drawing is off until
    // fitSystemWindows turns it on.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    final int width = getWidth();
    final int height = getHeight();

    if (insets != null && scrimDrawable != null) {
      final int sc = canvas.save();
      // Shifting by the scroll offset keeps the bands on the visible edges instead of moving them
      // with scrolled content.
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
      // The side bands span only from insets.top to height minus insets.bottom, so the corners are
      // not painted twice; with height 800, top 24 and bottom 48, the left band runs from y 24 to
      // y 752.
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
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so child views do not apply them as padding.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrimDrawable != null) {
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
