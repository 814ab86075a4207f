// Stand-in for the Play services Task (a sign-in service, not rebuilt): the outcome of a finished call.
package com.google.android.gms.tasks;

/**
 * A finished call: its result, or the exception it failed with.
 */
public abstract class Task<TResult> {
    /**
     * @return the result
     * @throws X the failure, when it is of the given type
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
