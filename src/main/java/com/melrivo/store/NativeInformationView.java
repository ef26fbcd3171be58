package com.melrivo.store;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Static information pages: /privacy, /about, /contact, /data-deletion, and measurements and
 * exchange for any other path. Nothing is fetched.
 */
public final class NativeInformationView extends ScrollView {
  private final Activity activity;

  public NativeInformationView(Activity activity, String path, Runnable back) {
    super(activity);
    this.activity = activity;
    setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setBackgroundColor(AtelierStyle.BACKGROUND);
    setFillViewport(true);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(18), dp(18), dp(18), dp(28));
    addView(root);

    String title;
    String[] paragraphs;
    switch (path) {
      case "/privacy":
        title = "سياسة الخصوصية";
        paragraphs = new String[]{
          "نرسل إلى متجر دانتيل ما يلزم لطلبكِ فقط: الاسم والهاتف والمحافظة والعنوان وطريقة الدفع والقطع المختارة.",
          "يحصل الجهاز على جلسة عشوائية من المتجر تربط طلباتكِ به، فتتابعينها دون كلمة مرور.",
          "عند تفعيل الإشعارات بموافقتكِ نرسل رمز الإشعارات لهذا الجهاز لنبلغكِ بحالة طلباتكِ والعروض، ويُلغى عند إيقافها.",
          "أثناء استخدام التطبيق نرسل كل ربع ساعة تقريبًا معرّف تثبيت عشوائيًا ورقم الإصدار لنعرف عدد المستخدمين، دون أي بيانات شخصية.",
          "تبقى السلة والمفضلة والإعدادات على جهازكِ."
        };
        break;
      case "/about":
        title = activity.getString(R.string.about);
        paragraphs = new String[]{activity.getString(R.string.app_tagline), activity.getString(R.string.about_text)};
        break;
      case "/contact":
        title = "تواصلي معنا";
        paragraphs = new String[]{
          "أسرع طريقة هي المحادثة داخل التطبيق: افتحي القائمة واختاري «راسلينا للمساعدة أو الطلب»، ويردّ فريقنا في أقرب وقت.",
          "يمكنكِ أيضًا زيارة موقع المتجر: " + UrlPolicy.HOME,
          "اذكري رقم طلبكِ إن كان سؤالكِ عن طلب، ليسهل علينا متابعته."
        };
        break;
      case "/data-deletion":
        title = "حذف الحساب والبيانات";
        paragraphs = new String[]{
          "لطلب حذف حسابكِ ومحفظتكِ وبياناتكِ راسلينا عبر المحادثة في التطبيق («راسلينا للمساعدة أو الطلب» في القائمة)، أو من موقع المتجر: " + UrlPolicy.HOME,
          "اذكري رقم الهاتف المستخدم في طلباتكِ أو محفظتكِ، وسنتحقق من الطلب قبل تنفيذه.",
          "يشمل الحذف الطلبات المرتبطة بهذا الجهاز والمحفظة وسجلّها ورمز الإشعارات.",
          "السلة والمفضلة محفوظة على جهازكِ فقط، وتُحذف بحذف بيانات التطبيق أو إزالته."
        };
        break;
      default:
        title = "القياسات والاستبدال";
        paragraphs = new String[]{
          "تجدين المقاسات المتاحة في صفحة كل قطعة. إن كنتِ بين مقاسين فاختاري الأكبر، أو راسلينا لنساعدكِ في الاختيار.",
          "لاستبدال مقاس راسلينا عبر المحادثة في التطبيق مع رقم الطلب، ونوضّح لكِ الشروط ونرتّب معكِ التوصيل.",
          "احتفظي بالقطعة بحالتها الأصلية غير مستعملة حتى يتم الاستبدال."
        };
        break;
    }

    TextView heading = text(title, 25, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
    add(root, heading, 0);
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(16), dp(16), dp(16));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(AtelierStyle.SURFACE);
    shape.setCornerRadius(dp(17));
    shape.setStroke(dp(1), AtelierStyle.LINE);
    card.setBackground(shape);
    for (int index = 0; index < paragraphs.length; index++) add(card, text(paragraphs[index], 15, false), index == 0 ? 0 : 12);
    add(root, card, 16);

    Button button = new Button(activity);
    button.setText("العودة للمتجر");
    button.setAllCaps(false);
    button.setMinHeight(dp(50));
    button.setTextSize(14f);
    button.setTextColor(AtelierStyle.PINK);
    button.setOnClickListener(view -> back.run());
    add(root, button, 16);
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(AtelierStyle.TEXT);
    view.setLineSpacing(dp(3), 1f);
    view.setGravity(Gravity.START);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }
}
