/*
 * Adds ask-style operators to ActorRef that send a message and return its carried promise's
 * future, plus a blocking variant waiting at most 30 seconds.
 */
package de.dorrora.si3.server

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import akka.actor.ActorRef

package object actors {

  implicit class RichActorRefs(ref: ActorRef) {
    def ?[T](m: Message[T]): Future[T] = {
      ref ! m
      m.p.future
    }
    def ?[T](d: DelegateMessage[T]): Future[T] = {
      ref ! d
      d.m.p.future
    }
    def askNow[T](m: Message[T]): T = Await.result(this ? m, 30 seconds)
  }
}
