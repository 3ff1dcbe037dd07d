// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): the callback that LifecycleRegistry calls for each event.
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
