package com.velrovex.chameleon;

import java.awt.TextArea;

/**
 *  This class is a subclass of TextArea that is modified to log 
 *  application messages in the message box.
 ******************************************************************/
public class LogTextArea extends TextArea implements Log
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    public LogTextArea(int nRows, int nCols)
    {
        super(nRows, nCols);
    }

    public void println(String logEntry)
    {
        // The whole current text is read back on every entry.
        String currentText = this.getText();

        // set arbitrary limit to the amount of messages on the list
        if (currentText.length() > 20000)
        {
            // Once the text exceeds 20000 characters, the first 10000 are dropped, e.g. 20001
            // characters leave 10001; the cut may fall mid-line.
            setText(currentText.substring(10000));
        }

        append(logEntry + "\n");
    }
}
