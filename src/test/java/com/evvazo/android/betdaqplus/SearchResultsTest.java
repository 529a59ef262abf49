package com.evvazo.android.betdaqplus;

import com.evvazo.android.betdaqplus.Classes.SearchHit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchResultsTest extends StandInSetup {

    /**
     * Builds one hit in the form parseSearchHits reads. "h" is the handle, and "his" holds one
     * item per selection id, each with "hs" and "si".
     */
    private static JSONObject hit(long handle, long... selectionIds) throws Exception {
        JSONArray items = new JSONArray();
        for (long id : selectionIds) {
            items.put(new JSONObject().put("hs", "s" + id).put("si", id));
        }
        return new JSONObject().put("h", handle).put("his", items);
    }

    @Test
    public void onlyTheFirstFiveHitsArePriced() throws Exception {
        JSONArray hits = new JSONArray();
        // There are six hits with one selection each, ids 10 to 15. Only the first five hits add
        // their selection to the price list, so 15 is left out.
        for (int i = 0; i < 6; i++) {
            hits.put(hit(i, 10 + i));
        }
        List<SearchHit> searchHits = new ArrayList<SearchHit>();
        List<Long> selectionIds = new ArrayList<Long>();
        SearchResults.parseSearchHits(new JSONObject().put("searchHits", hits).toString(), searchHits, selectionIds);
        assertEquals(6, searchHits.size());
        assertEquals(Arrays.asList(10L, 11L, 12L, 13L, 14L), selectionIds);
    }

    @Test
    public void aPriceFillsOnlyTheItemOfItsMarketAndSelection() throws Exception {
        List<SearchHit> searchHits = new ArrayList<SearchHit>();
        SearchResults.parseSearchHits(new JSONObject().put("searchHits", new JSONArray()
                .put(hit(1, 7)).put(hit(2, 7, 8))).toString(), searchHits, new ArrayList<Long>());
        SearchResults.parsePrices(new JSONObject().put("prices", new JSONArray()
                .put(new JSONObject().put("mi", 1).put("si", 7).put("bp", 2.5).put("lp", 2.6))
                .put(new JSONObject().put("mi", 2).put("si", 9).put("bp", 4).put("lp", 5))).toString(), searchHits);
        assertTrue(searchHits.get(0).HitItems.get(0).PricesPopulated);
        assertEquals(2.6, searchHits.get(0).HitItems.get(0).LayPrice, 0);
        assertFalse(searchHits.get(1).HitItems.get(0).PricesPopulated);
        assertFalse(searchHits.get(1).HitItems.get(1).PricesPopulated);
    }
}
