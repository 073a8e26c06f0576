package de.dorrora.si3.common

package object util {
  /** In files importing common._, `util` means this package: CmsGCService matches `util.NonFatal(e)` */
  val NonFatal: scala.util.control.NonFatal.type = scala.util.control.NonFatal
}

package util {

  /** Run state made of counters, rendered as [name=value,...] */
  trait NumericState {
    type ignore = NumericState.ignore

    def connector: String = "="

    def prefix: String = "["

    def separator: String = ","

    def suffix: String = "]"
  }

  object NumericState {
    /** Marks a field that is not a counter */
    final class ignore extends scala.annotation.StaticAnnotation
  }
}
