/*
 * Turns phone call state changes into CallMessage objects for one subscriber. subscribe registers
 * a PhoneStateListener with the TelephonyManager, the listener filters the states, and publish
 * hands each message to the receiver, logging receiver failures instead of propagating them.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.device.band.ancs.model.CallMessage;

import io.reactivex.functions.Consumer;

/**
 * 电话 消息通知
 * */

public class CallMessageProvider implements ANCSMessageProvider<CallMessage> {

  private Consumer<CallMessage>  receiver;

  private DefaultPhoneStateListener listener;

  private TelephonyManager telephonyManager;

  @Override
  public void subscribe(Context context, final Consumer<CallMessage> receiver) {
    this.receiver = receiver;
    telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
    // Each subscribe creates a new listener and overwrites the field, so unsubscribe only stops
    // the most recent one.
    telephonyManager.listen(listener = new DefaultPhoneStateListener(),
            PhoneStateListener.LISTEN_CALL_STATE);
  }

  @Override
  public void unsubscribe() {
    if (listener != null) telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
  }

  @Override
  public void publish(final CallMessage message) {
    if(receiver!=null){
      try {
        receiver.accept(message);
      }catch (Exception ex){
        Log.i(EventType.NOR, "publish call message error:" + ex.getMessage());
      }
    }
  }


  public class DefaultPhoneStateListener extends PhoneStateListener {

    private int currentPhoneState = TelephonyManager.CALL_STATE_IDLE ;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      CallMessage callMessage =  new CallMessage();
      callMessage.setContact(incomingNumber);
      Log.i(EventType.NOR, "call state:" + state);
      // Ringing is always published. Any other state is published only when the last published
      // state was ringing, so IDLE→RINGING→OFFHOOK→IDLE publishes RINGING and OFFHOOK but not the
      // final IDLE, and dialing out (IDLE→OFFHOOK) publishes nothing.
      if(TelephonyManager.CALL_STATE_RINGING==state){
        callMessage.setState(state);
        currentPhoneState = state ;
        publish(callMessage);
      }else if(!isOutGoing(state)){
        callMessage.setState(state);
        currentPhoneState = state ;
        publish(callMessage);
      }
    }

    private boolean isOutGoing(int state){
      return TelephonyManager.CALL_STATE_RINGING != state && TelephonyManager.CALL_STATE_RINGING != currentPhoneState ;
    }
  }
}
