package com.velrovex.chameleon;

/**
 * Wrapper is the base class for Chameleon 'wrapper' objects. A
 * Wrapper (e.g. WrapperLlp) is used to buffer
 * messages that are read from (TCP/IP) buffers. The buffers may
 * not contain a 'complete' message, and by buffering, an entire
 * or multiple messages can be detected by the Wrapper object. To
 * ask the Wrapper to pull an entire message out of a given buffer
 * and send it to a Chameleon Engine for processing, the transport
 * calls 'checkForMessage(StringBuffer, Transport)'. The Wrapper will then look
 * through the buffer and pull out all of the messages it finds, passing
 * them on to the onMessage function.
 */
public abstract class Wrapper
{
    /**
     * Creates a new wrapper
     */
    public Wrapper()
    {
    }

    /**
     * checkForMessage will look at the provided buffer and, if it
     *  has an entire message in it, 'consume' it by pulling it out
     *  of the buffer and performing Chameleon processing on it.
     *  This function returns a number to indicate the number of messages
     *  parsed on the given buffer.
     * @param buffer The buffer that we are checking. Note that the
     *  checkForMessage message will consume multiple messages if they
     *  are detected in the buffer.
     * @param transport The transport (TCP/IP) object that is managing
     *  the buffer 'buffer'. This can have receipts and error responses
     *  sent back on it.
     * @return The number of messages 'consumed' from 'buffer'
     */
    int checkForMessage(StringBuffer buffer, Transport transport)
    {
        
        // One output buffer is reused for every message found in this call. detectMessage must
        // refill it each time; WrapperLlp clears it first.
        StringBuffer stripped = new StringBuffer();
        int messageCount = 0;
        
        // Loops until detectMessage finds no complete message, so one buffer can yield several
        // messages. The count includes messages whose processing threw.
        while (detectMessage(buffer, stripped))
        {
            ++messageCount;
            
            try
            {
                onMessage(stripped, transport);
            }
            catch (ChameleonException e)
            {
                // Logs a failed message and moves on, so later messages in the buffer still get
                // processed. This is only reached with an engine set, because onMessage does
                // nothing without one.
                e.printStackTrace();
                m_Engine.log().println(e.toString());
            }
        }
        
        return messageCount;
    }
    
    public abstract String  addWrapper(String message);
    public abstract boolean detectMessage(StringBuffer buffer, StringBuffer stripped);

    void onMessage(StringBuffer cleaned, Transport transport) 
        throws ChameleonException
    {
        // With no engine set, the message is still counted but dropped.
        if (null != m_Engine)
        {
            m_Engine.parseMessage(cleaned.toString(), transport);
        }
    }    
    
     
    public void setEngine(Engine engine)
    {
        m_Engine = engine;
    }
    
    public Engine engine()
    {
        return m_Engine;
    }
    
    private Engine m_Engine;
	
    static
    {
        System.loadLibrary("chm_java");
    }    
}
