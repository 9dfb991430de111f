/*
 * Runs BackgroundTaskLambda as a coroutine for each scheduled job and keeps its handle in syncJob
 * so that onStopJob can cancel it.
 */
package app.velbetra.android.lorrevel;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.lorrevel.ui2.BackgroundTaskLambda;

import g2.d_2;
import kotlinx.coroutines.CoroutineDispatcher;

import kotlinx.coroutines.Job;
import z1.h0_2;

import z1.y;

public final class RemoteBankJob extends JobService {

    public Job syncJob;

    @Override
    public final boolean onStartJob(JobParameters params) {
        CoroutineDispatcher dispatcher = h0_2.a;
        syncJob = y.l(y.a(d_2.c), null, null, new BackgroundTaskLambda(this, params, null, 12), 3);
        // Returning true tells the system the work goes on after this method returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Job job = syncJob;
        if (job != null) {
            job.cancel(null);
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }
}
