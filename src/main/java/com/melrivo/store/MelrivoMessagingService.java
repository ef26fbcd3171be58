/*
 * Turns incoming push data messages into system notifications, and subscribes again when the token
 * is refreshed. A message is dropped in demo mode, without consent or permission, when push is not
 * configured, or when its kind is neither "order" nor "offer". The title and body come from the
 * notification payload if one is present, otherwise from the data, and both are trimmed by
 * PushPolicy.displayText. A duplicate-check id is tested against the recently shown ids, and it
 * also sets the request code and the notification tag.
 */
package com.melrivo.store;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;

public final class MelrivoMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        if(AppEnvironment.isDemo()||!PushRuntime.consented(this)||!PushRuntime.allowed(this)
                ||!PushRuntime.configured(PushRuntime.readConfig(this))) return;
        Map<String,String> data=message.getData();
        boolean order="order".equals(data.get("kind"));
        if(!order&&!"offer".equals(data.get("kind"))) return;
        RemoteMessage.Notification note=message.getNotification();
        String title=PushPolicy.displayText(note==null?data.get("title"):note.getTitle(),80);
        String body=PushPolicy.displayText(note==null?data.get("body"):note.getBody(),500);
        // A message with no text at all is dropped, and one with a body but no title gets a fixed
        // fallback title.
        if(title.isEmpty()&&body.isEmpty()) return;
        if(title.isEmpty()) title="دانتيل";
        String campaign=PushPolicy.campaignId(data.get("campaignId"));
        String id=campaign==null?message.getMessageId():campaign;
        // With this hash fallback, a repeat of the same title and body gives the same id, so it is
        // suppressed.
        if(id==null||id.isEmpty()) id=Integer.toHexString((title+"\n"+body).hashCode());
        id=id.substring(0,Math.min(160,id.length()));
        if(!remember(id)) return;
        PushRuntime.createChannel(this);
        Intent open=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String product=PushPolicy.productUrl(data.get("productId"));
        // Messages without a product open a custom-scheme URI that carries the encoded id, so each
        // id gets its own intent data.
        open.setData(Uri.parse(product==null?"melrivo-offer://"+getPackageName()+"/"+Uri.encode(id):product));
        if(product!=null) open.putExtra("productId",data.get("productId"));
        if(order) open.putExtra("notificationKind","order");
        if(campaign!=null) open.putExtra("campaignId",campaign);
        // The mask clears the sign bit, so the code is never negative; for example, a hashCode of
        // -5 becomes 0x7ffffffb.
        int code=id.hashCode()&0x7fffffff;
        // A second intent with the same code replaces the extras of the pending intent that is
        // already there.
        PendingIntent pending=PendingIntent.getActivity(this,code,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification notification=new Notification.Builder(this,"melrivo_offers")
                .setSmallIcon(R.drawable.ic_stat_melrivo).setColor(0xffad1457).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true)
                .setOnlyAlertOnce(true).setCategory(order?Notification.CATEGORY_STATUS:Notification.CATEGORY_PROMO).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        NotificationManager manager=getSystemService(NotificationManager.class);
        if(manager!=null) {
            try { manager.notify("melrivo_offer",code,notification); }
            catch(SecurityException ignored) { PushRuntime.disable(this,null); }
        }
    }

    /**
     * Only consent and permission are checked here; configuration is not checked.
     */
    @Override public void onNewToken(String token) { if(!AppEnvironment.isDemo()&&PushRuntime.consented(this)&&PushRuntime.allowed(this)) PushRuntime.subscribe(this,null); }

    // Returns false for an id already shown; otherwise records it among the 40 most recent ids.
    private synchronized boolean remember(String id) {
        // If the stored list cannot be read, it is cleared and the id is treated as new, so the
        // message is shown.
        try {
            JSONArray old=new JSONArray(PushRuntime.prefs(this).getString("recent_campaigns","[]")), next=new JSONArray();
            for(int i=0;i<old.length();i++) if(id.equals(old.optString(i))) return false;
            // The new id goes first and up to 39 older ids follow it, so the oldest id is dropped
            // once there are 40.
            next.put(id); for(int i=0;i<Math.min(39,old.length());i++) next.put(old.optString(i));
            PushRuntime.prefs(this).edit().putString("recent_campaigns",next.toString()).apply();
            return true;
        } catch(Exception ignored) { PushRuntime.prefs(this).edit().remove("recent_campaigns").apply(); return true; }
    }
}
