/*
 * Loads a drawable resource as a mutated copy, either with its color filter cleared or, when no
 * second resource id is set, dimmed through a fixed color matrix.
 */
package com.server.auditor.ssh.client.e;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class TintedDrawableProvider {

    private int drawableRes;
    /**
     * Zero means no second resource was given, which selects the color-matrix path in
     * createTintedDrawable.
     */
    private int tintColor = 0;

    // Color matrix applied when no alternative drawable is set
    public static final float[] colorMatrixValues = new float[]{
            1, 1, 1, 0, -511,
            1, 1, 1, 0, -511,
            1, 1, 1, 0, -511,
            0, 0, 0, (float) 0.3, 0
    };

    public TintedDrawableProvider(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    public TintedDrawableProvider(int drawableRes, int tintColor) {
        this(drawableRes);
        this.tintColor = tintColor;
    }

    public Drawable createDrawable(Context context) {
        // The two-argument getDrawable resolves theme attributes and exists only from Lollipop on,
        // so older devices use the one-argument form.
        Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? context.getResources().getDrawable(drawableRes, context.getTheme())
                : context.getResources().getDrawable(drawableRes);

        drawable.clearColorFilter();

        return drawable.mutate();
    }

    public Drawable createTintedDrawable(Context context) {
        if (tintColor == 0) {
            Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? context.getResources().getDrawable(drawableRes, context.getTheme())
                    : context.getResources().getDrawable(drawableRes);

            // Each output color channel becomes R+G+B-511 and alpha is scaled by 0.3, so a gray
            // pixel of 200,200,200 at alpha 255 turns into 89,89,89 at alpha about 76.
            ColorMatrix colorMatrix = new ColorMatrix(colorMatrixValues);

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            // Mutating before setting the filter keeps it off other drawables loaded from the same
            // resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(colorFilter);

            return drawable.mutate();
        } else {
            return ContextCompat.getDrawable(context, tintColor);
        }
    }
}
