// Stand-in for the Braze SDK's intent helpers.
package com.braze.ui.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UriUtils {
    public static Intent getMainActivityIntent(Context context, Bundle extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
