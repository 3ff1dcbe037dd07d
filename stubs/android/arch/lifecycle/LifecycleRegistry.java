// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): a Lifecycle that moves its observers one event at a time.
package android.arch.lifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LifecycleRegistry extends Lifecycle {
    // Indexed by Event.ordinal() (STATE_AFTER) and by State.ordinal() (UP_EVENT, DOWN_EVENT).
    private static final State[] STATE_AFTER = {State.CREATED, State.STARTED, State.RESUMED, State.STARTED, State.CREATED, State.DESTROYED};
    private static final Event[] UP_EVENT = {Event.ON_CREATE, Event.ON_CREATE, Event.ON_START, Event.ON_RESUME};
    private static final Event[] DOWN_EVENT = {null, null, Event.ON_DESTROY, Event.ON_STOP, Event.ON_PAUSE};

    /** Oldest first, with the state each has reached. */
    private final ArrayList<GenericLifecycleObserver> mObservers = new ArrayList<>();
    private final HashMap<GenericLifecycleObserver, State> mStates = new HashMap<>();
    private final WeakReference<LifecycleOwner> mOwner;
    private State mState = State.INITIALIZED;
    private boolean mSyncing;
    /** Set when the state or the observer list changes during a sync, which then restarts. */
    private boolean mRestart;

    public LifecycleRegistry(LifecycleOwner provider) {
        mOwner = new WeakReference<>(provider);
    }

    public void markState(State state) {
        if (mState != state) {
            mState = state;
            sync();
        }
    }

    public void handleLifecycleEvent(Event event) {
        if (event == Event.ON_ANY) {
            throw new IllegalArgumentException("Unexpected event value " + event);
        }
        markState(STATE_AFTER[event.ordinal()]);
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (!(observer instanceof GenericLifecycleObserver)) {
            throw new IllegalArgumentException("Only GenericLifecycleObserver is supported by this stand-in: " + observer);
        }
        if (!mObservers.contains(observer)) {
            mObservers.add((GenericLifecycleObserver) observer);
            mStates.put((GenericLifecycleObserver) observer, mState == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
            sync();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        if (mObservers.remove(observer)) {
            mStates.remove(observer);
            mRestart |= mSyncing;
        }
    }

    private void sync() {
        LifecycleOwner owner = mOwner.get();
        mRestart |= mSyncing;
        if (mSyncing || owner == null) {
            return;
        }
        mSyncing = true;
        try {
            do {
                mRestart = false;
                for (int i = mObservers.size() - 1; i >= 0 && !mRestart; i--) {
                    step(owner, mObservers.get(i), false);
                }
                for (int i = 0; i < mObservers.size() && !mRestart; i++) {
                    step(owner, mObservers.get(i), true);
                }
            } while (mRestart);
        } finally {
            mSyncing = false;
        }
    }

    /** Moves one observer towards the current state (only in the given direction), one event at a time. */
    private void step(LifecycleOwner owner, GenericLifecycleObserver observer, boolean up) {
        while (!mRestart) {
            State state = mStates.get(observer);
            if (up ? state.compareTo(mState) >= 0 : state.compareTo(mState) <= 0) {
                return;
            }
            Event event = (up ? UP_EVENT : DOWN_EVENT)[state.ordinal()];
            mStates.put(observer, event == null ? mState : STATE_AFTER[event.ordinal()]); // INITIALIZED -> DESTROYED: no event
            if (event != null) {
                observer.onStateChanged(owner, event);
            }
        }
    }
}
