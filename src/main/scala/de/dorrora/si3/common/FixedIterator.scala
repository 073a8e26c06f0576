package de.dorrora.si3.common

/**
 * Iterator with a total known up front. size() is the count given at construction and does not
 * shrink while iterating.
 */
trait FixedIterator[+A] extends Iterator[A] {
  protected def total: Int

  override def hasNext(): Boolean

  override def size(): Int = total

  /** Same as map, for curried calls like FixedIterator.of(it, n)(f) */
  def apply[B](f: A => B): FixedIterator[B] = map(f)

  override def map[B](f: A => B): FixedIterator[B] = new FixedIterator.Mapped(this, total, f)
}

object FixedIterator {
  private class Mapped[A, B](it: Iterator[A], protected val total: Int, f: A => B) extends FixedIterator[B] {
    override def hasNext(): Boolean = it.hasNext

    override def next(): B = f(it.next())
  }

  def of[A](it: Iterator[A], size: Int): FixedIterator[A] = new Mapped[A, A](it, size, identity)

  def of[A, B](it: Iterator[A], size: Int, f: A => B): FixedIterator[B] = new Mapped(it, size, f)

  /** Collects all elements at once, e.g. before a directory stream is closed */
  def strict[A](it: Iterable[A]): FixedIterator[A] = {
    val v = it.toVector
    of(v.iterator, v.size)
  }

  def strict[A, B](it: Iterable[A], f: A => B): FixedIterator[B] = {
    val v = it.iterator.map(f).toVector
    of(v.iterator, v.size)
  }

  def empty[A]: FixedIterator[A] = of(Iterator.empty, 0)

  def cons[A](head: A, tail: FixedIterator[A]): FixedIterator[A] = of(Iterator.single(head) ++ tail, tail.size() + 1)
}
