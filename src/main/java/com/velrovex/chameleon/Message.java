/*
 * A Table that holds one message for an Engine. The first constructor has the engine fill an empty
 * table for messageIndex and adds its only row, and generateMessage has the engine produce the
 * text once, then releases the table.
 */
package com.velrovex.chameleon;

public class Message extends Table
{
    public Message(Engine engine, int messageIndex) throws ChameleonException
    {
        HasCalledGenerate = false;
        m_Engine = engine;
        m_MessageIndex = messageIndex;
        m_Engine.createEmptyMessageTable(this, messageIndex);
        // The super call is needed because this class overrides addRow to throw.
        super.addRow();
    }

    // wraps an existing table handle; generateMessage() is not allowed on such a message
    public Message(Engine engine, int messageIndex, long tableHandle) throws ChameleonException
    {
        super(tableHandle);
        HasCalledGenerate = true;
        m_MessageIndex = messageIndex;
        m_Engine = engine;
    }

    protected void finalize() throws ChameleonException
    {
        release();
    }

    public String generateMessage() throws ChameleonException
    {
        if (HasCalledGenerate == true)
        {
            throw new ChameleonException("Illegal call to generateMessage.  Either this Message object was produced by parsing an object at which point it makes no " +
                    "sense to be invoking it or this is the second time you have invoked this function.");
        }

        String message;

        message = m_Engine.generate(this, m_MessageIndex);

        // Runs only after generate returns, so if generate throws, the flag stays false and the
        // call can be retried.
        release();

        HasCalledGenerate = true;

        return message;
    }

    public void addRow() throws ChameleonException
    {
        throw new ChameleonException("addRow() method not used for message object.");
    }

    private int m_MessageIndex;
    private Engine m_Engine;
    private boolean HasCalledGenerate;
}
