// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): marker type of everything that can observe a Lifecycle.
package android.arch.lifecycle;

public interface LifecycleObserver {
}
