package de.dorrora.si3.dedup

import java.nio.ByteBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import de.dorrora.si3.{MainConfig, TestRepo}
import de.dorrora.si3.common.{Errors, Hash, ServerException}
import de.dorrora.si3.connector.api.page.ChunkHashSize
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.dedup.index.Index

class IndexTest {

  // capacity 2 * 4 = 8 chunks in 16 slots
  implicit val conf: MainConfig = TestRepo.config(overrides = Map("indexMaxPages" -> Integer.valueOf(2), "pageMaxChunks" -> Integer.valueOf(4)))

  def open(): Index.Impl = Index.create(new DiskIndexHeaderLoader, new DiskIndexBackend.Factory)

  /** A hash whose home slot is `home`; `tag` tells hashes of one home apart. */
  def h(home: Int, tag: Int): Array[Byte] = ByteBuffer.allocate(ChunkHashSize).putLong(home + 16L * tag).putInt(tag).array()

  @Test def findsRemovesSurvivesReopeningAndRefusesWhenFull(): Unit = try {
    val index = open()
    // b and c are pushed past their home; e wraps around to slot 0, pushing f
    val entries = List(h(3, 1) -> 1, h(3, 2) -> 2, h(4, 1) -> 3, h(15, 1) -> 4, h(15, 2) -> 5, h(0, 1) -> 6)
    entries.foreach((x, p) => index.put(x, p))
    entries.foreach((x, p) => assertEquals(Some(p), index.get(Hash(x))))
    assertEquals(None, index.get(Hash(h(3, 3))))
    assertEquals(6.0 / 8, index.utilization)

    // the hash and the page must both match
    index.remove(h(3, 1), 2)
    assertEquals(Some(1), index.get(Hash(h(3, 1))))
    index.remove(h(3, 1), 1)
    index.remove(h(15, 1), 4)
    assertEquals(None, index.get(Hash(h(3, 1))))
    assertEquals(None, index.get(Hash(h(15, 1))))
    // the entries behind the removed ones shift back and stay found
    entries.drop(1).filterNot(_._2 == 4).foreach((x, p) => assertEquals(Some(p), index.get(Hash(x))))
    assertEquals(4.0 / 8, index.utilization)

    // a known hash moves to the new page without taking a place
    index.put(h(3, 2), 7)
    assertEquals(Some(7), index.get(Hash(h(3, 2))))
    (1 to 4).foreach(i => index.put(h(i + 5, 1), 10 + i))
    assertEquals(1.0, index.utilization)
    assertEquals(Errors.IndexIsFull, assertThrows(classOf[ServerException], () => index.put(h(12, 1), 20)).code)
    index.put(h(6, 1), 21)

    val reopened = open()
    assertEquals(Some(7), reopened.get(Hash(h(3, 2))))
    assertEquals(Some(5), reopened.get(Hash(h(15, 2))))
    assertEquals(Some(6), reopened.get(Hash(h(0, 1))))
    assertEquals(Some(21), reopened.get(Hash(h(6, 1))))
    assertEquals(None, reopened.get(Hash(h(12, 1))))
  } finally TestRepo.delete(conf.root)
}
