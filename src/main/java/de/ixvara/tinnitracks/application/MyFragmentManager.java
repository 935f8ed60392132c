/*
 * Shows settings, upload, queue, media-group, context-menu and terms screens as fragments in a
 * container chosen by the caller, each through the inherited withFragment with a Transaction
 * callback. Every show method first checks allowCommit, which stays false until
 * setAllowCommit(true) and is false while the activity is finishing, so calls outside that window
 * do nothing. In each callback, a fragment already present for the tag is popped back to rather
 * than rebuilt. Otherwise a new fragment gets its listeners, library and event subscriber, is
 * added or replaced, and goes on the back stack under its tag.
 */
package de.ixvara.tinnitracks.application;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.view.View;

import com.lorrirel.utils.FragmentUtil;
import com.lorrirel.utils.ImageUtils;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.fragments.ContextMenuFragment;
import de.ixvara.tinnitracks.fragments.TermsGeneralProcessMyFragment;
import de.ixvara.tinnitracks.fragments.TermsPrivacyProcessMyFragment;
import de.ixvara.tinnitracks.fragments.media.player.GroupMediaFragment;
import de.ixvara.tinnitracks.fragments.media.upload.QueueFragment;
import de.ixvara.tinnitracks.fragments.media.upload.UploadFragment;
import de.ixvara.tinnitracks.fragments.setting.BaseChangeFrequencyMyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingFrequency1MyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingFrequency2MyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingHeadphoneMyFragment;
import de.ixvara.tinnitracks.listener.CommonActionHandler;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.utils.ImageFilterUtils;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;

public class MyFragmentManager extends FragmentUtil {

    private static final int REQUEST_CODE_FOR_READ_EXTERNAL_PERMISSION = 445522;

    /**
     * Supplies the fragment manager, window, guards and application that the show methods use; it
     * is set once in the constructor.
     */
    private final MyActivity mActivity;

    /**
     * Starts false, so every show call is ignored until setAllowCommit(true) is called.
     */
    private boolean mAllowCommit;

    public MyFragmentManager(MyActivity activity) {
        // The superclass works on this activity's framework android.app FragmentManager.
        super(activity.getFragmentManager());
        mAllowCommit = false;
        mActivity = activity;
    }

    public void setAllowCommit(boolean value) {
        mAllowCommit = value;
    }

    /**
     * A finishing activity makes this false even when setAllowCommit(true) was called, so no
     * transaction is started while it is going away.
     */
    public boolean allowCommit() {
        return mAllowCommit && mActivity != null && !mActivity.isFinishing();
    }

    /**
     * Shows the headphone settings screen in container, replacing what is there, and hands it the
     * registration delegate before it is attached.
     */
    public void showHeadphoneFragment(final String tag,
                                final int container,
                                final boolean addToBackStack,
                                final SettingHeadphoneMyFragment.RegisterHeadphoneDelegate handler) {
        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    // A non-null fragment means a screen with this tag already exists, so the code
                    // pops back to its entry instead of building a duplicate.
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    SettingHeadphoneMyFragment settingHeadphoneMyFragment = new SettingHeadphoneMyFragment();
                    settingHeadphoneMyFragment.setDelegate(handler);
                    // replace removes the fragments currently in container before inserting this
                    // one, unlike the add used by the upload, queue, media, context and terms
                    // screens.
                    ft.replace(container, settingHeadphoneMyFragment, tag);
                    // The entry is named after the tag, which a later popBackStack(tag, 0) looks
                    // for.
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    /**
     * Shows the first frequency settings screen and gives it the change delegate and the input
     * validator before the fragment is attached.
     */
    public void showFrequence1Fragment(final String tag,
                                 final int container,
                                 final boolean addToBackStack,
                                 final BaseChangeFrequencyMyFragment.Delegate handler,
                                 final InputField.InputFieldValidator validator) {

        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    SettingFrequency1MyFragment frag = new SettingFrequency1MyFragment();
                    frag.setDelegate(handler);
                    frag.setValidation(validator);
                    ft.replace(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    /**
     * Follows the same flow as showFrequence1Fragment, for the second frequency screen.
     */
    public void showFrequence2Fragment(final String tag,
                                 final int container,
                                 final boolean addToBackStack,
                                 final BaseChangeFrequencyMyFragment.Delegate handler,
                                 final InputField.InputFieldValidator validator) {

        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    SettingFrequency2MyFragment frag = new SettingFrequency2MyFragment();
                    frag.setValidation(validator);
                    frag.setDelegate(handler);
                    ft.replace(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    /**
     * Shows the upload screen over container once the remote-media guard lets it through. Its
     * listener opens the queue, closes the screen, or closes it and opens payment.
     */
    public void showLocalUploadFragment(final String tag,
                                  final int container,
                                  final boolean addToBackStack,
                                  final MusicTrackActionHandler musicTrackListener) {
        if (allowCommit()) {
            // The fragment is built only inside this runnable, so nothing appears unless
            // guardRemoteMediaAvailable runs it; allowCommit is not checked again inside.
            mActivity.getGuardActions().guardRemoteMediaAvailable(new Runnable() {

                @Override
                public void run() {
                    withFragment(tag, new Transaction() {

                        @Override
                        public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                            if (fragment != null) {
                                popBackStack(tag, 0);
                                return;
                            }
                            UploadFragment frag = new UploadFragment();
                            frag.setListener(musicTrackListener);
                            frag.setEventSubscriber(mActivity);
                            // The two setListener calls pass different interface types, so Java
                            // resolves them to different overloads.
                            frag.setListener(new UploadFragment.UploadFragmentListener() {

                                @Override
                                public void showQueue(final UploadFragment fragment) {
                                    // The queue opens in the same container under the fixed tag
                                    // "QueueFragment".
                                    showQueueFragment("QueueFragment", container, addToBackStack, musicTrackListener);
                                }

                                @Override
                                public void dismiss(final UploadFragment fragment) {
                                    popBackStack();
                                }

                                @Override
                                public void onTariffReminderClicked(UploadFragment fragment, View view) {
                                    // Pops the top back-stack entry before starting the payment
                                    // activity.
                                    dismiss(fragment);
                                    mActivity.getUIActions().presentPaymentActivity();
                                }
                            });
                            // add leaves the content already in container underneath, so the
                            // upload screen overlays it.
                            ft.add(container, frag, tag);
                            ft.addToBackStack(tag);
                        }
                    }, addToBackStack);
                }
            });
        }
    }

    /**
     * Shows the upload queue with the music library from the data manager; it is called only from
     * the upload screen's showQueue listener.
     */
    private void showQueueFragment(final String tag, final int container, final boolean addToBackStack, final MusicTrackActionHandler musicTrackListener) {
        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    QueueFragment frag = new QueueFragment();
                    frag.setLibrary(getMyApplication().getDataManager().getMusicLibrary());
                    frag.setListener(musicTrackListener);
                    // The close listener pops the top back-stack entry; its interface type differs
                    // from the track handler set above.
                    frag.setListener(new QueueFragment.QueueListener() {
                        @Override
                        public void close() {
                            popBackStack();
                        }
                    });
                    frag.setEventSubscriber(mActivity);
                    ft.add(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, true);
        }
    }

    /**
     * Shows a media group screen set up with a label, a playlist source, a library mode and its
     * parameter, plus both action handlers.
     */
    public void showGroupMediaFragment(final String tag,
                                       final int container,
                                       final boolean addToBackStack,
                                       final String label,
                                       final MainActivity.PlaylistSource playlistSource,
                                       final MusicLibaryUtils.MODE mode,
                                       final String param,
                                       final CommonActionHandler commonActionHandler,
                                       final MusicTrackActionHandler musicTrackListener) {
        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String fragmentTag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(fragmentTag, 0);
                        return;
                    }
                    GroupMediaFragment frag = new GroupMediaFragment();
                    frag.setLabel(label);
                    frag.setMyApplication(getMyApplication());
                    frag.setLibrary(getMyApplication().getDataManager().getMusicLibrary());
                    frag.setListener(commonActionHandler);
                    frag.setListener(musicTrackListener);
                    frag.setMode(playlistSource, mode, param);
                    frag.setEventSubscriber(mActivity);
                    // updateUI runs on the new instance before the transaction adds it to the
                    // container.
                    frag.updateUI();
                    ft.add(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    public void showTrackContextFragment(final String tag,
            final int container,
            final boolean addToBackStack,
            final MusicTrack musicTrack) {
        if (allowCommit()) {
            // A snapshot of the activity's content view is taken and passed through
            // scriptIntrinsicBlur with 24.0f before the transaction, and the result becomes the
            // menu's background. This happens even when the fragment already exists and is only
            // popped to.
            View topView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            final Bitmap bitmap = ImageUtils.viewToBitmap(topView);
            final Bitmap b = ImageFilterUtils.scriptIntrinsicBlur(mActivity, bitmap, 24.0f, 1);

            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    ContextMenuFragment frag = new ContextMenuFragment();
                    frag.setLibrary(getMyApplication().getDataManager().getMusicLibrary());
                    frag.setMusicTrack(musicTrack);
                    frag.setBackground(b);
                    frag.setEventSubscriber(mActivity);
                    ft.add(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    /**
     * Shows the general terms screen; its close action pops the top back-stack entry.
     */
    public void showTermsGeneralFragment(final String tag,
                                         final int container,
                                         final boolean addToBackStack) {
        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    TermsGeneralProcessMyFragment frag = new TermsGeneralProcessMyFragment();
                    frag.setDelegate(new TermsGeneralProcessMyFragment.Delegate() {
                        @Override
                        public void closeAction() {
                            popBackStack();
                        }
                    });
                    ft.add(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    /**
     * Works like showTermsGeneralFragment, for the privacy terms screen.
     */
    public void showTermsPrivacyFragment(final String tag,
                                         final int container,
                                         final boolean addToBackStack) {
        if (allowCommit()) {
            withFragment(tag, new Transaction() {

                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction ft) {
                    if (fragment != null) {
                        popBackStack(tag, 0);
                        return;
                    }
                    TermsPrivacyProcessMyFragment frag = new TermsPrivacyProcessMyFragment();
                    frag.setDelegate(new TermsPrivacyProcessMyFragment.Delegate() {
                        @Override
                        public void closeAction() {
                            popBackStack();
                        }
                    });
                    ft.add(container, frag, tag);
                    ft.addToBackStack(tag);
                }
            }, addToBackStack);
        }
    }

    /**
     * Throws ClassCastException if the activity's application is not a MyApplication.
     */
    private MyApplication getMyApplication() {
        return ((MyApplication)mActivity.getApplication());
    }

}
