/*
 * Builds the promo rows in code inside a vertical LinearLayout. There is one row per entry of
 * promoTitles, each inflated from view_credits_promo_page with its image and title filled in.
 * setShowImages must be called before onCreateView to affect the rows.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.taboo.app.R;

/**
 * What VIP gives, one row per feature; shown above the VIP offers. Without images the rows are
 * text only.
 */
public class VipPromoFragment extends Fragment {

    private boolean showImages = true;

    /**
     * Matches promoTitles by index, so it must be at least as long, because the loop runs over the
     * titles.
     */
    private final int promoImages[] = {
            R.drawable.ic_vip_promo_1, R.drawable.ic_vip_promo_2, R.drawable.ic_vip_promo_3
    };

    private final int promoTitles[] = {
            R.string.str_vip_promo_title_1, R.string.str_vip_promo_title_2, R.string.str_vip_promo_title_3
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < promoTitles.length; i++) {
            // Inflated against root without attaching, so the row gets LinearLayout layout params;
            // addView attaches it.
            View row = inflater.inflate(R.layout.view_credits_promo_page, root, false);
            ImageView image = (ImageView) row.findViewById(R.id.vip_promo_img);
            if (showImages) {
                image.setImageResource(promoImages[i]);
            } else {
                // GONE rather than INVISIBLE, so text-only rows don't keep the image's space.
                image.setVisibility(View.GONE);
            }
            ((TextView) row.findViewById(R.id.vip_promo_title)).setText(promoTitles[i]);
            root.addView(row);
        }
        return root;
    }

    public void setShowImages(boolean show) {
        this.showImages = show;
    }
}
