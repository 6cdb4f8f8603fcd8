// Stand-in for android.arch.lifecycle:viewmodel (not served in any version): the members support 28 calls.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
