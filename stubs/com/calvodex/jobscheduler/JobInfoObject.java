// Stand-in for the job scheduler's job description: job id, input and object store.
package com.calvodex.jobscheduler;

public class JobInfoObject {
    private final long jobId;
    private final JobInput jobInput;
    private final JobInputObjectStore jobInputObjectStore;

    public JobInfoObject(long jobId, JobInput jobInput, JobInputObjectStore jobInputObjectStore) {
        this.jobId = jobId;
        this.jobInput = jobInput;
        this.jobInputObjectStore = jobInputObjectStore;
    }

    public long getJobId() {
        return jobId;
    }

    public JobInput getJobInput() {
        return jobInput;
    }

    public JobInputObjectStore getJobInputObjectStore() {
        return jobInputObjectStore;
    }

    @Override
    public String toString() {
        return "Job " + jobId + " " + jobInput;
    }
}
