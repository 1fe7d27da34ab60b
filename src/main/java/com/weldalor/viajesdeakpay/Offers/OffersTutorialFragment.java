/*
 * Renders one tutorial page from a PageStrategy passed in its arguments: up to three text rows,
 * each with a leading icon, plus an optional arrow. Each strategy constant supplies parallel lists
 * of drawable and string resource ids, and onCreateView fills the rows in order, stopping when the
 * texts run out. Strategies implement Parcelable so they can be stored in the argument Bundle.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.R;

import java.util.ArrayList;
import java.util.List;

public class OffersTutorialFragment extends Fragment {

    /**
     * Stores the strategy under STRATEGY; onCreateView reads it back with the same key.
     */
    public static OffersTutorialFragment newInstance(PageStrategy strategy) {
        Bundle args = new Bundle();
        args.putParcelable(STRATEGY, strategy);
        OffersTutorialFragment fragment = new OffersTutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static final String STRATEGY = "STRATEGY";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.offers_tutorial_fragment, container, false);

        View thirdSpace = v.findViewById(R.id.offers_tutorial_fragment_thirth_space);
        TextView thirdtv = (TextView)v.findViewById(R.id.offers_tutorial_fragment_thirth_tv);
        TextView secondtv = (TextView)v.findViewById(R.id.offers_tutorial_fragment_second_tv);
        TextView firsttv = (TextView)v.findViewById(R.id.offers_tutorial_fragment_first_tv);

        ImageView arrow = (ImageView)v.findViewById(R.id.offers_tutorial_fragment_arrow);

        PageStrategy strategy = getArguments().getParcelable(STRATEGY);

        // INVISIBLE rather than GONE keeps the arrow's space, so the rows stay in the same place
        // on every page.
        if(!strategy.showArrow()) {
            arrow.setVisibility(View.INVISIBLE);
        }

        // Rows are filled only as far as the texts list reaches, and icons are read at the same
        // index, so getIcons needs at least as many entries as getTexts. Example: FIRST_PAGE has
        // two texts, so rows one and two are set and the third space is hidden; FINISH_PAGE has
        // none, so the layout's defaults remain.
        if(strategy.getTexts().size() > 0) {
            firsttv.setText(strategy.getTexts().get(0));
            firsttv.setCompoundDrawablesWithIntrinsicBounds(strategy.getIcons().get(0), 0, 0, 0);
            if(strategy.getTexts().size() > 1) {
                secondtv.setText(strategy.getTexts().get(1));
                secondtv.setCompoundDrawablesWithIntrinsicBounds(strategy.getIcons().get(1), 0, 0, 0);
                if(strategy.getTexts().size() > 2) {
                    thirdtv.setText(strategy.getTexts().get(2));
                    thirdtv.setCompoundDrawablesWithIntrinsicBounds(strategy.getIcons().get(2), 0, 0, 0);
                }
                else{
                    // The third space is hidden only when there are exactly two texts; with a
                    // single text this branch is not reached and it stays visible.
                    thirdSpace.setVisibility(View.GONE);
                }
            }
        }

        return v;
    }

    /**
     * Both lists hold resource ids: index i of getIcons is the icon for the text at index i of
     * getTexts.
     */
    interface PageStrategy extends Parcelable{
        List<Integer> getIcons();
        List<Integer> getTexts();
        boolean showArrow();
    }

    /**
     * Two rows with matching icons and no arrow.
     */
    public static final PageStrategy FIRST_PAGE = new PageStrategy() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public List<Integer> getIcons() {
            // Each call builds a new list through an anonymous subclass's initializer, so callers
            // get fresh lists and changes to one do not reach later calls.
            return new ArrayList<Integer>(){
                {
                    add(R.drawable.dedo_slide);
                    add(R.drawable.dobleclick);
                }
            };
        }

        @Override
        public List<Integer> getTexts() {
            return new ArrayList<Integer>(){
                {
                    add(R.string.offers_tutorial_page_1_text_1);
                    add(R.string.offers_tutorial_page_1_text_2);
                }
            };
        }

        @Override
        public boolean showArrow() {
            return false;
        }
    };

    /**
     * The only strategy with three rows, which fills the third text view, and the only one that
     * shows the arrow.
     */
    public static final PageStrategy SECOND_PAGE = new PageStrategy() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public List<Integer> getIcons() {
            return new ArrayList<Integer>(){
                {
                    add(R.drawable.contacto_tutorial);
                    add(R.drawable.corazon_tutorial);
                    add(R.drawable.compartir_tutorial);
                }
            };
        }

        @Override
        public List<Integer> getTexts() {
            return new ArrayList<Integer>(){
                {
                    add(R.string.offers_tutorial_page_2_text_1);
                    add(R.string.offers_tutorial_page_2_text_2);
                    add(R.string.offers_tutorial_page_2_text_3);
                }
            };
        }

        @Override
        public boolean showArrow() {
            return true;
        }
    };

    /**
     * Empty lists leave every row as the layout defines it; this is the last tutorial page, and
     * selecting it closes the tutorial.
     */
    public static final PageStrategy FINISH_PAGE = new PageStrategy() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public List<Integer> getIcons() {
            return new ArrayList<>();
        }

        @Override
        public List<Integer> getTexts() {
            return new ArrayList<>();
        }

        @Override
        public boolean showArrow() {
            return false;
        }
    };

    /**
     * A single row with no arrow; since there is only one text, the third space stays visible.
     */
    public static final PageStrategy OFFER_DETAIL_PAGE = new PageStrategy() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public List<Integer> getIcons() {
            return new ArrayList<Integer>(){
                {
                    add(R.drawable.zoom_dedo);
                }
            };
        }

        @Override
        public List<Integer> getTexts() {
            return new ArrayList<Integer>(){
                {
                    add(R.string.offers_detail_tutorial);
                }
            };
        }

        @Override
        public boolean showArrow() {
            return false;
        }
    };
}
