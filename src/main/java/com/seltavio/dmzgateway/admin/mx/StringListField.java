/*
 * Holds an ordered list of strings both as a Java list and as one binary value, encoded as an
 * unsigned count followed by each wide string. The collection constructor encodes the value and
 * fills the list. readState decodes the value back into the list, and iteration walks that list.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.BinaryField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A field that contains a list of Strings
 *
 */
public class StringListField extends BinaryField implements Iterable<String>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StringListField.class);

    private final List<String> stringList = new LinkedList<String>();

    public StringListField(long fieldId)
    {
        super(fieldId);
    }

    public StringListField(FieldId fieldId, Collection<String> strings)
    {
        this(fieldId.asLong());

        try
        {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            MxOutputStream mxStream = new MxOutputStream(outStream);
            // The count comes first so readState knows how many strings to read.
            mxStream.writeUnsignedInteger(strings.size());
            stringList.addAll(strings);
            for (String str : strings)
            {
                mxStream.writeWideString(str);
            }

            value(outStream.toByteArray());
        }
        catch (IOException e)
        {
            // An IOException is logged and not rethrown, so construction still completes.
            LOGGER.error("Received IOException.", e);
        }
    }

    @Override
    public Iterator<String> iterator()
    {
        return stringList.iterator();
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof StringListField))
        {
            return false;
        }

        // Equality and hash defer to BinaryField; the list itself is not compared separately.
        return super.equals(o);
    }

    @Override
    public final int hashCode()
    {
        return super.hashCode();
    }

    @Override
    protected void readState(MxInputStream input) throws IOException
    {
        super.readState(input);

        // Clearing first keeps a repeated read from appending to earlier strings.
        stringList.clear();
        MxInputStream innerStream = new MxInputStream(new ByteArrayInputStream(value()));
        // Counts down from the stored count: a count of 0 leaves the list empty, while a value
        // holding count 2 then "a" and "b" gives [a, b].
        for (long numStrings = innerStream.readUnsignedInt(); numStrings > 0; --numStrings)
        {
            stringList.add(innerStream.readWideString());
        }
    }
}
