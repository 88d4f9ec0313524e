// Stand-in for the publisher's stats and ad library: no server and no ads; each call is logged.
package com.wazzapps.sendstatlib;

import android.app.Activity;
import android.util.Log;

public class SendStat {

    private int layoutId;

    public SendStat(Activity activity) {
        Log.i("SendStat", "ready");
    }

    /** The container the library's ads would be inflated into. */
    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public void requestData() {
        Log.i("SendStat", "requestData");
    }

    public void showAD(int delay) {
        Log.i("SendStat", "showAD " + delay + " in " + layoutId);
    }
}
