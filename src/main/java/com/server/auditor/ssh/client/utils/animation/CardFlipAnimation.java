package com.server.auditor.ssh.client.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the container it runs on around its vertical axis like a card. Half way through, the front
 * view is hidden and the back view shown; after reverse() it goes from back to front instead.
 * Start it on the parent of both views.
 */
public class CardFlipAnimation extends Animation {

    private View fromView;
    private View toView;
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;
    private boolean swapped;
    private boolean stopped;

    public CardFlipAnimation(View front, View back) {
        this.fromView = front;
        this.toView = back;
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        View view = fromView;
        fromView = toView;
        toView = view;
    }

    /**
     * Ends the flip where it stands; the views keep whatever visibility they have now.
     */
    public void stopFlip() {
        stopped = true;
        cancel();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        swapped = false;
        stopped = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (stopped) {
            return;
        }
        float degrees;
        if (interpolatedTime < 0.5f) {
            degrees = 180f * interpolatedTime;
        } else {
            if (!swapped) {
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                swapped = true;
            }
            degrees = 180f * interpolatedTime - 180f;
        }

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
