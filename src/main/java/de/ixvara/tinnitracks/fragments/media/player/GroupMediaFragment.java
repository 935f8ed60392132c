/*
 * Shows a media list with a header bar, a user status bar and a group list view, all filled from
 * values the host passes in through setters. updateUI pushes those values into the views, and it
 * is called on resume and whenever a matching event arrives. The list view is set up only once
 * both mode and param have been set. The fragment keeps its own EventController and adds the list
 * view to it as a child subscriber. The linker given through setEventSubscriber registers the
 * fragment on attach and unregisters it on detach.
 */
package de.ixvara.tinnitracks.fragments.media.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.MyFragment;
import de.ixvara.tinnitracks.listener.CommonActionHandler;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.bars.actionbars.MediaActionbarView;
import de.ixvara.tinnitracks.views.bars.statusbars.UserStatusBarView;
import de.ixvara.tinnitracks.views.lists.player.PlayerGroupListView;

public class GroupMediaFragment extends MyFragment implements EventUtils.EventSubscriber, EventUtils.EventLinker {

    protected static final String TAG = "GroupMediaFragment";

    private MediaActionbarView mHeadbarView;
    private UserStatusBarView mUserbarView;
    private PlayerGroupListView mMediaListView;

    private String mParam;
    private String label;
    private MainActivity.PlaylistSource mSource;
    private MusicLibaryUtils.MODE mMode;
    private CommonActionHandler mOverlayButtonListener;
    private MyApplication myApplication;
    private MusicLibrary mLibrary;
    private RemoteAPI mRemoteAPI;
    private MusicTrackActionHandler mMusicTrackListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_media, container, false);

        mMediaListView = (PlayerGroupListView) rootView.findViewById(R.id.grouplist);
        mUserbarView = (UserStatusBarView) rootView.findViewById(R.id.groupuserbar);

        mHeadbarView = (MediaActionbarView) rootView.findViewById(R.id.groupheadbar);
        // Back closes the fragment. The player button is passed on only when an overlay handler
        // has been set, and the menu button does nothing.
        mHeadbarView.setListener(new MediaActionbarView.MyActionBarInterface() {
            @Override
            public void backAction(View _caller) {
                finish();
            }

            @Override
            public void musicPlayerAction(View _caller) {
                if (mOverlayButtonListener != null) {
                    mOverlayButtonListener.onPlayerClicked(_caller);
                }
            }

            @Override
            public void menuAction(View _caller) {
            }
        });

        // Must come after mMediaListView is looked up, because it adds that view as a child
        // subscriber; run earlier, it would add null.
        initEventController();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on each resume lets values set through the setters while the fragment was
        // hidden take effect.
        updateUI();
    }

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // The linker comes from setEventSubscriber, which may not have been called yet, so
        // registration is skipped when it is missing.
        if (mEventLinker != null) {
            mEventLinker.onRegister(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mEventLinker != null) {
            mEventLinker.onUnregister(this);
        }
    }

    public void updateUI() {

        if (mUserbarView != null) {
            mUserbarView.updateUI();
        }

        if (mHeadbarView != null) {
            // label may be null if setLabel was never called; it is passed on unchanged.
            mHeadbarView.showPrev(label);
            mHeadbarView.updateUI();
        }

        // Source may still be null here. Library and both handlers are applied again on every
        // call, so a setter called later takes effect on the next updateUI.
        if (mMediaListView != null && mMode != null && mParam != null) {
            mMediaListView.setLibrary(mLibrary);
            mMediaListView.setCommonActionHandler(mOverlayButtonListener);
            mMediaListView.setListener(mMusicTrackListener);
            mMediaListView.setMode(mSource, mMode, mParam);
            mMediaListView.updateUI();
        }
    }

    /**
     * Only stores the values; nothing is redrawn until updateUI runs, for example on the next
     * resume.
     */
    public void setMode(MainActivity.PlaylistSource source, MusicLibaryUtils.MODE mode, String param) {
        mSource = source;
        mMode = mode;
        mParam = param;

    }

    public void setListener(CommonActionHandler overlayButtonListener) {
        mOverlayButtonListener = overlayButtonListener;
    }

    /**
     * Must get a non-null application. The RemoteAPI is cached so that user-update events can be
     * matched against this exact instance.
     */
    public void setMyApplication(MyApplication inMyApplication) {
        myApplication = inMyApplication;
        mRemoteAPI = myApplication.getRemoteAPI();
    }

    public void setLibrary(MusicLibrary musicLibrary) {
        mLibrary = musicLibrary;
    }

    public void setLabel(String string) {
        label = string;
    }

    public void setListener(MusicTrackActionHandler musicTrackActionHandler) {
        this.mMusicTrackListener = musicTrackActionHandler;
    }


    private EventUtils.EventSubscriber mEventLinker;

    @Override
    public void setEventSubscriber(EventUtils.EventSubscriber eventSubscriber) {
        mEventLinker = eventSubscriber;
    }


    private void initEventController() {
        getEventController().addChildSubscriber(mMediaListView);
    }

    /**
     * Created with this fragment as owner when the instance is built, so it already exists when
     * onCreateView adds children to it.
     */
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }


    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {
    }


    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
        // Needs setMyApplication to have been called first, since the sender is compared with the
        // application's media player service.
        if (event.isSender(myApplication.getMediaPlayerService())) {
            updateUI();
        }
    }


    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event.isSender(mRemoteAPI)) {
            updateUI();
        }
    }

    public void onEvent(MusicLibrary.events.MusicLibraryDidUpdateModelEvent event) {
        if (event.isSender(mLibrary)) {
            updateUI();
        }
    }


}
