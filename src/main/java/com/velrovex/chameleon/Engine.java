/*
 * Base class for a message engine backed by a native object. During field initialization it
 * creates the engine and registers an event listener. A definition file is then loaded, and
 * messages are parsed, generated, translated and transformed through native calls on that handle.
 * Tables and configs are passed by their native handles, and config() returns a new Config wrapper
 * over the engine's configuration. An optional Log receives diagnostics, and release(), also run
 * by the finalizer, frees the engine and listener together and clears the log.
 */
package com.velrovex.chameleon;

public abstract class Engine {
    static {
        System.loadLibrary("chm_java");
    }

    /**
     * Field initializers run before the constructor body, so the engine exists and the listener is
     * added before Engine() takes the reference.
     */
    long m_EngineHandle = CHMengineCreate();
    /**
     * Kept so that release() can hand the listener back to the native layer together with the
     * engine.
     */
    private long m_EventHandle = CHMengineAddListener(m_EngineHandle);
    private Log m_Log = null;

    public Engine()
    throws ChameleonException {
        CHMengineAddRef(m_EngineHandle);
    }

    public void release()
    throws ChameleonException {
        // Zeroing the handle makes the finalizer's later call a no-op after an explicit release().
        if (0 != m_EngineHandle) {
            CHMengineRelease(m_EngineHandle, m_EventHandle);
            m_Log = null;
            m_EngineHandle = 0;
        }
    }
    protected void finalize()
    throws ChameleonException {
        release();
    }

    /**
     * This is the only synchronized method, so concurrent loads on one engine are serialized while
     * other calls are not.
     */
    public synchronized void load(String FileName)
    throws ChameleonException {
        CHMengineLoad(m_EngineHandle, FileName);
    }
    private void log(String Message) {
        println(Message);
    }

    /**
     * The base body does nothing; subclasses override it to handle a message arriving on a
     * Transport such as Connection.
     */
    public void parseMessage(String message, Transport connection)
    throws ChameleonException{
    }

    public String translateMessageToXml(String message)
    throws ChameleonException {
        return CHMengineTranslateMessageToXml(m_EngineHandle, message);
    }

    public String translateXmlToMessage(String message)
    throws ChameleonException {
        return CHMengineTranslateXmlToMessage(m_EngineHandle, message);
    }

    protected int parse(String message, Table table)
    throws ChameleonException {
        // Fills the given Table through its native handle, and the int result comes straight from
        // the native parser.
        return CHMengineParseMessage(m_EngineHandle, message, table.handle());
    }
    public void setRejectBadSegmentGrammar(boolean flag)
    throws ChameleonException {
        CHMengineSetRejectBadSegmentGrammarFlag(m_EngineHandle, flag);
    }
    public String makeMessagePrintable(String value)
    throws ChameleonException {
        return CHMengineMakeMessagePrintable(m_EngineHandle, value);
    }
    public int countOfMessage()
    throws ChameleonException {
        return CHMengineCountOfMessage(m_EngineHandle);
    }
    public int countOfMessageIdentifier(int messageTypeIndex)
    throws ChameleonException {
        return CHMengineCountOfMessageIdentifier(m_EngineHandle, messageTypeIndex);
    }
    public String messageIdentity(int messageTypeIndex, int oneBasedInstance)
    throws ChameleonException {
        return CHMengineMessageIdentifier(m_EngineHandle, messageTypeIndex, oneBasedInstance);
    }
    public String messageName(int index)
    throws ChameleonException {
        return CHMengineMessageName(m_EngineHandle, index);
    }

    public Config config()
    throws ChameleonException {
        // Each call builds a new wrapper that adds its own native reference, so the caller should
        // release() the Config it receives.
        return new Config(CHMengineConfigHandle(m_EngineHandle));
    }
    public String generate(Table msgTable, int index)
    throws ChameleonException {
        // The native call takes the message index before the table handle, the reverse of this
        // method's parameter order.
        return CHMengineGenerateMessage(m_EngineHandle, index, msgTable.handle());
    }
    public void createEmptyMessageTable(Table msgTable, int index)
    throws ChameleonException {
        // Uses the same argument order as generate: the index comes first, then the table handle.
        CHMengineCreateEmptyMessageTable(m_EngineHandle, index, msgTable.handle());
    }
    public Log log() {
        return m_Log;
    }
    public void addLog(Log log) {
        // Replaces any earlier log, and release() later sets it back to null.
        m_Log = log;
    }
    public void println(String message) {
        // Without a log the message is dropped, unlike errorEvent, which falls back to standard
        // output.
        if (m_Log != null)
            m_Log.println(message);
    }
    public String transformMessage(String message, int configIndex, int options)
    throws ChameleonException{
        // configIndex and options are forwarded unchanged, and the native engine defines what they
        // mean.
        return CHMengineTransformMessage(m_EngineHandle, message, configIndex, options);
    }
    public int countOfConfig()
    throws ChameleonException {
        return CHMengineGetCountOfConfig(m_EngineHandle);
    }
    public int currentConfigIndex()
    throws ChameleonException {
        return CHMengineConfigIndex(m_EngineHandle);
    }
    public void setCurrentConfigIndex(int index)
    throws ChameleonException {
        CHMengineSetConfigIndex(m_EngineHandle, index);
    }
    public int inConfigIndex()
    throws ChameleonException {
        return CHMengineInConfigIndex(m_EngineHandle);
    }
    public int outConfigIndex()
    throws ChameleonException {
        return CHMengineOutConfigIndex(m_EngineHandle);
    }
    public String configName(int index)
    throws ChameleonException {
        return CHMengineGetNameOfConfig(m_EngineHandle, index);
    }
    protected void errorEvent(Exception exception, String detailedMessage) {
        if (m_Log != null) {
            // Prints the exception and its detail to the log, or to standard output when no log is
            // set.
            m_Log.println(exception.toString() + " : " + detailedMessage);
        } else {
            System.out.println(exception.toString() + " : " + detailedMessage);
        }
    }
    public int majorVersion()
    throws ChameleonException {
        // Version and build numbers are read from the native engine behind this handle.
        return CHMengineGetMajorVersion(m_EngineHandle);
    }
    public int minorVersion()
    throws ChameleonException {
        return CHMengineGetMinorVersion(m_EngineHandle);
    }
    public int buildNumber()
    throws ChameleonException {
        return CHMengineGetBuildNumber(m_EngineHandle);
    }

    public int ackMessageIndex()
    throws ChameleonException{
    	return CHMengineAckMessageIndex(m_EngineHandle);
    }

    public int ignoreMessageIndex()
    throws ChameleonException{
    	return CHMengineIgnoreMessageIndex(m_EngineHandle);
    }
    public void generateSchema(String filename)
    throws ChameleonException {
        // The file name is passed unchanged to the native engine, which does the writing.
        CHMengineGenerateSchema(m_EngineHandle, filename);
    }

    /**
     * Generate an Acknowledgement message from an existing message
     * @param message original message
     * @return the acknowledgement message
     * @throws ChameleonException
     */
    public String generateAckFromMessage(String message)
    throws ChameleonException {
    	return CHMengineGenerateAckFromMessage(m_EngineHandle, message);
    }

   public void setPythonKeyValuePair(String key, String value)
    throws ChameleonException {
	   CHMengineSetPythonKeyValuePair(m_EngineHandle, key, value);
   }

    /**
     * Native entry points in chm_java; every one except CHMengineCreate takes the engine handle as
     * its first argument.
     */
    private native String CHMengineGenerateAckFromMessage(long engineHandle, String aMessage) throws ChameleonException;

    private native long CHMengineCreate() throws ChameleonException;

    private native long CHMengineAddListener(long engineHandle) throws ChameleonException;

    private native void CHMengineAddRef(long engineHandle) throws ChameleonException;

    private native void CHMengineRelease(long engineHandle, long eventHandle) throws ChameleonException;

    private native void CHMengineLoad(long engineHandle, String Filename) throws ChameleonException;

    private native int CHMengineParseMessage(long engineHandle, String inStr, long tableHandle) throws ChameleonException;

    private native String CHMengineGenerateMessage(long engineHandle, int messageTypeIndex, long tableHandle) throws ChameleonException;

    private native void CHMengineCreateEmptyMessageTable(long engineHandle, int messageTypeIndex, long tableHandle) throws ChameleonException;

    private native int CHMengineGetMinorVersion(long engineHandle) throws ChameleonException;

    private native int CHMengineGetMajorVersion(long engineHandle) throws ChameleonException;

    private native int CHMengineGetBuildNumber(long engineHandle) throws ChameleonException;

    private native void CHMengineSetRejectBadSegmentGrammarFlag(long engineHandle, boolean flag) throws ChameleonException;

    private native int CHMengineCountOfMessage(long engineHandle)
            throws ChameleonException;

    private native String CHMengineMessageName(long engineHandle, int index)
            throws ChameleonException;

    private native String CHMengineTransformMessage(long engineHandle, String dataStr, int configIndex, int Options) throws ChameleonException;

    private native int CHMengineGetCountOfConfig(long engineHandle) throws ChameleonException;

    private native String CHMengineGetNameOfConfig(long engineHandle, int index) throws ChameleonException;

    private native String CHMengineTranslateMessageToXml(long engineHandle, String message) throws ChameleonException;

    private native String CHMengineTranslateXmlToMessage(long engineHandle, String message) throws ChameleonException;

    private native String CHMengineMakeMessagePrintable(long engineHandle, String value) throws ChameleonException;

    private native int CHMengineConfigIndex(long engineHandle) throws ChameleonException;

    private native void CHMengineSetConfigIndex(long engineHandle, int index) throws ChameleonException;

    private native int CHMengineOutConfigIndex(long engineHandle) throws ChameleonException;

    private native int CHMengineInConfigIndex(long engineHandle) throws ChameleonException;

    private native int  CHMengineAckMessageIndex(long engineHandle) throws ChameleonException;
    private native int  CHMengineIgnoreMessageIndex(long engineHandle) throws ChameleonException;

    private native long CHMengineConfigHandle(long engineHandle) throws ChameleonException;

    private native String CHMengineMessageIdentifier(long engineHandle, int index, int instance) throws ChameleonException;

    private native int CHMengineCountOfMessageIdentifier(long engineHandle, int index) throws ChameleonException;

    private native void CHMengineGenerateSchema(long engineHandle, String filename) throws ChameleonException;

    private native void CHMengineSetPythonKeyValuePair(long engineHandle, String key, String value) throws ChameleonException;
}
