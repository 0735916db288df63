/*
 * Runs on the Timer thread and only posts a message. The handler, built with the task in
 * afterTextChanged, saves on that thread's looper.
 */
package app.diary;

import android.os.Handler;

import java.util.TimerTask;

class SaveTimerTask extends TimerTask  {

    final DelayedSaveWatcher watcher;
    Handler handler = new SaveHandler(this);

    @Override
    public void run() {
        try {
            handler.sendEmptyMessage(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    SaveTimerTask (DelayedSaveWatcher watcher) {
        this.watcher = watcher;
    }
}
