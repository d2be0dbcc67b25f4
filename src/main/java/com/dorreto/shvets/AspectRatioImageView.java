/*
 * Measures an ImageView so that its content keeps the drawable's intrinsic width-to-height
 * proportion. The constructor reads the adjust bits, an optional ancestor id and two fraction
 * multipliers once. onMeasure first shrinks the available size to that fraction of the matching
 * ancestor's size. It then picks a fitting mode from the adjust bits and hands EXACTLY specs to
 * ImageView.onMeasure. With no drawable, no adjust bit, or a non-positive intrinsic size, it falls
 * back to default measuring.
 */
package com.dorreto.shvets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that sizes itself to its drawable's aspect ratio, optionally bounded
 * by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  /**
   * Resource id of the ancestor whose size bounds this view; -1 when the attribute is absent,
   * which turns the ancestor lookup off.
   */
  private final int ratioTargetId;
  /**
   * Fractions applied to the ancestor's width and height; both default to 1.0, and when both are
   * 1.0 the ancestor is not consulted at all.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of the adjust attribute enables width fitting and bit 2 enables height fitting, so a
    // value of 3 turns on both.
    adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    ratioTargetId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int height;
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    // Only the size of each spec is used as an upper bound here; its mode is ignored.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent parent = getParent();

      // The walk ends at the root view, whose parent (the window's view root) is not a View.
      while (parent instanceof View) {
        View target = (View)parent;
        if (target.getId() == ratioTargetId) {
          double calcTargetWidth = maxWidth;
          double calcTargetHeight = maxHeight;
          ViewGroup.LayoutParams params = target.getLayoutParams();
          if (params != null) {
            // An explicit pixel size in the layout params wins; MATCH_PARENT and WRAP_CONTENT are
            // not positive, so the ancestor's last measured size is used. Example: measured width
            // 1000, widthRatio 0.5 and horizontal padding 20 give 480.
            calcTargetWidth = (params.width > 0 ? params.width : target.getMeasuredWidth()) * widthRatio - paddingWidth;
            if (params.height > 0)
              calcTargetHeight = params.height * heightRatio - paddingHeight;
            else {
              calcTargetHeight = target.getMeasuredHeight() * heightRatio - paddingHeight;
            }

            // A bound can only shrink the available size, and a non-positive one, such as from an
            // ancestor still measured at 0, is ignored.
            if (calcTargetWidth > 0 && maxWidth > calcTargetWidth)
              maxWidth = calcTargetWidth;

            if (calcTargetHeight > 0 && maxHeight > calcTargetHeight)
              maxHeight = calcTargetHeight;
          }
          // Only the nearest ancestor with the matching id is used; more distant ones are never
          // checked.
          break;
        }

        parent = target.getParent();
      }
    }

    Drawable drawable = getDrawable();
    if (drawable == null) {
      // nothing to fit, let the default measuring handle it
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      if (adjustWidth && adjustHeight) {
        double dwidth = drawable.getIntrinsicWidth();
        double dheight = drawable.getIntrinsicHeight();

        if (dwidth > 0 && dheight > 0) {
          // The smaller of the two axis ratios fits the whole drawable inside both bounds.
          // Example: a 200x100 drawable in 600x600 gives min(3, 6) = 3, so the content is 600x300.
          double ratio = Math.min(Math.abs(maxWidth / dwidth), Math.abs(maxHeight / dheight));

          // Adding 0.5 and truncating rounds to the nearest pixel, and padding is added back
          // because an EXACTLY spec covers the whole view.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dwidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(dheight * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {

        double imageHeight = drawable.getIntrinsicHeight();
        double imageWidth = drawable.getIntrinsicWidth();

        if (imageWidth > 0) {
          // Width-fit keeps the incoming width spec and derives the height. Example: maxWidth 300
          // with a 100x50 drawable gives height 150.
          height = (int) (0.5 + (maxWidth * imageHeight) / imageWidth);  // +0.5 to round to nearest
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (adjustHeight) {
        double imageHeight = drawable.getIntrinsicHeight();
        double imageWidth = drawable.getIntrinsicWidth();

        if (imageHeight > 0) {
          // Height-fit mirrors width-fit. Example: maxHeight 400 with a 100x200 drawable gives
          // width 200.
          int width = (int) (0.5 + (maxHeight * imageWidth) / imageHeight);  // +0.5 to round to nearest
          super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else {
        // With no adjust bit set, the ancestor bound computed above has no effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } // getDrawable() != null
  }
}
