/*
 * Delays the glucose save until typing pauses. onTextChanged cancels the fragment's saveTimer, and
 * afterTextChanged starts a new one that runs SaveTimerTask after saveDelayMillis. Each keystroke
 * therefore restarts the countdown.
 */
package app.diary;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.HashMap;
import java.util.Timer;

class DelayedSaveWatcher implements TextWatcher
{
    /**
     * Maps each spinner name to its stored category value; the delayed save parses the value as an
     * Integer.
     */
    final HashMap valueByName;

    final Long mealRowId;
    final MealFragment fragment;

    public void afterTextChanged(Editable p1) {
        fragment.saveTimer = new Timer();
        fragment.saveTimer.schedule(new SaveTimerTask(this), fragment.saveDelayMillis);
    }

    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
    }

    public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        if (fragment.saveTimer != null) {
            fragment.saveTimer.cancel();
        }
    }

    DelayedSaveWatcher(final MealFragment fragment, HashMap hashMap, Long mealId) {
        this.fragment = fragment;
        valueByName = hashMap;
        mealRowId = mealId;
    }
}
