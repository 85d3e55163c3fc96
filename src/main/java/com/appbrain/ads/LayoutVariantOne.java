/*
 * Arranges the views of one LayoutContent into a LinearLayout tree in one of two ways: a single
 * column with everything centered, or a column whose middle is a row of the icon beside a text
 * column. Both begin with the row from buildHeaderRow, with secondaryView at the start and
 * cornerView at the end, and both finish with footerText. Every call gives each content view a
 * parent, and Android's addView refuses a child that already has one, so a LayoutContent's views
 * can sit in only one built layout at a time.
 */
package com.appbrain.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appbrain.ads.Dips;

public class LayoutVariantOne implements AdLayouts.LayoutFactory {
    /**
     * Orientation 0 is horizontal, and the end views wrap their content (-2). Each call builds a
     * new row, so both layout methods get their own.
     */
    private static ViewGroup buildHeaderRow(Context context, AdLayouts.LayoutContent layoutContent) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.addView(layoutContent.secondaryView, new LinearLayout.LayoutParams(-2, -2));
        // Empty spacer pushes the corner view to the far end of the row
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        // Zero base size means the spacer's width comes entirely from the weight.
        layoutParams.weight = 1.0f;
        linearLayout.addView(new View(context), layoutParams);
        linearLayout.addView(layoutContent.cornerView, new LinearLayout.LayoutParams(-2, -2));
        return linearLayout;
    }

    @Override // com.appbrain.ads.AdLayouts.LayoutFactory
    public final ViewGroup createStackedLayout(Context context, AdLayouts.LayoutContent layoutContent) {
        // Top to bottom: header row, mainView, firstHeading, firstBody, square icon,
        // secondHeading, secondBody, actionView, footerText.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        // Orientation 1 is vertical and gravity 1 centers horizontally, which places the
        // wrap-content children (mainView, icon, actionView) in the middle.
        linearLayout.setGravity(1);
        linearLayout.setPadding(Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f));
        // Full width (-1) so the header spacer has room to push cornerView to the right edge.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = Dips.dpToPx(16.0f);
        linearLayout.addView(buildHeaderRow(context, layoutContent), layoutParams);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams2.bottomMargin = Dips.dpToPx(42.0f);
        linearLayout.addView(layoutContent.mainView, layoutParams2);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams3.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), 0);
        linearLayout.addView(layoutContent.firstHeading, layoutParams3);
        // The text views span the width minus 16 side margins, so their own text gravity, not the
        // column's, centers the text.
        layoutContent.firstHeading.setGravity(1);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams4.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), Dips.dpToPx(16.0f));
        linearLayout.addView(layoutContent.firstBody, layoutParams4);
        layoutContent.firstBody.setGravity(1);
        // The icon is a fixed square of dpToPx(112) on each side.
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(Dips.dpToPx(112.0f), Dips.dpToPx(112.0f));
        layoutParams5.bottomMargin = Dips.dpToPx(16.0f);
        linearLayout.addView(layoutContent.iconView, layoutParams5);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams6.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), 0);
        linearLayout.addView(layoutContent.secondHeading, layoutParams6);
        layoutContent.secondHeading.setGravity(1);
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams7.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), Dips.dpToPx(16.0f));
        linearLayout.addView(layoutContent.secondBody, layoutParams7);
        layoutContent.secondBody.setGravity(1);
        // No margin: the footer's 16 top margin spaces it from actionView.
        linearLayout.addView(layoutContent.actionView, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams8.topMargin = Dips.dpToPx(16.0f);
        linearLayout.addView(layoutContent.footerText, layoutParams8);
        layoutContent.footerText.setGravity(1);
        return linearLayout;
    }

    @Override // com.appbrain.ads.AdLayouts.LayoutFactory
    public final ViewGroup createSideBySideLayout(Context context, AdLayouts.LayoutContent layoutContent) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f), Dips.dpToPx(8.0f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = Dips.dpToPx(8.0f);
        linearLayout.addView(buildHeaderRow(context, layoutContent), layoutParams);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams2.bottomMargin = Dips.dpToPx(34.0f);
        // This outer column sets no gravity, so mainView is centered through its own layout
        // gravity.
        layoutParams2.gravity = 1;
        linearLayout.addView(layoutContent.mainView, layoutParams2);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(Dips.dpToPx(112.0f), Dips.dpToPx(112.0f));
        linearLayout2.addView(layoutContent.iconView, layoutParams4);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
        // Width -1 lets the text column take the row's width left over after the icon, 8 away from
        // it.
        layoutParams5.leftMargin = Dips.dpToPx(8.0f);
        LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(1);
        // Centers actionView, the only wrap-content child of the text column.
        linearLayout3.setGravity(1);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams6.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), 0);
        linearLayout3.addView(layoutContent.firstHeading, layoutParams6);
        layoutContent.firstHeading.setGravity(1);
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams7.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), Dips.dpToPx(16.0f));
        linearLayout3.addView(layoutContent.firstBody, layoutParams7);
        layoutContent.firstBody.setGravity(1);
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams8.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), 0);
        linearLayout3.addView(layoutContent.secondHeading, layoutParams8);
        layoutContent.secondHeading.setGravity(1);
        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams9.setMargins(Dips.dpToPx(16.0f), 0, Dips.dpToPx(16.0f), Dips.dpToPx(16.0f));
        linearLayout3.addView(layoutContent.secondBody, layoutParams9);
        layoutContent.secondBody.setGravity(1);
        linearLayout3.addView(layoutContent.actionView, new LinearLayout.LayoutParams(-2, -2));
        linearLayout2.addView(linearLayout3, layoutParams5);
        linearLayout.addView(linearLayout2, layoutParams3);
        LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams10.topMargin = Dips.dpToPx(8.0f);
        // Unlike the stacked layout, footerText's text gravity is not set here.
        linearLayout.addView(layoutContent.footerText, layoutParams10);
        return linearLayout;
    }

    @Override // com.appbrain.ads.AdLayouts.LayoutFactory
    public final boolean isAlternateStyle() {
        return false;
    }
}
