package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.BufferedIOCompletionStatus;
import com.seltavio.common.io.async.ReadCompletionStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the specifics for asynchronous I/O channels. Works in concert with the async I/O
 * runnable implementation to provide a complete asynchronous I/O capability.
 */
public abstract class AbstractAsyncIOChannel extends AsynchronousIOChannel {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAsyncIOChannel.class);

  /**
   * Kinds of operations whose pending state is tracked per channel.
   */
  public enum OperationType {
    /**
     * Each type has its own bit (READ=1, WRITE=2, CONNECT=4), so values can be OR-ed into one int
     * mask.
     */
    READ(1 << 0),
    WRITE(1 << 1),
    CONNECT(1 << 2);

    private int flagBit;

    OperationType(int flagBit) {
      this.flagBit = flagBit;
    }

    public int value() {
      return flagBit;
    }
  }

  /**
   * Set by close() when writes are still pending. clearOperationPending then closes the channel
   * once no write is pending. It is read and written only under opAccountingSyncObj.
   */
  private boolean isClosing;
  private final Object opAccountingSyncObj = new Object();
  private final Object handlerSyncObj = new Object();
  private final Object readCompletionSyncObj = new Object();
  /**
   * Writes issued while another write is in flight wait here in FIFO order. Only the buffer is
   * kept, not the handler passed with it.
   */
  private final Queue<ByteBuffer> writeBufferQueue = new ConcurrentLinkedQueue<ByteBuffer>();
  private final Queue<ReadCompletionStatus> readCompletionQueue =
      new ConcurrentLinkedQueue<ReadCompletionStatus>();
  private boolean requestTrackingEnabled;

  /**
   * Returns the next buffer in the pending write queue.
   *
   * @return The buffer to send or null if the queue is empty.
   */
  public ByteBuffer getNextWriteBuffer() {
    ByteBuffer nextWriteBuffer = null;
    // Poll and clear happen under one lock, so an initiateWrite cannot queue a buffer between the
    // empty poll and the clearing of WRITE. When the queue is empty, WRITE is cleared, which may
    // run a deferred close.
    synchronized (opAccountingSyncObj) {
      nextWriteBuffer = writeBufferQueue.poll();
      if (nextWriteBuffer == null) {
        clearOperationPending(OperationType.WRITE);
      }
    }
    return nextWriteBuffer;
  }

  /**
   * Clears the write buffer queue. All pending write requests are immediately cancelled.
   */
  public void clearWriteBufferQueue() {
    // The queue is drained directly, so WRITE is cleared only once below.
    // Each drained buffer goes back to BufferPool.
    synchronized (opAccountingSyncObj) {
      ByteBuffer nextWriteBuffer = null;
      while ((nextWriteBuffer = writeBufferQueue.poll()) != null) {
        BufferPool.instance().release(nextWriteBuffer);
      }
      clearOperationPending(OperationType.WRITE);
    }
  }

  /**
   * Queues a read completion to the read completion queue. Called by the async runnable
   * implementation on completion of a channel-specific read operation.
   *
   * @param readAction The read completion to queue.
   */
  public void queueReadCompletion(ReadCompletionStatus readAction) {
    // Unbounded and lock-free, so completions can be queued from any thread without
    // opAccountingSyncObj.
    this.readCompletionQueue.add(readAction);
  }

  /**
   * Retrieves the next read completion from the read completion queue.
   *
   * @return The read completion or null if not read operation has completed.
   */
  public ReadCompletionStatus getNextReadCompletion() {
    return this.readCompletionQueue.poll();
  }

  /**
   * Indicates that a read or write is pending.
   *
   * @param operationType The type of operation pending for this channel (read / write)
   */
  public void setOperationPending(OperationType operationType) {
    // Pending state is a count per type, not a flag. A missing entry counts as 0, so two calls
    // give a count of 2.
    synchronized (opAccountingSyncObj) {
      int pendingOperationCount = 0;
      Integer count = pendingOperationCountMap.get(operationType);
      if (count != null) {
        pendingOperationCount = count;
      }
      pendingOperationCount++;
      pendingOperationCountMap.put(operationType, pendingOperationCount);
    }
  }

  /**
   * Clears a pending I/O state.
   *
   * @param operationType The type of operation pending for this channel (read / write)
   */
  public void clearOperationPending(OperationType operationType) {
    synchronized (opAccountingSyncObj) {
      // A type with no entry is left alone. A count already at 0 drops to -1, which
      // isOperationPending still reports as not pending.
      Integer count = pendingOperationCountMap.get(operationType);
      if (count != null) {
        pendingOperationCountMap.put(operationType, count.intValue() - 1);
      }
      // This runs on every clear of any type while isClosing is set, not only on WRITE clears.
      if (isClosing && !isOperationPending(OperationType.WRITE)) {
        try {
          LOGGER.debug("All write requests have completed, closing channel.");
          this.closeChannel();
        } catch (IOException e) {
          LOGGER.error("Error occurred closing channel during orderly shutdown", e);
        }
      }
    }
  }

  /**
   * Checks if read or write is pending.
   *
   * @param operationType The type of operation pending for this channel (read / write)
   * @return True if the operation is pending, false otherwise.
   */
  public boolean isOperationPending(OperationType operationType) {
    // HashMap is not thread-safe. Callers should hold opAccountingSyncObj, as every caller in this
    // class does.
    Integer pendingOperationCount = pendingOperationCountMap.get(operationType);
    return pendingOperationCount != null && pendingOperationCount > 0;
  }

  /**
   * Returns the synchronization object that must be used to synchronize access to the channel's
   * read completion queue.
   *
   * @return The synchronization object.
   */
  public Object getReadCompletionSyncObject() {
    return readCompletionSyncObj;
  }

  /**
   * Invokes the read handler, serialized with other handler invocations on this channel.
   *
   * @param asyncIOHandler
   * @param completionStatus
   */
  public void invokeReadHandler(AsynchronousIOHandler asyncIOHandler,
      ReadCompletionStatus completionStatus) {
    // One lock serializes the read and write callbacks, so a handler never runs concurrently with
    // another callback on this channel. Exceptions are logged, not propagated.
    synchronized (handlerSyncObj) {
      try {
        asyncIOHandler.readCompleted(completionStatus);
      } catch (Exception e) {
        LOGGER.error("Error occurred while invoking read handler : " + e.getMessage(), e);
      }
    }
  }

  /**
   * Invokes the write handler, serialized with other handler invocations on this channel.
   *
   * @param asyncIOHandler
   * @param completionStatus
   */
  public void invokeWriteHandler(AsynchronousIOHandler asyncIOHandler,
      BufferedIOCompletionStatus completionStatus) {
    synchronized (handlerSyncObj) {
      try {
        asyncIOHandler.writeCompleted(completionStatus);
      } catch (Exception e) {
        LOGGER.error("Error occurred while invoking write handler : " + e.getMessage(), e);
      }
    }
  }

  /**
   * Initiates a read request. The read against the channel will read up to the size of the receive
   * buffer. If additional data is available, the read will continue on subsequent calls into the
   * implementing channel class.
   *
   * @param asyncIOHandler The completion handler that will be invoked with the data or error
   */
  public void initiateRead(AsynchronousIOHandler asyncIOHandler) {
    // Check-and-set happens under the lock, so only one read is outstanding. A second call while a
    // read is pending returns silently, with no read and no callback.
    synchronized (opAccountingSyncObj) {
      if (setReadPending()) {
        performRead(asyncIOHandler);
      }
    }
  }

  /**
   * Initiates a read request. The read against the channel will continue "reading up to a
   * caller-specified amount of data and then signaling back to the completion handler. A specified
   * amount of data is available if the read completion handler isn't invoked until the user-
   * specified amount of data is obtained or an I/O error occurs.
   *
   * @param asyncIOHandler The completion handler that will be invoked with the data or error
   * @param minimumDataSizeRequired The minimum amount of data required for the read to complete.
   */
  public void initiateRead(AsynchronousIOHandler asyncIOHandler,
      int minimumDataSizeRequired) {
    synchronized (opAccountingSyncObj) {
      if (setReadPending()) {
        performRead(asyncIOHandler, minimumDataSizeRequired);
      }
    }
  }

  /**
   * Initiates a read request. See the similar initiateRead method for an explanation of the rules
   * surrounding partial reads and notification. This particular variant of the support read
   * operation enables the caller to pass in a receive buffer.
   *
   * @param asyncIOHandler The completion handler that will be invoked with the data or error
   * @param receiveBuffer Byte buffer provided to receive the inbound bytes.
   */
  public void initiateRead(AsynchronousIOHandler asyncIOHandler,
      ByteBuffer receiveBuffer) {
    synchronized (opAccountingSyncObj) {
      if (setReadPending()) {
        performRead(asyncIOHandler, receiveBuffer);
      }
    }
  }

  /**
   * Initiates a read request. See the similar initiateRead method for an explanation of the rules
   * surrounding partial reads and notification. This particular variant of the support read
   * operation enables the caller to specify the minimum data size he requires and pass in a receive
   * buffer.
   *
   * @param asyncIOHandler The completion handler that will be invoked with the data or error
   * @param receiveBuffer Byte buffer provided to receive the inbound bytes.
   * @param minimumDataSizeRequired The minimum amount of data required for the read to complete.
   */
  public void initiateRead(AsynchronousIOHandler asyncIOHandler,
      ByteBuffer receiveBuffer,
      int minimumDataSizeRequired) {
    synchronized (opAccountingSyncObj) {
      if (setReadPending()) {
        performRead(asyncIOHandler, receiveBuffer, minimumDataSizeRequired);
      }
    }
  }

  /**
   * Sends the specified buffer of data to the remote application.
   *
   * @param asyncIOHandler The completion handler that will be invoked with the data or error
   * @param dataBuffer Buffer containing the data to send.
   */
  public void initiateWrite(AsynchronousIOHandler asyncIOHandler,
      ByteBuffer dataBuffer) {
    // An empty buffer is rejected before the open check. A closed channel then gets
    // IllegalStateException.
    if (dataBuffer.remaining() == 0) {
      throw new IllegalArgumentException("Write specified on empty buffer.");
    }
    this.performChannelStateCheck();
    synchronized (opAccountingSyncObj) {
      // While a write is in flight, the buffer is queued and this call's handler is not kept. Only
      // the first write starts performWrite directly.
      if (isOperationPending(OperationType.WRITE)) {
        writeBufferQueue.add(dataBuffer);
      } else {
        setOperationPending(OperationType.WRITE);
        performWrite(asyncIOHandler, dataBuffer);
      }
    }
  }

  /**
   * Connects the channel to remote listener.
   *
   * @param localAddress The local address to connect from.
   * @param remoteAddress The address of the remote listener being connected to.
   * @param asyncIOHandler The completion handler that will be invoked upon connect.
   */
  public void initiateConnect(SocketAddress localAddress,
      InetSocketAddress remoteAddress,
      AsynchronousIOHandler asyncIOHandler)
      throws IOException {

    synchronized (opAccountingSyncObj) {

      // Only one connect may be outstanding at a time.
      if (isOperationPending(OperationType.CONNECT) == false) {

        // The open check runs only when no connect is pending. A second connect during a pending
        // one returns with no error and no callback.
        this.performChannelStateCheck();
        setOperationPending(OperationType.CONNECT);
        performConnect(localAddress, remoteAddress, asyncIOHandler);
      }
    }
  }

  /**
   * Orderly close of the channel.
   */
  public void close() throws IOException {
    // Does nothing if the channel is already closed. With writes pending, the close is deferred to
    // clearOperationPending, and isOpen stays true until then.
    if (isOpen()) {
      synchronized (opAccountingSyncObj) {
        if (isOperationPending(OperationType.WRITE)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("One or more write operations pending, scheduling close.");
          }
          this.isClosing = true;
        } else {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("No write operation pending, closing channel.");
          }
          closeChannel();
        }
      }
    }
  }

  public abstract void cacheLocalAndRemoteAddresses();

  /**
   * Enables tracing of channel requests. When request tracing is enabled, all requests
   * are traced with requestor information, result, and bytes transferred.
   *
   * @param enabled Enable request tracing if true, disable if false.
   */
  public void enableRequestTracking(boolean enabled) {
    this.requestTrackingEnabled = enabled;
  }

  public boolean isRequestTrackingEnabled() {
    return requestTrackingEnabled;
  }

  /**
   * Must be called holding opAccountingSyncObj. Throws IllegalStateException on a closed channel
   * even if a read is already pending.
   */
  protected boolean setReadPending() {
    this.performChannelStateCheck();
    boolean readAvailable = !isOperationPending(OperationType.READ);
    if (readAvailable) {
      setOperationPending(OperationType.READ);
    }
    return readAvailable;
  }

  /**
   * Called by internal methods to ensure that the channel is in a valid state for further I/O
   * operations.
   */
  private void performChannelStateCheck() {
    if (!isOpen()) {
      throw new IllegalStateException("Channel is closed.");
    }
  }

  /**
   * Closes the channel. The specific implementation for closing the channel is provided by
   * subclasses.
   */
  protected abstract void closeChannel() throws IOException;

  /*
  Read fulfillment methods. Implementation is done by subclasses.
   */
  protected abstract void performRead(AsynchronousIOHandler asyncIOHandler);

  protected abstract void performRead(AsynchronousIOHandler asyncIOHandler,
      int minimumDataSizeRequired);

  protected abstract void performRead(AsynchronousIOHandler asyncIOHandler,
      ByteBuffer receiveBuffer);

  protected abstract void performRead(AsynchronousIOHandler asyncIOHandler,
      ByteBuffer receiveBuffer,
      int minimumDataSizeRequired);

  /**
   * Internal implementation that performs the channel-specific operations.
   *
   * @param asyncIOHandler
   * @param dataBuffer
   */
  protected abstract void performWrite(AsynchronousIOHandler asyncIOHandler,
      ByteBuffer dataBuffer);

  /**
   * Internal implementation that performs the channel-specific operations.
   *
   * @param localAddress
   * @param remoteAddress
   * @param asyncIOHandler
   * @throws IOException
   */
  protected abstract void performConnect(SocketAddress localAddress,
      InetSocketAddress remoteAddress,
      AsynchronousIOHandler asyncIOHandler)
      throws IOException;

  /**
   * Guarded by opAccountingSyncObj. Counts may be zero or negative; only a count above 0 means
   * pending.
   */
  private final Map<OperationType, Integer> pendingOperationCountMap = new HashMap<OperationType, Integer>();
}
