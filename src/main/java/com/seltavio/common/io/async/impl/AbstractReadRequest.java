package com.seltavio.common.io.async.impl;

import com.seltavio.common.io.async.AsynchronousIOHandler;
import com.seltavio.common.io.async.IOCompletionStatus;
import com.seltavio.common.io.async.ReadCompletionStatus;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a user-specified read request and results.
 */
public abstract class AbstractReadRequest extends AbstractIORequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReadRequest.class);

  private int totalBytesRead;
  private int minimumDataSizeRequired;
  private ByteBuffer buffer;
  /**
   * Set once allocateBuffer has run for the current attempt. resubmit resets it so capacity is
   * checked again.
   */
  private boolean bufferAllocated;

  /**
   * Constructor. Instance should be used when a minimum data requirement isn't explicitly provided.
   *
   * @param ayncIOChannel The I/O channel associated with the request.
   * @param asyncIOHandler The completion handler for the request.
   */
  protected AbstractReadRequest(AbstractAsyncIOChannel ayncIOChannel,
      AsynchronousIOHandler asyncIOHandler) {
    this(ayncIOChannel, asyncIOHandler, 0);
  }

  /**
   * Constructor.
   *
   * @param ayncIOChannel The I/O channel associated with the request.
   * @param asyncIOHandler The completion handler for the request.
   * @param buffer Byte buffer provided to receive the inbound bytes.
   */
  protected AbstractReadRequest(AbstractAsyncIOChannel ayncIOChannel,
      AsynchronousIOHandler asyncIOHandler, ByteBuffer buffer) {
    this(ayncIOChannel, asyncIOHandler, 0);
    this.buffer = buffer;
  }

  /**
   * Constructor.
   *
   * @param ayncIOChannel The I/O channel associated with the request.
   * @param asyncIOHandler The completion handler for the request.
   * @param minimumDataSizeRequired The minimum amount of data needed to complete the read.
   */
  protected AbstractReadRequest(AbstractAsyncIOChannel ayncIOChannel,
      AsynchronousIOHandler asyncIOHandler, int minimumDataSizeRequired) {
    super(ayncIOChannel, asyncIOHandler);
    this.minimumDataSizeRequired = minimumDataSizeRequired;
  }

  /**
   * Constructor.
   *
   * @param ayncIOChannel The I/O channel associated with the request.
   * @param asyncIOHandler The completion handler for the request.
   * @param minimumDataSizeRequired The minimum amount of data needed to complete the read.
   * @param buffer Byte buffer provided to receive the inbound bytes.
   */
  protected AbstractReadRequest(AbstractAsyncIOChannel ayncIOChannel,
      AsynchronousIOHandler asyncIOHandler, int minimumDataSizeRequired, ByteBuffer buffer) {
    super(ayncIOChannel, asyncIOHandler);
    this.minimumDataSizeRequired = minimumDataSizeRequired;
    this.buffer = buffer;
  }

  /**
   * Gets the buffer for the read operation.
   *
   * @return The byte buffer that bytes will be placed into by the read operation.
   */
  public ByteBuffer getBuffer() {
    // Sizing happens only on the first call per attempt. Later calls return the field as-is, which
    // may be null after a detach or release.
    if (!bufferAllocated) {
      allocateBuffer();
    }
    return buffer;
  }

  /**
   * Attaches a buffer to the instance. The buffer is allocated out of the buffer pool.
   */
  protected void allocateBuffer() {
    if (buffer == null) {
      // With no minimum (0), this gets the smallest pooled buffer or a default-sized new one.
      buffer = BufferPool.instance().reserve(minimumDataSizeRequired);
    } else if (minimumDataSizeRequired > buffer.capacity()) {
      // Grows to the minimum and keeps bytes already read.
      buffer = BufferPool.instance().extendCapacity(buffer, minimumDataSizeRequired);
    } else if (buffer.remaining() == 0) {
      // A full buffer grows by one default size. For example, a full 8192 buffer with a default of
      // 4096 becomes 12288.
      int newBufferCapacity = buffer.capacity() + BufferPool.getDefaultBufferSize();
      buffer = BufferPool.instance().extendCapacity(buffer, newBufferCapacity);
    }
    bufferAllocated = true;
  }

  /**
   * Returns the minimum data size required by the caller.
   *
   * @return Size of the minimum data requirement, 0 if none was specified.
   */
  public int minimumDataSizeRequired() {
    return this.minimumDataSizeRequired;
  }

  /**
   * Returns a running total of how many bytes were read by the requestor.
   *
   * @return The total number of bytes read.
   */
  public int totalBytesRead() {
    return this.totalBytesRead;
  }

  /**
   * Produces a descriptive string for the read (id, requestor and bytes read).
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Read request id = ").append(requestId());
    sb.append(", requestor = ").append(requestor());
    sb.append(", totalBytesRead = ").append(totalBytesRead());
    return sb.toString();
  }

  /**
   * Records bytes read into the running total.
   *
   * @param bytesRead How many bytes were read.
   */
  protected void recordRead(int bytesRead) {
    // This is a running total across resubmits and is never reset. It is what the success
    // completion reports.
    this.totalBytesRead += bytesRead;
  }

  protected void setBuffer(ByteBuffer buffer) {
    // The current buffer is returned to the pool first. At the resubmit call the field is already
    // null, because readSucceeded detached it, so the reattached buffer is not released.
    releaseBuffer();
    this.buffer = buffer;
  }

  protected void releaseBuffer() {
    if (buffer != null) {
      BufferPool.instance().release(buffer);
      buffer = null;
    }
  }

  /**
   * Detaches the internal buffer and returns a reference to it. The caller is
   * responsible for the returned buffer. That will ensure that the buffer is properly
   * reset and returned to the pool.
   *
   * @return The detached ByteBuffer reference.
   */
  protected ByteBuffer detachBuffer() {
    // Ownership moves to the caller. releaseBuffer will no longer return this buffer to the pool.
    ByteBuffer detachedBuffer = this.buffer;
    this.buffer = null;
    return detachedBuffer;
  }

  /**
   * Fails a read request. When a read request fails, a completion is queued into the owning
   * channel's read completion queue. The async runner will pick up the read completion and
   * invoke the user-specified completion handler.
   *
   * @param exception
   */
  protected void readFailed(Throwable exception) {
    // The buffer goes back to the pool before the failure is queued, so a failed completion
    // carries no buffer.
    releaseBuffer();
    channel().queueReadCompletion(new ReadCompletionStatus(channel(), exception, requestId()));
  }

  protected void resubmit() {
    // Forces allocateBuffer to run again, so the buffer can grow to a new minimum or past a full
    // one. The completion cleared the read's pending count; the resubmitted read counts again, or
    // its own completion would drive the count below zero and let a second read be posted.
    this.bufferAllocated = false;
    channel().setOperationPending(AbstractAsyncIOChannel.OperationType.READ);
    submit();
  }

  /**
   * Once the read is complete, a read request should invoke this method. It properly queues the
   * completion to the owning channel's read completion queue.
   *
   * @param bytesRead How many bytes were read. -1 indicates EOS.
   */
  protected void readSucceeded(int bytesRead) {
    // -1 (end of stream) becomes CHANNEL_CLOSED, and any bytes accumulated so far are released
    // with the buffer.
    if (bytesRead == -1) {
      releaseBuffer();
      channel().queueReadCompletion(
          new ReadCompletionStatus(channel(), IOCompletionStatus.Result.CHANNEL_CLOSED,
              requestId()));
    } else {
      // Reports totalBytesRead(), not bytesRead, so subclasses must call recordRead first. The
      // buffer is detached and now belongs to the completion.
      channel().queueReadCompletion(
          new ReadCompletionStatus(channel(), totalBytesRead(), detachBuffer(), requestId()));
    }
  }

  /**
   * Invokes the read competion handler for the request and resubmits if the user requests.
   */
  protected void invokeCompletionHandler() {

    // The lock is held across the poll and the handler call, so completions on this channel are
    // delivered one at a time in queue order.
    synchronized (channel().getReadCompletionSyncObject()) {

      // Pick off the next read completion and invoke the user-specified handler.
      ReadCompletionStatus completionStatus = channel().getNextReadCompletion();

      if (channel().isRequestTrackingEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("Read request #").append(requestId());
        sb.append(" completed on behalf of requestor ").append(requestor());
        sb.append("; address = ").append(channel().remoteAddress());
        sb.append(", result = ").append(completionStatus.result());
        sb.append(", bytes read = ").append(completionStatus.bytesTransferred());
        LOGGER.info(sb.toString());
      }

      if (completionStatus.result() == IOCompletionStatus.Result.SUCCESS) {

        // Flip the buffer to ready it for reading.
        ByteBuffer readBuffer = completionStatus.buffer();
        // Flip sets limit to the bytes written and position to 0. For example, 100 bytes in a 4096
        // buffer give limit 100.
        readBuffer.flip();
        channel().invokeReadHandler(this.handler(), completionStatus);

        // If the user detached the buffer, we have nothing to do. Otherwise,
        // check with the user to see if he has additional read requirements.
        if (!completionStatus.isBufferDetached()) {

          // A detached buffer now belongs to the handler, so nothing is released or reused here.
          if (completionStatus.isAdditionalReadRequested()) {

            // Compact the buffer to empty the user-read data and accommodate
            // further reads.
            minimumDataSizeRequired = completionStatus.minimumDataSizeRequired();
            // Compact moves unconsumed bytes to the front and sets position after them. For
            // example, if the handler consumed 60 of 100, 40 remain and position is 40. The new
            // minimum is stored first so allocateBuffer can grow the buffer.
            readBuffer.compact();

            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Resubmitting read based on user request; minimumDataSizeRequired = " + minimumDataSizeRequired());
            }
            this.setBuffer(readBuffer);
            // The resubmit happens while the read completion lock is still held.
            resubmit();
          } else {

            // The user wants no more. Release the buffer back into the pool.
            BufferPool.instance().release(readBuffer);
          }
        }
      } else {
        // There is no buffer to release on this path; readFailed or end of stream already returned
        // it.
        channel().invokeReadHandler(this.handler(), completionStatus);
      }
    }
  }
}
