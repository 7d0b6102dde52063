/*
 * Activity base class whose overrides behave normally unless mIsPluginMode is true. In that case
 * they pass the same arguments to mRealActivity and return its result. The last five callbacks
 * instead do nothing in plugin mode: the framework method is neither called nor forwarded. No code
 * here assigns mIsPluginMode or mRealActivity, so whatever turns plugin mode on must also set
 * mRealActivity, or every forwarding method throws NullPointerException.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ActionMode;

/**
 * <p>Inherit this class to be compatible with both independent apk and plugin mode.
 * <p>In plugin mode, calls are forwarded to the real activity.
 */
public class CompatPluginActivity extends Activity {
    /**
     * Protected, so subclasses and code in this package can set it.
     */
    protected boolean mIsPluginMode = false;
    protected Context mApplication = null;
    /**
     * Target of every forwarded call; must be non-null whenever mIsPluginMode is true.
     */
    protected Activity mRealActivity = null;

    @Override
    public void reportFullyDrawn() {
        if (!mIsPluginMode) {
            super.reportFullyDrawn();
        } else {
            mRealActivity.reportFullyDrawn();
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivity(intent, options);
        } else {
            mRealActivity.startActivity(intent, options);
        }
    }

    /**
     * In plugin mode mRealActivity makes the request, so the result is delivered to it rather than
     * to this object.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivityForResult(intent, requestCode, options);
        } else {
            mRealActivity.startActivityForResult(intent, requestCode, options);
        }
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivities(intents, options);
        } else {
            mRealActivity.startActivities(intents, options);
        }
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        // The boolean returned is the real activity's answer, unchanged.
        if (!mIsPluginMode) {
            return super.startActivityIfNeeded(intent, requestCode, options);
        }
        return mRealActivity.startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        if (!mIsPluginMode) {
            return super.startNextMatchingActivity(intent, options);
        }
        return mRealActivity.startNextMatchingActivity(intent, options);
    }

    /**
     * The child and the request code are passed on exactly as given.
     */
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivityFromChild(child, intent, requestCode, options);
        } else {
            mRealActivity.startActivityFromChild(child, intent, requestCode, options);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (!mIsPluginMode) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        } else {
            mRealActivity.startActivityFromFragment(fragment, intent, requestCode, options);
        }
    }

    @Override
    public boolean isDestroyed() {
        // In plugin mode this reports the real activity's destroyed state, not this object's.
        if (!mIsPluginMode) {
            return super.isDestroyed();
        }
        return mRealActivity.isDestroyed();
    }

    @Override
    public void finishAffinity() {
        if (!mIsPluginMode) {
            super.finishAffinity();
        } else {
            mRealActivity.finishAffinity();
        }
    }

    @Override
    public void finishAfterTransition() {
        if (!mIsPluginMode) {
            super.finishAfterTransition();
        } else {
            mRealActivity.finishAfterTransition();
        }
    }

    @Override
    public void finishAndRemoveTask() {
        if (!mIsPluginMode) {
            super.finishAndRemoveTask();
        } else {
            mRealActivity.finishAndRemoveTask();
        }
    }

    @Deprecated
    @Override
    public void setTitleColor(int textColor) {
        if (!mIsPluginMode) {
            super.setTitleColor(textColor);
        } else {
            mRealActivity.setTitleColor(textColor);
        }
    }

    @Override
    public boolean requestVisibleBehind(boolean visible) {
        if (!mIsPluginMode) {
            return super.requestVisibleBehind(visible);
        }
        return mRealActivity.requestVisibleBehind(visible);
    }

    @Override
    public void setVrModeEnabled(boolean enabled, ComponentName requestedComponent) throws PackageManager.NameNotFoundException {
        // A NameNotFoundException thrown by the real activity reaches the caller unchanged.
        if (!mIsPluginMode) {
            super.setVrModeEnabled(enabled, requestedComponent);
        } else {
            mRealActivity.setVrModeEnabled(enabled, requestedComponent);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // The returned mode, which may be null, is the one the real activity started.
        if (!mIsPluginMode) {
            return super.startActionMode(callback, type);
        }
        return mRealActivity.startActionMode(callback, type);
    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        if (!mIsPluginMode) {
            return super.navigateUpTo(upIntent);
        }
        return mRealActivity.navigateUpTo(upIntent);
    }

    @Override
    public Intent getParentActivityIntent() {
        if (!mIsPluginMode) {
            // The parent intent is the one the real activity computes, not one derived from this
            // object.
            return super.getParentActivityIntent();
        }
        return mRealActivity.getParentActivityIntent();
    }

    @Override
    public void postponeEnterTransition() {
        // Postponing and resuming the enter transition both go to the same activity, keeping the
        // pair matched in either mode.
        if (!mIsPluginMode) {
            super.postponeEnterTransition();
        } else {
            mRealActivity.postponeEnterTransition();
        }
    }

    @Override
    public void startPostponedEnterTransition() {
        if (!mIsPluginMode) {
            super.startPostponedEnterTransition();
        } else {
            mRealActivity.startPostponedEnterTransition();
        }
    }

    @Override
    public void onProvideAssistData(Bundle data) {
        // In plugin mode this and the four callbacks after it are swallowed: no framework call and
        // no forwarding.
        if (!mIsPluginMode) {
            super.onProvideAssistData(data);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (!mIsPluginMode) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        if (!mIsPluginMode) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        // In plugin mode resultCode and data are dropped.
        if (!mIsPluginMode) {
            super.onActivityReenter(resultCode, data);
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        // In plugin mode the completed enter animation is not reported to the framework.
        if (!mIsPluginMode) {
            super.onEnterAnimationComplete();
        }
    }
}
