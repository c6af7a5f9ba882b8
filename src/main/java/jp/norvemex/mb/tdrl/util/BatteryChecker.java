/*
 * Reads the current battery charge from the sticky battery broadcast and reports whether it is
 * strictly above a percentage threshold, 20 by default.
 */
package jp.norvemex.mb.tdrl.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryChecker {

    public static boolean isBatteryAbove(Context context){
        return BatteryChecker.isBatteryAbove(context, 20);
    }

    public static boolean isBatteryAbove(Context context, int threshold){
        // A null receiver registers nothing and only returns the last sticky battery intent.
        Intent batteryStatus = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryLevel = ((float) level / scale) * 100.0f;

        Logger.log("BatteryChecker", "level"+level);
        Logger.log("BatteryChecker", "scale"+scale);
        Logger.log("BatteryChecker", "batteryLevel"+batteryLevel);
        // The cast truncates, so 20.9 percent becomes 20 and is not above a threshold of 20, while
        // level 50 on scale 100 gives 50, which is.
        if((int)batteryLevel > threshold) {
            return true;
        }
        return false;
    }

}
