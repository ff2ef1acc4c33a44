/*
 * Periodic JobScheduler job that brings the app up about every 15 minutes. It initialises KfHub,
 * runs onWake, and finishes the job once that callback arrives.
 */
package com.evvano.keepalive

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/** 周期任务：系统定期拉起，走 KfHub.onWake，回调后结束任务。 */
class KeepAliveJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // KfHub.init runs before onWake because the job can start in a process where nothing else
        // has set KfHub up.
        KfHub.init(this)
        // jobFinished is posted to KfHub.main. Returning true tells the system the work continues
        // until then; false in jobFinished means no retry.
        KfHub.onWake("周期任务") { KfHub.main.post { jobFinished(params, false) } }
        return true
    }

    /**
     * Returning true asks the system to reschedule a job stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 7501
        /**
         * 15 minutes, the smallest period JobScheduler allows for periodic jobs.
         */
        private const val PERIOD_MS = 15 * 60 * 1000L

        /** 排周期任务；同 id 再排即替换。 */
        fun schedule(ctx: Context) {
            val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, KeepAliveJob::class.java))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            // Scheduling errors are swallowed, so a failed schedule leaves no job and raises
            // nothing.
            try { scheduler(ctx).schedule(info) } catch (_: Exception) {}
        }

        fun cancel(ctx: Context) {
            try { scheduler(ctx).cancel(JOB_ID) } catch (_: Exception) {}
        }

        private fun scheduler(ctx: Context) =
            ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    }
}
