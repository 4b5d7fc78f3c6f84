package com.tf.webtop.launcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties object which reads and writes UTF-8 by default and keeps a
 * reference to a parent property set
 *
 */
class ChainedProperties extends Properties {
    
    /**
     * Parent property set, or null when built with the no-argument constructor. It is also
     * handed to Properties as its defaults, so getProperty() falls back to it.
     */
    protected ChainedProperties defaults;

    public ChainedProperties() {
        this(null);
    }
    
    public ChainedProperties(ChainedProperties defaults) {
        super(defaults);
        this.defaults = defaults;
    }
    
    public synchronized void load(InputStream propertyInputStream) throws IOException {
        loadWithEncoding(propertyInputStream, "UTF-8");
    }
    
    /**
     * Reads one pair per logical line. A line is a comment only if '#' or '!' is its first
     * character. Empty lines are skipped. The stream is not closed here.
     */
    public synchronized void loadWithEncoding(InputStream propertyInputStream, String encoding) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(propertyInputStream, encoding));

        while (true) {
            String line = in.readLine();
            if (line == null) {
                return;
            }

            if (line.length() > 0) {
                // Continue lines that end in backslashes
                // if they are not comments
                char firstChar = line.charAt(0);
                if ( firstChar != '#' && firstChar != '!') {

                    // An odd number of trailing backslashes joins the next line. The backslash is
                    // dropped and the next line's leading whitespace is stripped, so "a=b\" then "
                    // c" gives "a=bc".
                    while (endsWithContinuation(line)) {

                        String nextLine = in.readLine();

                        // At end of input an empty line is joined. That only drops the trailing
                        // backslash and ends the loop.
                        if (nextLine == null) {
                            nextLine = "";
                        }

                        String loppedLine = line.substring(0, line.length() - 1);
                        int startIndex = 0;

                        for (startIndex = 0; startIndex < nextLine.length(); startIndex++) {
                            if (whitespace.indexOf(nextLine.charAt(startIndex)) == -1) {
                                break;
                            }
                        }

                        String nextLineLopped = nextLine.substring(startIndex, nextLine.length());

                        line = loppedLine + nextLineLopped;
                    }

                    // Find start of key
                    int len = line.length();
                    int keyStart;
                    for (keyStart = 0; keyStart < len; keyStart++) {
                        if (whitespace.indexOf(line.charAt(keyStart)) == -1) {
                            break;
                        }
                    }
               
                    // Find separation between key and value
                    int separatorIndex;
                    for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
                        char currentChar = line.charAt(separatorIndex);

                        // A backslash escapes the next character. In "a\=b=c" the key is "a\=b"
                        // (unescaped to "a=b") and the split falls at the second '='.
                        if (currentChar == '\\') {
                            separatorIndex++;
                        } else if (keyTerminators.indexOf(currentChar) != -1) {
                            break;
                        }
                    }

                    // Skip over whitespace after key if any
                    int valueIndex;
                    for (valueIndex = separatorIndex + 1; valueIndex < len; valueIndex++) {
                        if (whitespace.indexOf(line.charAt(valueIndex)) == -1) {
                            break;
                        }
                    }

                    // Skip over one non whitespace key value separators if any
                    if (valueIndex < len) {
                        // For "key = value" the terminator is the first space. The spaces are
                        // skipped above and the '=' is consumed here.
                        if (separators.indexOf(line.charAt(valueIndex)) != -1) {
                            valueIndex++;
                        }
                    }

                    // Skip over white space after other separators if any
                    while (valueIndex < len) {
                        if (whitespace.indexOf(line.charAt(valueIndex)) == -1) {
                            break;
                        }
                        valueIndex++;
                    }

                    String key = line.substring(keyStart, separatorIndex);
                    // With no terminator the whole line is the key and the value is empty.
                    String value = (separatorIndex < len) ? line.substring(valueIndex, len) : "";

                    // Convert then store key and value
                    key = unescape(key);
                    // The value is unescaped too, so what store() wrote reads back unchanged.
                    // A repeated key replaces the earlier value.
                    put(key, unescape(value));
                }
            }
        }
    }


    /**
     * Returns true if the given line is a line that must
     * be appended to the next line
     */
    private boolean endsWithContinuation(String line)
    {
        // Careful of ending in \\
        int count = 0;
        for (int pos = line.length() - 1; pos >= 0; pos--) {
            if (line.charAt(pos) == '\\')
                count++;
            else
                break;
        }

        // Pairs of backslashes are literal. "a\\" (two) does not continue; "a\\\" (three) does.
        return (count % 2 == 1);
    }

    /**
     * Converts encoded &#92;uxxxx to unicode chars
     * and changes special saved chars to their original forms
     */
    private String unescape(String original) {
        int len = original.length();
        StringBuffer outBuffer = new StringBuffer(len);

        for (int index = 0; index < len; ) {
            char aChar = original.charAt(index++);
            if (aChar == '\\') {
                aChar = original.charAt(index++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value=0;
                    // Reads exactly four hex digits, most significant first. For example, "00e9"
                    // gives 14*16+9 = 233.
                    for (int i=0; i<4; i++) {
                        aChar = original.charAt(index++);
                        switch (aChar) {
                          case '0': case '1': case '2': case '3': case '4':
                          case '5': case '6': case '7': case '8': case '9':
                             value = (value << 4) + aChar - '0';
              break;
                          case 'a': case 'b': case 'c':
                          case 'd': case 'e': case 'f':
                             value = (value << 4) + 10 + aChar - 'a';
              break;
                          case 'A': case 'B': case 'C':
                          case 'D': case 'E': case 'F':
                             value = (value << 4) + 10 + aChar - 'A';
            break;
                          default:
                              throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
              }
                    }
                    outBuffer.append((char)value);
                } else {
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    }

                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }

        return outBuffer.toString();
    }

    // =============================================
    // Saving store()
    // =============================================

    /**
     * Writes this property list (key and element pairs), sorted by key and
     * preceded by the optional comment and the current date, to the output
     * stream passed in as a parameter. Keys and values are escaped for
     * special characters.
     */
    public synchronized void store(OutputStream propertyOutputStream, String comment) throws IOException {
        storeWithEncoding(propertyOutputStream, comment, "UTF-8");
    }
    
    /**
     * Writes an optional comment line, a date line, then sorted key=value lines. The stream is
     * flushed but left open.
     */
    public synchronized void storeWithEncoding(OutputStream propertyOutputStream, String comment, String encoding) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(propertyOutputStream, encoding));

        if (comment != null) {
            writeLine(writer, "#" + comment); // $NON-NLS-1$
        }

        writeLine(writer, "#" + new Date().toString());  // $NON-NLS-1$

        Enumeration names = keys();
        Vector keys = new Vector();

        while (names.hasMoreElements()) {
            // Every key must be a String, or this cast throws ClassCastException.
            keys.addElement((String) names.nextElement());
        }

        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            String value = (String) get(key);

            key = escape(key, true);
            value = escape(value, false);

            writeLine(writer, key + '=' + value);
        }

        writer.flush();
    }

    // Helpers

    private static final String keyTerminators = "=: \t\r\n\f"; //$NON-NLS-1$
    private static final String separators = "=:"; //$NON-NLS-1$
    private static final String commentAndKeySpecials = "=: \t\r\n\f#!"; //$NON-NLS-1$
    private static final String whitespace = " \t\r\n\f"; //$NON-NLS-1$

    /**
     * In a key every space is escaped. In a value only a leading space is escaped, so it survives
     * the whitespace skip on load. The buffer allows for every character doubling.
     */
    private String escape(String original, boolean key) {
        int len = original.length();
        StringBuffer outBuffer = new StringBuffer(len * 2);

        for (int x = 0; x < len; x++) {
            char aChar = original.charAt(x);

            switch(aChar) {

                case ' ':
                    if (x == 0 || key) {
                        outBuffer.append('\\');
                    }

                    outBuffer.append(' ');
                    break;
                case '\\':
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                    break;
                case '\t':
                    outBuffer.append('\\');
                    outBuffer.append('t');
                    break;
                case '\n':
                    outBuffer.append('\\');
                    outBuffer.append('n');
                    break;
                case '\r':
                    outBuffer.append('\\');
                    outBuffer.append('r');
                    break;
                case '\f':
                    outBuffer.append('\\');
                    outBuffer.append('f');
                    break;
                default:
                    if (commentAndKeySpecials.indexOf(aChar) != -1) {
                        outBuffer.append('\\');
                    }

                    outBuffer.append(aChar);
                    break;
                }
        }

        return outBuffer.toString();
    }

    private static void writeLine(BufferedWriter bw, String line) throws IOException {
        bw.write(line);
        // newLine() writes the platform separator; readLine() on load accepts any of them.
        bw.newLine();
    }
}
