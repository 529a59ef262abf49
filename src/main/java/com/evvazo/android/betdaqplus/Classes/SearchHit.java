/*
 * Holds one search result for display: a market or event classifier hit with its names, start
 * time, icon handle and matching selections, whose list the constructor starts empty.
 */
package com.evvazo.android.betdaqplus.Classes;

import java.util.ArrayList;
import java.util.List;

public class SearchHit {
    public long Handle;
    public long TopEventClassifierHandle;
    public int Order;
    public String HitStrings;
    public List<SearchHitItem> HitItems;
    public boolean IsMarket;
    public boolean IsEventClassifier;
    public String ParentEventClassifierName;
    public String MarketName;
    public String TopEventClassifierName;
    public String StartTime;
    public boolean ShowPrices;

    public SearchHit() {
        HitItems = new ArrayList<SearchHitItem>();
    }
}
