package com.evvazo.android.betdaqplus.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evvazo.android.betdaqplus.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInSetup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchHitAdapterTest extends StandInSetup {

    /**
     * This builds a market hit with prices shown and a single item carrying the given back and lay
     * prices.
     */
    private static SearchHit market(long topHandle, boolean priced, double back, double lay) {
        SearchHit hit = new SearchHit();
        hit.IsMarket = true;
        hit.ShowPrices = true;
        hit.TopEventClassifierHandle = topHandle;
        SearchHitItem item = new SearchHitItem();
        item.PricesPopulated = priced;
        item.BackPrice = back;
        item.LayPrice = lay;
        hit.HitItems.add(item);
        return hit;
    }

    @Test
    public void pricesReadWholeDecimalOrDashAndIconsFollowTheSport() {
        SearchHitAdapter adapter = new SearchHitAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                market(100003, true, 3.0, 0), market(100005, true, 2.5, 2.52), market(999999, false, 2.5, 2.6)));
        int[] icons = {R.drawable.soccer, R.drawable.tennis, R.drawable.trophy};
        // Only the two priced rows have expected texts. A whole 3.0 reads "3" and 2.5 stays "2.5".
        String[][] prices = {{"3", "-"}, {"2.5", "2.52"}};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, null);
            ImageView icon = (ImageView) row.findViewById(R.id.sport_icon);
            // This compares the resource the drawable was created from, not the bitmap.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            View item = ((ViewGroup) row.findViewById(R.id.hit_items)).getChildAt(0);
            Button back = (Button) item.findViewById(R.id.back_price);
            Button lay = (Button) item.findViewById(R.id.lay_price);
            if (i < 2) {
                assertEquals(prices[i][0], back.getText().toString());
                assertEquals(prices[i][1], lay.getText().toString());
            } else {
                // Unpriced items keep their space but hide both buttons.
                assertEquals(View.INVISIBLE, back.getVisibility());
                assertEquals(View.INVISIBLE, lay.getVisibility());
            }
        }
    }
}
