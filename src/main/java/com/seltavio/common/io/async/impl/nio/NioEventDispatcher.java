package com.seltavio.common.io.async.impl.nio;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.common.io.async.AsynchronousServerChannel;
import com.seltavio.common.io.async.impl.IORequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link java.nio.channels.Selector} based {@link AsynchronousIoSubsystem} implementation.
 * Provides non-blocking I/O for sockets.
 */
public final class NioEventDispatcher extends AsynchronousIoSubsystem implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(NioEventDispatcher.class);

    private static final String THREAD_POOL_SIZE_KEY = "DMZDispatcherThreadPoolSize";

    private static final int DEFAULT_THREAD_POOL_SIZE = 10;
    /**
     * Read once at class load. A missing or unparsable property keeps the default of 10. A value
     * of 0 or less makes the constructor fail, because Executors.newFixedThreadPool rejects it
     * with IllegalArgumentException.
     */
    private static int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    static {
        final String threadPoolSizeProp = System.getProperty(THREAD_POOL_SIZE_KEY);
        if (threadPoolSizeProp != null) {
            try {
                threadPoolSize = Integer.valueOf(threadPoolSizeProp);
            }
            catch (NumberFormatException nfe) {
                LOGGER.error("Failed to parse value \"" + threadPoolSizeProp + "\" for system property \"" + THREAD_POOL_SIZE_KEY + "\"");
            }
        }
        LOGGER.info("Dispatcher thread pool size: " + threadPoolSize);
    }

    private final ExecutorService executor;

    // I/O requests to which no selector key is attached
    private final Queue<NioRequest> requestQueue;

    // Queue of channels where a close() request is outstanding.
    private final Queue<SelectableChannel> closeChannelQueue;
    private Thread thread;

    // Selector instance for this dispatcher
    private Selector selector;

    /**
     * Constructor.
     */
    public NioEventDispatcher() {
        // The pool size is fixed here. Changing the system property after this class is loaded has
        // no effect.
        executor = Executors.newFixedThreadPool(threadPoolSize);
        requestQueue = new ConcurrentLinkedQueue<NioRequest>();
        closeChannelQueue = new ConcurrentLinkedQueue<SelectableChannel>();
    }

    @Override
    protected void executeStart() {
        try {
            // The selector must exist before the thread starts, because run() calls select() on it
            // straight away.
            selector = Selector.open();
            thread = new Thread(this, "NioEventDispatcher");
            thread.start();
        }
        catch (IOException ioe) {
            LOGGER.debug("NioEventDispatcher.executeStart(): Failed to start due to IOException.", ioe);
            throw new RuntimeException(ioe.getMessage());
        }
    }

    @Override
    public void executeStop() throws InterruptedException {
        // Order matters: the executor stops taking completions and pending requests are dropped.
        // wakeup() then releases a blocked select(). join() returns only once run() sees
        // isStarted() false and leaves its loop; only then is the selector closed, so that it is
        // not closed while run() still closes channels registered with it.
        executor.shutdownNow();
        requestQueue.clear();
        selector.wakeup();
        thread.join();

        try {
            selector.close();
        }
        catch (IOException ioe) {
            LOGGER.error("Error occurred during NioEventDispatcher shutdown", ioe);
        }
    }

    @Override
    public AsynchronousIOChannel createIOChannel() throws IOException {
        return new NioChannel(this);
    }

    @Override
    public AsynchronousServerChannel createServerChannel(InetSocketAddress sourceAddress) throws IOException {
        return createServerChannel(sourceAddress, 0);
    }

    @Override
    public AsynchronousServerChannel createServerChannel(InetSocketAddress sourceAddress, int backlog) throws IOException {
        return new NioServerChannel(this, sourceAddress, backlog);
    }

    /**
     * Submits an {@link NioRequest} to this {@link AsynchronousIoSubsystem}.
     *
     * @param request    submitted request
     */
    protected void submitRequest(IORequest request) {
        // Only NioRequest implementations are accepted; any other IORequest throws
        // ClassCastException.
        final NioRequest req = (NioRequest) request;
        // Immediate requests skip the selector entirely, and their handler runs on a pool thread.
        if (req.isReadyForImmediateNotificationDispatch()) {
            executor.execute(req);
        }
        else {
            requestQueue.add(req);
            // Keys are registered only on the dispatcher thread. Without wakeup() the request
            // would wait until some unrelated event ended select().
            selector.wakeup();
        }
    }

    /**
     * Schedules an channel for closing.
     *
     * @param selectableChannel the channel to close
     */
    protected void scheduleClose(SelectableChannel selectableChannel) {
        closeChannelQueue.add(selectableChannel);
        // Channels are closed on the dispatcher thread between select() calls, not by the caller.
        selector.wakeup();
    }

    @Override
    public void run() {
        while (isStarted()) {
            try {
                // This can return with no selected keys after a wakeup(). Both queues are drained
                // on every pass regardless.
                selector.select();
                scheduleQueuedRequests();
                closeChannels();
                // Re-checked so that a stop during select() skips dispatching.
                if (isStarted()) {
                    dispatchCompletedRequests();
                }
            }
            catch (IOException ioe) {
                LOGGER.error("Error occurred in run loop", ioe);
            }
        }
    }

    /**
     * Associates pending I/O requests with selector keys.
     *
     * @throws IOException if an I/O error occurs
     */
    protected void scheduleQueuedRequests() throws IOException {
        // Walk through pending I/O requests.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("scheduleQueuedRequests invoked; I/O request queue size = " + requestQueue.size());
        }
        for (Iterator itRequests = requestQueue.iterator(); itRequests.hasNext(); ) {
            final NioRequest request = (NioRequest) itRequests.next();
            synchronized (request.channel()) {
                try {
                    attachRequestToKey(request);
                }
                catch (ClosedChannelException cce) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Received ClosedChannelException during the sheduleQueuedRequest method", cce);
                    }
                }
                catch (Exception e) {
                    LOGGER.error("scheduleQueuedRequests : exception occurred during execution of attachRequestToKey()", e);
                }
            }
            // Removed whether it was attached, skipped because its channel was closed, or failed.
            // Failures are only logged; the request is not retried and its handler is not invoked
            // here.
            itRequests.remove();
        }
    }

    /**
     * Closes channels for which a close() request is outstanding.
     */
    protected void closeChannels() {
        for (Iterator it = closeChannelQueue.iterator(); it.hasNext(); ) {
            SelectableChannel channel = (SelectableChannel) it.next();
            try {
                // Closing a channel cancels its keys, and the selector drops them on its next
                // select().
                channel.close();
            }
            catch (IOException ioe) {
                LOGGER.error("closeChannels : exception occurred while attempting to close channel : " + ioe.getMessage());
            }
            // Removed even if close() failed, so there is no retry.
            it.remove();
        }
    }

    /**
     * Walks the set of keys with registered interest of I/O operations.  Executes
     * the I/O operations for those channels that are ready.  I/O requests that
     * are completed will cause the corresponding completion handler to be called.
     */
    protected void dispatchCompletedRequests() {
        // Walk set of enabled selection keys
        for (final Iterator itSelectedKeys = selector.selectedKeys().iterator(); (isStarted() && itSelectedKeys.hasNext()); ) {
            // If the dispatcher stops mid-walk, the remaining keys stay in the selected set.
            SelectionKey key = (SelectionKey) itSelectedKeys.next();
            if (key.isValid()) {
                // Walk through outstanding requests for this selector key.
                for (final Iterator<NioRequest> it = ((ChannelRequestQueue) key.attachment()).iterator(); it.hasNext(); ) {
                    // A request whose performIO() returns false stays attached and is retried the
                    // next time the key is selected.
                    final NioRequest request = it.next();
                    try {
                        // Readiness is checked against this request's own operation. A read
                        // request on a key that is ready only for writing is skipped.
                        if (request.selectableChannel().isOpen() && isRequestReadyForExecution(request)) {
                            if (request.performIO()) {
                                detachRequestFromKey(request);
                                it.remove();
                                // The completion handler runs on a pool thread, never on the
                                // selector thread.
                                executor.execute(request);
                            }
                        }
                    }
                    catch (Exception e) {
                        LOGGER.error("dispatchCompletedRequests : exception occurred during processing of requests", e);
                    }
                }
            }
            itSelectedKeys.remove();
        }
    }

    /**
     * Attaches a request to the {@link SelectionKey} instance corresponding
     * to the channel.  The purpose of attaching state to the key is to associate
     * I/O requests with the keys corresponding event set.  Attaching state becomes
     * necessary to manage multiple I/O request for each channel.
     *
     * @param request    an {@link NioRequest} to attach to the corresponding selection key
     * @throws ClosedChannelException in case applying the request on a key which maps to closed channel
     */
    protected void attachRequestToKey(final NioRequest request) throws IOException {
        // For a closed channel the request is dropped without being attached.
        if (request.selectableChannel().isOpen()) {
            SelectionKey key = request.selectableChannel().keyFor(selector);
            ChannelRequestQueue reqQueue = null;
            if (key == null) {
                // Throws ClosedChannelException if the channel closed after the check above.
                key = request.selectableChannel().register(selector, request.operationBitmask());
                reqQueue = new ChannelRequestQueue();
                key.attach(reqQueue);
                reqQueue.add(request);
            }
            else if (key.isValid()) {
                // Interest bits are OR-ed, so read and write requests on one channel share a
                // single key and its queue.
                key.interestOps(key.interestOps() | request.operationBitmask());
                reqQueue = (ChannelRequestQueue) key.attachment();
                reqQueue.add(request);
            }
        }
    }

    /**
     * Checks if the channel specified by the request is ready for I/O with
     * the requested operation.
     *
     * @param req the <code>NioRequest</code> to check.
     * @return true if the request is ready; false otherwise.
     */
    public boolean isRequestReadyForExecution(NioRequest req) {
        boolean readyForExecution = false;
        SelectionKey key = req.selectableChannel().keyFor(selector);
        if (key != null && key.isValid()) {
            int rdyOps = key.readyOps();
            // Example: readyOps 5 (OP_READ 1 | OP_WRITE 4) and a write request with mask 4 give 5
            // & 4 = 4, so the request is ready.
            readyForExecution = ((rdyOps & req.operationBitmask()) != 0) ? true : false;
        }
        return readyForExecution;
    }

    /**
     * Detached the specified {@link NioRequest} from the {@link SelectionKey} associated with
     * the request's channel.  If all outstanding requests have been removed, the
     * attached context object is removed.
     *
     * @param req  the request to detach.
     */
    public void detachRequestFromKey(NioRequest req) {
        SelectableChannel channel = req.selectableChannel();
        SelectionKey key = channel.keyFor(selector);
        if (key != null && key.isValid()) {

            // Example: interest 5 (read|write), completing a write with mask 4 gives 5 & ~4 = 1.
            // The key stays registered for read.
            int interestOps = key.interestOps() & ~req.operationBitmask();
            if (interestOps == 0) {
                // There are no more outstanding requests.
                // Remove the associated state from the selection key.
                // A synchronized block is used to ensure that the
                // attached object hasn't changed.
                synchronized (channel) {
                    // A cancelled key is still returned by keyFor() until the next select(). Until
                    // then, attachRequestToKey finds it invalid and skips the request.
                    key.attach(null);
                    key.cancel();
                }
            }
            else {
                // Adjust the interest ops to no longer include the
                // operation bitmask associated with the completed
                // request.
                key.interestOps(interestOps);
            }
        }
    }

    /**
     * Simple queue class that manages outstanding I/O requests for a given channel.
     * Exposes an iterator in order to enable removal of I/O requests.
     */
    protected static class ChannelRequestQueue implements Iterable<NioRequest> {

        /**
         * A plain ArrayList. It is read and changed from the run() loop on the dispatcher thread.
         */
        private final List<NioRequest> requests;

        public ChannelRequestQueue() {
            requests = new ArrayList<NioRequest>();
        }

        public void add(NioRequest request) {
            requests.add(request);
        }

        @Override
        public Iterator<NioRequest> iterator() {
            return requests.iterator();
        }

    }
}
