/*
 * Shows the tariffs the payment manager offers in a list, with the user's current tariff above it,
 * and starts a purchase when a row is tapped. A refresh runs on resume and from the reload icon:
 * updateData shows the spinner and asks the manager to update the user. The RemoteAPIDidUpdateUser
 * handler then requests tariffs, and the PaymentManagerDidUpdateTariffs handler calls updateUI.
 * updateUI copies the tariffs into mProducts, redraws the list and hides the spinner. Event
 * handlers act only on events whose sender is this activity's own manager or remote API.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.billingclient.api.SkuDetails;
import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.PaymentManager;
import de.ixvara.tinnitracks.views.CurrentUserTariffView;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;
import de.ixvara.tinnitracks.views.items.TariffView;

import java.util.List;

public class PaymentActivity extends MyActivity {
    static final String TAG = "PaymentActivity";
    /**
     * Created with the activity, so it already exists when initUI attaches it to the list.
     */
    private final MyAdapter myadapter = new MyAdapter();
    private PaymentManager mPaymentManager;
    /**
     * Null until the first updateUI; the adapter reports zero rows until then.
     */
    private List<SkuDetails> mProducts;
    private ProgressBar mProgressBar;

    private CurrentUserTariffView mUserTariff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        // Must be set before initUI and onResume, because updateData and buyProduct call it
        // directly.
        mPaymentManager = getMyApplication().getPaymentManager();

        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();

        ActionbarView actionbar = findViewById(R.id.actionbar);
        actionbar.setLabel(LanguageUtils.getLocalizedString(this, R.string.PAYMENT_TITLE));
        actionbar.setPrevIcon(R.drawable.icon_close_cyan);
        actionbar.setNextIcon(R.drawable.playlist_icon_reload);
        actionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View view) {
                finish();
            }

            @Override
            public void onNextClicked(View view) {
                updateData();
            }
        });

        mUserTariff = findViewById(R.id.current_user_tariff);
        mUserTariff.setMyAppication(getMyApplication());

        ListView lv = findViewById(R.id.tariff_list);
        lv.setAdapter(myadapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tariff under the tapped row is handed to the guarded purchase flow.
                buyProduct(myadapter.getItem(position));
            }
        });

        mProgressBar = findViewById(R.id.payment_progress);


        // note: events
        getEventController().addChildSubscriber(mUserTariff);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume state handling runs before the refresh is started.
        getStateActions().onActivityResumed();
        updateData();
    }

    private void updateData() {
        // The spinner and the request happen only when the guard runs this Runnable. Otherwise the
        // spinner stays as it was.
        getGuardActions().guardPaymentInternetAction(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                // Starts the refresh chain: a user update leads to a tariff update, which leads to
                // updateUI, which hides the spinner again.
                mPaymentManager.updateUser();
            }
        });

    }

    @Override
    public void updateUI() {
        super.updateUI();

        // The refresh is skipped while the manager is not yet assigned. The spinner is still
        // hidden below.
        if (mPaymentManager != null && myadapter != null) {
            mProducts = mPaymentManager.getTariffs();
            myadapter.notifyDataSetChanged();
        }

        // Hidden whether or not new tariffs were loaded, so each finished refresh clears the
        // spinner.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void showActivationActivity(View view) {
        getUIActions().presentActivationActivity();
    }

    private void buyProduct(final SkuDetails product) {
        getGuardActions().guardPaymentInternetAction(new Runnable() {
            @Override
            public void run() {
                mPaymentManager.buyProduct(PaymentActivity.this, product);
            }
        });
    }

    public void onEvent(PaymentManager.events.PaymentManagerDidUpdateTariffs event) {
        if (event == null) {
            return;
        }

        // Tariff updates from any other sender are ignored.
        if (event.isSender(mPaymentManager)) {
            updateUI();
        }
    }

    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        if (event.isSender(getMyApplication())) {
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogout(event);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogin(event);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event == null) {
            return;
        }

        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidUpdate(event);
            // Tariffs are reloaded after every user update. Their completion event reaches the
            // PaymentManagerDidUpdateTariffs handler above.
            mPaymentManager.updateTariffs();
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        if (event == null) {
            return;
        }

        if (event.isSender(getRemoteAPI())) {
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
        }
    }

    /**
     * Holds no list of its own and reads mProducts on every call. Replacing the field and calling
     * notifyDataSetChanged is therefore enough to redraw.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mProducts == null ? 0 : mProducts.size();
        }

        @Override
        public SkuDetails getItem(int position) {
            return (mProducts.size() >= position) ? mProducts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // A row's id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. The inflated item layout must have a
            // TariffView root for the cast below.
            if (convertView == null) {
                convertView = InflateUtils.inflateLayout(R.layout.item_tariff, PaymentActivity.this);
            }
            ((TariffView) convertView).setData(getItem(position));
            return convertView;
        }
    }

}
