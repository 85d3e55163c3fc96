/*
 * Builds a slide-up panel that lists satellites as a table, parsed from text held by a sibling
 * fragment in the hosting activity's view pager. The sibling is found by scanning the pager
 * adapter's fragment array, first in onAttach and again in onActivityCreated, and must be set
 * before onCreateView reads its text. onCreateView turns each semicolon-separated record into a
 * row, sizes the scroll area to half the screen, and wires a tap on the table back to the
 * sibling's close method. onStart then slides the parent container up from below, flagging
 * isAnimating while it moves.
 */
package app.satellite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torlenex.satellitecheck.MainPagerActivity;
import com.torlenex.satellitecheck.MyScrollView;
import com.torlenex.satellitecheck.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SatellitePositionsFragment extends Fragment {

    private String mParam1;
    private String mParam2;
    /**
     * Public flag set by the onStart animation listener, true only between animation start and
     * end.
     */
    public boolean isAnimating = false;

    /**
     * At most one of these two host references is set by a scan, because each scan stops at the
     * first fragment of either type.
     */
    private SatelliteFragment4 mListFragment;
    private SatelliteFragment3 mSkyFragment;

    public SatellitePositionsFragment() {
    }

    /**
     * The two strings are stored under "param1" and "param2", the same keys onCreate reads back,
     * so they are restored when the system recreates the fragment.
     */
    public static SatellitePositionsFragment newInstance(String param1, String param2) {
        SatellitePositionsFragment fragment = new SatellitePositionsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only the Activity type is checked, but the cast below requires the host to be
        // MainPagerActivity.
        if (activity instanceof Activity) {

            //In order to access the fragments that were created in the
            //view pager, access this activity's viewPager. Get its
            //PagerAdapter. Get the adapter's SparseArray of fragments.
            //Then iterate through them. This gives you references to
            //the fragments in the viewPager.
            ViewPager viewPager = ((MainPagerActivity) getActivity()).viewPager;
            if (viewPager != null) {
                MainPagerActivity.SectionsPagerAdapter psa = (MainPagerActivity.SectionsPagerAdapter) viewPager.getAdapter();
                if (psa != null) {
                    SparseArray<Fragment> fragments = psa.fragments;
                    if (fragments != null && fragments.size() > 0) {
                        // get(i) looks up by key, so this scan finds fragments stored under keys 0
                        // to size()-1.
                        for (int i =0; i < fragments.size(); i++) {
                            Fragment fragment = fragments.get(i);
                            if (fragment instanceof SatelliteFragment4) {
                                mListFragment = (SatelliteFragment4) fragment;
                                break;
                            } else if (fragment instanceof SatelliteFragment3) {
                                mSkyFragment = (SatelliteFragment3) fragment;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only heightPixels is used, to size the scroll view and the root view as fractions of the
        // screen.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;


        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.satellite_positions_info_layout, container, false);
        final MyScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        final TableLayout accessoryTable = rootView.findViewById(R.id.accessory_table);
        TableLayout tl = rootView.findViewById(R.id.table_layout);

        if (tl != null) {
            tl.removeAllViews();
            String rawString;
            if (mListFragment != null) {
                rawString = mListFragment.satelliteText.toString();
            } else if (mSkyFragment != null) {
                rawString = mSkyFragment.satelliteLog.toString();
            } else {
                rawString = "";
            }
            // Records are split on ";" and fields on ","; a string with no ";" yields one record,
            // which the length check below treats as no satellite data.
            String[] records = rawString.split(";");

            if (records != null && records.length > 1 ) {  //make sure there is satellite info
                // Counts only rows actually added, so the first well-formed record, not the first
                // record, is drawn bold.
                int counter = 0;
                for (String sat : records) {
                    String[] satelliteInfo = sat.split(",");
                    // Five fields are id, constellation code, azimuth, elevation and used flag;
                    // for example "12,6,45,30,Y" gives a row 12, GAL, 45, 30, Y. The code field
                    // must parse as an integer or getConstellationName throws
                    // NumberFormatException.
                    if (satelliteInfo.length == 5) {
                        TableRow tableRow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_row, null);
                        //Set text on all TextViews that have text.
                        TextView tv = tableRow.findViewById(R.id.sat_num);
                        tv.setText(satelliteInfo[0]);
                        tv = tableRow.findViewById(R.id.constellation_id);
                        String constellation = getConstellationName(satelliteInfo[1]);
                        tv.setText(constellation);
                        tv = tableRow.findViewById(R.id.sat_azith);
                        tv.setText(satelliteInfo[2]);
                        tv = tableRow.findViewById(R.id.sat_elev);
                        tv.setText(satelliteInfo[3]);
                        tv = tableRow.findViewById(R.id.sat_used);
                        tv.setText(satelliteInfo[4]);
                        // The first added row is bolded in four columns; the constellation column
                        // keeps its normal style.
                        if (counter == 0) {
                            tv = tableRow.findViewById(R.id.sat_num);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            tv = tableRow.findViewById(R.id.sat_azith);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            tv = tableRow.findViewById(R.id.sat_elev);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            tv = tableRow.findViewById(R.id.sat_used);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        }
                        tl.addView(tableRow);  //Add the row to the Table Layout view.
                        counter++;
                    } else if (satelliteInfo.length == 4) {
                        TableRow tableRow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_row, null);
                        //Set text on all TextViews that have text.
                        TextView tv = tableRow.findViewById(R.id.sat_num);
                        tv.setText(satelliteInfo[0]);
                        // The "SAT ID" row is excluded because getSystemForSatId would fail to
                        // parse it as an integer.
                        if (!satelliteInfo[0].equals("SAT ID")) {
                            tv = tableRow.findViewById(R.id.constellation_id);
                            tv.setText(getSystemForSatId(satelliteInfo[0]));
                        }
                        tv = tableRow.findViewById(R.id.sat_azith);
                        tv.setText(satelliteInfo[1]);
                        tv = tableRow.findViewById(R.id.sat_elev);
                        tv.setText(satelliteInfo[2]);
                        tv = tableRow.findViewById(R.id.sat_used);
                        tv.setText(satelliteInfo[3]);
                        if (counter == 0) {
                            tv = tableRow.findViewById(R.id.sat_num);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            tv = tableRow.findViewById(R.id.sat_azith);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            tv = tableRow.findViewById(R.id.sat_elev);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            tv = tableRow.findViewById(R.id.sat_used);
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        }
                        tl.addView(tableRow);  //Add the row to the Table Layout view.
                        counter++;
                    }
                }
            }
        }

        // The scroll view is handed the accessory table, which its own scrolling logic uses
        // together with fadeRange set below.
        scrollView.screenshotImageView = accessoryTable;
        final ViewTreeObserver observer= accessoryTable.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height is only known after layout, so both sizes are set here; for example a
                // 1920-pixel screen and a 300-pixel accessory table give a root height of 300 +
                // 960 = 1260.
                scrollView.fadeRange = accessoryTable.getHeight();
                rootView.getLayoutParams().height = accessoryTable.getHeight() + (int) (0.5 * screenHeight);//set height to display all info
                // The observer fetched before attaching is dead by now, so the view's live one
                // removes the listener; removing through a dead one throws IllegalStateException.
                if(accessoryTable.getViewTreeObserver().isAlive()) {
                    accessoryTable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        //Limit the scroll view's height to half of the display
        scrollView.getLayoutParams().height = (int) (0.5 * screenHeight);

        //Reset the update counter of the hosting fragment
        if (mListFragment != null) {
            // Only the host found by the scan is reset, matching the source the rows were read
            // from.
            mListFragment.frameCounter = 0;
        } else if (mSkyFragment != null) {
            mSkyFragment.updateCount = 0;
        }
        //clicking the table closes the panel
        View table = rootView.findViewById(R.id.table_layout);
        // Tapping closes the panel through whichever host is set; with neither set the tap does
        // nothing.
        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                if (mListFragment != null) {
                    mListFragment.closeInfoPanel();
                } else if (mSkyFragment != null) {
                    mSkyFragment.closeFragmentHolder();
                }
                
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both early returns leave isAnimating unchanged and skip the slide-in.
        if (getActivity() == null) {
            return;
        }
        View v = getView();
        if (v != null) {
            View parentView = (View) v.getParent();
            if (parentView == null) {
                return;
            }
            // Relative-to-self Y values move from one full height below the final position (1) up
            // to it (0), with no horizontal movement.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1,             // fromYType
                    Animation.RELATIVE_TO_SELF, 0);     // toYvaue

            animation.setDuration(300);
            animation.setInterpolator(new LinearInterpolator());
            // FillAfter keeps the end position once the 300 ms linear slide finishes.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }
            });
            // The parent container is animated rather than this fragment's own view, so the whole
            // holder slides in.
            parentView.startAnimation(animation);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Repeats the host scan from onAttach without null checks, so the activity must have a
        // pager with a SectionsPagerAdapter by this point; it reassigns the same host the earlier
        // scan found.
        super.onActivityCreated(savedInstanceState);
        //In order to access the fragments that were created in the
        //view pager, access this activity's viewPager. Get its
        //PagerAdapter. Get the adapter's SparseArray of fragments.
        //Then iterate through them. This gives you references to
        //the fragments in the viewPager.
        ViewPager viewPager = ((MainPagerActivity) getActivity()).viewPager;
        MainPagerActivity.SectionsPagerAdapter psa = (MainPagerActivity.SectionsPagerAdapter) viewPager.getAdapter();
        SparseArray<Fragment> fragments = psa.fragments;
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof SatelliteFragment4) {
                    mListFragment = (SatelliteFragment4) fragment;
                    break;
                } else if (fragment instanceof SatelliteFragment3) {
                    mSkyFragment = (SatelliteFragment3) fragment;
                    break;
                }
            }
        }
    }

    /**
     * Ids from 1 to 32 map to "GPS" and every other integer, including 0 and negatives, to "GLO";
     * for example "5" gives GPS and "65" gives GLO. A non-numeric id throws NumberFormatException.
     */
    public static String getSystemForSatId(String id) {
        String sat = "GLO";
        int number = Integer.parseInt(id);
        if (number > 0 && number <= 32) {
            sat = "GPS";
        }

        return sat;
    }

    /**
     * Maps the integer code to a short label; codes not listed, such as 2, give an empty string
     * and leave the column blank.
     */
    public static String getConstellationName(String number) {
        int constellationFromSystem = Integer.parseInt(number);

        String constellation;

        switch (constellationFromSystem) {
            case 1:  //GPS
                constellation = "GPS";
                break;
            case 3:  //GLONASS
                constellation = "GLO";
                break;
            case 4:  //QZSS
                constellation = "QZS";
                break;
            case 5:  //Beidou
                constellation = "BEI";
                break;
            case 6:  //Galileo
                constellation = "GAL";
                break;
            // Code 7 has no inline comment like the others; its label is simply "IRNSS".
            case 7:
                constellation = "IRNSS";
                break;
            default:
                constellation = "";
                break;
        }

        return constellation;
    }

    /**
     * Only defers to the superclass, so mListFragment and mSkyFragment stay set after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
