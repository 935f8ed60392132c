/*
 * A left-side drawer menu. After inflation it wires six SidebarView entries with localized text,
 * an icon and a click handler. Most handlers ask the activity's UI actions to present a screen and
 * then close the drawer. A partner branding area (label, logo, link text) is filled from the
 * remote user's branding in updateUI, which setMyApplication triggers. setActivity must come
 * before the first click on any entry other than MY MUSIC, because those handlers use mActivity
 * without a null check. open and close quietly do nothing until setDrawerLayout has been called.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.views.ImageView;

import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserBranding;
import de.ixvara.tinnitracks.views.items.common.SidebarView;

import java.net.URL;

public class BurgerMenuView extends RelativeLayout {


    /**
     * Set by setDrawerLayout; while it is null, open and close have no effect.
     */
    private DrawerLayout mDrawerLayout;
    private TextView mPartnerLabel;
    private ImageView mPartnerLogo;
    private TextView mPartnerUrl;
    /**
     * Used by every entry handler except MY MUSIC, and by the partner link listener, with no null
     * check in any of them.
     */
    private MyActivity mActivity;
    /**
     * Source of the remote user and branding; while it is null, updateUI leaves the branding views
     * untouched.
     */
    private MyApplication myApplication;
    /**
     * Unlike the other entries, this one is kept in a field so that hideCounseling can reach it
     * later.
     */
    private SidebarView mMenueCounseling;


    public BurgerMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BurgerMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Children exist only once inflation has finished, so init is called from here and not from
     * the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    /**
     * Each lookup casts to the expected type; a layout without one of these ids yields null, and
     * the very next call on that entry throws.
     */
    private void init(Context context) {
        // MY MUSIC
        SidebarView testItem1 = (SidebarView) findViewById(R.id.menue_music);
        testItem1.setText(LanguageUtils.getLocalizedString(context, R.string.MENU_MY_MUSIC));
        testItem1.setIcon(R.drawable.sidebar_icon_playlist);
        // MY MUSIC opens no screen; it only closes the drawer.
        testItem1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // STATISTIC
        SidebarView testItem2 = (SidebarView) findViewById(R.id.menue_statistic);
        testItem2.setText(LanguageUtils.getLocalizedString(context, R.string.MENU_STATISTICS));
        testItem2.setIcon(R.drawable.sidebar_icon_statistic);
        testItem2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is presented first and the drawer is closed afterwards, so the
                // activity never sees an unclosed menu and an absent screen.
                mActivity.getUIActions().presentStatisticActivity();
                close();
            }
        });

        // PAYMENT
        SidebarView testItem3 = (SidebarView) findViewById(R.id.menue_payment);
        testItem3.setText(LanguageUtils.getLocalizedString(context, R.string.MENU_PAYMENT));
        testItem3.setIcon(R.drawable.icon_tariff_cyan);
        testItem3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getUIActions().presentPaymentActivity();
                close();
            }
        });

        // SETTINGS
        SidebarView testItem4 = (SidebarView) findViewById(R.id.menue_settings);
        testItem4.setText(LanguageUtils.getLocalizedString(context, R.string.MENU_SETTINGS));
        testItem4.setIcon(R.drawable.icon_settings_cyan);
        testItem4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getUIActions().presentSettingsActivity();
                close();
            }
        });

        SidebarView testItem5 = (SidebarView) findViewById(R.id.menue_informations);
        testItem5.setText(LanguageUtils.getLocalizedString(context, R.string.MENU_HELP));
        testItem5.setIcon(R.drawable.icon_info_cyan);
        testItem5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getUIActions().presentInformationsActivity();
                close();
            }
        });

        mMenueCounseling = (SidebarView) findViewById(R.id.menue_counseling);
        mMenueCounseling.setText(LanguageUtils.getLocalizedString(context, R.string.MENU_COUNSELING));
        mMenueCounseling.setIcon(R.drawable.icon_counseling_menu);
        mMenueCounseling.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getUIActions().presentCounselingActivity();
                close();
            }
        });

        mPartnerLabel = (TextView) findViewById(R.id.branding_label);
        mPartnerUrl = (TextView) findViewById(R.id.branding_link);
        // Logo views are configured once here; updateUI later only swaps their content and
        // visibility.
        mPartnerLogo = (ImageView) findViewById(R.id.branding_logo);
        mPartnerLogo.setImageScaleMode(ScaleMode.ASPECT_FIT);
        mPartnerLogo.setImageAlignment(Alignment.CENTER);


    }

    /**
     * Call this only after inflation: once a user exists, updateUI touches the branding views,
     * which are assigned only in onFinishInflate.
     */
    public void setMyApplication(MyApplication myApplication) {
        this.myApplication = myApplication;
        updateUI();
    }

    /**
     * Nested checks mean that a missing application, API or user leaves the branding views exactly
     * as they were. Only a present user resets and refills them.
     */
    public void updateUI() {
        final MyApplication myApplication = this.myApplication;
        if (myApplication != null) {
            final RemoteAPI remoteAPI = myApplication.getRemoteAPI();
            if (remoteAPI != null) {
                final APIUser user = remoteAPI.getUser();
                if (user != null) {
                    final APIUserBranding branding = user.getBranding();
                    // Label, logo and link text are hidden and their listeners cleared first so
                    // that branding from an earlier call does not stay visible or clickable. Each
                    // one is shown again only if its value is present.
                    mPartnerLabel.setVisibility(View.GONE);
                    mPartnerLogo.setVisibility(View.GONE);
                    mPartnerUrl.setVisibility(View.GONE);
                    mPartnerLogo.setOnClickListener(null);
                    mPartnerLabel.setOnClickListener(null);
                    mPartnerUrl.setOnClickListener(null);
                    // When branding is null, the reset above leaves all three views hidden and not
                    // clickable.
                    if (branding != null) {
                        URL menuImageUrl = branding.getMenuImageUrl();
                        if (menuImageUrl!= null) {
                            mPartnerLogo.loadImage(new Resource(menuImageUrl));
                            // The background color is applied only together with a logo URL; with
                            // no URL, the logo stays hidden and keeps its old color.
                            mPartnerLogo.setBackgroundColor(branding.getMenuImageBGColor());
                            mPartnerLogo.setVisibility(View.VISIBLE);
                        }
                        String menuImageTitle = branding.getMenuImageTitle();
                        if (menuImageTitle != null) {
                            mPartnerLabel.setText(menuImageTitle);
                            mPartnerLabel.setVisibility(View.VISIBLE);
                        }
                        // One listener is shared by logo, label and link text, so tapping any
                        // visible one opens the same page. It is attached even to views that stay
                        // hidden.
                        if (branding.getMenuBottomUrl() != null) {
                            OnClickListener onClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The URL is read again from the captured branding object at
                                    // click time, not when the listener was created.
                                    mActivity.getUIActions().openUrlInBrowser(branding.getMenuBottomUrl().toString());
                                }
                            };
                            mPartnerLogo.setOnClickListener(onClickListener);
                            mPartnerLabel.setOnClickListener(onClickListener);
                            mPartnerUrl.setOnClickListener(onClickListener);
                        }
                        // The link text is shown independently of the URL. Text without a URL is
                        // visible but does nothing when tapped, because the listeners were cleared
                        // above.
                        if (branding.getMenuBottomText() != null) {
                            mPartnerUrl.setText(branding.getMenuBottomText());
                            mPartnerUrl.setVisibility(View.VISIBLE);
                        }

                    }

                }
            }
        }
    }

    public void setActivity(MyActivity activity) {
        this.mActivity = activity;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.mDrawerLayout = drawerLayout;
    }

    /**
     * Both open and close act on the left-edge drawer of the stored DrawerLayout.
     */
    public void close() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void open() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Requires inflation; before onFinishInflate the field is null and this call throws.
     */
    public void hideCounseling() {
        mMenueCounseling.setVisibility(View.GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
