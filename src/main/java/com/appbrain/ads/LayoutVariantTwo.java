/*
 * Arranges the views of one LayoutContent into LinearLayout trees without a shared header row. The
 * stacked form is a centered column with cornerView alone at the right of the top and
 * secondaryView placed between secondBody and actionView. The side-by-side form is a row of a left
 * column (icon over secondaryView) and a right column (firstHeading with cornerView, bodies,
 * actionView), followed by mainView and footerText. Each view gets a parent in every call, so one
 * LayoutContent's views can be placed in only one built layout at a time.
 */
package com.appbrain.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appbrain.ads.Dips;

public class LayoutVariantTwo implements AdLayouts.LayoutFactory {
    @Override // com.appbrain.ads.AdLayouts.LayoutFactory
    public final ViewGroup createStackedLayout(Context context, AdLayouts.LayoutContent layoutContent) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(1);
        linearLayout.setPadding(Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        // Gravity 5 is right: this child's layout gravity overrides the column's centering and
        // puts cornerView at the right edge.
        layoutParams.gravity = 5;
        linearLayout.addView(layoutContent.cornerView, layoutParams);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        // mainView sits directly under cornerView, 26 above firstHeading.
        layoutParams2.bottomMargin = Dips.dpToPx(26.0f);
        linearLayout.addView(layoutContent.mainView, layoutParams2);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams3.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), 0);
        linearLayout.addView(layoutContent.firstHeading, layoutParams3);
        layoutContent.firstHeading.setGravity(1);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams4.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), Dips.dpToPx(16.0f));
        linearLayout.addView(layoutContent.firstBody, layoutParams4);
        layoutContent.firstBody.setGravity(1);
        // Fixed icon square of dpToPx(112), 16 above secondHeading.
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(Dips.dpToPx(112.0f), Dips.dpToPx(112.0f));
        layoutParams5.bottomMargin = Dips.dpToPx(16.0f);
        linearLayout.addView(layoutContent.iconView, layoutParams5);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams6.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), 0);
        linearLayout.addView(layoutContent.secondHeading, layoutParams6);
        layoutContent.secondHeading.setGravity(1);
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-1, -2);
        // Only 8 below secondBody because secondaryView follows with its own 16 bottom margin
        // before actionView.
        layoutParams7.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), Dips.dpToPx(8.0f));
        linearLayout.addView(layoutContent.secondBody, layoutParams7);
        layoutContent.secondBody.setGravity(1);
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams8.bottomMargin = Dips.dpToPx(16.0f);
        // Wraps its content and is centered by the column's gravity 1.
        linearLayout.addView(layoutContent.secondaryView, layoutParams8);
        linearLayout.addView(layoutContent.actionView, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams9.topMargin = Dips.dpToPx(16.0f);
        linearLayout.addView(layoutContent.footerText, layoutParams9);
        // Centers the footer text inside its full-width view.
        layoutContent.footerText.setGravity(1);
        return linearLayout;
    }

    @Override // com.appbrain.ads.AdLayouts.LayoutFactory
    public final ViewGroup createSideBySideLayout(Context context, AdLayouts.LayoutContent layoutContent) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        // The left column wraps its content, so its width follows the 112 icon unless
        // secondaryView is wider.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(1);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(Dips.dpToPx(112.0f), Dips.dpToPx(112.0f));
        layoutParams3.bottomMargin = Dips.dpToPx(8.0f);
        linearLayout3.addView(layoutContent.iconView, layoutParams3);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
        // Centers secondaryView under the icon.
        layoutParams4.gravity = 1;
        linearLayout3.addView(layoutContent.secondaryView, layoutParams4);
        linearLayout2.addView(linearLayout3, layoutParams2);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
        // Width -1 lets the right column fill what the left column leaves, 16 away from it.
        layoutParams5.leftMargin = Dips.dpToPx(16.0f);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(1);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout linearLayout5 = new LinearLayout(context);
        linearLayout5.setOrientation(0);
        // Zero width with weight 1 gives firstHeading all the width cornerView leaves, so
        // cornerView keeps its wrapped size at the right end however long the heading is.
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(0, -2);
        layoutParams7.weight = 1.0f;
        linearLayout5.addView(layoutContent.firstHeading, layoutParams7);
        // 0 is VISIBLE: the heading shows the ad's title beside cornerView, as in every other
        // arrangement.
        layoutContent.firstHeading.setVisibility(0);
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-2, -2);
        linearLayout5.addView(layoutContent.cornerView, layoutParams8);
        linearLayout4.addView(linearLayout5, layoutParams6);
        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams9.bottomMargin = Dips.dpToPx(16.0f);
        linearLayout4.addView(layoutContent.firstBody, layoutParams9);
        // No text gravity is set in this arrangement, so the text views keep whatever gravity they
        // already have.
        linearLayout4.addView(layoutContent.secondHeading, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams10.bottomMargin = Dips.dpToPx(16.0f);
        linearLayout4.addView(layoutContent.secondBody, layoutParams10);
        linearLayout4.addView(layoutContent.actionView, new LinearLayout.LayoutParams(-2, -2));
        linearLayout2.addView(linearLayout4, layoutParams5);
        // The row is added before mainView, so mainView appears below the icon and texts.
        linearLayout.addView(linearLayout2, layoutParams);
        LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams11.bottomMargin = Dips.dpToPx(26.0f);
        // Centered through its own layout gravity, since this outer column sets none.
        layoutParams11.gravity = 1;
        linearLayout.addView(layoutContent.mainView, layoutParams11);
        LinearLayout.LayoutParams layoutParams12 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams12.topMargin = Dips.dpToPx(8.0f);
        linearLayout.addView(layoutContent.footerText, layoutParams12);
        return linearLayout;
    }

    @Override // com.appbrain.ads.AdLayouts.LayoutFactory
    public final boolean isAlternateStyle() {
        return false;
    }
}
