// Stand-in for the task engine's run context, handed to Task.executeTask on each run.
package com.adventnet.taskengine;

public class TaskContext {
}
