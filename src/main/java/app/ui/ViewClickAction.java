package app.ui;

import android.view.View;

/**
 * A click handler for buttons that open another screen. Made single-click (BaseFragment
 * addSingleClick), it runs once, so a quick double tap can't open the screen twice.
 */
public abstract class ViewClickAction implements View.OnClickListener {

    private boolean singleClick;
    private boolean clicked;

    public abstract void onAction(View v);

    public void setSingleClick(boolean singleClick) {
        this.singleClick = singleClick;
    }

    @Override
    public void onClick(View v) {
        if (singleClick && clicked) {
            return;
        }
        clicked = true;
        onAction(v);
    }
}
