/*
 * Row for a purchasable product that shows the SkuDetails title in a single text view. setData
 * stores the product and updates the view at once.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import de.ixvara.tinnitracks.R;

public class PaymentProductView extends RelativeLayout {

    private static final String TAG = "PaymentProductView";


    private SkuDetails mProduct;
    private TextView mNameView;

    public PaymentProductView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public PaymentProductView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    private void init(Context context) {
        mNameView = (TextView) findViewById(R.id.name);
    }

    /**
     * A null product writes null and so clears the name. Nothing is written until the name view
     * has been bound in onFinishInflate.
     */
    protected void update() {
        if (mNameView!=null) {
            String name = null;
            if (mProduct!=null) {
                name = mProduct.getTitle();
            }

            mNameView.setText(name);
        }
    }

    /**
     * A product set before inflation is stored but shows only when setData or update runs again.
     */
    public void setData(SkuDetails product) {
        mProduct = product;
        update();
    }

}
