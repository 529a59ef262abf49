/*
 * Turns each SearchHit into a list row, inflating the searchhit layout or reusing a recycled row.
 * getView fills the parent and market names. It then either builds one back/lay price line per
 * SearchHitItem or, when prices are not shown, joins the item strings into one text block. Last,
 * it sets the sport icon from the top classifier handle. Price buttons call back into the hosting
 * MainActivity through navigateToPrice, so the adapter's context must be that activity.
 */
package com.evvazo.android.betdaqplus.Classes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvazo.android.betdaqplus.MainActivity;
import com.evvazo.android.betdaqplus.R;

import java.util.List;

public class SearchHitAdapter extends ArrayAdapter<SearchHit>{
    public SearchHitAdapter(Context context, List<SearchHit> objects) {
        // Passing 0 as the resource id works because getView is overridden and inflates its own
        // layouts rather than relying on ArrayAdapter's default text view.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // Reuses the recycled row when the list supplies one, so everything set below has to be
        // reassigned per row; this is why child views are cleared and visibilities set again.
        if (convertView == null) {
            result = LayoutInflater.from(getContext()).inflate(R.layout.searchhit, null);
        } else {
            result = convertView;
        }
        // Assumes the row layout's root has a background; getBackground would return null
        // otherwise and this call would throw.
        result.getBackground().setDither(true);

        TextView parentNameTextView = (TextView) result.findViewById(R.id.parent_name);
        final TextView marketNameTextView = (TextView) result.findViewById(R.id.market_name);
        final TextView hitStringsTextView = (TextView) result.findViewById(R.id.hit_string);
        ImageView photo = (ImageView) result.findViewById(R.id.sport_icon);
        final LinearLayout hitItems = (LinearLayout) result.findViewById(R.id.hit_items);

        // Final because the price button listeners capture it and read its Handle when clicked,
        // long after getView returns.
        final SearchHit hit = getItem(position);
            
        parentNameTextView.setText(hit.ParentEventClassifierName);
        marketNameTextView.setText(hit.MarketName + " - " + hit.StartTime);

        // Removes item rows added when this view last showed another hit; without this a recycled
        // row would keep stale price lines.
        hitItems.removeAllViews();
        // ShowPrices chooses between clickable per-selection rows and a plain text summary of the
        // same items.
        if (hit.ShowPrices) {
            hitItems.setVisibility(View.VISIBLE);
            if (hit.IsMarket) {
                // Market rows with prices show each selection as its own child row, so the
                // combined hit string view is hidden.
                hitStringsTextView.setVisibility(View.GONE);
                marketNameTextView.setVisibility(View.VISIBLE);
                for (int i = 0; i < hit.HitItems.size(); i++) {
                    final SearchHitItem hitItem = hit.HitItems.get(i);
                    // A fresh item view is inflated for every selection on every bind; these
                    // children are not recycled.
                    View hitItemView = LayoutInflater.from(getContext()).inflate(R.layout.search_hit_item, null);
                    hitItems.addView(hitItemView);
                    
                    TextView hitStringTextView = (TextView) hitItemView.findViewById(R.id.hit_string_text);
                    hitStringTextView.setText(hitItem.HitString);

                    Button backPriceButton = (Button) hitItemView.findViewById(R.id.back_price);
                    Button layPriceButton = (Button) hitItemView.findViewById(R.id.lay_price);
                    // Unpopulated prices hide the button with INVISIBLE rather than GONE, so it
                    // still takes its space and the back and lay columns stay aligned across rows.
                    if (hitItem.PricesPopulated) {
                        backPriceButton.setVisibility(View.VISIBLE);
                        backPriceButton.setText(priceToString(hitItem.BackPrice));
                        backPriceButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // true marks a back bet; the market handle comes from the
                                    // parent hit and the selection details from this item.
                                    navigateToPrice(hit.Handle, hitItem.SelectionId, true,
                                                    hitItem.BackPrice, hitItem.HitString);
                                }
                            });
                    } else {
                        backPriceButton.setVisibility(View.INVISIBLE);
                    }

                    if (hitItem.PricesPopulated) {
                        layPriceButton.setVisibility(View.VISIBLE);
                        layPriceButton.setText(priceToString(hitItem.LayPrice));
                        layPriceButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // false marks a lay bet, passing the lay price instead of the
                                    // back price.
                                    navigateToPrice(hit.Handle, hitItem.SelectionId, false,
                                                    hitItem.LayPrice, hitItem.HitString);
                                }
                            });
                    } else {
                        layPriceButton.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Event classifier hits hide both the market name and the hit string, leaving the
                // parent name and icon.
                if (hit.IsEventClassifier) {
                    hitStringsTextView.setVisibility(View.GONE);
                    marketNameTextView.setVisibility(View.GONE);
                }
            }
        } else {
            hitItems.setVisibility(View.VISIBLE);
            if (hit.IsMarket) {
                hitStringsTextView.setVisibility(View.VISIBLE);
                marketNameTextView.setVisibility(View.VISIBLE);
                // Builds one line per selection, separated by newlines. For example, items A
                // (2.5/2.6) and B (0/0) give "A: 2.5 - 2.6" and then "B" on the next line, since
                // prices are appended only when one is above zero.
                String hitStrings = "";
                for (int i = 0; i < hit.HitItems.size(); i++) {
                    SearchHitItem hitItem = hit.HitItems.get(i);
                    if (i > 0) {
                        hitStrings = hitStrings + "\n";
                    }
                    hitStrings = hitStrings + hitItem.HitString;
                    if (hitItem.BackPrice > 0 || hitItem.LayPrice > 0) {
                        hitStrings = hitStrings + ": " + hitItem.BackPrice + " - " + hitItem.LayPrice;
                    }
                }
                hitStringsTextView.setText(hitStrings );
            } else {
                if (hit.IsEventClassifier) {
                    hitStringsTextView.setVisibility(View.GONE);
                    marketNameTextView.setVisibility(View.GONE);
                }
            }
        }
        
        // The icon is set for every kind of hit, after the text, from the top-level classifier
        // handle.
        setImage(photo, hit.TopEventClassifierHandle);
        return result;
    }

    /**
     * Formats a price for a button: 0 becomes "-", a whole value such as 3.0 prints as "3", and
     * any other value such as 2.5 keeps Double.toString's form.
     */
    private static String priceToString(double price) {
        String strPrice;
        if (price == 0) {
            strPrice = "-";
        } else {
            long priceLong = Math.round(price);
            // Comparing the rounded long with the double detects whole values, since only they
            // equal their own rounding.
            if (priceLong == price) {
                strPrice = Long.toString(priceLong);
            } else {
                strPrice = Double.toString(price);
            }
        }
        return strPrice;
    }

    private void navigateToPrice(long marketHandle, long selectionId, boolean isBack, double price, String selectionName) {
        // The cast requires the adapter's context to be a MainActivity; any other context throws
        // ClassCastException when a price button is clicked.
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.navigateToPrice(marketHandle, selectionId, isBack, price, selectionName);
    }
    
    /**
     * Icon slots that setImage hands to the resource loader, one per mapped sport plus the trophy
     * default.
     */
    private Drawable soccerImage;
    private Drawable horseRacingImage;
    private Drawable nflImage;
    private Drawable athleticsImage;
    private Drawable australianRulesImage;
    private Drawable baseballImage;
    private Drawable basketballImage;
    private Drawable boxingImage;
    private Drawable cricketImage;
    private Drawable cyclingImage;
    private Drawable dartsImage;
    private Drawable f1Image;
    private Drawable gaaImage;
    private Drawable golfImage;
    private Drawable greyhoundImage;
    private Drawable iceHockeyImage;
    private Drawable martialArtsImage;
    private Drawable poolImage;
    private Drawable rowingImage;
    private Drawable rugbyImage;
    private Drawable snookerImage;
    private Drawable specialImage;
    private Drawable tennisImage;
    private Drawable winterSportsImage;
    private Drawable chessImage;
    private Drawable politicsImage;
    private Drawable volleyballImage;
    private Drawable financialImage;
    private Drawable motorSportImage;
    private Drawable lottoImage;
    private Drawable trophyImage;
    
    // Picks the sport icon for the top-level event classifier handle; unknown handles get the trophy icon.
    private void setImage(ImageView photo, long topECHandle) {
        if (topECHandle == 100003) {
            setImage(photo, soccerImage, R.drawable.soccer);
        } else if (topECHandle == 100004) {
            setImage(photo, horseRacingImage, R.drawable.horseracing);
        } else if (topECHandle == 100014) {
            setImage(photo, nflImage, R.drawable.nfl);
        } else if (topECHandle == 100021) {
            setImage(photo, athleticsImage, R.drawable.athletics);
        } else if (topECHandle == 338839) {
            setImage(photo, australianRulesImage, R.drawable.australianrules);
        } else if (topECHandle == 100016) {
            setImage(photo, baseballImage, R.drawable.baseball);
        } else if (topECHandle == 100017) {
            setImage(photo, basketballImage, R.drawable.basketball);
        } else if (topECHandle == 100020) {
            setImage(photo, boxingImage, R.drawable.boxing);
        } else if (topECHandle == 100007) {
            setImage(photo, cricketImage, R.drawable.cricket);
        } else if (topECHandle == 100018) {
            setImage(photo, cyclingImage, R.drawable.cycling);
        } else if (topECHandle == 100019) {
            setImage(photo, dartsImage, R.drawable.darts);
        } else if (topECHandle == 100015) {
            setImage(photo, f1Image, R.drawable.f1);
        } else if (topECHandle == 100013) {
            setImage(photo, gaaImage, R.drawable.gaa);
        } else if (topECHandle == 100006) {
            setImage(photo, golfImage, R.drawable.golf);
        } else if (topECHandle == 100008) {
            setImage(photo, greyhoundImage, R.drawable.greyhound);
        } else if (topECHandle == 100032) {
            setImage(photo, iceHockeyImage, R.drawable.hockey);
        } else if (topECHandle == 700700) {
            setImage(photo, martialArtsImage, R.drawable.martialarts);
        } else if (topECHandle == 100022) {
            setImage(photo, poolImage, R.drawable.pool);
        } else if (topECHandle == 100028) {
            setImage(photo, rowingImage, R.drawable.rowing);
        } else if (topECHandle == 100009 || topECHandle == 100010) {
            setImage(photo, rugbyImage, R.drawable.rugby);
        } else if (topECHandle == 100027) {
            setImage(photo, snookerImage, R.drawable.snooker);
        } else if (topECHandle == 100035) {
            setImage(photo, specialImage, R.drawable.special);
        } else if (topECHandle == 100005) {
            setImage(photo, tennisImage, R.drawable.tennis);
        } else if (topECHandle == 232898) {
            setImage(photo, winterSportsImage, R.drawable.wintersports);
        } else if (topECHandle == 247912) {
            setImage(photo, chessImage, R.drawable.chess);
        } else if (topECHandle == 481576) {
            setImage(photo, politicsImage, R.drawable.politics);
        } else if (topECHandle == 232899) {
            setImage(photo, volleyballImage, R.drawable.volleyball);
        } else if (topECHandle == 229369) {
            setImage(photo, financialImage, R.drawable.financial);
        } else if (topECHandle == 100024) {
            setImage(photo, motorSportImage, R.drawable.motorsport);
        } else if (topECHandle == 201970) {
            setImage(photo, lottoImage, R.drawable.lotto);
        } else {
            setImage(photo, trophyImage, R.drawable.trophy);
        }
    }
    
    // Falls back to loading the drawable resource when no image is held.
    private void setImage(ImageView photo, Drawable image, int id) {
        if (image == null) {
            // Loads from the context's resources, so each bind of a row whose held image is null
            // performs a fresh resource lookup.
            image = getContext().getResources().getDrawable(id);
        }
        photo.setImageDrawable(image);
    }
}
