/*
 * Binds one view_mystuff_element_2 tile, a ConstraintLayout root with an icon and a label, and
 * exposes these views as fields for callers to fill in directly. It holds a single dirty flag that
 * invalidateAll sets and executeBindings clears. A bind pass sets no view values.
 */
package com.zenbetix.android.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewMystuffElement2Binding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView icon;
    public final TextView label;
    public final android.support.constraint.ConstraintLayout tile;
    // Non-zero while a rebind is pending
    private long mDirtyFlags = -1L;
    
    static {
        sViewsWithIds = new SparseIntArray();
        // icon and label take slots 1 and 2 of the three-slot array, and slot 0 is the root tile.
        sViewsWithIds.put(com.zenbetix.android.R.id.icon, 1);
        sViewsWithIds.put(com.zenbetix.android.R.id.label, 2);
    }
    public ViewMystuffElement2Binding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.icon = (ImageView) bindings[1];
        this.label = (TextView) bindings[2];
        this.tile = (android.support.constraint.ConstraintLayout) bindings[0];
        // Clears the layout tag that bind() looks for, once the root has been mapped.
        this.tile.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Only resets the flag, so hasPendingBindings becomes false. The views keep whatever
            // was set through the fields.
            mDirtyFlags = 0;
        }
    }
    public static ViewMystuffElement2Binding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view whose tag is not layout/view_mystuff_element_2_0, including a null tag,
        // with a RuntimeException.
        if (!"layout/view_mystuff_element_2_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewMystuffElement2Binding(bindingComponent, view);
    }
}
