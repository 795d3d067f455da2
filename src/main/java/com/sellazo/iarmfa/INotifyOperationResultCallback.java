package com.sellazo.iarmfa;

/**
 * Callback interface for asynchronous operations that either have a result or an error string.
 * @param <T> result type.
 */
interface INotifyOperationResultCallback<T> {
    /**
     * Called with the operation result when the operation is successful.
     * @param result operation result.
     */
    void onSuccess(final T result);

    /**
     * Called with the error message when the operation fails.
     * @param message error message.
     */
    void showMessage(final String message);
}
