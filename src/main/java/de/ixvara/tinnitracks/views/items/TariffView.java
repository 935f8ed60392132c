/*
 * Displays one billing product in a list row. setData stores a SkuDetails and at once writes its
 * title and price into two child text views, which are looked up after the layout has been
 * inflated.
 */
package de.ixvara.tinnitracks.views.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import de.ixvara.tinnitracks.R;

public class TariffView extends RelativeLayout {

    /**
     * These views are bound in onFinishInflate. They stay null before that, or if the layout lacks
     * those ids, and updateUI then skips them.
     */
    private TextView mTariffNameView, mTariffPriceView;
    private SkuDetails mData;

    public TariffView(Context context) {
        super(context);
        onFinishConstruct(context);
    }

    public TariffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onFinishConstruct(context);
    }

    public TariffView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        onFinishConstruct(context);
    }

    private void onFinishConstruct(Context context) {
        init(context);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTariffNameView = (TextView) findViewById(R.id.tariff_name);
        mTariffPriceView = (TextView) findViewById(R.id.tariff_price);
        init(getContext());
    }

    private void init(Context context) {

    }

    /**
     * A null product clears both labels instead of keeping old text, so a reused row does not show
     * an earlier tariff.
     */
    public void updateUI() {
        if (mTariffNameView!=null) {
            String text = null;
            if (mData!=null) {
                text = mData.getTitle();
            }
            mTariffNameView.setText(text);
        }

        if (mTariffPriceView!=null) {
            String text = null;
            if (mData!=null) {
                text = mData.getPrice();
            }
            mTariffPriceView.setText(text);
        }
    }

    /**
     * Data set before inflation is stored but appears only when updateUI runs again.
     */
    public void setData(SkuDetails data) {
        mData = data;
        updateUI();
    }

}
