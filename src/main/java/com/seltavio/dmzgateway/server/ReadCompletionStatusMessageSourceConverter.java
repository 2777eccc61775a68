/*
 * Turns each read completion status into the asynchronous I/O channel it carries, and reports
 * AsynchronousIOChannel as the derived type that convertSource produces.
 */
package com.seltavio.dmzgateway.server;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.io.async.ReadCompletionStatus;
import com.seltavio.common.mx.MessageSourceConverter;

/**
 * Converts delivered <code>ReadCompletionStatus</code>s by deriving the 
 * <code>AsynchronousIOChannel</code>.
 * <p>
 */
public class ReadCompletionStatusMessageSourceConverter
    implements MessageSourceConverter<ReadCompletionStatus> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convertSource(ReadCompletionStatus pSourceMessageObject) {
        // The status is dereferenced directly, so a null argument throws NullPointerException
        // here.
        return pSourceMessageObject.channel();
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getDerivedType() {
        // Should change together with convertSource, whose returned channel this class names.
        return AsynchronousIOChannel.class;
    }

} // end ReadCompletionStatusMessageSourceConverter
