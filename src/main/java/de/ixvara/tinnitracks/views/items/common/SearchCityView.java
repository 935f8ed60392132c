/*
 * Search result row for a city. setItem builds the label and sublabel from an APICity and
 * refreshes the row through the base class.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;

import de.ixvara.tinnitracks.models.remote.APICity;

public class SearchCityView extends BaseSearchView {

    private static final String TAG = "SearchView";


    public SearchCityView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public SearchCityView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setItem(APICity city) {
        String cityName = city.getName();
        // The sublabel joins the state code, postal code and state with hyphens, then adds the
        // area after a comma. Any null part appears as the text null.
        String info = city.getStateCode() + "-" + city.getPostalCode() + "-" + city.getState() + ", " + city.getArea();

        setLabel(cityName);
        setSublabel(info);
        update();
    }
}
