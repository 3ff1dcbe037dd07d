// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): a LiveData observer.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
