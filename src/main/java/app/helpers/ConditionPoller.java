/*
 * Polls a caller-supplied condition on a background executor every 100 ms and, once it holds, runs
 * its callback in the AsyncTask result step. The constructor starts polling at once. cancel() ends
 * the loop, after which the task yields null and the callback is skipped.
 */
package app.helpers;

import android.os.AsyncTask;

public class ConditionPoller {
    public interface PollCondition {
        boolean isConditionSatisfied();

        void onConditionMet();
    }

    private final PollTask task;

    private static class PollTask extends AsyncTask<Void, Void, Boolean> {
        private final PollCondition condition;

        PollTask(PollCondition condition) {
            this.condition = condition;
        }

        /**
         * Sleeps before each check, so the first test comes after 100 ms. Returns null only when
         * the task has been cancelled.
         */
        protected Boolean pollCondition(Void... params) {
            while (!isCancelled()) {
                AppUtils.sleep(100L);
                if (condition.isConditionSatisfied()) {
                    return true;
                }
            }

            return null;
        }

        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

            if ((result != null) && result) {
                condition.onConditionMet();
            }
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            return pollCondition(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }
    }

    public ConditionPoller(PollCondition condition) {
        task = new PollTask(condition);
        task.executeOnExecutor(AppExecutors.background);
    }

    public void cancel() {
        task.cancel(true);
    }
}
