// Stand-in for the task engine's task: the engine calls executeTask on each scheduled run.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws Exception;

    void stopTask() throws Exception;
}
