/*
 * Handles the Decline action from the call notification. It stops the named call's ring on the
 * phone, logs it, and then posts the call and ring id to the server from a new thread.
 */
package pro.torrifen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Decline on the call notification: stops the ring and tells the server. */
public class JRCallReceiver extends BroadcastReceiver {
    static final String ACT_DECLINE = "pro.torrifen.app.CALL_DECLINE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!ACT_DECLINE.equals(intent.getAction())) return;
        final String call = intent.getStringExtra("call");
        final String ringId = intent.getStringExtra("ring_id");
        JRCalls.stop(ctx, call);
        JRDiag.log(ctx, "declined " + call);
        // The request runs off the main thread. The ring is already stopped whatever the request
        // returns, and any failure of it is dropped.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("call", call).put("ring_id", ringId);
                JRLineService.fetch("POST", "/api/calls/decline", body.toString());
            } catch (Exception ignore) {}
        }).start();
    }
}
