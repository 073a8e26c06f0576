package de.dorrora.si3.server.actors.core

import akka.actor.{Actor, ActorLogging}

/**
 * Base of the service master actors.
 */
trait MasterActor extends Actor with ActorLogging
