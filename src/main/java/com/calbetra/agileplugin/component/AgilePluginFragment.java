/*
 * Gives a Fragment a second set of lifecycle hooks, the underscore-prefixed methods, for
 * subclasses to override in place of the framework callbacks. onAttach(Activity) resolves the
 * plugin activity behind the given activity through AgilePluginRuntime. If it is one, plugin mode
 * turns on, and context, activity, resources, strings and view inflation are taken from it.
 * onCreate delivers the attach hook itself if onAttach(Activity) never ran.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Proxy class of Fragment
 */
public class AgilePluginFragment extends Fragment {
    private Activity mAttachActivity = null;
    private Context mAttachContext = null;
    private boolean mIsPluginMode = false;
    private boolean mCalled = false;
    private boolean mCallSuper = false;

    /**
     * Before onAttach(Activity) finds a plugin activity, plugin mode is off and each getter falls
     * back to the framework.
     */
    public Context _getContext() {
        return mIsPluginMode ? mAttachActivity : super.getContext();
    }

    public Activity _getActivity() {
        return mIsPluginMode ? mAttachActivity : super.getActivity();
    }

    public Resources _getResources() {
        return mIsPluginMode ? mAttachActivity.getResources() : super.getResources();
    }

    public CharSequence _getText(int resId) {
        return mIsPluginMode ? mAttachActivity.getResources().getText(resId) : super.getText(resId);
    }

    public String _getString(int resId) {
        return mIsPluginMode ? mAttachActivity.getResources().getString(resId) : super.getString(resId);
    }

    public String _getString(int resId, Object... formatArgs) {
        return mIsPluginMode ? mAttachActivity.getResources().getString(resId, formatArgs) : super.getString(resId, formatArgs);
    }

    public void _onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    public void _onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    public void _onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * onCreate reaches Fragment.onCreate through this default, so an override should call
     * super._onCreate.
     */
    public void _onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void _onAttach(Context context) {
    }

    /**
     * Returns null, so a subclass must override it to show any view.
     */
    public View _onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        if (mIsPluginMode)
            _onInflate(mAttachContext, attrs, savedInstanceState);
        else
            _onInflate(context, attrs, savedInstanceState);
        if (mCallSuper) super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        if (mIsPluginMode)
            _onInflate(mAttachActivity, attrs, savedInstanceState);
        else
            _onInflate(activity, attrs, savedInstanceState);
        if (mCallSuper) super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mIsPluginMode) {
            // The cloned inflater is bound to the plugin activity, so layouts resolve against its
            // resources and theme.
            return _onCreateView(inflater.cloneInContext(mAttachActivity), container, savedInstanceState);
        } else {
            return _onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Deliver the attach callback if onAttach(Activity) was never called
        if (!mCalled) {
            // Passes the context recorded by onAttach(Context), or null if that never ran.
            _onAttach(mAttachContext);
            mCalled = true;
        }
        _onCreate(savedInstanceState);
        if (mCallSuper)
            super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Must be stored before super.onAttach, since the framework's onAttach(Context) forwards
        // to onAttach(Activity) when there is a host activity, and that method reads the field.
        mAttachContext = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        mCalled = true;
        mAttachActivity = AgilePluginRuntime.getPluginActivity(activity);
        if (AgilePluginRuntime.isPluginActivity(mAttachActivity)) {
            mIsPluginMode = true;
            // Unlike the plugin activity itself, the stored context here is its base context,
            // which is also what onInflate(Context) receives in plugin mode.
            mAttachContext = mAttachActivity.getBaseContext();
        }
        _onAttach(mAttachContext);
        // The default _onAttach(Activity) gives the framework the resolved activity instead of the
        // incoming one.
        _onAttach(mAttachActivity);
        if (mCallSuper) super.onAttach(activity);
    }
}
