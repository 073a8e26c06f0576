/*
 * Package-wide toolkit for the common code. It builds and throws ServerException values tagged
 * with code strings from Errors. A require variant marks its failures with REQUIREMENTS_FAILED.
 * The object also defines size limits and short aliases for mutable collections. Mixing in
 * RichScala, RichIO and TrackFileIO makes their helpers callable directly inside the package.
 */
package de.dorrora.si3

package object common extends RichScala with RichIO with TrackFileIO {

  @inline def error(message: String,
                     code: String = Errors.ServerError,
                     cause: Throwable = null,
                     noStackTrace: Boolean = false): ServerException =
    // Only builds the exception, so callers can hand it to a Future or return it instead of
    // throwing.
    new ServerException(code, message, cause, noStackTrace)

  @inline def fail(message: String,
                    code: String = Errors.ServerError,
                    cause: Throwable = null,
                    noStackTrace: Boolean = false): Nothing =
    // The Nothing result lets fail sit in any expression position, as in the orElseThrow call in
    // readLine.
    throw new ServerException(code, message, cause, noStackTrace)

  @inline def require(requirement: Boolean, message: => Any): Unit = {
    if (!requirement) {
      // The message is by-name, so it is built only when the check fails.
      throw fail(s"$message", Errors.RequirementsFailed)
    }
  }

  @inline def requireMagic[T](actual: T, expected: T): Unit = {
    // Compared with equals, so boxed numbers and strings match by value.
    if (actual != expected) throw fail(s"Invalid magic '$actual' found. Expected $expected")
  }

  /**
   * Codes travel in ServerException as plain strings; changing one changes what callers receive.
   */
  object Errors {
    val ServerError = "SERVER_ERROR"
    val RequirementsFailed = "REQUIREMENTS_FAILED"
    val AskTimeout = "ASK_TIMED_OUT"
    val UnexpectedServerError = "UNEXPECTED_SERVER_ERROR"
    val InvalidConfig = "INVALID_CONFIG"
    val ObjectAlreadyExists = "OBJECT_ALREADY_EXISTS"
    val ObjectNotFound = "OBJECT_NOT_FOUND"
    val ObjectInvalidLinkage = "OBJECT_INVALID_LINKAGE"
    val ObjectVersionNotSupported = "OBJECT_VERSION_NOT_SUPPORTED"
    val PageNotFound = "PAGE_NOT_FOUND"
    val PageBodyNotFound = "PAGE_BODY_NOT_FOUND"
    val ChunkNotFound = "CHUNK_NOT_FOUND"
    val ChunkVersionNotSupported = "CHUNK_VERSION_NOT_SUPPORTED"
    val IndexNotReady = "INDEX_NOT_READY"
    val IndexIsFull = "INDEX_IS_FULL"
    val SessionNotFound = "SESSION_NOT_FOUND"
    val TooManySessions = "TOO_MANY_SESSION"
    val UnknownMessage = "UNKNOWN_MESSAGE"
    val ServiceBlocked = "SERVICE_BLOCKED"
    val JsonParseError = "JSON_PARSE_ERROR"
    val RepositoryLocked = "REPOSITORY_LOCKED"
    val NotEnoughSpaceOnDisk = "NOT_ENOUGH_SPACE_ON_DISK"
  }

  /** Maximum value of an unsigned short */
  val MaxShort: Int = 65535

  /** Maximum value of an unsigned int */
  val MaxInt: Long = 4294967295L

  /** Maximum allowed chunk size */
  val MaxChunkSize: Int = 65536

  type MapMut[K, V] = collection.mutable.Map[K, V]
  /**
   * The companion val lets MapMut[String, Int]() create an instance under the same name used for
   * the type.
   */
  val MapMut = collection.mutable.Map

  type SetMut[T] = collection.mutable.Set[T]
  val SetMut = collection.mutable.Set

}
