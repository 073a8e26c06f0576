package de.dorrora.si3

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.nio.file.StandardOpenOption.{APPEND, CREATE, TRUNCATE_EXISTING, WRITE}
import java.time.Instant

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.Server.ServerEvent
import de.dorrora.si3.common.EventBus
import de.dorrora.si3.common.EventBus.Event

/**
 * Logs every event to the "EVENTS" logger and appends it as one line to eventsFile. A ServerEvent
 * also replaces statusFile with two lines: its keyword and its status text.
 */
class LogbackEventBus(eventsFile: Path, statusFile: Path) extends EventBus {
  private val events: Logger = Logger("EVENTS")

  override def publish(e: Event): Unit = synchronized {
    events.info(s"${e.name}: ${e.text}")
    try {
      Files.write(eventsFile, s"${Instant.now} ${e.name}: ${e.text}\n".getBytes(UTF_8), CREATE, WRITE, APPEND)
      e match {
        case s: ServerEvent =>
          Files.write(statusFile, s"${s.keyword}\n${s.statusText}\n".getBytes(UTF_8), CREATE, WRITE, TRUNCATE_EXISTING)
        case _ =>
      }
    } catch {
      case x: IOException => events.warn(s"Could not record event ${e.name}", x)
    }
  }
}

object LogbackEventBus {
  def apply()(implicit conf: MainConfig): LogbackEventBus = {
    Files.createDirectories(conf.eventsDir)
    Files.createDirectories(conf.statusFile.getParent)
    new LogbackEventBus(conf.eventsDir.resolve("events.log"), conf.statusFile)
  }
}
