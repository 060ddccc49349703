/*
 * Binds the fragment_mystuff_2 layout and exposes its views as public fields: a ConstraintLayout
 * root, five included view_mystuff_element_2 tiles, five guidelines and a loading indicator
 * layout. The static block tells mapBindings where each view goes in a 12-slot array. Slot 0 is
 * the root, slots 1 to 5 are the included tiles and slots 6 to 11 are views found by id. The
 * constructor copies those slots into fields and registers each tile as a contained binding.
 * invalidateAll, hasPendingBindings and executeBindings handle this binding's own dirty flags,
 * then pass the call on to all five tiles.
 */
package com.zenbetix.android.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FragmentMystuff2Binding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ViewMystuffElement2Binding cardsItem;
    public final ViewMystuffElement2Binding couponsItem;
    public final ViewMystuffElement2Binding eventsItem;
    public final ViewMystuffElement2Binding vouchersItem;
    public final android.support.constraint.Guideline guideline;
    public final android.support.constraint.Guideline guideline2;
    public final android.support.constraint.Guideline guideline3;
    public final android.support.constraint.Guideline guideline5;
    public final android.support.constraint.Guideline guideline6;
    public final LinearLayout loadingIndicatorLayout;
    private final android.support.constraint.ConstraintLayout mboundView0;
    public final ViewMystuffElement2Binding announcementsItem;
    // Non-zero while a rebind is pending
    private long mDirtyFlags = -1L;
    
    static {
        // Twelve slots, the same count the constructor passes to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        // All five includes hang off slot 0 (the root) and fill slots 1 to 5, each using the same
        // tile layout.
        sIncludes.setIncludes(0, new String[] { "view_mystuff_element_2", "view_mystuff_element_2", "view_mystuff_element_2", "view_mystuff_element_2", "view_mystuff_element_2" }, new int[] { 1,2,3,4,5 }, new int[] { com.zenbetix.android.R.layout.view_mystuff_element_2, com.zenbetix.android.R.layout.view_mystuff_element_2, com.zenbetix.android.R.layout.view_mystuff_element_2, com.zenbetix.android.R.layout.view_mystuff_element_2, com.zenbetix.android.R.layout.view_mystuff_element_2});
        // Maps view ids to slots 6 to 11. guideline2 and guideline3 get slots 9 and 10, after
        // guideline5 and guideline6.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zenbetix.android.R.id.guideline, 6);
        sViewsWithIds.put(com.zenbetix.android.R.id.guideline5, 7);
        sViewsWithIds.put(com.zenbetix.android.R.id.guideline6, 8);
        sViewsWithIds.put(com.zenbetix.android.R.id.guideline2, 9);
        sViewsWithIds.put(com.zenbetix.android.R.id.guideline3, 10);
        sViewsWithIds.put(com.zenbetix.android.R.id.loading_indicator_layout, 11);
    }
    public FragmentMystuff2Binding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 5);
        // Walks the view tree and returns each view or included binding at the slot set by
        // sIncludes and sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        // Slots by tile are cards 1, coupons 2, announcements 3, vouchers 4 and events 5. Mixing
        // these up would put the wrong tile in a field.
        this.cardsItem = (ViewMystuffElement2Binding) bindings[1];
        setContainedBinding(this.cardsItem);
        this.couponsItem = (ViewMystuffElement2Binding) bindings[2];
        setContainedBinding(this.couponsItem);
        this.eventsItem = (ViewMystuffElement2Binding) bindings[5];
        setContainedBinding(this.eventsItem);
        this.vouchersItem = (ViewMystuffElement2Binding) bindings[4];
        setContainedBinding(this.vouchersItem);
        this.guideline = (android.support.constraint.Guideline) bindings[6];
        this.guideline2 = (android.support.constraint.Guideline) bindings[9];
        this.guideline3 = (android.support.constraint.Guideline) bindings[10];
        this.guideline5 = (android.support.constraint.Guideline) bindings[7];
        this.guideline6 = (android.support.constraint.Guideline) bindings[8];
        this.loadingIndicatorLayout = (LinearLayout) bindings[11];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        // Clears the layout tag that bind() checks, now that the root has been mapped.
        this.mboundView0.setTag(null);
        this.announcementsItem = (ViewMystuffElement2Binding) bindings[3];
        setContainedBinding(this.announcementsItem);
        setRootTag(root);
        // Marks this binding and every tile dirty and schedules a bind pass right away.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        // The write is synchronized because executeBindings reads and clears the flags under the
        // same lock.
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        // Each tile is invalidated as well, because this binding's own flags do not cover the
        // included tiles.
        cardsItem.invalidateAll();
        couponsItem.invalidateAll();
        announcementsItem.invalidateAll();
        vouchersItem.invalidateAll();
        eventsItem.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checks this binding's flags first, then each tile in turn, and returns true at the
            // first one still pending. It returns false only when all six are clear.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (cardsItem.hasPendingBindings()) {
            return true;
        }
        if (couponsItem.hasPendingBindings()) {
            return true;
        }
        if (announcementsItem.hasPendingBindings()) {
            return true;
        }
        if (vouchersItem.hasPendingBindings()) {
            return true;
        }
        if (eventsItem.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing the flags in one locked step keeps a concurrent invalidateAll
            // from being lost, since that call schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Nothing in this binding sets view values, so a pass only runs each tile's pending
        // bindings.
        executeBindingsOn(cardsItem);
        executeBindingsOn(couponsItem);
        executeBindingsOn(announcementsItem);
        executeBindingsOn(vouchersItem);
        executeBindingsOn(eventsItem);
    }
    public static FragmentMystuff2Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent held by DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentMystuff2Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentMystuff2Binding)DataBindingUtil.inflate(inflater, com.zenbetix.android.R.layout.fragment_mystuff_2, root, attachToRoot, bindingComponent);
    }
    public static FragmentMystuff2Binding bind(View view, DataBindingComponent bindingComponent) {
        // The view must carry the tag layout/fragment_mystuff_2_0. Any other view, including one
        // with a null tag, throws.
        if (!"layout/fragment_mystuff_2_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentMystuff2Binding(bindingComponent, view);
    }
}
