package biz.c24.io.api.presentation.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A character buffer for textual parsers. Offsets count characters from the start of the input.
 * Borders (limits) form a stack: the top one is where the data of the current value ends, and
 * available, ready, startsFrom and lookUpmost see only the data before it. The whole input is read
 * when the buffer is initialised, so every position can be rolled back to.
 */
public class BorderedCharDataReader implements DataReader
{
    private String data;
    private int offset;
    private int line;
    private int column;
    private List borders = new ArrayList();

    /**
     * Creates an empty buffer; it holds data once initialised.
     */
    public BorderedCharDataReader()
    {
    }

    /**
     * Nothing to set: the whole input is read at once.
     * @param lookAhead the number of characters to keep ahead of the offset
     */
    public void setLookAhead(int lookAhead)
    {
    }

    /**
     * Nothing to set: everything read is kept.
     * @param lookBehind the number of characters to keep behind the offset
     */
    public void setLookBehind(int lookBehind)
    {
    }

    /**
     * Reads the whole input and starts at its first character, line 1, column 1, with no borders.
     * @param reader the input
     * @throws IOException if the input cannot be read
     */
    public void initialize(Reader reader) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] chars = new char[4096];
        for (int n; (n = reader.read(chars)) != -1;)
        {
            sb.append(chars, 0, n);
        }
        data = sb.toString();
        offset = 0;
        line = 1;
        column = 1;
        borders = new ArrayList();
    }

    /** @return the offset of the next character */
    public int getOffset()
    {
        return offset;
    }

    private int length()
    {
        return data == null ? 0 : data.length();
    }

    /** The top border, or the end of the data. */
    private int limit()
    {
        return borders.isEmpty() ? length() : ((Border) borders.get(borders.size() - 1)).position;
    }

    /** @return the number of characters before the top border (or the end of the data) */
    public int available()
    {
        return Math.max(0, limit() - offset);
    }

    /** @return true if characters are available before the top border */
    public boolean ready()
    {
        return available() > 0;
    }

    /** @return true if no character is left in the input, whatever the borders */
    public boolean eof()
    {
        return offset >= length();
    }

    /**
     * @param s a string
     * @return true if the data before the top border starts with the string at the offset
     */
    public boolean startsFrom(String s)
    {
        return startsFrom(s, true);
    }

    /**
     * @param s a string
     * @param caseSensitive false to ignore case
     * @return true if the data before the top border starts with the string at the offset
     */
    public boolean startsFrom(String s, boolean caseSensitive)
    {
        return offset + s.length() <= limit() && data.regionMatches(!caseSensitive, offset, s, 0, s.length());
    }

    /**
     * @param n a number of characters
     * @return the next n characters, whatever the borders, fewer if the data ends; the offset does
     *         not move
     */
    public String lookUp(int n)
    {
        return data == null ? "" : data.substring(offset, Math.min(length(), offset + Math.max(0, n)));
    }

    /**
     * @param n a number of characters
     * @return the next n characters, at most those before the top border; the offset does not move
     */
    public String lookUpmost(int n)
    {
        return lookUp(Math.min(n, available()));
    }

    /**
     * Consumes characters before the top border.
     * @param n the number of characters
     * @return the characters, or null if none are available
     */
    public String read(int n)
    {
        String result = lookUpmost(n);
        if (result.length() == 0)
        {
            return null;
        }
        skip(result.length());
        return result;
    }

    /**
     * Moves the offset on, across borders if need be, counting lines and columns.
     * @param n the number of characters, cut at the end of the data
     */
    public void skip(int n)
    {
        for (int end = Math.min(length(), offset + n); offset < end; offset++)
        {
            if (data.charAt(offset) == '\n')
            {
                line++;
                column = 1;
            }
            else
            {
                column++;
            }
        }
    }

    /**
     * Skips repeats of a string (such as a pad character) at the offset.
     * @param s the string
     * @param max the most characters to skip
     * @return the number of characters skipped
     */
    public int skipIf(String s, int max)
    {
        int count = 0;
        while (s.length() > 0 && count + s.length() <= max && startsFrom(s))
        {
            skip(s.length());
            count += s.length();
        }
        return count;
    }

    /**
     * @param s a string
     * @return the offset of its next occurrence at or after the offset, whatever the borders, or -1
     */
    public int indexOf(String s)
    {
        return indexOf(s, offset);
    }

    /**
     * @param s a string
     * @param from the offset to search from
     * @return the offset of its next occurrence at or after from, whatever the borders, or -1
     */
    public int indexOf(String s, int from)
    {
        return data == null ? -1 : data.indexOf(s, from);
    }

    /**
     * Spaces are kept as they are: the data is read as written and the offset does not move.
     * @param wrappers the field wrappers of the parent, or null
     */
    public void trimSpaces(String[] wrappers)
    {
    }

    /** @return up to 20 characters from the offset, whatever the borders */
    public String get20Characters()
    {
        return lookUp(20);
    }

    /**
     * @param end an offset
     * @return up to 20 characters ending at the offset
     */
    public String get20CharactersBeforeOffset(int end)
    {
        return data == null ? "" : data.substring(Math.max(0, end - 20), Math.min(end, length()));
    }

    /**
     * Pushes a border at the first occurrence of any of the signs at or after the offset that ends
     * within the enclosing border; with none, at the enclosing border. A sign that starts on the
     * enclosing border (the "}" of a field nested in a block) is this value's own: the enclosing
     * border moves to the next occurrence of its own signs after it. A missing sign is then
     * reported by the parser when it looks for it at the border.
     * @param signs the signs that end the data
     * @param optional true if the sign may be absent (an infix delimiter after the last field)
     */
    public void setLimit(String[] signs, boolean optional)
    {
        int position = find(signs, offset, limit());
        for (int i = 0; i < signs.length && !borders.isEmpty() && position == limit(); i++)
        {
            if (data.startsWith(signs[i], position))
            {
                Border top = (Border) borders.get(borders.size() - 1);
                int enclosing = borders.size() > 1 ? ((Border) borders.get(borders.size() - 2)).position : length();
                borders.set(borders.size() - 1, new Border(find(top.signs, position + signs[i].length(), enclosing), top.signs));
            }
        }
        borders.add(new Border(position, signs));
    }

    private int find(String[] signs, int from, int enclosing)
    {
        int result = enclosing;
        for (int i = 0; i < signs.length; i++)
        {
            int index = data == null ? -1 : data.indexOf(signs[i], from);
            if (index >= 0 && index + signs[i].length() <= enclosing && index < result)
            {
                result = index;
            }
        }
        return result;
    }

    /**
     * Pops the top border, if any.
     */
    public void unsetLimit()
    {
        if (!borders.isEmpty())
        {
            borders.remove(borders.size() - 1);
        }
    }

    /**
     * Lets one of the signs that starts at the offset be read even when it reaches or crosses the
     * top border: the top border moves to the next occurrence of its own signs after it.
     * @param signs the signs about to be read
     */
    public void acquireLimit(String[] signs)
    {
        if (borders.isEmpty())
        {
            return;
        }
        Border top = (Border) borders.get(borders.size() - 1);
        for (int i = 0; i < signs.length; i++)
        {
            int end = offset + signs[i].length();
            if (end > top.position && data.startsWith(signs[i], offset))
            {
                int enclosing = borders.size() > 1 ? ((Border) borders.get(borders.size() - 2)).position : length();
                borders.set(borders.size() - 1, new Border(find(top.signs, end, enclosing), top.signs));
                return;
            }
        }
    }

    /**
     * @return the current position, with its line, column and borders
     */
    public Locator mark()
    {
        return new CharDataLocator(offset, line, column, new ArrayList(borders));
    }

    /**
     * Goes back (or forward) to a marked position and its borders.
     * @param locator a locator that mark returned
     */
    public void rollback(Locator locator)
    {
        CharDataLocator l = (CharDataLocator) locator;
        offset = l.offset;
        line = l.line;
        column = l.column;
        borders = new ArrayList(l.borders);
    }

    /**
     * @return a new stream of the unread data as UTF-8 bytes; reading or closing it leaves the
     *         buffer as it is
     */
    public InputStream getDataStream()
    {
        return new ByteArrayInputStream(data == null ? new byte[0] : data.substring(offset).getBytes(StandardCharsets.UTF_8));
    }

    /** A border and the signs that set it. */
    private static class Border
    {
        private final int position;
        private final String[] signs;

        Border(int position, String[] signs)
        {
            this.position = position;
            this.signs = signs;
        }
    }

    /**
     * A position in the buffer: offset, line and column (both from 1), and the borders in force.
     */
    public static class CharDataLocator implements DataReader.Locator
    {
        private final int offset;
        private final int line;
        private final int column;
        private final List borders;

        CharDataLocator(int offset, int line, int column, List borders)
        {
            this.offset = offset;
            this.line = line;
            this.column = column;
            this.borders = borders;
        }

        /** @return the offset from the start of the input */
        public int getOffset()
        {
            return offset;
        }

        /** @return the line, from 1 */
        public int getLine()
        {
            return line;
        }

        /** @return the column, from 1 */
        public int getColumn()
        {
            return column;
        }
    }
}
