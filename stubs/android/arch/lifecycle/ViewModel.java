// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): a model kept in a ViewModelStore until the store is cleared.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
