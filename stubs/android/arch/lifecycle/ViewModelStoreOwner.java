// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): a class that owns a ViewModelStore (FragmentActivity, Fragment).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
