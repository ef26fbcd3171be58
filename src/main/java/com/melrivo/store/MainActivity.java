/*
 * Runs the store's main screen. It builds a right-to-left layout in code with a header bar, a thin
 * progress strip, a content frame and a scrolling bottom tab bar, then places a catalog view
 * inside the content frame. Store links from intents, notifications, the side drawer and the
 * catalog all pass through load, which opens a native page (cart, account, wallet, information or
 * product options) or falls back to the catalog. Native pages replace one another through
 * closeNativePage and attachNative. A shared requestGeneration counter lets late network and
 * cart-migration callbacks see that the user has moved on. The route, catalog state and checkout
 * state are saved to the Bundle so onCreate can reopen the same page after the activity is
 * recreated.
 */
package com.melrivo.store;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns every screen of the app. The drawer and welcome overlays are added to the screen frame on
 * top of mainRoot, and mainRoot is hidden from accessibility services while either overlay is
 * shown.
 */
public final class MainActivity extends EnvironmentActivity {
    /**
     * Bound to the main looper; onDestroy removes any pending callbacks and messages posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bottom tabs in order: home, reels, cart, favorites, account, matching the icon names used in
     * updateBottomNavigation.
     */
    private final TextView[] tabs = new TextView[5];
    /**
     * Created in onCreate. notificationCenter stays null in demo mode, so every use checks it for
     * null first.
     */
    private BookmarkStore bookmarks; private NativeCartStore cartStore; private NativeCartMigration migration; private NotificationCenter notificationCenter;
    /**
     * At most one of these is non-null, chosen by the installer package in onCreate; both stay
     * null in demo mode.
     */
    private AppUpdateController appUpdates; private DirectUpdateController directUpdates;
    /**
     * Root frame holding mainRoot plus any drawer or welcome overlay stacked above it.
     */
    private FrameLayout screen;
    /**
     * Stacks errorPanel, then the catalog, then the current native page, so a later child draws
     * over an earlier one.
     */
    private FrameLayout content;
    private LinearLayout errorPanel;
    private TextView errorText;
    private ProgressBar progress;
    private CatalogView catalog;
    private NativeCheckoutView checkout;
    private NativeAccountView account;
    private NativeWalletView wallet;
    /**
     * The native page currently attached to content, or null while the catalog is shown.
     * closeNativePage runs before every attachNative, so at most one page is attached.
     */
    private View nativePage;
    /**
     * One of home, cart, account, wallet or information:<path>. onSaveInstanceState stores it and
     * onCreate reads it back to reopen the page.
     */
    private String route="home";
    /**
     * Handle of the in-flight product list request; closeNativePage cancels it.
     */
    private Future<?> productRequest;
    private FrameLayout drawer;
    private WelcomeView welcome;
    /**
     * Incremented by closeNativePage, withMigratedCart and selectProduct. Each callback captures
     * the value when it starts and drops its result if the value has changed. For example, a
     * product request started at 5 is ignored once the user opens the cart and the counter reaches
     * 6.
     */
    private int requestGeneration;
    /**
     * Set first thing in onDestroy; asynchronous callbacks check it before touching views.
     */
    private boolean destroyed;
    private LinearLayout mainRoot;
    private TextView screenTitle;
    private TextView screenSubtitle;
    private ImageButton headerBack;
    private TextView headerCurrency;
    private LinearLayout welcomeRoot;
    /**
     * Reloaded by the error panel's retry button; load updates it only for store URLs.
     */
    private String lastStoreUrl = UrlPolicy.HOME;
    private Button saveButton;

    /**
     * The theme is applied before super.onCreate. buildLayout must run before the catalog is
     * created, because the catalog is added into content.
     */
    @Override public void onCreate(Bundle state){
        ThemePreference.apply(this); super.onCreate(state); ThemePreference.applySystemBars(this); bookmarks=new BookmarkStore(this); cartStore=new NativeCartStore(this); migration=new NativeCartMigration(this,cartStore); buildLayout();
        // Catalog orders go through load, so they follow the same routing as every other link. Tab
        // changes update the header only while the catalog is visible, so an open native page
        // keeps its own header.
        catalog=new CatalogView(this,new CatalogView.Actions(){
            @Override public void order(String url){load(url);} @Override public void share(String title,String url){shareProduct(title,url);}
            @Override public void tabChanged(int tab){if(catalogVisible())updateNavigation(tab);} @Override public void currencyChanged(String code){if(headerCurrency!=null)headerCurrency.setText(code+" ▾");}
        });
        // Added after errorPanel, so the catalog draws above it in the content frame.
        content.addView(catalog,new FrameLayout.LayoutParams(-1,-1));
        // Demo mode gets neither notifications nor update checks.
        if(!AppEnvironment.isDemo()){
            notificationCenter=new NotificationCenter(this);
            // getInstallerPackageName can return null; calling equals on the literal then yields
            // false and selects DirectUpdateController. Both controllers get a condition that is
            // true only while the catalog is shown and the welcome overlay is gone.
            if("com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName())))
                appUpdates=new AppUpdateController(this,()->catalogVisible()&&welcome==null);
            else directUpdates=new DirectUpdateController(this,()->catalogVisible()&&welcome==null);
        }
        // Restores catalog state before revealCatalog runs, so the catalog opens in its saved
        // state.
        if(state!=null)catalog.restoreState(state);
        // On API 33 and above, back gestures reach goBack through this callback; older versions
        // reach it through the onBackPressed override.
        if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::goBack);
        // information: is 12 characters long, so a route of information:/about reopens /about.
        // openCart receives the Bundle so the checkout can restore its own fields. Without saved
        // state, the welcome overlay appears only when the intent routed nothing and the
        // welcome-seen preference is false.
        revealCatalog(); if(state!=null){String r=state.getString("nativeRoute","home"); if(r.equals("cart"))openCart(state); else if(r.equals("account"))openAccount(); else if(r.equals("wallet"))openWallet(); else if(r.startsWith("information:"))openInformation(r.substring(12));} else if(!handleIntent(getIntent())&&!getPreferences(0).getBoolean("atelierWelcomeSeen",false))showWelcome();
    }

    /**
     * Checks, in order: a shoppingAction extra (used only if it is a store URL), a product URL
     * from a notification or from the intent data, and then any store URL in the data. Returns
     * true when something was opened, which suppresses the welcome overlay in onCreate. Data that
     * is not a store URL returns false.
     */
    private boolean handleIntent(Intent intent){
        if(intent==null)return false;
        String action=intent.getStringExtra("shoppingAction");
        if(action!=null&&UrlPolicy.isStoreUrl(action)){load(action);return true;}
        String product=NotificationCenter.productUrlFromIntent(intent); if(product==null)product=UrlPolicy.productUrl(intent.getDataString());
        if(product!=null){openProduct(product);return true;}
        String data=intent.getDataString(); if(data!=null&&UrlPolicy.isStoreUrl(data)){load(data);return true;} return false;
    }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(44) gives 121.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Label is a string resource id. The 44dp minimum height keeps the button tall enough to tap
     * even with the small padding.
     */
    private Button button(int label,Runnable action){Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(13); b.setMinimumHeight(dp(44)); b.setMinWidth(0); b.setPadding(dp(4),dp(4),dp(4),dp(4)); b.setOnClickListener(v->action.run()); return b;}

    /**
     * Builds mainRoot as a vertical stack: header, environment badge, progress strip, content
     * (which takes the remaining height) and the bottom tab bar.
     */
    private void buildLayout(){
        // Forced right-to-left, so header and tab order follow the RTL direction whatever the
        // device locale.
        mainRoot=new LinearLayout(this); mainRoot.setOrientation(LinearLayout.VERTICAL); mainRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); mainRoot.setBackgroundColor(AtelierStyle.BACKGROUND);
        screen=new FrameLayout(this); screen.setBackgroundColor(AtelierStyle.BACKGROUND); screen.addView(mainRoot,new FrameLayout.LayoutParams(-1,-1)); setContentView(screen);
        // Makes mainRoot able to hold focus; dismissWelcome gives focus back here.
        mainRoot.setFocusableInTouchMode(true); mainRoot.requestFocus();
        // On API 30 and above the window draws behind the system bars. The listener below pads
        // mainRoot by the system bar, cutout and keyboard insets and consumes them, so children
        // receive no further insets.
        if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(false);
        mainRoot.setOnApplyWindowInsetsListener((v,in)->{
            if(Build.VERSION.SDK_INT>=30){
                Insets i=in.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                v.setPadding(i.left,i.top,i.right,i.bottom); return WindowInsets.CONSUMED;
            }else{v.setPadding(in.getSystemWindowInsetLeft(),in.getSystemWindowInsetTop(),in.getSystemWindowInsetRight(),in.getSystemWindowInsetBottom()); return in.consumeSystemWindowInsets();}
        }); mainRoot.requestApplyInsets();
        // Header row with the menu button, a hidden back button, the title block, the currency
        // chip and the bell, heart and bag actions.
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setMinimumHeight(dp(56)); top.setPadding(dp(6),dp(4),dp(6),dp(4)); top.setBackgroundColor(AtelierStyle.SURFACE);
        top.addView(headerAction("menu","قائمة دانتيل",this::showDrawer),new LinearLayout.LayoutParams(dp(42),dp(48)));
        // Hidden until nativeHeader shows it; updateNavigation hides it again whenever the catalog
        // header returns.
        headerBack=headerAction("back","العودة",this::goBack); headerBack.setVisibility(View.GONE); top.addView(headerBack,new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout titleBox=new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL); titleBox.setPadding(dp(6),0,dp(6),0);
        screenTitle=new TextView(this); screenTitle.setText("دانتيل"); screenTitle.setTextSize(23); screenTitle.setSingleLine(true); screenTitle.setEllipsize(TextUtils.TruncateAt.END); screenTitle.setTextColor(AtelierStyle.PINK); screenTitle.setIncludeFontPadding(false); screenTitle.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); titleBox.addView(screenTitle);
        // The title block has width 0 and weight 1, so it takes all header space left after the
        // fixed-size buttons.
        screenSubtitle=new TextView(this); screenSubtitle.setText("كل ما تحبينه، في مكان واحد"); screenSubtitle.setTextSize(12); screenSubtitle.setVisibility(View.GONE); screenSubtitle.setTextColor(AtelierStyle.MUTED); screenSubtitle.setIncludeFontPadding(false); titleBox.addView(screenSubtitle); top.addView(titleBox,new LinearLayout.LayoutParams(0,-2,1));
        // Currency chip; the catalog's currencyChanged callback replaces its text with the code
        // plus a down arrow, and nativeHeader hides it on native pages.
        headerCurrency=new TextView(this);
        headerCurrency.setText("ل.ت ▾");
        headerCurrency.setTextSize(14);
        headerCurrency.setTextColor(AtelierStyle.PINK);
        headerCurrency.setGravity(Gravity.CENTER);
        headerCurrency.setContentDescription("اختيار عملة العرض");
        headerCurrency.setPadding(dp(8),0,dp(8),0);
        GradientDrawable currencyShape=new GradientDrawable();
        currencyShape.setColor(AtelierStyle.BLUSH);
        currencyShape.setCornerRadius(dp(14));
        headerCurrency.setBackground(currencyShape);
        headerCurrency.setOnClickListener(v->{if(catalog!=null)catalog.chooseCurrency();});
        top.addView(headerCurrency,new LinearLayout.LayoutParams(-2,dp(42)));
        top.addView(headerAction("bell","إشعارات دانتيل",this::showNotificationSettings),new LinearLayout.LayoutParams(dp(42),dp(48)));
        top.addView(headerAction("heart","المفضلة",this::showFavorites),new LinearLayout.LayoutParams(dp(42),dp(48)));
        top.addView(headerAction("bag","السلة",this::openCart),new LinearLayout.LayoutParams(dp(42),dp(48))); mainRoot.addView(top,new LinearLayout.LayoutParams(-1,-2));
        EnvironmentBadge.add(this,mainRoot);

        // 3dp strip; it is made indeterminate and shown during cart migration and product loading.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE); progress.setProgressTintList(ColorStateList.valueOf(AtelierStyle.PINK)); mainRoot.addView(progress,new LinearLayout.LayoutParams(-1,dp(3)));
        // Height 0 with weight 1, so content fills the space between the header and the tab bar.
        content=new FrameLayout(this); mainRoot.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        errorPanel=new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(28),dp(24),dp(28),dp(24)); errorPanel.setBackgroundColor(AtelierStyle.BACKGROUND);
        TextView title=new TextView(this); title.setText(R.string.error_title); title.setTextSize(20); title.setGravity(Gravity.CENTER); errorPanel.addView(title);
        errorText=new TextView(this); errorText.setTextSize(14); errorText.setGravity(Gravity.CENTER); errorText.setPadding(0,dp(18),0,dp(18)); errorPanel.addView(errorText);
        // Retry reloads whatever store URL load last accepted.
        errorPanel.addView(button(R.string.retry,()->load(lastStoreUrl))); errorPanel.setVisibility(View.GONE); content.addView(errorPanel,new FrameLayout.LayoutParams(-1,-1));

        // Lets the tab bar scroll sideways when the tabs are wider than the screen.
        HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setFillViewport(true); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout nav=new LinearLayout(this); nav.setPadding(dp(6),dp(7),dp(6),dp(7));
        GradientDrawable navShape=new GradientDrawable(); navShape.setColor(AtelierStyle.SURFACE); navShape.setCornerRadius(dp(32)); navShape.setStroke(dp(1),AtelierStyle.LINE); nav.setBackground(navShape); nav.setElevation(dp(5));
        // saveButton is wired to saveProduct.
        saveButton=button(R.string.save_product,this::saveProduct); String[] labels={"الرئيسية","ريلز","السلة","المفضلة","حسابي"};
        // Every tab gets the width of the widest label measured at 12sp bold plus 12dp, with a
        // floor of 56dp. At density 3, a 150px label gives max(168, 186) = 186px for all five
        // tabs.
        TextPaint paint=new TextPaint(); paint.setTextSize(12*getResources().getDisplayMetrics().scaledDensity); paint.setTypeface(Typeface.DEFAULT_BOLD); int tabWidth=dp(56); for(String label:labels)tabWidth=Math.max(tabWidth,(int)Math.ceil(paint.measureText(label))+dp(12));
        // Reels goes to the catalog's reel view, cart and account open native pages, and home and
        // favorites select a catalog tab. Weight 1 spreads any leftover width evenly.
        for(int i=0;i<tabs.length;i++){TextView tab=new TextView(this); tab.setText(labels[i]); tab.setTextSize(12); tab.setSingleLine(true); tab.setMinWidth(dp(48)); tab.setMinimumWidth(dp(48)); tab.setMinimumHeight(dp(58)); tab.setIncludeFontPadding(false); tab.setGravity(Gravity.CENTER); tab.setPadding(dp(3),dp(5),dp(3),dp(4)); tab.setCompoundDrawablePadding(dp(4)); final int t=i; tab.setOnClickListener(v->{if(t==1){if(catalog!=null)catalog.openReels();}else if(t==2)openCart();else if(t==4)openAccount();else showTab(t);}); tabs[i]=tab; LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(tabWidth,-2,1); p.setMargins(dp(2),0,dp(2),0); nav.addView(tab,p);} scroll.addView(nav,new FrameLayout.LayoutParams(-1,-2));
        // Highlights home at start-up.
        LinearLayout.LayoutParams bottom=new LinearLayout.LayoutParams(-1,-2); bottom.setMargins(dp(10),dp(6),dp(10),dp(8)); mainRoot.addView(scroll,bottom); updateNavigation(0);
    }
    /**
     * Shared factory for header and drawer icon buttons: an icon with an accessibility label and a
     * ripple over a rounded surface shape.
     */
    private ImageButton headerAction(String icon,String label,Runnable action){
        ImageButton b=new ImageButton(this); b.setImageDrawable(new PremiumIcon(icon,AtelierStyle.TEXT)); b.setContentDescription(label); b.setPadding(dp(13),dp(13),dp(13),dp(13));
        GradientDrawable shape=new GradientDrawable(); shape.setColor(AtelierStyle.SURFACE); shape.setCornerRadius(dp(14));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(AtelierStyle.BLUSH),shape,null)); b.setOnClickListener(v->action.run()); return b;
    }

    /**
     * The catalog is revealed only when catalog.openProduct returns true. navigate blocks the
     * switch while a checkout or wallet submission is running.
     */
    private void openProduct(String url){navigate(()->{if(catalog!=null&&catalog.openProduct(url))revealCatalog();});}
    /**
     * The welcome overlay covers the whole screen, pads itself for bars and cutout, and hides
     * mainRoot from accessibility. The posted task re-checks that the same overlay is still shown
     * before it takes focus and hides the keyboard. dismissWelcome does nothing when no overlay is
     * shown; otherwise it removes the overlay, restores mainRoot, and stores atelierWelcomeSeen so
     * onCreate skips the welcome next time.
     */
    private void showWelcome(){welcome=new WelcomeView(this,this::dismissWelcome); welcomeRoot=new LinearLayout(this); welcomeRoot.setOrientation(LinearLayout.VERTICAL); welcomeRoot.setBackgroundColor(AtelierStyle.BACKGROUND); EnvironmentBadge.add(this,welcomeRoot); welcomeRoot.addView(welcome,new LinearLayout.LayoutParams(-1,0,1)); welcomeRoot.setOnApplyWindowInsetsListener((v,in)->{if(Build.VERSION.SDK_INT>=30){Insets i=in.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(i.left,i.top,i.right,i.bottom); return in;} v.setPadding(in.getSystemWindowInsetLeft(),in.getSystemWindowInsetTop(),in.getSystemWindowInsetRight(),in.getSystemWindowInsetBottom()); return in;}); welcomeRoot.setFocusableInTouchMode(true); screen.addView(welcomeRoot,new FrameLayout.LayoutParams(-1,-1)); welcomeRoot.requestApplyInsets(); welcomeRoot.requestFocus(); LinearLayout current=welcomeRoot; current.post(()->{if(destroyed||welcomeRoot!=current)return; current.requestFocus(); InputMethodManager inputManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(inputManager!=null)inputManager.hideSoftInputFromWindow(current.getWindowToken(),0);}); mainRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);}    private void dismissWelcome(){if(welcome==null)return; screen.removeView(welcomeRoot); welcome=null; welcomeRoot=null; mainRoot.requestFocus(); mainRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO); getPreferences(0).edit().putBoolean("atelierWelcomeSeen",true).apply();}
    /**
     * A negative index leaves the header alone and clears every highlight. Otherwise the catalog
     * header is restored and the catalog tab is mapped to a bottom tab: 2 highlights 1, 3 and 4
     * highlight themselves, and 0 and 1 highlight 0. Each tab's icon, colour, background and
     * selected state are rebuilt. The ripple uses PINK's colour with alpha 0x30, about 19 percent.
     * The active tab's accessibility description gets a selected suffix.
     */
    private void updateNavigation(int index){if(index>=0&&screenTitle!=null){headerCurrency.setVisibility(View.VISIBLE);screenTitle.setText("دانتيل");screenSubtitle.setVisibility(View.GONE);headerBack.setVisibility(View.GONE);}int highlight=index==2?1:index==3?3:index==4?4:index<0?-1:0;updateBottomNavigation(highlight);}    private void updateBottomNavigation(int index){String[] icons={"home","video","bag","heart","account"};for(int i=0;i<tabs.length;i++){if(tabs[i]==null)continue;boolean active=i==index;int color=active?AtelierStyle.PINK:AtelierStyle.MUTED;tabs[i].setTextColor(color);PremiumIcon icon=new PremiumIcon(icons[i],color);icon.setBounds(0,0,dp(22),dp(22));tabs[i].setCompoundDrawables(null,icon,null,null);GradientDrawable shape=new GradientDrawable();shape.setColor(active?AtelierStyle.BLUSH:AtelierStyle.SURFACE);shape.setCornerRadius(dp(24));tabs[i].setBackground(new RippleDrawable(ColorStateList.valueOf((AtelierStyle.PINK&0xFFFFFF)|0x30000000),shape,null));tabs[i].setSelected(active);tabs[i].setContentDescription(tabs[i].getText()+(active?"، محدد":""));}}
    /**
     * Goes through navigate, so switching tabs waits out a checkout or wallet submission.
     */
    private void showTab(int index){navigate(()->{revealCatalog(); if(catalog!=null)catalog.selectTab(index);});}
    private void showNotificationSettings(){
        // In demo mode only a message is shown and no settings open.
        if(AppEnvironment.isDemo()){Toast.makeText(this,"الإشعارات الحقيقية معطلة في البيئة التجريبية.",Toast.LENGTH_LONG).show();return;}
        if(notificationCenter!=null)notificationCenter.showSettings();
    }
    private void confirmExternal(String url){confirmExternal(url,true);}
    /**
     * Links UrlPolicy rejects only produce a toast. Links accepted by UrlPolicy.isWhatsAppUrl open
     * at once when the user asked for them; every other link needs confirmation in a dialog naming
     * its destination. The one-argument overload passes true.
     */
    private void confirmExternal(String url,boolean shortcutByUser){if(destroyed)return; if(!UrlPolicy.canOpenExternally(url)){toast(R.string.unsupported_link);return;} if(shortcutByUser&&UrlPolicy.isWhatsAppUrl(url)){openExternal(url);return;} new AlertDialog.Builder(this).setTitle(R.string.external_title).setMessage(getString(R.string.external_message,UrlPolicy.destinationLabel(url))).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.open,(d,w)->openExternal(url)).show();}
    /**
     * tel opens the dialer, mailto and sms use SENDTO, and anything else is a browsable VIEW. The
     * policy is checked again here because the dialog path reaches this method later. A missing or
     * refused handler shows a toast instead of crashing.
     */
    private void openExternal(String url){if(!UrlPolicy.canOpenExternally(url))return; Uri uri=Uri.parse(url); String scheme=uri.getScheme(); String actionName=Intent.ACTION_VIEW; if("tel".equalsIgnoreCase(scheme))actionName=Intent.ACTION_DIAL; else if("mailto".equalsIgnoreCase(scheme)||"sms".equalsIgnoreCase(scheme))actionName=Intent.ACTION_SENDTO; Intent intent=new Intent(actionName,uri); if(Intent.ACTION_VIEW.equals(actionName))intent.addCategory(Intent.CATEGORY_BROWSABLE); try{startActivity(intent);}catch(ActivityNotFoundException|SecurityException error){toast(R.string.no_handler);}}
    /**
     * Shares the title (or the brand name when the title is null), a newline, and the stable URL
     * from UrlPolicy.shareUrl, through a chooser.
     */
    private void shareProduct(String title,String productUrl){String stable=UrlPolicy.shareUrl(productUrl); Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,(title==null?"دانتيل":title)+"\n"+stable); try{startActivity(Intent.createChooser(intent,getString(R.string.share)));}catch(ActivityNotFoundException error){toast(R.string.no_handler);}}
    /**
     * Options 0, 1 and 2 are system, light and dark. Picking the current option only closes the
     * dialog; any other option is saved and the activity is recreated, which runs onCreate again
     * with the saved Bundle.
     */
    private void showAppearance(){String[] labels={getString(R.string.theme_system),getString(R.string.theme_light),getString(R.string.theme_dark)}; new AlertDialog.Builder(this).setTitle(R.string.appearance).setSingleChoiceItems(labels,ThemePreference.selected(this),(d,which)->{boolean changed=which!=ThemePreference.selected(this); d.dismiss(); if(changed)navigate(()->{ThemePreference.save(this,which);recreate();});}).setNegativeButton(R.string.close,null).show();}
    /**
     * closeDrawer removes the drawer and makes mainRoot visible to accessibility again. showDrawer
     * toggles: a second tap closes it. The dimmed backdrop closes on tap, while the panel's empty
     * click listener stops taps from reaching it. Panel width is min(360dp, 86% of the screen); at
     * 1080px and density 3 that is min(1080, 929) = 929px. Top and bottom margins copy mainRoot's
     * inset padding so the panel clears the system bars.
     */
    private void closeDrawer(){if(drawer==null)return; screen.removeView(drawer); drawer=null; mainRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);}    private void showDrawer(){if(drawer!=null){closeDrawer();return;} drawer=new FrameLayout(this); drawer.setBackgroundColor(0x88000000); drawer.setOnClickListener(v->closeDrawer()); ScrollView panel=new ScrollView(this); panel.setFillViewport(true); panel.setBackgroundColor(AtelierStyle.BACKGROUND); panel.setOnClickListener(v->{}); LinearLayout menu=new LinearLayout(this); menu.setOrientation(LinearLayout.VERTICAL); menu.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); menu.setPadding(dp(14),dp(12),dp(14),dp(18)); panel.addView(menu); int width=Math.min(dp(360),Math.round(getResources().getDisplayMetrics().widthPixels*0.86f)); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(width,-1,Gravity.RIGHT); p.topMargin=mainRoot.getPaddingTop(); p.bottomMargin=mainRoot.getPaddingBottom(); LinearLayout panelBox=new LinearLayout(this); panelBox.setOrientation(LinearLayout.VERTICAL); panelBox.setBackgroundColor(AtelierStyle.BACKGROUND); EnvironmentBadge.add(this,panelBox); panelBox.addView(panel,new LinearLayout.LayoutParams(-1,0,1)); drawer.addView(panelBox,p); LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(12),dp(18),dp(12),dp(18)); GradientDrawable headShape=new GradientDrawable(); headShape.setColor(AtelierStyle.BRAND); headShape.setCornerRadius(dp(24)); head.setBackground(headShape); TextView brand=new TextView(this); brand.setText("دانتيل\nأهلًا بكِ في عالمكِ"); brand.setTextColor(Color.WHITE); brand.setTextSize(22); brand.setTypeface(Typeface.DEFAULT,Typeface.BOLD); head.addView(brand,new LinearLayout.LayoutParams(0,-2,1)); ImageButton close=headerAction("close","إغلاق القائمة",this::closeDrawer); head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); menu.addView(head,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout quick=new LinearLayout(this); quick.setGravity(Gravity.CENTER_VERTICAL);
        // Two large shortcut cards placed above the row list.
        addDrawerCard(quick,"bag","السلة",this::openCart); addDrawerCard(quick,"bell","الإشعارات",this::showNotificationSettings);
        LinearLayout.LayoutParams quickParams=new LinearLayout.LayoutParams(-1,-2); quickParams.setMargins(0,dp(16),0,dp(10)); menu.addView(quick,quickParams);
        // Account, wallet and privacy rows build store URLs and pass them through load, so they
        // open the same native pages as links from anywhere else.
        addDrawerRow(menu,"account","حسابي",()->load(UrlPolicy.HOME+"?view=account")); addDrawerRow(menu,"account","محفظة دانتيل",()->load(UrlPolicy.HOME+"wallet")); addDrawerRow(menu,"bag","السلة",this::openCart); addDrawerRow(menu,"heart","المفضلة",this::showFavorites); addDrawerRow(menu,"video","ريلز دانتيل",()->{if(catalog!=null)catalog.openReels();});
        addDrawerRow(menu,"categories","الأقسام",()->showTab(1)); addDrawerRow(menu,"delivery","التوصيل والعناوين",()->showTab(4)); addDrawerRow(menu,"chat","راسلينا للمساعدة أو الطلب",this::openChat);
        addDrawerRow(menu,"bell","الإشعارات",this::showNotificationSettings); addDrawerRow(menu,"settings","المظهر",this::showAppearance);
        // Shown when a demo environment is available or already active; its label switches between
        // entering and leaving.
        if(AppEnvironment.demoAvailable()||AppEnvironment.isDemo())addDrawerRow(menu,"settings",AppEnvironment.isDemo()?"الخروج من البيئة التجريبية":"بيئة تجريبية",this::showEnvironmentChoice);
        if(AppEnvironment.isDemo())addDrawerRow(menu,"account","رمز المحفظة التجريبية",this::showDemoAccess);
        addDrawerRow(menu,"refresh","تحديث التشكيلة",this::refreshCurrent);
        // Uses whichever update controller exists; in demo mode both are null and the row does
        // nothing.
        addDrawerRow(menu,"refresh",getString(R.string.check_updates),()->{if(appUpdates!=null)appUpdates.checkManually(); else if(directUpdates!=null)directUpdates.check(true);}); addDrawerRow(menu,"share","مشاركة دانتيل",this::share);
        addDrawerRow(menu,"account",getString(R.string.privacy),()->load(UrlPolicy.HOME+"privacy")); addDrawerRow(menu,"settings",getString(R.string.clear_data),this::clearBrowsingData);
        // Focus moves to the close button, and mainRoot is hidden from accessibility until
        // closeDrawer runs.
        TextView version=new TextView(this); version.setText("دانتيل · "+BuildConfig.VERSION_NAME); version.setTextSize(13); version.setTextColor(AtelierStyle.MUTED); version.setGravity(Gravity.CENTER); version.setPadding(0,dp(20),0,dp(8)); menu.addView(version); mainRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); screen.addView(drawer,new FrameLayout.LayoutParams(-1,-1)); close.requestFocus();}
    private void showEnvironmentChoice(){navigate(this::showEnvironmentChoiceDialog);}
    /**
     * The target environment is always the opposite of the current one. Entering demo requires
     * demoAvailable, and EnvironmentSwitchController.blockedReason can veto either direction with
     * a message. A false result from restart shows a retry hint.
     */
    private void showEnvironmentChoiceDialog(){boolean demo=AppEnvironment.isDemo(), target=!demo; if(!demo&&!AppEnvironment.demoAvailable()){Toast.makeText(this,"البيئة التجريبية غير متاحة حاليًا. يمكنك متابعة المتجر المعتاد.",Toast.LENGTH_LONG).show();return;} String blocked=EnvironmentSwitchController.blockedReason(this); if(blocked!=null){Toast.makeText(this,blocked,Toast.LENGTH_LONG).show();return;} new AlertDialog.Builder(this).setTitle(demo?"العودة إلى المتجر الحقيقي؟":"فتح البيئة التجريبية؟").setMessage(demo?"ستبقى بيانات التدريب منفصلة، ويُعاد تشغيل التطبيق إلى المتجر الحقيقي وبياناتك السابقة.":"ستُفتح بيئة تدريب ببيانات وهمية لتجربة التسوق والحساب والمحفظة. لا تُرسل طلبات أو مدفوعات حقيقية. بيانات المتجر الحقيقي محفوظة منفصلة. سيُعاد تشغيل التطبيق.").setNegativeButton("رجوع",null).setPositiveButton(demo?"العودة للمتجر":"فتح التجربة",(d,w)->{if(!EnvironmentSwitchController.restart(this,target))Toast.makeText(this,"تعذر تغيير البيئة. انتظر اكتمال العملية الحالية وأعد المحاولة.",Toast.LENGTH_LONG).show();}).show();}
    /**
     * Accepts the response only when mode is demo, syntheticOnly is true, and both origins equal
     * the ones this environment expects.
     */
    private boolean validDemoInfo(JSONObject info){return info!=null&&"demo".equals(info.optString("mode"))&&info.optBoolean("syntheticOnly")&&AppEnvironment.storeOrigin().equals(info.optString("storeOrigin"))&&AppEnvironment.appOrigin().equals(info.optString("appOrigin")); }
    /**
     * Runs only in demo mode. A failed request or a mismatched response shows an error; a missing
     * access object shows nothing.
     */
    private void showDemoAccess(){if(!AppEnvironment.isDemo())return; NativeApi.request(this,AppEnvironment.storeOrigin(),"/api/demo-info","GET",null,result->{ if(destroyed)return; if(!result.ok()||!validDemoInfo(result.json)){Toast.makeText(this,"تعذر تحميل رمز المحفظة التجريبية.",Toast.LENGTH_LONG).show();return;} JSONObject access=result.json.optJSONObject("access"); if(access==null)return; new AlertDialog.Builder(this).setTitle("رمز المحفظة التجريبية").setMessage("هذا رمز عام لبيانات التدريب فقط.\n\n"+access.optString("walletActivationCode")).setPositiveButton("إغلاق",null).show(); });}
    /**
     * The drawer closes before the action runs, so a page opened from a row is not left under the
     * overlay. The icon uses relative placement, so it sits at the start side in RTL.
     */
    private void addDrawerRow(LinearLayout container,String icon,String label,Runnable action){TextView item=new TextView(this); item.setText(label); item.setTextSize(16); item.setTextColor(AtelierStyle.TEXT); item.setGravity(Gravity.CENTER_VERTICAL); item.setMinimumHeight(dp(62)); item.setPadding(dp(16),dp(8),dp(16),dp(8)); item.setCompoundDrawablePadding(dp(16)); PremiumIcon drawable=new PremiumIcon(icon,AtelierStyle.PINK); drawable.setBounds(0,0,dp(26),dp(26)); item.setCompoundDrawablesRelative(drawable,null,null,null); item.setFocusable(true); item.setOnClickListener(v->{closeDrawer(); action.run();}); container.addView(item,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Same behaviour as addDrawerRow, laid out as an equal-width card with the icon above the
     * label.
     */
    private void addDrawerCard(LinearLayout container,String icon,String label,Runnable action){TextView item=new TextView(this); item.setText(label); item.setTextSize(16); item.setTextColor(AtelierStyle.TEXT); item.setGravity(Gravity.CENTER); item.setPadding(dp(10),dp(16),dp(10),dp(16)); item.setMinimumHeight(dp(94)); item.setCompoundDrawablePadding(dp(8)); PremiumIcon drawable=new PremiumIcon(icon,AtelierStyle.PINK); drawable.setBounds(0,0,dp(28),dp(28)); item.setCompoundDrawables(null,drawable,null,null); GradientDrawable shape=new GradientDrawable(); shape.setColor(AtelierStyle.SURFACE); shape.setCornerRadius(dp(18)); shape.setStroke(dp(1),AtelierStyle.LINE); item.setBackground(shape); item.setFocusable(true); item.setOnClickListener(v->{closeDrawer(); action.run();}); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); p.setMargins(dp(4),0,dp(4),0); container.addView(item,p);}
    private boolean catalogVisible(){return catalog!=null&&catalog.getVisibility()==View.VISIBLE;}
    /**
     * Gate for every screen change: while checkout or wallet is submitting, it shows a wait
     * message and drops the action.
     */
    private void navigate(Runnable action){if((checkout!=null&&checkout.isSubmitting())||(wallet!=null&&wallet.isSubmitting()))Toast.makeText(this,"انتظري اكتمال العملية الحالية…",Toast.LENGTH_SHORT).show();else action.run();}
    /**
     * Bumping requestGeneration makes any pending migration or product callback discard its
     * result. Each native view is closed before its field is cleared.
     */
    private void closeNativePage(){requestGeneration++;if(productRequest!=null){productRequest.cancel(true);productRequest=null;}if(checkout!=null){checkout.close();checkout=null;}if(account!=null){account.close();account=null;}if(wallet!=null){wallet.close();wallet=null;}if(nativePage!=null){content.removeView(nativePage);nativePage=null;}}
    /**
     * Closes the drawer and any native page, then resets route, progress, error panel and header
     * to the catalog home state.
     */
    private void revealCatalog(){closeDrawer();closeNativePage();route="home";if(catalog!=null)catalog.setVisibility(View.VISIBLE);errorPanel.setVisibility(View.GONE);progress.setVisibility(View.GONE);updateNavigation(0);}
    private void showCatalog(){showTab(0);}
    /**
     * Hides the catalog and currency chip, shows the back button, and hides the subtitle when it
     * is empty. The tab index is used directly here, without the mapping in updateNavigation.
     */
    private void nativeHeader(String title,String subtitle,int tab){catalog.setVisibility(View.GONE);headerCurrency.setVisibility(View.GONE);headerBack.setVisibility(View.VISIBLE);screenTitle.setText(title);screenSubtitle.setText(subtitle);screenSubtitle.setVisibility(subtitle.isEmpty()?View.GONE:View.VISIBLE);errorPanel.setVisibility(View.GONE);progress.setVisibility(View.GONE);updateBottomNavigation(tab);}
    /**
     * attachNative records the route and adds the view above the catalog. withMigratedCart runs
     * the cart migration with the progress strip shown and runs the action only if no newer
     * navigation happened meanwhile. On failure it shows the error, or a default text when the
     * error is null, and offers a retry that starts the whole sequence again.
     */
    private void attachNative(View view,String nextRoute,String title,String subtitle,int tab){closeDrawer();nativePage=view;route=nextRoute;content.addView(view,new FrameLayout.LayoutParams(-1,-1));nativeHeader(title,subtitle,tab);}    private void withMigratedCart(Runnable action){int generation=++requestGeneration;closeDrawer();progress.setIndeterminate(true);progress.setVisibility(View.VISIBLE);migration.run((ok,error)->{if(destroyed||generation!=requestGeneration)return;progress.setVisibility(View.GONE);if(ok)action.run();else new AlertDialog.Builder(this).setTitle("نقل سلتكِ المحفوظة").setMessage(error==null?"تعذّر قراءة السلة السابقة. أعيدي المحاولة للحفاظ على اختياراتكِ.":error).setPositiveButton("إعادة المحاولة",(d,w)->withMigratedCart(action)).setNegativeButton("العودة",null).show();});}
    private void openCart(){openCart(null);}
    /**
     * The cart page opens only after migration succeeds. The catalog supplies a preview list, or
     * an empty array when there is no catalog, and a restored Bundle refills the checkout.
     */
    private void openCart(Bundle restore){navigate(()->withMigratedCart(()->{closeNativePage();checkout=new NativeCheckoutView(this,UrlPolicy.HOME,cartStore,this::showCatalog,catalog==null?new JSONArray():catalog.cartPreviewCatalog());if(restore!=null)checkout.restoreState(restore);attachNative(checkout,"cart","سلة دانتيل","راجعي اختياراتكِ ثم أكّدي الطلب",2);}));}
    /**
     * Account actions route back into this activity: shopping returns to the catalog, and data
     * deletion opens the matching information page.
     */
    private void openAccount(){navigate(()->{closeNativePage();account=new NativeAccountView(this,UrlPolicy.HOME,new NativeAccountView.Actions(){@Override public void shop(){showCatalog();}@Override public void wallet(){openWallet();}@Override public void notifications(){showNotificationSettings();}@Override public void dataDeletion(){openInformation("/data-deletion");}});attachNative(account,"account","حسابي","طلباتكِ ومحفظتكِ",4);});}
    private void openWallet(){navigate(()->{closeNativePage();wallet=new NativeWalletView(this,UrlPolicy.HOME,this::openAccount,()->openInformation("/data-deletion"));attachNative(wallet,"wallet","محفظة دانتيل","",4);});}
    private void selectProduct(String productId){
        // The id must be 1 to 160 letters, digits, underscores or hyphens; anything else returns
        // silently.
        if(productId==null||!productId.matches("[A-Za-z0-9_-]{1,160}"))return;
        closeDrawer();int generation=++requestGeneration;progress.setIndeterminate(true);progress.setVisibility(View.VISIBLE);
        // Fetches the full product list and picks the entry whose id matches, since only the id is
        // known from the URL.
        productRequest=NativeApi.request(this,UrlPolicy.HOME,"/api/products","GET",null,result->{
            if(destroyed||generation!=requestGeneration)return;progress.setVisibility(View.GONE);JSONArray products=result.json==null?null:result.json.optJSONArray("products");JSONObject selected=null;
            if(result.ok()&&products!=null)for(int i=0;i<products.length();i++){JSONObject p=products.optJSONObject(i);if(p!=null&&productId.equals(p.optString("id"))){selected=p;break;}}
            // A successful response without the product means it is no longer listed; a failed
            // response means a connection problem. Both offer a retry with the same id.
            if(selected==null){new AlertDialog.Builder(this).setTitle("المنتج").setMessage(result.ok()?"لم يعد هذا المنتج متاحًا. حدّثي التشكيلة.":"تعذر تحميل خيارات القطعة. تحققي من الاتصال.").setPositiveButton("إعادة المحاولة",(d,w)->selectProduct(productId)).setNegativeButton("إغلاق",null).show();return;}
            // Uses the stored catalog currency, falling back to TRY when none is saved.
            String currency=getPreferences(0).getString("catalogCurrency","TRY");
            // The selection sheet gets the cart store, opens the cart from its actions, and runs
            // cart migration through the shared migration object.
            NativeProductSelection.show(this,UrlPolicy.HOME,selected,currency,cartStore,this::openCart,this::openCart,callback->migration.run(callback::complete));
        });
    }
    /**
     * lastStoreUrl is set before routing so retry repeats the same link. Routing order: a product
     * path, ?view=add with a product id, ?view=cart, ?view=account, wallet URLs, admin paths, then
     * the five information paths; anything else reveals the catalog. For example, ?view=cart opens
     * the cart and /about opens its information page.
     */
    private void load(String url){if(destroyed||url==null)return;if(!UrlPolicy.isStoreUrl(url)){confirmExternal(url);return;}closeDrawer();lastStoreUrl=url;Uri uri=Uri.parse(url);String path=uri.getPath(),view=uri.getQueryParameter("view");if(UrlPolicy.productUrl(url)!=null)selectProduct(uri.getLastPathSegment());else if("add".equals(view))selectProduct(uri.getQueryParameter("product"));else if("cart".equals(view))openCart();else if("account".equals(view))openAccount();else if(UrlPolicy.isWalletUrl(url))openWallet();else if(path!=null&&(path.equals("/admin")||path.startsWith("/admin/")))navigate(this::revealCatalog);else if(!"/privacy".equals(path)&&!"/about".equals(path)&&!"/contact".equals(path)&&!"/returns".equals(path)&&!"/data-deletion".equals(path))navigate(this::revealCatalog);else openInformation(path);}
    /**
     * Titles are chosen by path; any path other than the four named ones gets the
     * returns-and-sizing title. A tab of -1 highlights no bottom tab.
     */
    private void openInformation(String path){navigate(()->{closeNativePage();String title=path.equals("/privacy")?"سياسة الخصوصية":path.equals("/data-deletion")?"حذف الحساب والبيانات":path.equals("/about")?"عن دانتيل":path.equals("/contact")?"تواصلي معنا":"القياسات والاستبدال";attachNative(new NativeInformationView(this,path,this::showCatalog),"information:"+path,title,"",-1);});}
    /**
     * Refreshes the page in front: checkout, then account, then wallet, otherwise the catalog.
     */
    private void refreshCurrent(){if(checkout!=null)checkout.refresh();else if(account!=null)account.refresh();else if(wallet!=null)wallet.refresh();else if(catalog!=null)catalog.refresh();}
    private void share(){shareProduct("دانتيل",catalogVisible()?catalog.currentUrl():UrlPolicy.HOME);}
    /**
     * Saves only when the catalog is showing a product URL; otherwise it asks the user to open a
     * product first.
     */
    private void saveProduct(){String url=catalogVisible()?catalog.currentUrl():null;if(UrlPolicy.productUrl(url)==null)toast(R.string.product_first);else{bookmarks.save("دانتيل",url);toast(R.string.saved);}}
    /**
     * Favorites is catalog tab 3. Chat receives the current product URL when the catalog is
     * showing one.
     */
    private void showFavorites(){showTab(3);}    private void openChat(){Intent intent=new Intent(this,ChatActivity.class);String product=catalogVisible()?UrlPolicy.productUrl(catalog.currentUrl()):null;if(product!=null)intent.putExtra("product",product);startActivity(intent);}
    /**
     * Clears only the image disk cache; cart, favorites and account data are left in place.
     */
    private void clearBrowsingData(){new AlertDialog.Builder(this).setTitle(R.string.clear_data).setMessage("حذف ملفات الصور المؤقتة فقط؟ تبقى السلة والمفضلة والحساب محفوظة.").setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.clear_data,(dialog,which)->{NativeImageLoader.clearDiskCache(this);Toast.makeText(this,"تم مسح الصور المؤقتة",Toast.LENGTH_SHORT).show();}).show();}
    private void toast(int message){Toast.makeText(this,message,Toast.LENGTH_SHORT).show();}

    /**
     * Back closes the drawer first, then the welcome overlay, and is refused while an order is
     * being confirmed. On the catalog it lets the catalog step back and finishes the activity when
     * the catalog has nothing left; a native page returns to the catalog.
     */
    private void goBack(){if(drawer!=null){closeDrawer();return;}if(welcome!=null){dismissWelcome();return;}if(checkout!=null&&checkout.isSubmitting()){Toast.makeText(this,"جارٍ تأكيد الطلب…",Toast.LENGTH_SHORT).show();return;}if(catalogVisible()){if(!catalog.back())finish();}else navigate(this::revealCatalog);}
    @Override public void onBackPressed(){goBack();}
    /**
     * setIntent makes later getIntent calls return the newest intent before it is routed.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleIntent(intent);}
    /**
     * Writes the route first so onCreate knows which page to rebuild; the checkout and catalog add
     * their own keys.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putString("nativeRoute",route);if(checkout!=null)checkout.saveState(state);if(catalog!=null)catalog.saveState(state);super.onSaveInstanceState(state);}
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(appUpdates!=null)appUpdates.onActivityResult(requestCode,resultCode);}
    /**
     * Writes cookies to storage on pause, except in demo mode.
     */
    @Override protected void onPause(){ if(appUpdates!=null)appUpdates.onPause(); if(directUpdates!=null)directUpdates.onPause(); if(!AppEnvironment.isDemo())CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume(){super.onResume();if(catalogVisible())catalog.syncFavoriteState();if(notificationCenter!=null)notificationCenter.onResume();if(appUpdates!=null)appUpdates.onResume();if(directUpdates!=null)directUpdates.onResume();}
    /**
     * destroyed is set before teardown so callbacks arriving during cleanup return early. Each
     * component is closed, then pending handler work is removed.
     */
    @Override protected void onDestroy(){destroyed=true;closeNativePage();if(migration!=null)migration.close();if(notificationCenter!=null)notificationCenter.close();if(appUpdates!=null)appUpdates.close();if(directUpdates!=null)directUpdates.close();if(catalog!=null)catalog.close();handler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Permission results are forwarded to the notification center when it exists.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){ super.onRequestPermissionsResult(requestCode,permissions,results); if(notificationCenter!=null)notificationCenter.onRequestPermissionsResult(requestCode,permissions,results);}
}
