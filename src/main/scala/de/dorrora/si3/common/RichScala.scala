package de.dorrora.si3.common

import java.nio.charset.StandardCharsets
import java.time.{Instant, ZoneId}
import java.time.format.DateTimeFormatter
import java.util.Locale

import scala.language.implicitConversions

/**
 * Predef-style conversions. The value classes cannot be nested in a trait, so they are top-level.
 */
trait RichScala {
  implicit def richerLongWrapper(l: Long): RicherLong = new RicherLong(l)

  implicit def richerShortWrapper(s: Short): RicherShort = new RicherShort(s)

  implicit def richerInstantWrapper(i: Instant): RicherInstant = new RicherInstant(i)

  implicit def richerBitSetWrapper(b: scala.collection.BitSet): RicherBitSet = new RicherBitSet(b)

  implicit def richerThrowableWrapper(t: Throwable): RicherThrowable = new RicherThrowable(t)

  implicit def richerStringWrapper(s: String): RicherString = new RicherString(s)
}

final class RicherLong(private val l: Long) extends AnyVal {
  /** Bytes as text, e.g. 1610612736 gives "1.50 GiB" */
  def humanSize: String = {
    val a = math.abs(l)
    if (a < 1024) s"$l B"
    else {
      val exp = (63 - java.lang.Long.numberOfLeadingZeros(a)) / 10
      "%.2f %ciB".formatLocal(Locale.ROOT, l / math.pow(1024, exp), "KMGTPE".charAt(exp - 1))
    }
  }

  /** Milliseconds as text, e.g. 3723000 gives "1h 02m 03s" */
  def humanDuration: String = {
    val s = l / 1000
    if (l < 1000) s"$l ms"
    else if (s < 60) "%.3f s".formatLocal(Locale.ROOT, l / 1000.0)
    else if (s < 3600) "%dm %02ds".formatLocal(Locale.ROOT, s / 60, s % 60)
    else "%dh %02dm %02ds".formatLocal(Locale.ROOT, s / 3600, s % 3600 / 60, s % 60)
  }
}

final class RicherShort(private val s: Short) extends AnyVal {
  /** The stored size is an unsigned short where 0 stands for MaxChunkSize (65536) */
  def toChunkSize: Int = {
    val v = s & 0xFFFF
    if (v == 0) MaxChunkSize else v
  }

  def toSignedInt: Int = s.toInt
}

final class RicherInstant(private val i: Instant) extends AnyVal {
  def format: String = RicherInstant.Formatter.format(i)
}

object RicherInstant {
  val Formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
}

final class RicherBitSet(private val b: scala.collection.BitSet) extends AnyVal {
  /**
   * Bit mask where element e is bit e-1 (element 0 is dropped), the inverse of
   * `new mutable.BitSet(longs).map(_ + 1)`.
   */
  def encodedArray: Array[Long] = {
    val a = new Array[Long](if (b.isEmpty) 0 else (b.max + 63) / 64)
    b.foreach(e => if (e > 0) a((e - 1) >> 6) |= 1L << ((e - 1) & 63))
    a
  }
}

final class RicherThrowable(private val t: Throwable) extends AnyVal {
  /** A ServerException with ctx in the message and t as cause; the code of a ServerException is kept */
  def wrapWith(ctx: String): Throwable = t match {
    case se: ServerException => new ServerException(se.code, s"$ctx: ${se.message}", se)
    case _                   => new ServerException(Errors.ServerError, s"$ctx: $t", t)
  }
}

final class RicherString(private val s: String) extends AnyVal {
  def utf8bytes: Array[Byte] = s.getBytes(StandardCharsets.UTF_8)
}
