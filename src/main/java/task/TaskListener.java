package task;

public interface TaskListener {
  /** Called on the main thread when a MapTask finishes; a cancelled task does not call it. */
  void onTaskResult(TaskResult result);
}
