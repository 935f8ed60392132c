/*
 * Shows a payment reminder for paying customers whose tariff reminder date is three or fewer whole
 * days away, or already past. setUser stores the user and calls updateUI, which uses
 * shouldShowForUser for visibility and getText to choose the today, tomorrow or n-days message.
 * Both count calendar days from the current local date through daysLeftUntilExpiration, which
 * floors the result at zero. The text view is created in code or, after inflation, replaced by the
 * layout's child found by id.
 */
package de.ixvara.tinnitracks.views.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserAbilities;
import de.ixvara.tinnitracks.models.remote.APIUserTariff;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class PaymentReminderBannerView extends RelativeLayout {

    private TextView mTariffInfoTextView;

    private APIUser mUser;

    public PaymentReminderBannerView(Context context) {
        super(context);
        onFinishConstruct(context);
    }

    public PaymentReminderBannerView(Context context, AttributeSet attr) {
        super(context, attr);
        onFinishConstruct(context);
    }

    public PaymentReminderBannerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        onFinishConstruct(context);
    }

    private void onFinishConstruct(Context context) {
        {
            mTariffInfoTextView = new TextView(context);

            addView(mTariffInfoTextView);
        }

        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        {
            // The constructor already added its own TextView; this switches the reference to the
            // inflated one.
            mTariffInfoTextView = (TextView) findViewById(R.id.tariff_info);
        }

        init(getContext());
    }

    public void setUser(APIUser user) {
        mUser = user;

        updateUI();
    }

    private void init(Context context) {

    }

    private String getText(APIUser user) {
        if(user != null) {
            APIUserTariff tariff = user.getTariff();
            if(tariff != null) {
                int daysLeft = daysLeftUntilExpiration(tariff.getReminderExpiresAt());
                // Past dates are floored to 0 by daysLeftUntilExpiration, so an expired reminder
                // also reads as today.
                if(daysLeft == 0) {
                    return LanguageUtils.getLocalizedString(getContext(), R.string.PAYMENT_REMINDER_INFO_TODAY);
                }
                else if(daysLeft == 1) {
                    return LanguageUtils.getLocalizedString(getContext(), R.string.PAYMENT_REMINDER_INFO_TOMORROW);
                }
                else {
                    Map<String, String> params = new HashMap<>();
                    // Fills the NUM placeholder, e.g. 3 days left gives the days string with 3.
                    params.put("NUM", ""+daysLeft);
                    return LanguageUtils.getLocalizedString(getContext(), R.string.PAYMENT_REMINDER_INFO_DAYS, params);
                }
            }
        }
        return null;
    }

    public void updateUI() {
        if(shouldShowForUser(mUser)) {
            // Without a text view the banner is still made visible, just with no text set.
            if (mTariffInfoTextView != null)
                mTariffInfoTextView.setText( getText( mUser ) );
            setVisibility( VISIBLE );
        }
        else {
            setVisibility(GONE);
        }
    }

    private int daysLeftUntilExpiration(DateTime date) {
        if(date!=null) {
            // Comparing LocalDates ignores the time of day: now Monday 23:00 and expiry Tuesday
            // 01:00 give 1; expiry last Friday gives a negative count, clamped to 0.
            return Math.max(0, Days.daysBetween(DateTime.now().toLocalDate(), date.toLocalDate()).getDays());
        }
        // A missing date counts as 0 days, but shouldShowForUser calls this only with a non-null
        // date.
        return 0;
    }

    /**
     * should show if user is a paying customer and expires in 3 or less days
     */
    private boolean shouldShowForUser(APIUser user) {
        boolean canUpload = false;
        if(user != null) { //make sure there is a user
            APIUserTariff tariff = user.getTariff();
            APIUserAbilities abilities = user.getAbilities();
            if(tariff != null && abilities != null && abilities.isPayingCustomer()) {

                DateTime date = tariff.getReminderExpiresAt();
                if(date!=null) {
                    int daysLeft = daysLeftUntilExpiration(date);
                    // E.g. 3 days left shows the banner, 4 hides it, and a past date (0) shows it.
                    canUpload = daysLeft <= 3;
                }
            }
        }
        return canUpload;
    }
}
