/*
 * Callback that receives one asynchronous result, as delivered by AsyncTaskResult.
 */
package com.peldara.sdk.tasks;

public interface TaskResult<E> {
    void onAsyncResult(E e);
}
