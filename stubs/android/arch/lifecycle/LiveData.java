// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): an observable value delivered to observers whose owner is at least STARTED.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();

    private final LinkedHashMap<Observer<? super T>, Binding> mObservers = new LinkedHashMap<>();
    private final Object mPendingLock = new Object();
    private volatile Object mData = NOT_SET;
    private Object mPendingData = NOT_SET;
    private int mVersion = -1;
    private int mActiveCount;
    private boolean mDispatching;
    private boolean mDispatchInvalidated;
    @SuppressWarnings("unchecked")
    private final Runnable mPostValueRunnable = () -> {
        Object value;
        synchronized (mPendingLock) {
            value = mPendingData;
            mPendingData = NOT_SET;
        }
        setValue((T) value);
    };

    /** Binds an observer to its owner's lifecycle: active while the owner is at least STARTED. */
    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner mOwner;
        final Observer<? super T> mObserver;
        boolean mActive;
        int mLastVersion = -1;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        boolean shouldBeActive() {
            return mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
                return;
            }
            activeStateChanged(shouldBeActive());
        }

        void activeStateChanged(boolean active) {
            if (active == mActive) {
                return;
            }
            mActive = active;
            mActiveCount += active ? 1 : -1;
            if (active && mActiveCount == 1) {
                onActive();
            } else if (!active && mActiveCount == 0) {
                onInactive();
            }
            if (active) {
                dispatchingValue(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(Binding binding) {
        if (binding.mActive && !binding.shouldBeActive()) {
            binding.activeStateChanged(false);
        } else if (binding.mActive && binding.mLastVersion < mVersion) {
            binding.mLastVersion = mVersion;
            binding.mObserver.onChanged((T) mData);
        }
    }

    /** Notifies one binding, or all of them if it is null; restarts if a new value arrives meanwhile. */
    private void dispatchingValue(Binding initiator) {
        if (mDispatching) {
            mDispatchInvalidated = true;
            return;
        }
        mDispatching = true;
        do {
            mDispatchInvalidated = false;
            // Each pass walks a copy of the observers taken when the pass starts, so an observer
            // added during a pass is not visited in that pass; the library walks its observer map
            // with an iterator that also reaches entries added during iteration.
            for (Binding binding : initiator != null ? Collections.singletonList(initiator) : new ArrayList<>(mObservers.values())) {
                considerNotify(binding);
                if (mDispatchInvalidated) {
                    break;
                }
            }
            initiator = null;
        } while (mDispatchInvalidated);
        mDispatching = false;
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        assertMainThread("observe");
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Binding existing = mObservers.putIfAbsent(observer, new Binding(owner, observer));
        if (existing != null && existing.mOwner != owner) {
            throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
        } else if (existing == null) {
            owner.getLifecycle().addObserver(mObservers.get(observer));
        }
    }

    public void removeObserver(Observer<? super T> observer) {
        assertMainThread("removeObserver");
        Binding removed = mObservers.remove(observer);
        if (removed != null) {
            removed.mOwner.getLifecycle().removeObserver(removed);
            removed.activeStateChanged(false);
        }
    }

    protected void postValue(T value) {
        boolean postTask;
        synchronized (mPendingLock) {
            postTask = mPendingData == NOT_SET;
            mPendingData = value;
        }
        if (postTask) {
            new Handler(Looper.getMainLooper()).post(mPostValueRunnable);
        }
    }

    protected void setValue(T value) {
        assertMainThread("setValue");
        mVersion++;
        mData = value;
        dispatchingValue(null);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object data = mData;
        return data != NOT_SET ? (T) data : null;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    private static void assertMainThread(String methodName) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Cannot invoke " + methodName + " on a background thread");
        }
    }
}
