/*
 * Treats the whole input buffer as one message: detectMessage moves it into out and clears it,
 * returning false when empty; addWrapper adds no framing.
 */
package com.velrovex.chameleon;

public class WrapperLlp extends Wrapper
{
    public WrapperLlp()
    {
        super();
    }

    public boolean detectMessage(StringBuffer in, StringBuffer out)
    {
        if (in.length() == 0)
            return false;

        out.setLength(0);
        out.append(in.toString());
        in.setLength(0);
        return true;
    }

    public String addWrapper(String msg)
    {
        return msg;
    }
}
