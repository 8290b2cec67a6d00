/*
 * Batches log events and POSTs them as JSON to a remote debug-log endpoint, but only after a
 * server query says debugging is on for the appId and userId held in ApplicationContext. handle
 * starts that query on an io thread and parks events in logList until it answers. pushEvent then
 * appends each event and uploads a snapshot of the whole list, starting a new upload only when 5
 * seconds have passed since the last one began and none is in flight. After a successful upload
 * the sent events are removed, and a timer sends whatever arrived meanwhile once the 5-second
 * window ends.
 */
package com.calrovia.android.ble.core.log.handler;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.Event;
import com.calrovia.android.ble.core.log.HttpsConnection;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteLogHandler implements LogHandler {

    private static final String TAG = RemoteLogHandler.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Null until a debug-state query succeeds; after that it holds the server's answer.
     */
    private Boolean enable;

    /**
     * Written from handle's caller, io-scheduler callbacks, the main thread and timer callbacks,
     * hence a copy-on-write list; events stay here until an upload that included them succeeds.
     */
    private List<Event> logList = new CopyOnWriteArrayList<>();
    /**
     * Wall-clock start time of the most recent upload, in milliseconds; the 5-second throttle is
     * measured from it.
     */
    private long lastUploadLogTs;

    private Disposable debugStateDisposable;
    /**
     * Non-null while an upload request is running; pushEvent then only appends the event and
     * returns.
     */
    private Disposable uploadDisposable;
    /**
     * Follow-up upload scheduled after a success; pushEvent cancels it when it starts an upload
     * itself.
     */
    private Disposable delayDisposable;

    @Override
    public void handle(Event event) {
        if (enable != null) {//已获取到状态
            pushEvent(event);
            return;
        }

        // Only one debug-state query runs at a time; events that arrive while it is pending are
        // queued in logList. A query that failed before its disposable was stored reads as disposed.
        if (debugStateDisposable == null || debugStateDisposable.isDisposed()) {
            debugStateDisposable = getDebugState()
                .subscribeOn(Schedulers.io())
                .subscribe(enable -> {
                    debugStateDisposable = null;
                    // enable is assigned only here, so after one successful query every later
                    // event skips the query and goes straight to pushEvent.
                    this.enable = enable;
                    // Only the triggering event is passed, but events queued while the query ran
                    // are still in logList and go out in the same snapshot.
                    pushEvent(event);
                }, error -> {
                    debugStateDisposable = null;
                    // Kept for the next query, which the next event starts.
                    logList.add(event);
                });
            return;
        }

        logList.add(event);
    }

    private void pushEvent(Event event) {
        // When the server reported debugging off, the event is dropped without being queued.
        if (!enable) return;

        logList.add(event);
        // Example: an event arriving 3,000 ms after the last upload began is only appended, and
        // the follow-up timer or a later event sends it.
        if (System.currentTimeMillis() - lastUploadLogTs < 5000 || uploadDisposable != null) {
            android.util.Log.i(TAG, "skip upload log");
            return;
        }
        // This upload sends the whole list, so the scheduled follow-up is cancelled.
        if(delayDisposable != null){
            delayDisposable.dispose();
        }

        // Stamped before the request starts, so the window counts from upload start rather than
        // completion.
        lastUploadLogTs = System.currentTimeMillis();
        // A copy is sent so that events added during the request stay queued and removeAll later
        // drops exactly what was sent.
        upload(new ArrayList<>(logList));
    }

    private void upload(List<Event> logs) {
        // Sorted oldest first by event timestamp, so the JSON array is in time order.
        Collections.sort(logs, (e1, e2) -> (int) (e1.getTs() - e2.getTs()));
        uploadDisposable = Observable.create((ObservableEmitter<Boolean> emitter) -> {
            // Each request carries a fresh requestId: a random UUID with its hyphens removed, 32
            // hex digits.
            String path = "https://api.healthvendor-one.example/mobile-web/api/device/debug/v1.0/uploadDeviceDebugLog?requestId="
                    + UUID.randomUUID().toString().replaceAll("-", "");
            HttpsURLConnection connection = HttpsConnection.createPostConnection(path);

            JSONArray json = new JSONArray();
            for (Event event : logs) {
                JSONObject j = new JSONObject();
                j.put("appKey", event.getAppId());
                j.put("userIdent", event.getUserId());
                j.put("deviceId", event.getDeviceId());
                j.put("mac", event.getMac());
                // ordinal() sends each enum constant's declaration position, so reordering the
                // type or priority constants changes the numbers the server receives.
                j.put("logType", event.getType().ordinal());
                j.put("logLevel", event.getPriority().ordinal());
                j.put("logTime", event.getTs());
                j.put("logContent", event.getContent());
                json.put(j);
            }

            HttpsConnection.setRequestBody(connection, json);
            int responseCode = connection.getResponseCode();
            // HttpURLConnection returns -1 when the reply is not valid HTTP.
            if (responseCode != -1) {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        String response = HttpsConnection.getResponseBody(connection);
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.length() == 0) {
                            emitter.onError(new IOException("response body is empty"));
                        } else {
                            // Any 200 reply with a non-empty body counts as success, because the
                            // subscriber ignores the emitted value. A non-Boolean "data" throws
                            // inside create, and RxJava delivers that as onError.
                            emitter.onNext((Boolean) responseJson.get("data"));
                        }
                        break;
                    default:
                        // We did get response code, but it was unexpected
                        emitter.onError(new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode));
                }
            } else {
                // Signaling a problem to retrieve response code from HttpURLConnection.
                emitter.onError(new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode));
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(b -> {
                // removeAll matches by equals, so only the sent events leave the queue and the
                // ones added during the request remain.
                logList.removeAll(logs);
                uploadDisposable = null;

                // Waits out the rest of the 5-second window measured from this upload's start. A
                // reply 1,200 ms after the start waits 3,800 ms; a reply after 7,000 ms fires at
                // once, because max clamps -2,000 to 0.
                delayDisposable  = Observable.timer(Math.max(5000 - (System.currentTimeMillis() - lastUploadLogTs), 0), TimeUnit.MILLISECONDS).subscribe(aLong -> {
                    if (!logList.isEmpty()) {
                        lastUploadLogTs = System.currentTimeMillis();
                        upload(new ArrayList<>(logList));
                    }
                    delayDisposable = null;
                });
            }, error -> {
                // On failure the events stay in logList and no timer is set; the next pushEvent
                // outside the 5-second window retries them together with newer ones.
                uploadDisposable = null;
            });
    }

    /**
     * Emits one Boolean for the appId/userId found in ApplicationContext: the "data" of a 200 reply
     * with a body, false on every other HTTP path.
     */
    private Observable<Boolean> getDebugState() {
        // Cold observable, so each subscription makes a new request. Exceptions thrown while
        // connecting or parsing reach the subscriber as onError, where handle re-queues the event.
        return Observable.create(emitter -> {
            String path = "https://api.healthvendor-one.example/mobile-web/api/device/debug/v1.0/queryUserDebugState?requestId="
                    + UUID.randomUUID().toString().replaceAll("-", "");
            HttpsURLConnection connection = HttpsConnection.createPostConnection(path);

            JSONObject json = new JSONObject();
            json.put("appKey", ApplicationContext.getParams("appId"));
            json.put("userIdent", ApplicationContext.getParams("userId"));

            HttpsConnection.setRequestBody(connection, json);
            int responseCode = connection.getResponseCode();
            if (responseCode != -1) {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        String response = HttpsConnection.getResponseBody(connection);
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.length() == 0) {
                            // Unlike upload, an empty reply body means debugging is off rather
                            // than an error.
                            emitter.onNext(false);
                        } else {
                            emitter.onNext((Boolean) responseJson.get("data"));
                        }
                        break;
                    default:
                        // We did get response code, but it was unexpected
                        emitter.onNext(false);//默认无调试功能
                }
            } else {
                // Signaling a problem to retrieve response code from HttpURLConnection.
                emitter.onNext(false);//默认无调试功能
            }
        });
    }
}
