package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.PageCounter

import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileChannel.MapMode
import java.nio.file.{Files, StandardOpenOption}
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks the page counter by keeping the current counter position in a file on disk.
 *
 * @param init current page counter
 * @param buffer 5 byte buffer, first four for an int of the current page counter, the fifth byte a boolean whether the counter has already rewound
 */
class DiskPageCounter(init: Int, buffer: MappedByteBuffer, rewound: Boolean)(implicit conf: RepoConfig) extends PageCounter {
  private val counter = new AtomicInteger(init)

  override def get(): Int = counter.get()

  override def nextPage(): Int = {
    // After a rewind, ids may still belong to existing page files, so ids are skipped until no
    // content file exists; this probing is serialized.
    val id = if (rewound) {
      this.synchronized {
        var next = -1
        do {
          next = counter.incrementAndGet()
        } while (Files.exists(conf.pageContentPath(next)))
        next
      }
    } else {
      counter.incrementAndGet()
    }
    // Every handed-out id is persisted at once, so a restart continues after it.
    flush()
    id
  }

  override def setPage(id: Int): Unit = {
    counter.set(id)
    buffer.putInt(0, id)
  }

  override def flush(): Unit = {
    buffer.putInt(0, get())
    buffer.force()
  }
}

object DiskPageCounter extends Logging {
  /**
   * Loads the current page counter; if the counter file is missing, the highest page found in the pages dir is used
   * @param conf configuration where to store the persistency file
   * @return the page counter
   */
  def load()(implicit conf: RepoConfig): DiskPageCounter = {
    val existedBefore = Files.isRegularFile(conf.pageCounterFile)
    val channel = FileChannel.open(conf.pageCounterFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ)
    // Mapping 5 bytes grows a new file to that size, and the mapping stays usable after the
    // channel is closed.
    val buffer: MappedByteBuffer = channel.map(MapMode.READ_WRITE, 0, 5)
    channel.close()
    val prev = buffer.getInt(0)
    // Byte 4 holds the rewound flag; this class only reads it.
    val rewound = buffer.get(4) == 1
    if (existedBefore) {
      logger.info("Opened existing page counter, current page {}", prev)
      new DiskPageCounter(prev, buffer, rewound)
    } else {
      logger.warn("Page counter file is missing. If this is not fresh start then trying to find last page in pages dir")
      // Recovery takes the highest numeric prefix among *.pgc names. Names without one are
      // ignored, an empty dir gives 0, and the rewound flag is not restored.
      var max = 0
      val stream = Files.newDirectoryStream(conf.pageDir, "*.pgc")
      stream.forEach { p =>
        try {
          val i = p.getFileName.toString.takeWhile(c => c != '.').toInt
          if (i > max) {
            max = i
          }
        } catch {
          case e: NumberFormatException => // ignore
        }
      }
      stream.close()
      logger.info("Created new page counter, current page: {}", max)
      new DiskPageCounter(max, buffer, false)
    }
  }
}
