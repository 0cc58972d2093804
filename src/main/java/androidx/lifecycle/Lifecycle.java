package androidx.lifecycle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Defines an object that has an Android Lifecycle.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
abstract public class Lifecycle {

    AtomicReference<Object> internalScopeRef = new AtomicReference<>();

    /**
     * Lifecycle states. You can consider the states as the nodes in a graph and
     * {@link Event}s as the edges between these nodes.
     */
    @SuppressWarnings("WeakerAccess")
    public enum State {
        /**
         * isAtLeast depends on this declaration order, with DESTROYED lowest and RESUMED highest.
         * Reordering changes every comparison.
         */
        DESTROYED,

        INITIALIZED,

        CREATED,

        STARTED,

        RESUMED;

        /**
         * Compares if this State is greater or equal to the given {@code state}.
         *
         * @param state State to compare with
         * @return true if this State is greater or equal to the given {@code state}
         */
        public boolean isAtLeast(State state) {
            // For example, STARTED.isAtLeast(CREATED) is true and CREATED.isAtLeast(STARTED) is
            // false.
            return compareTo(state) >= 0;
        }
    }

    /**
     * Lifecycle events. Lifecycle can be considered as a graph where {@link State}s are
     * vertical nodes and {@link Event}s are edges between these nodes.
     */
    @SuppressWarnings("WeakerAccess")
    public enum Event {
        /**
         * ON_ANY is never returned by upFrom, downFrom or upTo, and it has no target state.
         */
        ON_CREATE,
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY,
        ON_ANY;

        /**
         * Returns the event reported when leaving the given <var>state</var> to a lower state.
         *
         * @param state The state being left.
         * @return The event leading down from that state; {@code null} if there is none.
         */
        public static Event downFrom(State state) {
            // DESTROYED and INITIALIZED give null here.
            switch (state) {
                case CREATED:
                    return ON_DESTROY;
                case STARTED:
                    return ON_STOP;
                case RESUMED:
                    return ON_PAUSE;
                default:
                    return null;
            }
        }

        /**
         * Returns the event reported when leaving the given <var>state</var> to a higher state.
         *
         * @param state The state being left.
         * @return The event leading up from that state; {@code null} if there is none.
         */
        public static Event upFrom(State state) {
            // RESUMED has nothing above it and DESTROYED gives no event, so both return null.
            switch (state) {
                case INITIALIZED:
                    return ON_CREATE;
                case CREATED:
                    return ON_START;
                case STARTED:
                    return ON_RESUME;
                default:
                    return null;
            }
        }

        /**
         * Returns the event reported when entering the given <var>state</var> from a lower state.
         *
         * @param state The state being entered.
         * @return The event leading up to that state; {@code null} if there is none.
         */
        public static Event upTo(State state) {
            // DESTROYED and INITIALIZED have no event leading up to them, so both give null.
            switch (state) {
                case CREATED:
                    return ON_CREATE;
                case STARTED:
                    return ON_START;
                case RESUMED:
                    return ON_RESUME;
                default:
                    return null;
            }
        }

        /**
         * Returns the {@link State} that becomes current after this event.
         *
         * @return the state that will become current after receiving this event.
         * @throws IllegalArgumentException for {@link #ON_ANY}, which has no target state.
         */
        public State getTargetState() {
            // Down events land one state below the state they leave. For example, ON_PAUSE leaves
            // RESUMED and lands on STARTED, consistent with downFrom.
            switch (this) {
                case ON_CREATE:
                case ON_STOP:
                    return State.CREATED;
                case ON_START:
                case ON_PAUSE:
                    return State.STARTED;
                case ON_RESUME:
                    return State.RESUMED;
                case ON_DESTROY:
                    return State.DESTROYED;
                case ON_ANY:
                    break;
            }
            // Any Event constant added without a case above also ends up here.
            throw new IllegalArgumentException(this + " has no target state");
        }
    }

    /**
     * Adds an observer.
     *
     * @param observer The observer to add.
     */
    public abstract void addObserver(LifecycleObserver observer);

    /**
     * Removes the given observer.
     *
     * @param observer The observer to be removed.
     */
    public abstract void removeObserver(LifecycleObserver observer);

    /**
     * Returns the current state of the Lifecycle.
     *
     * @return The current state of the Lifecycle.
     */
    public abstract State getCurrentState();
}
