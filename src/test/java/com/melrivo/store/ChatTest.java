package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: the drawer's chat row opens ChatActivity, which connects to the stand-in's chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    private static final String CHAT = "https://app-admin.example/";

    @Test public void drawerOpensChatWithTheShownProduct() {
        MainActivity main = AppRun.start();
        AppRun.tap(main, "اطلبي الآن");
        AppRun.await(main, "مشاركة القطعة");
        ChatActivity chat = openChat(main).get();
        assertEquals("https://store.example/product/dress-rose-midi", chat.getIntent().getStringExtra("product"));
        AppRun.await(chat, "ابدأ المحادثة برسالتك الأولى");
        AppRun.await(chat, "المنتج مرفق بالرسالة التالية");
    }

    @Test @Config(application = Application.class) // no app start: the chat alone, and the app starts once per JVM
    public void termsComeFirstThenTheMessageIsSentOnce() throws Exception {
        ChatActivity chat = connect().get();
        String text = "هل يتوفر المقاس M؟ " + System.nanoTime();
        type(chat, "اسمك", "سلمى");
        type(chat, "نص الرسالة", text);
        send(chat);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals("أوافق على الشروط", terms.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        AppRun.waitFor("no request in flight", () -> NativeApi.activeRequests() == 0);
        assertEquals(0, held(text));
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(terms.isShowing());
        send(chat);
        // The typed text stays in the field until the send is confirmed, so wait for the sent mark first.
        AppRun.await(chat, " · أُرسلت");
        assertNotNull(AppRun.find(chat, text));
        assertEquals(1, held(text));
        AppRun.screenshot(chat, "chat-sent");
    }

    @Test @Config(application = Application.class) // no app start: the chat alone, and the app starts once per JVM
    public void draftSurvivesReopeningUntilDiscarded() {
        ActivityController<ChatActivity> first = connect();
        type(first.get(), "اسمك", "ريم");
        type(first.get(), "نص الرسالة", "أريد العباية السوداء بمقاس L");
        close(first);
        ActivityController<ChatActivity> second = connect();
        assertEquals("أريد العباية السوداء بمقاس L", field(second.get(), "نص الرسالة"));
        assertEquals("ريم", field(second.get(), "اسمك"));
        AppRun.tap(second.get(), "مسح المسودة");
        assertEquals("", field(second.get(), "نص الرسالة"));
        close(second);
        ChatActivity third = connect().get();
        assertEquals("", field(third, "نص الرسالة"));
        assertEquals("", field(third, "اسمك"));
    }

    @Test @Config(application = Application.class) // no app start: the chat alone, and the app starts once per JVM
    public void pausingStopsRequestsAndResumingBringsThemBack() {
        // Robolectric drops the previous test's queued main-looper posts, so a request that test left in
        // flight may stay counted: this test counts from what is left before it starts.
        int before = NativeApi.activeRequests();
        ChatActivity chat = connect().get();
        AppRun.tap(chat, "إيقاف المحادثة");
        confirm();
        AppRun.await(chat, "المحادثة متوقفة على هذا الجهاز");
        assertNull(AppRun.find(chat, "نص الرسالة"));
        AppRun.waitFor("no request of the chat in flight", () -> NativeApi.activeRequests() <= before);
        AppRun.find(chat, "تحديث المحادثة").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(NativeApi.activeRequests() <= before);
        AppRun.tap(chat, "استئناف المحادثة");
        confirm();
        AppRun.await(chat, "نص الرسالة");
        AppRun.await(chat, "ابدأ المحادثة برسالتك الأولى");
        assertNull(AppRun.find(chat, "المحادثة متوقفة على هذا الجهاز"));
    }

    @Test @Config(application = Application.class) // no app start: the chat alone, and the app starts once per JVM
    public void aChangedSessionWipesTheLocalSessionAndDrafts() throws Exception {
        ChatActivity chat = connect().get();
        type(chat, "اسمك", "هبة");
        type(chat, "نص الرسالة", "مسودة قبل انتهاء الجلسة");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drafts(chat).isEmpty());
        // A cookie the stand-in never issued: the next load answers 401.
        CookieManager.getInstance().setCookie(CHAT, "melrivo_chat=" + "0".repeat(64));
        AppRun.find(chat, "تحديث المحادثة").performClick();
        AppRun.await(chat, "تغيّرت جلسة المحادثة");
        assertEquals("", field(chat, "نص الرسالة"));
        assertEquals("", field(chat, "اسمك"));
        assertTrue(drafts(chat).isEmpty());

        // Reconnect (a new session), then send while the cookie belongs to another live session.
        AppRun.find(chat, "تحديث المحادثة").performClick();
        AppRun.waitFor("the chat to reconnect", () -> AppRun.find(chat, "ابدأ المحادثة برسالتك الأولى") != null && sendButton(chat).isEnabled());
        type(chat, "اسمك", "هبة");
        type(chat, "نص الرسالة", "رسالة إلى جلسة أخرى");
        send(chat);
        confirm();
        CookieManager.getInstance().setCookie(CHAT, otherSession());
        send(chat);
        AppRun.await(chat, "تغيّرت جلسة المحادثة");
        assertEquals("", field(chat, "نص الرسالة"));
        assertTrue(drafts(chat).isEmpty());
        assertEquals(0, held("رسالة إلى جلسة أخرى"));
    }

    /** Taps the drawer's chat row and starts the activity it asked for, as Android would. */
    private static ActivityController<ChatActivity> openChat(MainActivity main) {
        AppRun.tap(main, "قائمة دانتيل");
        AppRun.tap(main, "راسلينا للمساعدة أو الطلب");
        return connect(shadowOf(main).getNextStartedActivity());
    }

    private static ActivityController<ChatActivity> connect() { return connect(null); }

    private static ActivityController<ChatActivity> connect(Intent intent) {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        AppRun.waitFor("the chat to connect", () -> sendButton(chat.get()).isEnabled());
        return chat;
    }

    /** The send button (other texts, such as the retention note, also contain its word). */
    private static View sendButton(Activity chat) {
        for (View view : AppRun.shown(chat.getWindow().getDecorView()))
            if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().contains("إرسال")) return view;
        throw new AssertionError("no send button; shown: " + AppRun.texts(chat));
    }

    private static void send(Activity chat) { sendButton(chat).performClick(); AppRun.idle(); }

    private static void close(ActivityController<ChatActivity> chat) {
        AppRun.tap(chat.get(), "رجوع");
        chat.pause().stop().destroy();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static void type(Activity activity, String field, String text) { ((EditText) AppRun.await(activity, field)).setText(text); }

    private static String field(Activity activity, String field) { return ((EditText) AppRun.await(activity, field)).getText().toString(); }

    private static java.util.Map<String, ?> drafts(Context context) {
        return context.getSharedPreferences("native-chat-drafts-v1", Context.MODE_PRIVATE).getAll();
    }

    /** How many messages with this body the stand-in holds for the app's chat session. */
    private static int held(String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(CHAT + "api/chat/messages?after=0").openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(CHAT));
        connection.setRequestProperty("X-Melrivo-Chat", "1");
        JSONArray messages = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
        int count = 0;
        for (int i = 0; i < messages.length(); i++) if (body.equals(messages.getJSONObject(i).getString("body"))) count++;
        return count;
    }

    /** A chat session of someone else, opened straight at the stand-in. */
    private static String otherSession() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(CHAT + "chat").openConnection();
        connection.setRequestProperty("X-Melrivo-Chat", "1");
        assertEquals(200, connection.getResponseCode());
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }
}
