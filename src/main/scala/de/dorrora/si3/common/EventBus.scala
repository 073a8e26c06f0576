/*
 * Sink for server events. The helpers wrap a task name into a Task* event whose text is a fixed
 * verb plus an optional suffix.
 */
package de.dorrora.si3.common

/**
 * Receives the server's events. The task helpers publish the matching EventBus.Task* event.
 */
trait EventBus {
  def publish(e: EventBus.Event): Unit

  /**
   * The suffix is appended as is, so started("GC", " full") gives the text "Started full"; callers
   * supply any leading space.
   */
  def started(task: String, suffix: String): Unit = publish(new EventBus.TaskStarted(task, suffix))

  def finished(task: String): Unit = publish(new EventBus.TaskFinished(task))

  def stopped(task: String): Unit = publish(new EventBus.TaskStopped(task))

  def corruption(task: String): Unit = publish(new EventBus.TaskCorruption(task))
}

object EventBus {

  /** name is the source or task, e.g. "SERVER", "GC", "BACKUP" */
  class Event(val name: String, txt: String) {
    def text: String = txt

    /**
     * Same "name: text" form that LogbackEventBus writes.
     */
    override def toString(): String = s"$name: $text"
  }

  class TaskStarted(task: String, suffix: String = "") extends Event(task, "Started" + suffix)

  class TaskFinished(task: String, suffix: String = "") extends Event(task, "Finished" + suffix)

  class TaskStopped(task: String, suffix: String = "") extends Event(task, "Stopped" + suffix)

  /**
   * Has no helper method; callers publish it directly.
   */
  class TaskGotError(task: String, suffix: String = "") extends Event(task, "Stopped with error" + suffix)

  class TaskCorruption(task: String, suffix: String = "") extends Event(task, "Corruption found" + suffix)
}
