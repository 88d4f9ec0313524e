// Stand-in for the game's ad helper: no ad network is rebuilt here; each call is logged.
package com.mireza.safe2;

import android.app.Activity;
import android.util.Log;

public class GAdv {

    public GAdv(Activity activity) {
        Log.i("GAdv", "ready");
    }

    public void showAD() {
        Log.i("GAdv", "showAD");
    }
}
