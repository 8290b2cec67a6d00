/*
 * Gathers app notifications and incoming SMS into one cache keyed by message id and passes some of
 * them to a single subscriber. subscribe saves the receiver and application context, hands this
 * provider to DefaultNotificationListenerService, re-enables that service and registers an SMS
 * broadcast receiver plus, when READ_SMS is granted, an observer on the SMS table. Both SMS paths
 * go through publish, as does anything else holding this provider, and publish drops nulls and
 * caches the rest. unsubscribe does nothing until subscribe has saved the context.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.SparseArray;

import com.calrovia.android.ble.core.utils.PermissionUtil;
import com.calrovia.android.ble.device.band.ancs.enums.DefaultMessageType;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.device.band.ancs.utils.PatternUtil;

import io.reactivex.functions.Consumer;

public class AppMessageProvider implements ANCSMessageProvider<AppMessage> {

    private static final int MAX_CACHE = 300;

    private Consumer<AppMessage> receiver;

    private Context appContext;

    private SparseArray<AppMessage> cache = new SparseArray<>();

    private SmsBroadcastReceiver smsBroadcastReceiver = new SmsBroadcastReceiver();

    /**
     * Created on the first subscribe and reused afterwards, so unsubscribe unregisters the same
     * instance that was registered.
     */
    private SmsObserver smsObserver ;

    @Override
    public void subscribe(Context context, final Consumer<AppMessage> receiver) {
        //注册消息
        this.receiver = receiver;
        appContext = context.getApplicationContext();

        DefaultNotificationListenerService.setProvider(this);

        registerNotificationListenerService(appContext);

        IntentFilter receiverFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // registered on the application context so that unsubscribe() can unregister it
        appContext.registerReceiver(smsBroadcastReceiver, receiverFilter, Manifest.permission.BROADCAST_SMS, null);
        if(smsObserver ==null) {
            smsObserver = new SmsObserver(appContext) ;
        }
        try{
            // Registered with notifyForDescendants true so that changes on single-message URIs
            // below the SMS table also arrive. Without READ_SMS, or if registration throws, only
            // the broadcast receiver supplies SMS messages.
            if(PermissionUtil.checkPermission(context, Manifest.permission.READ_SMS)){
                appContext.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true,  smsObserver); ;
            }
        }catch (Exception ex){

        }
    }

    @Override
    public void unsubscribe() {
        if(appContext == null ){
            return;
        }
        // Later publish calls still fill the cache but no longer deliver anything.
        receiver = null;
        try{
            appContext.unregisterReceiver(smsBroadcastReceiver);
            appContext.getContentResolver().unregisterContentObserver(smsObserver);
        }catch (Exception ex){

        }
    }

    @Override
    public void publish(final AppMessage message) {
        // Both SMS paths produce null for input they ignore, so nulls are dropped before caching.
        if(message!=null) {
            addAppMessageToCache(message);
        }
    }

    /**
     * Disabling and then re-enabling the listener component makes the system rebind the
     * notification listener service. DONT_KILL_APP stops either change from killing the app
     * process.
     */
    private void registerNotificationListenerService(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context.getPackageName(), DefaultNotificationListenerService.class.getName());
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the message under its id, replacing any earlier one with that id. The receiver is
     * called only when the cache then holds exactly one entry or more than 30: the first distinct
     * id is delivered, ids two through 30 are only cached, and each one from the 31st on is
     * delivered. Receiver exceptions are printed and don't undo the caching.
     */
    private void addAppMessageToCache(AppMessage message){


        cache.put(message.getId(),message);
        if(cache.size() == 1 || cache.size() > 30) {
            if(receiver!=null){
                try {
                    receiver.accept(message);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

    }

    public AppMessage getAppMessage(int messageId){
        return cache.get(messageId);
    }

    /**
     * Removes the entry for messageId and returns the one under messageId + 1 without removing it,
     * or null if there is none.
     */
    public AppMessage getNextAppMessage(int messageId){
        cache.remove(messageId);
        return cache.get(messageId + 1) ;
    }

    public class SmsBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            publish(makeMessage(intent));
        }

        /**
         * Joins a multipart SMS: the first PDU fixes the sender, and later PDUs add their text
         * only if they come from that same address. For PDUs A "Hel", A "lo", B "x" the result is
         * an SMS from A with body "Hello". The message is rebuilt with a count of 0 after each
         * PDU, and null is returned when there are no PDUs.
         */
        private AppMessage makeMessage(Intent intent){
            Bundle bundle = intent.getExtras();
            Object[] smsObjects = (Object[]) bundle.get("pdus");
            String smsSender = null;
            String smsBody = "";
            AppMessage message = null ;
            for (Object phoneObject : smsObjects) {
                SmsMessage mes = SmsMessage
                        .createFromPdu((byte[]) phoneObject);
                String address = mes.getOriginatingAddress();
                if(smsSender!=null){
                    if (smsSender.equals(address)) {
                        smsBody += mes.getMessageBody();
                    }
                }else{
                    smsBody =  mes.getMessageBody();
                    smsSender = address;
                }
                message = DefaultMessageType.SMS.createAppMessage(smsSender,smsBody,0) ;
            }

            return message ;
        }
    }

    public class SmsObserver extends ContentObserver {

        private Context context ;

        private final static String TAG = "SCO" ;

        private String lastMessage = "";
        private String lastNumber = "";
        private long lastDate = 0;


        public boolean isEnableSmsObserver = false ;

        public SmsObserver(Context context){
            // new Handler() uses the looper of the constructing thread, so onChange runs on that
            // thread, which must have a looper.
            super(new Handler());
            this.context = context ;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppMessage message = makeMessage(context,uri);
            publish(message);
        }

        /**
         * Returns null unless three things hold: the URI passes PatternUtil.checkSmsUriFormat, the
         * query finds exactly one row, and that row is an unread inbox message that differs from
         * the last returned one in body, address or date. Any exception is printed and also yields
         * null.
         */
        public AppMessage makeMessage(Context context, Uri uri ){
            if(!PatternUtil.checkSmsUriFormat(uri)) {
                return null ;
            }

            Cursor cursor = null;
            try{
                cursor = context.getContentResolver().query(
                            uri,new String[] { "type", "body", "address", "person", "date", "read"},
                            null, null, "date DESC");
                if(cursor == null){
                    return null ;
                }
                if(cursor.getCount() >1) {
                    cursor.close();
                    return null ;
                }


                if( cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("address"));
                    cursor.getString(cursor.getColumnIndex("person"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));

                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    int read = cursor.getInt(cursor.getColumnIndex("read"));

                    if (type == Telephony.Sms.MESSAGE_TYPE_INBOX && read == 0) {
                        if(lastMessage!=null&&lastMessage.equals(body)){
                            if(lastNumber!=null&&lastNumber.equals(phoneNumber)){
                                if(lastDate == date){
                                    cursor.close();
                                    return null ;
                                }
                            }
                        }
                        // Updated only for rows that pass the filter, so a change on an unrelated
                        // row doesn't reset the duplicate check.
                        lastMessage = body;
                        lastNumber  = phoneNumber ;
                        lastDate = date ;

                        int newSmsCount = getNewSmsCount(context);

                        isEnableSmsObserver =  true;
                        cursor.close();
                        return DefaultMessageType.SMS.createAppMessage(phoneNumber,body,newSmsCount);
                    }
                }
                cursor.close();
            }catch (Exception ex){
                ex.printStackTrace();
                if (cursor != null) cursor.close();
            }
            return null;
        }

        /**
         * Counts unread inbox rows (type 1, read 0) across the whole SMS table, which includes the
         * row just found. It falls back to 1 when the query returns no cursor.
         */
        private int getNewSmsCount(Context context){
            int smsCount = 1 ;
            Cursor cursor =  context.getContentResolver().query(
                    Uri.parse("content://sms"), // sms消息的全部
                    null,
                    "type = 1 and read = 0",
                    null,
                    null);
            if(cursor!=null){
                smsCount = cursor.getCount();
                cursor.close();
            }
            return smsCount ;

        }

    }

}
