/*
 * Builds a right-to-left, scrollable welcome screen entirely in code: one centered vertical column
 * holding a decorative badge, two name lines, a tagline, a rounded card of three icon-and-label
 * rows, a full-width button and a version label. The constructor lays everything out once, and the
 * private helpers convert dp to pixels and make rounded backgrounds and centered text views. The
 * button is the only interactive part and simply runs the Runnable the caller passed in, so where
 * it leads is up to the caller.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

final class WelcomeView extends ScrollView {
    WelcomeView(Activity activity, Runnable open) {
        super(activity);
        // Fill-viewport stretches the column to at least the screen height so the weighted spacers
        // have room to share; taller content scrolls instead. RTL direction mirrors START gravity
        // and margins for the Arabic text.
        setFillViewport(true); setVerticalScrollBarEnabled(false); setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setBackgroundColor(AtelierStyle.BACKGROUND);
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(24),dp(30),dp(24),dp(24)); addView(root);
        // The 16dp height is only a minimum; with weight 1 this spacer and the bottom one split
        // any leftover height, keeping the content vertically centered.
        Space top=new Space(activity); root.addView(top, new LinearLayout.LayoutParams(1,dp(16),1f));
        TextView mark=text(activity,"ف",48,AtelierStyle.PINK); mark.setTypeface(Typeface.create("serif",Typeface.BOLD)); mark.setMinWidth(dp(96)); mark.setMinHeight(dp(96)); mark.setPadding(dp(18),dp(10),dp(18),dp(10)); mark.setBackground(shape(AtelierStyle.BLUSH,28)); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); root.addView(mark,new LinearLayout.LayoutParams(-2,-2));
        TextView name=text(activity,"فيلورا",38,AtelierStyle.TEXT); name.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); name.setPadding(0,dp(20),0,0); root.addView(name);
        TextView latin=text(activity,"Velora",18,AtelierStyle.MUTED); latin.setTypeface(Typeface.create("serif",Typeface.ITALIC)); root.addView(latin);
        TextView tagline=text(activity,"حيث تكتمل أناقتك",18,AtelierStyle.TEXT); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,-2); tp.topMargin=dp(12); root.addView(tagline,tp);
        LinearLayout features=new LinearLayout(activity); features.setOrientation(LinearLayout.VERTICAL); features.setPadding(dp(16),dp(6),dp(16),dp(6)); features.setBackground(shape(AtelierStyle.SURFACE,20));
        // The two arrays are parallel and the loop below reads indexes 0 to 2 of both, so each
        // must keep at least three entries.
        String[] titles={"شحن لجميع المحافظات","اختيارات بعناية","تواصلي مع فيلورا"}; String[] icons={"delivery","heart","bell"};
        // Width 0 with weight 1 gives the label all the space left beside the 24dp icon, and START
        // gravity aligns it to the right edge under RTL.
        for(int i=0;i<3;i++){ LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(13),0,dp(13)); ImageView icon=new ImageView(activity); icon.setImageDrawable(new PremiumIcon(icons[i],AtelierStyle.PINK)); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(icon,new LinearLayout.LayoutParams(dp(24),dp(24))); TextView label=text(activity,titles[i],15,AtelierStyle.TEXT); label.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(dp(12),0,dp(12),0); row.addView(label,lp); features.addView(row,new LinearLayout.LayoutParams(-1,-2)); }
        LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(-1,-2); fp.topMargin=dp(28); root.addView(features,fp);
        Space bottom=new Space(activity); root.addView(bottom,new LinearLayout.LayoutParams(1,dp(28),1f));
        // With a null mask, the translucent white ripple is bounded by the rounded button drawable
        // it wraps.
        TextView button=text(activity,"ابدئي التسوّق",17,Color.WHITE); button.setTypeface(null,Typeface.BOLD); button.setMinHeight(dp(54)); button.setFocusable(true); button.setPadding(dp(20),dp(15),dp(20),dp(15)); button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF),AtelierStyle.button(dp(16)),null)); button.setOnClickListener(v->open.run()); button.setContentDescription("ابدئي التسوق"); root.addView(button,new LinearLayout.LayoutParams(-1,-2));
        TextView version=text(activity,"الإصدار "+BuildConfig.VERSION_NAME,12,AtelierStyle.MUTED); version.setPadding(0,dp(18),0,0); root.addView(version);
    }
    /**
     * dp rounds to the nearest pixel, so at density 2.75 dp(13) gives round(35.75) = 36.
     * setTextSize uses sp units, so text follows the user's font scale.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private GradientDrawable shape(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;} private TextView text(Activity a,String s,int sp,int c){TextView t=new TextView(a);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setGravity(Gravity.CENTER);t.setIncludeFontPadding(false);return t;}
}
