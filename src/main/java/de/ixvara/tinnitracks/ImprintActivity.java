/*
 * Shows an imprint screen with build, server and device identifiers. onCreate inflates the layout
 * and runs initUI, which sets up the close button, the build id, server name, device id and a link
 * that opens in the browser. getEndpointName shortens the remote API endpoint string; initUI uses
 * it for the server label, and updateUI uses it again in the labels it passes to the version view.
 * Each onEvent handler passes an application or remote API event on to the shared UI or state
 * actions, but only when the event's sender is this app's own application or remote API instance.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrirel.utils.AppUtils;
import com.lorrirel.views.VersionView;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.actions.UIActions;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImprintActivity extends MyActivity {
    private VersionView mAppVersionView;
    private View mEUPlatformLinkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();

        final UIActions uiActions = new UIActions(this);

        final ActionbarView actionbar = (ActionbarView) findViewById(R.id.actionbar);
        // The header has no text label; the logo icon set next takes its place.
        actionbar.setLabel(null);

        actionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
        actionbar.setPrevIcon(R.drawable.icon_close_cyan);
        actionbar.setListener(new ActionbarView.MyActionBarRegisterHandler(){
            @Override
            public void onPrevClicked(View paramView) {
                finish();
            }
        });

        mAppVersionView = (VersionView) findViewById(R.id.app_version);
        TextView buildIdView = (TextView) findViewById(R.id.build_id);
        // The build id is the git hash, with "-dirty" appended when GIT_ISDIRTY is true.
        buildIdView.setText(
                String.format(Locale.GERMAN, "%s%s", BuildConfig.GIT_HASH, (BuildConfig.GIT_ISDIRTY ? "-dirty" : "")));
        TextView serverIdView = (TextView) findViewById(R.id.server_id);
        serverIdView.setText(getEndpointName());

        mEUPlatformLinkView = findViewById(R.id.imprint_eu_platform_link);
        // The URL is read once here and captured by the click listener, so each tap opens the same
        // string.
        final String eUPlatformURL = getResources().getString(R.string.IMPRINT_EU_PLATFORM_LINK);
        mEUPlatformLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                uiActions.openUrlInBrowser(eUPlatformURL);
            }
        });

        TextView debugUUIDView = (TextView) findViewById(R.id.dev_id);
        // Concatenating with "" turns a null UUID into the text "null" instead of passing null to
        // setText.
        debugUUIDView.setText("" + AppUtils.getUUID(this));
    }

    /**
     * Keeps only the text between the first and last dot, so "a.b.c" gives "b". With one dot,
     * start is one past end and the string is returned whole. With no dot, start is 0 and the
     * string is also returned whole. With "a..b", start equals end and the result is empty. A null
     * endpoint is returned as null.
     */
    private String getEndpointName() {
        String endpointString = getRemoteAPI().getEndpointString();

        if (endpointString != null) {

            int start = endpointString.indexOf('.') + 1;
            int end = endpointString.lastIndexOf('.');

            if (start > 0 && end >= start) {
                endpointString = endpointString.substring(start, end);
            }
        }
        return endpointString;
    }


    @Override
    public void updateUI() {
        super.updateUI();

        // mAppVersionView is only set in initUI, so until then this update is skipped.
        if (mAppVersionView != null) {
            String endpointName = getEndpointName();
            List<String> appVersionLabes = new ArrayList<>();
            // substring(0, 5) needs a git hash of at least five characters or it throws. The four
            // labels are in a fixed order: version with short hash, build type, build time,
            // endpoint name.
            appVersionLabes.add("2.0.9 (153-" + BuildConfig.GIT_HASH.substring(0, 5) + (BuildConfig.GIT_ISDIRTY ? "-DIRTY" : "") + ")");
            appVersionLabes.add("release");
            appVersionLabes.add(BuildConfig.BUILD_TIME.toString());
            appVersionLabes.add(endpointName);

            mAppVersionView.setLabel(appVersionLabes);
        }

    }


    //
    //  Handle Events
    //
    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        // The sender check ignores events raised by other application instances.
        if (event.isSender(getMyApplication()))
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(getRemoteAPI()))
            getStateActions().onUserDidLogout(event);
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI()))
            getStateActions().onUserDidLogin(event);
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event != null && event.isSender(getRemoteAPI()))
            getStateActions().onUserDidUpdate(event);
    }


    public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        // Only the event's error code is passed on, not the event itself.
        if (event != null && event.isSender(getRemoteAPI()))
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
    }

}
