/*
 * Abstract base whose subclasses implement execute for the job in jobInfoObject; both hook methods
 * log at SEVERE with the job id and rethrow the same exception unchanged, so the caller still
 * receives the original failure.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the jobs the job scheduler runs. A timeout or failure is logged and handed back to the
 * scheduler, which marks the job failed.
 */
public abstract class BaseJobExecutorImpl {
    private static final Logger LOGGER = Logger.getLogger(BaseJobExecutorImpl.class.getName());

    protected final JobInfoObject jobInfoObject;

    protected BaseJobExecutorImpl(JobInfoObject jobInfoObject) {
        this.jobInfoObject = jobInfoObject;
    }

    public abstract void execute() throws Exception;

    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " timed out", toe);
        // An override that does not rethrow keeps the failure from reaching the caller.
        throw toe;
    }

    public void onJobExecutionFailure(Exception e) throws Exception {
        LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " failed", e);
        throw e;
    }
}
