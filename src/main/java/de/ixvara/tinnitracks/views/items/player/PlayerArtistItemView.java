/*
 * Artist row for the player screens that keeps the base artist view's behaviour unchanged and adds
 * only the constructors used for layout inflation.
 */
package de.ixvara.tinnitracks.views.items.player;

import android.content.Context;
import android.util.AttributeSet;

import de.ixvara.tinnitracks.views.items.base.BaseArtistView;

public class PlayerArtistItemView extends BaseArtistView {

    public PlayerArtistItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerArtistItemView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    }

}
