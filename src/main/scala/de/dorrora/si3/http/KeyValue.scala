package de.dorrora.si3.http

case class KeyValue(key: String, value: String)

/**
 * Extends Function2 so `KeyValue.tupled` and `jsonFormat2(KeyValue)` compile.
 */
object KeyValue extends ((String, String) => KeyValue)
