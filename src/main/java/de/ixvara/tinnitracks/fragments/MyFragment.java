/*
 * Base fragment that, on attach, requires a MyActivity host, takes the application and fragment
 * manager from it, and creates UI, track and guard action helpers bound to that activity.
 * Subclasses reach these through getters and can override onAttachToContext, calling super first,
 * for their own attach work. The two onAttach overloads lead into onAttachToContext once per
 * attach on every API level.
 */
package de.ixvara.tinnitracks.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.MyFragmentManager;
import de.ixvara.tinnitracks.application.actions.GuardActions;
import de.ixvara.tinnitracks.application.actions.TrackActions;
import de.ixvara.tinnitracks.application.actions.UIActions;
import de.ixvara.tinnitracks.managers.DataManager;

/**
 * Our "Wrapper" Fragment
 */
public abstract class MyFragment extends Fragment {

    private GuardActions mGuardActions;
    private TrackActions mTrackActions;
    private UIActions mUIActions;
    private MyApplication myApplication;
    private MyFragmentManager myFragmentManager;

    /* attach / detach */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachToContext(context);
    }

    /**
     * Before API 23 the framework calls only this overload. From 23 on, onAttach(Context) also
     * calls it, so the version check keeps onAttachToContext from running twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        // the hosting context has to be a MyActivity
        if (!(context instanceof MyActivity)) {
            // Fails with a ClassCastException naming the context before any field is set.
            throw new ClassCastException(context.toString() + " must implement MyActivity");
        }
        MyActivity theActivity = (MyActivity) context;

        myApplication = theActivity.getMyApplication();
        myFragmentManager = theActivity.getMyFragmentManager();

        // Helpers are created anew on each attach and bound to the current activity.
        mUIActions = new UIActions(theActivity);
        mTrackActions = new TrackActions(theActivity);
        mGuardActions = new GuardActions(theActivity);
    }

    /**
     * Works only after attach, because myFragmentManager is set only in onAttachToContext.
     */
    public void finish() {
        myFragmentManager.dismissFragment(this, true);
    }

    public MyApplication getMyApplication() {
        return myApplication;
    }

    /**
     * These lookups go through the application set on attach, so they too need a prior attach.
     */
    public RemoteAPI getRemoteAPI() {
        return getMyApplication().getRemoteAPI();
    }

    public DataManager getDataManager() {
        return getMyApplication().getDataManager();
    }

    public UIActions getUIActions() {
        return mUIActions;
    }

    public TrackActions getTrackActions() {
        return mTrackActions;
    }

    public GuardActions getGuardActions() {
        return mGuardActions;
    }
}
