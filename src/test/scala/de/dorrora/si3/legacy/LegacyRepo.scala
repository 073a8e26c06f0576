package de.dorrora.si3.legacy

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.obj.ObjectMetaMagic

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.MessageDigest

/**
 * A legacy repository in the formats the migration reads: root/MIGRATION (PageDdlMap), root/data/<no>.ddl (Ddl),
 * legacy objects in root/objects (LegacyObjectIndexer, MigrateObjects) and their root/object/<id> files.
 */
object LegacyRepo {

  /** A ddl chunk: type 5 (Data, stored raw or LZ4) or 2 (Raw). */
  case class Chunk(data: Array[Byte], tpe: Int = 5, lz4: Boolean = false) {
    val hash: Array[Byte] = MessageDigest.getInstance("SHA-1").digest(data)

    /** Meta (magic, bytesOnPage, type, hash), then for Data the 22-byte header (bytesInData at 2, compression at 10, cipher at 11). */
    def bytes: Array[Byte] = {
      val stored = if (!lz4) data else {
        val c = Compression.compressorInstance(Some("fast"))(BBuffer(data))
        c.get(c.remaining())
      }
      val head = if (tpe == 2) 0 else 22
      val b = meta(ByteBuffer.allocate(27 + head + stored.length), head + stored.length, tpe, hash)
      if (tpe != 2) b.putShort(0).putInt(data.length).putInt(0).put((if (lz4) 1 else 0).toByte).put(0.toByte).put(new Array[Byte](10))
      b.put(stored).array()
    }
  }

  private def meta(b: ByteBuffer, bytesOnPage: Int, tpe: Int, hash: Array[Byte] = new Array[Byte](20)) =
    b.putShort(Ddl.Chunk.Magic).putInt(bytesOnPage).put(tpe.toByte).put(hash)

  /**
   * root/data/<no>.ddl: a page-type header chunk whose entries (20 bytes, page id, offset, type 1) start at byte 60,
   * then per page a page chunk (4 bytes, page id, 4 bytes, 28 bytes per chunk) followed by its chunks.
   */
  def ddl(root: Path, no: Long, pages: (Int, Seq[Chunk])*): Unit = {
    val bodies = pages.map { case (id, chunks) =>
      val b = meta(ByteBuffer.allocate(27 + 16 + 28 * chunks.size), 16 + 28 * chunks.size, 1).putInt(0).putLong(id).putInt(0)
      b.array() ++ chunks.flatMap(_.bytes)
    }
    val head = meta(ByteBuffer.allocate(60 + 37 * pages.size), 33 + 37 * pages.size, 1).position(60)
    var offset = head.capacity().toLong
    pages.zip(bodies).foreach { case ((id, _), body) =>
      head.put(new Array[Byte](20)).putLong(id).putLong(offset).put(1.toByte)
      offset += body.length
    }
    val out = new ByteArrayOutputStream()
    out.write(head.array())
    bodies.foreach(out.write)
    Files.createDirectories(root.resolve("data"))
    Files.write(root.resolve("data").resolve("%019d.ddl".format(no)), out.toByteArray)
  }

  /** root/MIGRATION: mode 1, then per ddl its number and page ids. */
  def migration(root: Path, ddls: (Long, Seq[Int])*): Unit = {
    val b = ByteBuffer.allocate(1 + ddls.map(9 + 5 * _._2.size).sum).put(LegacyConfig.PagesProgress.toByte)
    ddls.foreach { case (no, ids) =>
      b.put(PageDdlMap.DdlMagic).putLong(no)
      ids.foreach(b.put(PageDdlMap.IntPage).putInt(_))
    }
    Files.write(root.resolve("MIGRATION"), b.array())
  }

  /**
   * A version 1 object: magic, header, records ('1', page id, hash), an end byte; and an empty root/object/<id>.
   * Returns the object's data.
   */
  def obj(root: Path, id: String, records: (Int, Chunk)*): Array[Byte] = {
    val idBytes = id.getBytes(UTF_8)
    val data = records.flatMap(_._2.data).toArray
    val b = ByteBuffer.allocate(4 + 4 + idBytes.length + 40 + 29 * records.size + 1)
      .putInt(ObjectMetaMagic).putShort(1).putShort(idBytes.length.toShort).put(idBytes)
      .putLong(1000L).putLong(2000L).putLong(data.length).putLong(data.length).putLong(0L)
    records.foreach { case (page, c) => b.put('1'.toByte).putLong(page).put(c.hash) }
    b.put(0.toByte)
    Files.createDirectories(root.resolve("objects"))
    Files.createDirectories(root.resolve("object"))
    Files.write(root.resolve("objects").resolve(id), b.array())
    Files.write(root.resolve("object").resolve(id), Array.emptyByteArray)
    data
  }

  private def bytes(n: Int, seed: Int): Array[Byte] = {
    val a = new Array[Byte](n)
    new scala.util.Random(seed).nextBytes(a)
    a
  }

  val A = Chunk(bytes(1000, 1))
  val B = Chunk(("compressible " * 300).getBytes(UTF_8), lz4 = true)
  val C = Chunk(bytes(500, 3), tpe = 2)
  val D = Chunk(bytes(700, 4))
  val E = Chunk(bytes(300, 5), tpe = 2)
  val F = Chunk(bytes(200, 6))

  /**
   * Two ddl files, pages 3 (A, B, C) and 7 (D, E), 5 (F), and the object "legacy-1" (A B C A D E F: a chunk range, a
   * repeated chunk, two pages). Returns the object's data.
   */
  def sample(root: Path): Array[Byte] = {
    ddl(root, 1, 3 -> Seq(A, B, C))
    ddl(root, 2, 7 -> Seq(D, E), 5 -> Seq(F))
    migration(root, 1L -> Seq(3), 2L -> Seq(7, 5))
    obj(root, "legacy-1", 3 -> A, 3 -> B, 3 -> C, 3 -> A, 7 -> D, 7 -> E, 5 -> F)
  }
}
