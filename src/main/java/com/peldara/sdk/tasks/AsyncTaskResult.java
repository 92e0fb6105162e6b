/*
 * Base for AsyncTasks that hand their background result, null included, to a TaskResult callback
 * once the task finishes on the UI thread.
 */
package com.peldara.sdk.tasks;

import android.os.AsyncTask;

abstract class AsyncTaskResult<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private TaskResult<Result> taskResult;

    AsyncTaskResult(TaskResult<Result> taskResult) {
        this.taskResult = taskResult;
    }

    @Override
    public void onPostExecute(Result result) {
        super.onPostExecute(result);
        taskResult.onAsyncResult(result);
    }
}
