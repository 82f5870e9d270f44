/*
 * Data-binding mapper for this module's single bound layout, R.layout.webview. It maps that
 * resource id to local id 1, checks the root view's tag and then creates a WebviewDataBinding.
 * getLayoutId runs the same mapping in reverse, from tag to layout id. Any other id yields null or
 * 0, so other mappers can handle it.
 */
package in.torvenor.sdk.gateway;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import bindings.WebviewDataBinding;

import resources.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray layoutIds;

    static {
        layoutIds = new SparseIntArray(1);
        // Local ids start at 1 because get() returns 0 for layouts that are not in the table.
        layoutIds.put(R.layout.webview, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int layoutId) {
        // Example: R.layout.webview gives 1; any other id gives 0 and falls through to null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A view that belongs to this module's layout but has no tag cannot be matched to that
            // layout, so it fails here instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else if (localizedLayoutId == 1) {
                // The tag must be exactly this string. A known layout with any other tag throws
                // instead of returning null.
                if ("layout/webview_0".equals(tag)) {
                    return new WebviewDataBinding(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for webview is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views, int layoutId) {
        // No layout of this module has a merge root, so none binds from several views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Putting the literal first makes a null tag yield 0 without throwing.
        return "layout/webview_0".equals(tag) ? R.layout.webview : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
