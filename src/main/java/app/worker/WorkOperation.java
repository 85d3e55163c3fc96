/*
 * Models the state an asynchronous worker operation reports as a small set of subclasses under the
 * abstract State class: success, in progress and failure. State's constructor has no access
 * modifier, so only classes in this package can extend it.
 */
package app.worker;

import android.annotation.SuppressLint;

/**
 * Interface for asynchronous worker operations that reports its execution state.
 */
public interface WorkOperation {

    /**
     * Success and InProgress have private constructors, so these constants are their only
     * instances and can be compared by identity.
     */
    @SuppressLint("SyntheticAccessor")
    State.Success SUCCESS = new State.Success();
    @SuppressLint("SyntheticAccessor")
    State.InProgress IN_PROGRESS = new State.InProgress();

    /**
     * A point in time state of the {@link WorkOperation}
     */
    abstract class State {

        State() {
        }

        public static final class Success extends State {
            private Success() {
            }

            @Override
            public String toString() {
                return "SUCCESS";
            }
        }

        public static final class Failure extends State {

            private final Throwable mThrowable;

            /**
             * Each failure is a new instance carrying its cause; toString calls getMessage on that
             * throwable, so it needs a non-null one.
             */
            public Failure(Throwable throwable) {
                mThrowable = throwable;
            }

            @Override
            public String toString() {
                return String.format("FAILURE (%s)", mThrowable.getMessage());
            }

            /**
             * Returns the {@link Throwable} that caused the failure.
             */
            public Throwable getException() {
                return mThrowable;
            }
        }

        public static final class InProgress extends State {

            private InProgress() {
            }


            @Override
            public String toString() {
                return "IN_PROGRESS";
            }
        }
    }
}
