/** Stand-in for Firebase JobDispatcher's GooglePlayDriver: runs a job at once by starting its JobService. */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    public int schedule(Job job) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), job.getService());
        intent.putExtra("tag", job.getTag());
        context.startService(intent);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
