/*
 * Holds one matched selection of a hit, with its back and lay prices.
 */
package com.evvazo.android.betdaqplus.Classes;

public class SearchHitItem {
    public long SelectionId;
    public String HitString;
    public double BackPrice;
    public double LayPrice;
    public boolean PricesPopulated;
}
