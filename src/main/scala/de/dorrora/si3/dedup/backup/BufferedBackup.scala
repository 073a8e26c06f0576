package de.dorrora.si3.dedup.backup

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file._
import java.nio.file.StandardOpenOption._

import scala.annotation.tailrec
import scala.collection.mutable

import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.chunk.{ AppendChunk, ChunkHeader }
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.connector.api.page.ChunkHashSize

trait BufferedBackup extends Backup {
    /**
     * Test the given list of hashes for containance in the server.
     * While testing, this Backup keeps track of the shipped list (extracts chunks names and ids, etc.)
     * in order to fulfill the requests from Backupable user. The list of hashes is in the form
     * [N1 +H1 N2 +H2 ...] where N=number of chunks for the hash and H=hash signature.
     * N is a signed short and must be positive.
     * 
     * Should return the information about which hashes are not stored yet as a bitset plus the amount of bytes 
     * that the client should send as chunk data in the next operation 
     */
    def testHashes( hashes: BBuffer ) : (BufferedBitset,Long)
    
    /**
     * Append the given chunk to the object. Should be on the same order that they are stored on the backupable input stream. 
     * Should return the amount of bytes that the client should send as chunk data in the next operation
     */
    def append( data: BBuffer ) : Long

    /**
     * Whatever is being backup at the moment should be stored
     */
    def flush() : Unit
}

object BufferedBackup {

    class Impl( val objectId: String, pages: Backup.PageResources, deps: Backup.BackupDeps ) extends Backup.AbstractBackup( deps, pages ) with BufferedBackup {
        import pages._
        import deps._
        
        private val work = mutable.Queue.empty[BackupWork]
        private var logCn: Option[FileChannel] = None 
        // Optional trace of the tested hashes, written below BACKUP_TMP_LOG_DIR when that variable is set
        private val tmpLogger: Option[String => Unit] = Option( System.getenv( "BACKUP_TMP_LOG_DIR" ) ) map { path =>
            Files.createDirectories( Paths.get( path ) )
            logCn = Some( FileChannel.open( Paths.get( path ).resolve( s"SERVER-${objectId}"), CREATE, WRITE, TRUNCATE_EXISTING ) )
            ((text: String) => logCn.get.write( ByteBuffer.wrap( (text + "\n" ).getBytes ) )): (String => Unit)
        }
        
        /**
         * If index utilization is beyond this value, the backup session will fail on the testHashes operation
         */
        val EXTREME_INDEX_FILLING_TO_CONTINUE_BACKUPS = 0.99

        def testHashes( hashes: BBuffer ) : (BufferedBitset,Long) = {
            // The client has to send every missing chunk from the previous test before testing a
            // new list, or the queue order would no longer match the input order.
            if( work.nonEmpty ) fail( s"${objectId} - Could not test hashes since previous work is not finished yet:${pendingWork}" )
            if( index.utilization > EXTREME_INDEX_FILLING_TO_CONTINUE_BACKUPS )
                fail( s"${objectId} - Could not continue backup. Index is full. Utilization: ${index.utilization}" )
            // Sized from the byte count, not the entry count: each entry takes 22 bytes but this
            // divides by 20, so the bitset is never smaller than needed (10 entries = 220 bytes
            // gives 11 bits).
            val summary = BufferedBitset( hashes.remaining / 20 )
            new HashIterator( hashes ) foreach { case (hash,n,i) =>
                tmpLogger.foreach( logger => logger( s"${hash} : X ${n} and ${(n.toShort:RicherShort).toSignedInt}" ) )
                // Queue order follows the list order; a hash not found is marked in the bitset by
                // its position so the client knows which chunk data to send.
                work.enqueue( findChunk( hash ).map( f => ExistingChunk( f._1, f._2, n ) ).getOrElse{ summary.add( i ); NewChunk( hash, n ) } )
            }
            logCn.foreach( _.force( false ) )
            // Links the known chunks at the head now, stopping at the first one whose data must
            // still arrive.
            consumeExistingChunks()
            ( summary, appendedBytes )
        }

        def append( data: BBuffer ) : Long = {
            val hash = hashOf( data )
            work.headOption match {
                case None =>
                    fail( s"${objectId} - Expected to get NewChunk from queue but it's empty" )
                case Some( chunk: ExistingChunk ) =>
                    fail( s"${objectId}. Expected to get NewChunk from queue but got ${chunk}" )
                case Some( NewChunk( h, n ) ) =>
                    // Data must arrive in the same order as the hashes were tested.
                    require( h equalsTo hash, s"${objectId} - Illegal hash found for append operation. Expected ${h.string()}, found ${hash.string()}" )
                    work.dequeue()
                    pending.get( h ) match {
                        // A header for this hash is found in pending, so only a link is appended
                        // instead of the data.
                        case Some( chunkHeader ) =>
                            appendLink( pageId, chunkHeader.id, chunkHeader.bytesInData, 0, n )
                        case None =>
                            appendIter( AppendChunk( hash, data, comp, encrypt ), n )
                    }
                    consumeExistingChunks()
                    appendedBytes
            }
        }

        override def finish() : ObjectHeader = 
            // Repeated calls return the same header.
            if( finished ne null ) finished
            else {
                logCn.foreach( _.close )
                // Leftover queued chunks mean the object is incomplete, so it is finished as a
                // failure.
                if( work.isEmpty ) super.finish()
                else {
                    logger.error( "{} - Finishing object {} but there's pending work:{}", objectId, objectId, pendingWork )
                    super.finishOnFailure()          
                }
            }
        
        private def pendingWork = {
            val size = work.size 
            work.take( 5 ).mkString( "\n- ", "\n- ", "" ) + (if( size > 5 ) s"\nand ${size-5} more..." else "")
        }
        
        // Links all already stored chunks at the head of the queue, up to the next chunk whose data is still missing
        @tailrec private def consumeExistingChunks() : Unit = 
            if( work.headOption.exists( _.isInstanceOf[ExistingChunk] ) ) { work.dequeue() match {
                case ExistingChunk( chunk, pageId, n ) =>
                    appendLink( pageId, chunk.id, chunk.bytesInData, 0, n )
                    consumeExistingChunks()
            }}
        
        def flush() : Unit = pages.flush()
        
        override def abort() : ObjectHeader =
            if( finished ne null ) finished
            else {
                logCn.foreach( _.close )
                logger.error( "{} - Aborting backup session for object {} due to client request. See client logs to get more information", objectId, objectId )
                if( work.nonEmpty ) logger.error( "{} - Aborting object {} but there's pending work:{}", objectId, objectId, pendingWork )
                super.abort()
            }
    }

    sealed private[backup] trait BackupWork
    private[backup] case class NewChunk( hash: Hash, n: Int ) extends BackupWork
    private[backup] case class ExistingChunk( chunk: ChunkHeader, pageId: Int, n: Int ) extends BackupWork
    
    private[backup] class HashIterator( hashes: BBuffer ) extends Iterator[(Hash,Int,Int)] {
        /**
         * Starts at -1 so the first entry gets index 0, which is its bit position in the summary
         * bitset.
         */
        private var i = -1
        /**
         * One entry is a 2-byte count followed by a 20-byte hash; a trailing fragment shorter than
         * 22 bytes is ignored.
         */
        def hasNext = hashes.remaining >= 22
        def next() = {
            i += 1
            val arr = new Array[Byte]( ChunkHashSize )
            val n = hashes.getShort
            // The count is read before the hash; a zero or negative count throws and aborts the
            // whole test.
            require( n > 0, "Chunks count should be greater than zero" )
            hashes.get( arr )
            (new Hash( arr ),n.toInt,i)
        }
    }
}
