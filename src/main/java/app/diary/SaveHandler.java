package app.diary;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

import app.data.MealModel;

import app.util.MessageNotifier;
import util.BaseScaleComponent;

/**
 * Performs the delayed save and does nothing once the fragment's listener is null. An empty
 * glucose field saves a null amount. The spinner's name is mapped to its stored category value,
 * and the meal start time is passed last. A glucose field still being typed (".", "1,") saves a
 * null amount too.
 */
class SaveHandler extends Handler {

    final SaveTimerTask task;
    @Override
    public void dispatchMessage(Message msg) {

        super.dispatchMessage(msg);
        if (task.watcher.fragment.listener == null) {
            return;
        }
        Double amount = null;
        if (BaseScaleComponent.isDecimal(task.watcher.fragment.glucoseAmountInput.getText().toString())) {
            amount = Double.valueOf(task.watcher.fragment.glucoseAmountInput.getText().toString());
        }
        Integer category = Integer.valueOf((String) task.watcher.valueByName.get(task.watcher.fragment.categorySpinner.getSelectedItem().toString()));
        task.watcher.fragment.insulinDb.save(
                task.watcher.mealRowId,
                amount,
                task.watcher.fragment.prefs.getGlucoseUnit(),
                category,
                task.watcher.fragment.getInsulinAmount(),
                task.watcher.fragment.glucoseDescriptionInput.getText().toString(),
                MealModel.readStartTime(task.watcher.fragment.mealCursor)
        );
        MessageNotifier.show(VitaScale.getInstance(), task.watcher.fragment.getString(R.string.saved), "success",
                Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, task.watcher.fragment.utils.dpToPx(80), 0);

    }



    SaveHandler (SaveTimerTask task) {
        this.task = task;
    }
}
