package com.jalnonia

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

/**
 * Runs [DictInstall.runForJob] as a JobScheduler job. onStartJob only hands
 * the work off to [DictInstall.runForJob] and returns; the job is finished
 * from its completion callback.
 */
class DictInstallJob : JobService() {

    /**
     * These are initialised here because the job may run before any other part of the app has
     * initialised them.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        DictInstall.init(applicationContext)
        DictPacks.init(applicationContext)
        ReadingLayer.init(applicationContext)
        Diag.crumb("dict", "install job started")
        DictInstall.runForJob { jobFinished(params, false) }
        return true  // work is async; jobFinished() above is what actually ends it
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // JobParameters.stopReason exists only from API 31, hence the version check.
        Diag.crumb(
            "dict",
            "install job stopped by the system" +
                    if (Build.VERSION.SDK_INT >= 31) " (reason ${params.stopReason})" else "",
        )
        return true  // ask for retry (JobScheduler decides whether/when)
    }
}
