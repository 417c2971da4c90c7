package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes data objects themselves with an ObjectOutputStream, to be read back with an
 * ObjectInputStream.
 */
public class InterchangeSink extends Sink
{
    /**
     * @param object the object
     * @throws IOException if it cannot be written
     */
    public void writeObject(ComplexDataObject object) throws IOException
    {
        checkInit();
        ObjectOutputStream out = new ObjectOutputStream(getOutputStream());
        out.writeObject(object);
        out.flush();
    }

    /** @return a new sink */
    public Object clone()
    {
        return new InterchangeSink();
    }
}
