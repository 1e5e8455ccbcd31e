/** Stand-in for Firebase JobDispatcher's JobParameters: only the tag. */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
