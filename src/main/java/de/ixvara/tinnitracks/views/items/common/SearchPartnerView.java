/*
 * Search result row for a partner that adds a type icon to the base label and sublabel. setPartner
 * stores the type, builds both texts and calls update, which this class extends with the icon
 * choice.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIPartner;

public class SearchPartnerView extends BaseSearchView {

    private static final String TAG = "PartnerView";

    private APIPartner.APIPartnerType mType;
    private ImageView mIconView;

    public SearchPartnerView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public SearchPartnerView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    /**
     * This private init runs after the base class's own init and binds only the icon view.
     */
    private void init(Context context) {
        mIconView = (ImageView) findViewById(R.id.icon);
    }

    @Override
    protected void update() {
        super.update();

        if (mIconView!=null) {
            // mType has to be set by setPartner before update runs. Psychologists and doctors
            // share one icon, and every other type gets the second icon.
            switch (mType) {
                case PSYCHOLOGIST:
                case DOCTOR:
                    mIconView.setImageResource(R.drawable.searchlist_icon_hno);
                    break;
                default:
                    mIconView.setImageResource(R.drawable.searchlist_icon_hga);
                    break;
            }
        }
    }

    public void setPartner(final APIPartner partner) {
        mType = partner.getPartnerType();
        String partnerName = partner.getCompanyName();
        // The info text is the city, a spaced hyphen, then the street and house number, for
        // example "City - Street 5".
        String info = partner.getCity() +" - "+ partner.getStreet() + " "+partner.getHouseNumber();


        setLabel(partnerName);
        setSublabel(info);
        update();
    }
}
