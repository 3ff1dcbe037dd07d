// Stand-in for android.arch.lifecycle (Android Architecture Components 1.1.1, not served): looks a ViewModel up in a store and creates it with the Factory if absent.
package android.arch.lifecycle;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore mViewModelStore;
    private final Factory mFactory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mViewModelStore = store;
        mFactory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        String key = "android.arch.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        ViewModel viewModel = mViewModelStore.get(key);
        if (!modelClass.isInstance(viewModel)) {
            viewModel = mFactory.create(modelClass);
            mViewModelStore.put(key, viewModel);
        }
        return (T) viewModel;
    }
}
