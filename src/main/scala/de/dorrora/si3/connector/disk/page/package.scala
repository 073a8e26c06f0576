package de.dorrora.si3.connector.disk

import de.dorrora.si3.common.{BBuffer, Hash}

import java.nio.channels.FileChannel
import java.nio.file.{Path, StandardOpenOption}
import java.util.function.Consumer
import scala.util.Using

package object page {

  val NoopConsumer: Consumer[Int] = _ => ()

  /**
   * Writes the pass hash into bytes 4-23 of a page content file; nothing for None.
   */
  def writePassHash(path: Path, hash: Option[Hash]): Unit =
    hash.foreach(h => Using.resource(FileChannel.open(path, StandardOpenOption.WRITE))(BBuffer(h.array).write(_, 4)))

}
