package tasks;

public interface TaskCallback {
  /** Called on the main thread once per task, with a null result when the task failed. */
  void onTaskDone(TaskResult result, long version);
}
