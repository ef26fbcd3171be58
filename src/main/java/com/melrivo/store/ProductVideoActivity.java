package com.melrivo.store;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reels screen. Shows one entry of the feed built by CatalogView at a time: the video over its
 * poster, then title, price, availability and description. Ordering hands the product URL back to
 * MainActivity as "shoppingAction".
 */
public final class ProductVideoActivity extends EnvironmentActivity {
  private JSONArray feed;
  private JSONObject entry;
  private int index;
  private NativeImageLoader images;
  private VideoView video;
  private ImageView poster;
  private TextView title;
  private TextView price;
  private TextView availability;
  private TextView description;
  private Button order;
  private ImageButton previous;
  private ImageButton next;

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // An empty or unreadable feed leaves nothing to show.
    try { feed = new JSONArray(getIntent().getStringExtra("shoppingFeed")); } catch (Exception ignored) { feed = null; }
    if (feed == null || feed.length() == 0) { finish(); return; }
    index = getIntent().getIntExtra("shoppingIndex", 0);
    buildUi();
    images = new NativeImageLoader(this);
    show(Math.max(0, Math.min(index, feed.length() - 1)));
  }

  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    video = new VideoView(this);
    // The poster stays up until the first frame renders. A failed video keeps it and shows no
    // error dialog.
    video.setOnInfoListener((player, what, extra) -> { if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) poster.setVisibility(View.GONE); return false; });
    video.setOnErrorListener((player, what, extra) -> true);
    root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    poster = new ImageView(this);
    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
    root.addView(poster, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout overlay = column();
    overlay.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    LinearLayout header = row();
    header.setPadding(dp(10), dp(8), dp(10), dp(8));
    ImageButton close = icon("close", "إغلاق");
    close.setOnClickListener(view -> finish());
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    previous = icon("up", "الريل السابق");
    previous.setOnClickListener(view -> { show(index - 1); play(); });
    header.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
    next = icon("down", "الريل التالي");
    next.setOnClickListener(view -> { show(index + 1); play(); });
    LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dp(48), dp(48));
    nextParams.setMarginStart(dp(8));
    header.addView(next, nextParams);
    overlay.addView(header);
    overlay.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout panel = column();
    panel.setPadding(dp(18), dp(14), dp(18), dp(16));
    panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xcc000000, 0x00000000 }));
    title = label(18, Color.WHITE);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    panel.addView(title);
    price = label(16, 0xfff3a8c4);
    panel.addView(price);
    availability = label(13, 0xff9fe2bf);
    panel.addView(availability);
    description = label(13, 0xffd1b8c4);
    description.setMaxLines(4);
    description.setPadding(0, dp(4), 0, dp(4));
    panel.addView(description);
    order = new Button(this);
    order.setText("اطلبي الآن");
    order.setTextSize(15);
    order.setAllCaps(false);
    order.setTextColor(Color.WHITE);
    order.setBackground(AtelierStyle.button(dp(14)));
    order.setMinHeight(dp(48));
    order.setOnClickListener(view -> order(entry.optString("url")));
    LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(-1, -2);
    orderParams.topMargin = dp(8);
    panel.addView(order, orderParams);
    overlay.addView(panel, new LinearLayout.LayoutParams(-1, -2));
    root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);
    overlay.requestApplyInsets();
  }

  /**
   * Fills the texts and poster of one entry. Playback starts separately, from play().
   */
  private void show(int position) {
    index = position;
    entry = feed.optJSONObject(index);
    if (entry == null) entry = new JSONObject();
    String url = entry.optString("url", "");
    int stock = entry.optInt("stock", 0);
    title.setText(entry.optString("title", ""));
    text(price, entry.optString("price", ""));
    // Plain reels carry no url, so they have no price, stock or order button.
    text(availability, url.isEmpty() ? "" : stock > 0 ? "متوفر الآن" : "غير متوفر حاليًا");
    availability.setTextColor(stock > 0 ? 0xff9fe2bf : 0xffd1b8c4);
    text(description, entry.optString("description", ""));
    order.setVisibility(!url.isEmpty() && stock > 0 ? View.VISIBLE : View.GONE);
    previous.setEnabled(index > 0);
    previous.setAlpha(index > 0 ? 1f : .4f);
    next.setEnabled(index < feed.length() - 1);
    next.setAlpha(index < feed.length() - 1 ? 1f : .4f);
    poster.setVisibility(View.VISIBLE);
    poster.setContentDescription(entry.optString("title", "") + "، صورة معاينة الفيديو");
    // Without an image the poster is a frame taken from the video itself.
    String image = entry.optString("image", "");
    if (!image.isEmpty()) images.show(image, poster); else images.showVideo(entry.optString("video", ""), poster);
  }

  private void play() {
    video.stopPlayback();
    poster.setVisibility(View.VISIBLE);
    String source = MediaPolicy.resolve(entry.optString("video", ""));
    video.setVisibility(source == null ? View.GONE : View.VISIBLE);
    if (source == null) return;
    video.setVideoURI(Uri.parse(source));
    video.start();
  }

  /**
   * SINGLE_TOP with CLEAR_TOP delivers the URL to the running MainActivity through onNewIntent.
   */
  private void order(String url) {
    startActivity(new Intent(this, MainActivity.class).putExtra("shoppingAction", url).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }

  private void text(TextView view, String value) { view.setText(value); view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }

  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

  private LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

  private TextView label(int size, int color) { TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(color); return view; }

  private ImageButton icon(String action, String description) {
    ImageButton button = new ImageButton(this);
    button.setImageDrawable(new PremiumIcon(action, Color.WHITE));
    button.setContentDescription(description);
    button.setTooltipText(description);
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(0x66000000);
    shape.setCornerRadius(dp(16));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30711C3B), shape, null));
    return button;
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @Override protected void onResume() { super.onResume(); if (video != null) play(); }

  @Override protected void onPause() { if (video != null) { video.stopPlayback(); poster.setVisibility(View.VISIBLE); } super.onPause(); }


  @Override
  protected void onDestroy() {
    if (video != null) video.stopPlayback();
    if (images != null) images.close();
    super.onDestroy();
  }
}
