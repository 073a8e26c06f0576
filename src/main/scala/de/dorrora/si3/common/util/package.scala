package de.dorrora.si3.common

package object util {
  /** In files importing common._, `util` means this package: CmsGCService matches `util.NonFatal(e)` */
  val NonFatal: scala.util.control.NonFatal.type = scala.util.control.NonFatal
}

package util {

  /**
   * Run state made of counters. The default toString renders the non-zero Int/Long var fields as
   * [name=value,...], skipping the field named "done".
   */
  trait NumericState {
    type ignore = NumericState.ignore

    def connector: String = "="

    def prefix: String = "["

    def separator: String = ","

    def suffix: String = "]"

    override def toString(): String =
      getClass.getDeclaredFields.iterator
        .filter(f => f.getName != "done" && !f.getName.contains('$') && !java.lang.reflect.Modifier.isFinal(f.getModifiers) &&
          (f.getType == classOf[Int] || f.getType == classOf[Long]))
        .map { f =>
          f.setAccessible(true)
          f.getName -> f.get(this)
        }
        .collect { case (name, v: Number) if v.longValue != 0 => s"$name$connector$v" }
        .mkString(prefix, separator, suffix)
  }

  object NumericState {
    /** Marks a field that is not a counter; only a marker, not seen by the reflective toString */
    final class ignore extends scala.annotation.StaticAnnotation
  }
}
