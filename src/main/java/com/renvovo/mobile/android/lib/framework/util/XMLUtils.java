package com.renvovo.mobile.android.lib.framework.util;

public class XMLUtils
{
    /**
     * Turns XML escapes back into characters, in a single pass: the five predefined entities and
     * numeric references such as &amp;#60; or &amp;#x3C;. Each escape is decoded once, so
     * "&amp;amp;lt;" gives "&amp;lt;". Anything else, including an unknown entity, is kept as it
     * is. Null gives null.
     */
    public static String xmlUnEscape(String s)
    {
        if (s == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            int end = (c == '&') ? s.indexOf(';', i) : -1;
            if (end < 0)
            {
                sb.append(c);
                i++;
                continue;
            }

            String name = s.substring(i + 1, end);
            try
            {
                if (name.equals("lt"))
                    sb.append('<');
                else if (name.equals("gt"))
                    sb.append('>');
                else if (name.equals("quot"))
                    sb.append('"');
                else if (name.equals("apos"))
                    sb.append('\'');
                else if (name.equals("amp"))
                    sb.append('&');
                else if (name.startsWith("#x") || name.startsWith("#X"))
                    sb.appendCodePoint(Integer.parseInt(name.substring(2), 16));
                else if (name.startsWith("#"))
                    sb.appendCodePoint(Integer.parseInt(name.substring(1)));
                else
                    throw new IllegalArgumentException(name);
                i = end + 1;
            }
            catch (IllegalArgumentException e)
            {
                // Not an escape: the '&' is kept and the rest is read as plain text.
                sb.append(c);
                i++;
            }
        }

        return sb.toString();
    }
}
