/*
 * Runs MyWorker once through a test WorkManager and checks that its request ends in SUCCEEDED.
 */
package com.melsanex;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {
    @Test
    public void enqueuedWorkSucceeds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The synchronous executor runs the work on the calling thread during enqueue, so no
        // polling is needed.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        // get() blocks until the enqueue completes; with the synchronous executor the worker has
        // already run by then.
        workManager.enqueue(request).getResult().get();
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
    }
}
