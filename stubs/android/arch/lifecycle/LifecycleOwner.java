// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): a class that has a Lifecycle (activities, fragments).
package android.arch.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
