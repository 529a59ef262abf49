/*
 * Turns a search response's JSON into SearchHit objects, then fills in their back and lay prices
 * from a second JSON response. parseSearchHits appends hits to the caller's list and gathers
 * selection ids from the first five hits. parsePrices matches each price to those hits by market
 * handle and selection id, so it needs the list parseSearchHits filled. Both methods log any parse
 * error and stop, keeping whatever was already added.
 */
package com.evvazo.android.betdaqplus;

import android.util.Log;

import com.evvazo.android.betdaqplus.Classes.Dynamics;
import com.evvazo.android.betdaqplus.Classes.SearchHit;
import com.evvazo.android.betdaqplus.Classes.SearchHitItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResults {
	
	static final int numberOfItemsToPrice = 5;		// the number of items at the start for which we'll get prices
	
	public static void parseSearchHits(String jsonSearchHits, List<SearchHit> searchHits, List<Long> selectionIds)
	{
		try 
		{
			if(jsonSearchHits!=null)
			{
				JSONObject json = new JSONObject(jsonSearchHits);
				JSONArray jsonArr = json.getJSONArray("searchHits");					
				for(int x=0; x < jsonArr.length(); x++) 
				{						
					JSONObject jsonSearchHit = jsonArr.getJSONObject(x);
					SearchHit searchHit = new SearchHit();
					
					// Order keeps the hit's index in the response array.
					searchHit.Order = x;
					if(jsonSearchHit.has("h")) {searchHit.Handle = jsonSearchHit.getLong("h");}
					if(jsonSearchHit.has("st")) {searchHit.StartTime = jsonSearchHit.getString("st");}
					if(jsonSearchHit.has("pn")) {searchHit.ParentEventClassifierName = jsonSearchHit.getString("pn");}
					if(jsonSearchHit.has("tn")) {searchHit.TopEventClassifierName = jsonSearchHit.getString("tn");}
					if(jsonSearchHit.has("th")) {searchHit.TopEventClassifierHandle = jsonSearchHit.getLong("th");}	
					if(jsonSearchHit.has("im")) {searchHit.IsMarket = jsonSearchHit.getBoolean("im");}	
					if(jsonSearchHit.has("iec")) {searchHit.IsEventClassifier = jsonSearchHit.getBoolean("iec");}	
					if(jsonSearchHit.has("mn")) {searchHit.MarketName = jsonSearchHit.getString("mn");}	
					if(jsonSearchHit.has("sp")) {searchHit.ShowPrices = jsonSearchHit.getBoolean("sp");}	
					
					// Starts empty so the appends below build on a string, and a hit without "his"
					// keeps an empty string.
					searchHit.HitStrings = "";
					if(jsonSearchHit.has("his"))
					{
						JSONArray jsonHitItems = jsonSearchHit.getJSONArray("his");	
						for(int i=0; i<jsonHitItems.length(); i++)
						{
							SearchHitItem hitItem = new SearchHitItem();
							JSONObject jsonHit = jsonHitItems.getJSONObject(i);
							if(jsonHit.has("hs")) {hitItem.HitString = jsonHit.getString("hs");}
							if(jsonHit.has("si")) {hitItem.SelectionId = jsonHit.getLong("si");}
							searchHit.HitItems.add(hitItem);
							
							// Only hits at indexes 0 to 4 supply ids for pricing; a hit at index 5
							// adds none, and one at index 2 with three items adds three ids.
							if(x < numberOfItemsToPrice)
							{
								selectionIds.add(hitItem.SelectionId);
							}
							
							// build a single string containing all of the selections
							if(i > 0)
							{
								// The newline goes between items only, so items "A" and "B" give
								// "A\nB".
								searchHit.HitStrings +="\n";
							}
							
							searchHit.HitStrings += hitItem.HitString;			
						}								
					}
	
					// A hit is added only after all its items are parsed, so an exception part-way
					// through drops that hit and every later one.
					searchHits.add(searchHit);
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("parseSearchHits", e.toString());	
		}
	}
	
	public static void parsePrices(String jsonPrices, List<SearchHit> searchHits)
	{
		try 
		{
			if(jsonPrices!=null)
			{
				JSONObject json = new JSONObject(jsonPrices);
				JSONArray jsonArr = json.getJSONArray("prices");					
				for(int x=0; x < jsonArr.length(); x++)
				{						
					JSONObject jsonPrice = jsonArr.getJSONObject(x);
					
					// Missing fields stay 0, so a price without "mi" matches only hits whose
					// Handle is 0.
					long SelectionId = 0;
					long MarketId = 0;
					double BackPrice = 0;
					double LayPrice = 0;
					if(jsonPrice.has("si")) {SelectionId = jsonPrice.getLong("si");}
					if(jsonPrice.has("mi")) {MarketId = jsonPrice.getLong("mi");}	
					if(jsonPrice.has("bp")) {BackPrice = jsonPrice.getDouble("bp");}
					if(jsonPrice.has("lp")) {LayPrice = jsonPrice.getDouble("lp");}	
					
					// find the item in the search hit list and update the price
					for(SearchHit searchHit : searchHits) 
					{
						// Every matching item in every hit with this handle is updated, duplicates
						// included.
						if(searchHit.Handle == MarketId)
						{
							for(SearchHitItem searchHitItem : searchHit.HitItems)
							{
								if(searchHitItem.SelectionId == SelectionId)
								{
									searchHitItem.BackPrice = BackPrice;
									searchHitItem.LayPrice = LayPrice;

									searchHitItem.PricesPopulated = true;
								}
							}
						}
					}					
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("parsePrices", e.toString());	
		}
	}
	
	
	public static class SimpleDynamics extends Dynamics {
	    private float mFrictionFactor;
	    private float mSnapToFactor;

	    public SimpleDynamics(float frictionFactor, float snapToFactor) {
	        mFrictionFactor = frictionFactor;
	        mSnapToFactor = snapToFactor;
	    }

	    @Override
	    protected void onUpdate(int dt) {
	        // Each step adds the distance to the limit, scaled by the snap factor, to the
	        // velocity. It then moves the position by velocity times dt milliseconds and damps the
	        // velocity. For example, velocity 500 and dt 20 move the position by 10, and friction
	        // 0.9 then leaves 450.
	        mVelocity += getDistanceToLimit() * mSnapToFactor;
	        mPosition += mVelocity * dt / 1000;
	        mVelocity *= mFrictionFactor;
	    }
	}	
}
