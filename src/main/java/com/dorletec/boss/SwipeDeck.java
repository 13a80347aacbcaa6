/*
 * Shows up to three cards from the adapter. They are added bottom first, so the top position is
 * the last child and gets touches first. Touches are intercepted once a horizontal move passes the
 * touch slop; the top card then follows and tilts with the finger. On release, the card either
 * advances topPosition and rebuilds the stack, or snaps back. The callback hears downs, ups, the
 * side each card left by, and when the adapter runs out. setAdapter must come before any touch,
 * since showCards reads the adapter.
 */
package com.dorletec.boss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A stack of cards from an adapter, the first on top. Dragging the top card sideways past a third
 * of the deck's width swipes it away to that side; a shorter drag puts it back.
 */
public class SwipeDeck extends FrameLayout {
    private static final int CARDS_SHOWN = 3;

    public interface SwipeEventCallback {
        void cardSwipedLeft(int position);

        void cardSwipedRight(int position);

        void cardsDepleted();

        void cardActionDown();

        void cardActionUp();
    }

    private Adapter adapter;
    private SwipeEventCallback callback;
    private int topPosition;
    private float downX;

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        topPosition = 0;
        showCards();
    }

    public void setEventCallback(SwipeEventCallback callback) {
        this.callback = callback;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    private void showCards() {
        removeAllViews();
        // Clamps to the adapter's end: with a count of 5 and a top of 3, last is min(5,6)-1 = 4,
        // so cards 4 and then 3 are added; once the top reaches the count, no card is added.
        int last = Math.min(adapter.getCount(), topPosition + CARDS_SHOWN) - 1;
        for (int i = last; i >= topPosition; i--) {
            View card = adapter.getView(i, null, this);
            // Cards below the top one sit a little lower, so the stack shows.
            card.setTranslationY((i - topPosition) * 16f);
            addView(card);
        }
    }

    private View topCard() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            if (callback != null) {
                callback.cardActionDown();
            }
            // Not intercepting the down lets the card's own buttons still receive taps.
            return false;
        }
        // A sideways move takes the gesture from the card's buttons.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getRawX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View card = topCard();
        if (card == null) {
            return false;
        }
        float dx = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                card.setTranslationX(dx);
                // A drag across the full width tilts the card 15 degrees; max(1, …) avoids
                // dividing by zero before layout.
                card.setRotation(dx / Math.max(1, getWidth()) * 15f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) {
                    callback.cardActionUp();
                }
                // With a width of 900 px, a release more than 300 px to either side swipes the
                // card away.
                if (Math.abs(dx) > getWidth() / 3f) {
                    swipeTopCard(dx > 0);
                } else {
                    card.setTranslationX(0);
                    card.setRotation(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void swipeTopCard(boolean right) {
        // Post-increment reports the swiped card's position while the stack is rebuilt from the
        // next card.
        int position = topPosition++;
        showCards();
        if (callback == null) {
            return;
        }
        if (right) {
            callback.cardSwipedRight(position);
        } else {
            callback.cardSwipedLeft(position);
        }
        // Depletion is reported once the top position passes the adapter's last card.
        if (topPosition >= adapter.getCount()) {
            callback.cardsDepleted();
        }
    }
}
