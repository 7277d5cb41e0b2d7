package com.zalroto.DDServer.task;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * see docs for java.text.Format, java.util.NavigableMap, and java.util.TreeMap
 */
public class KeyValueFieldBodyFormat extends Format
{
    /**
     * Writes each entry as key="value", separated by ", ", in the map's iteration order. Example:
     * {filename=u.zip, type=patch} gives filename="u.zip", type="patch". Values are not escaped,
     * so a value containing '"' does not read back the same.
     */
    public StringBuffer format(Object obj, StringBuffer sbuf, FieldPosition fpos)
    {
        Map map = (Map)obj;
        Set set = map.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            // Keys must be Strings, or the cast throws ClassCastException. Values may be any
            // object and are appended through their string form.
            sbuf.append((String)entry.getKey());
            sbuf.append('=');
            sbuf.append('"');
            sbuf.append(entry.getValue());
            sbuf.append('"');
            if(iterator.hasNext())
            {
                sbuf.append(", ");
            }
        }
        return sbuf;
    }

/* private methods */
    /**
     * This method expects and consumes a single character.
     * It throws an exception if the next character does not match.
     * 
     */
    private void matchCharacter(String source, ParsePosition position, char character) throws ParseException
    {
        // get the parse index
        int index = position.getIndex();

        // if we're still within the string and the next character matches
        if(index < source.length() && source.charAt(index) == character)
        {
            // advance the index
            ++index;

            // store the index in the parse position
            position.setIndex(index);
        }
        else // the character is wrong
        {
            // set the error index
            position.setErrorIndex(index);

            // throw a parse exception
            throw new ParseException("expected '" + character + "'", index);
        }
    }
    
    /**
     * This method matches a sequence of Unicode identifier part characters
     * possibly preceded by whitespace.
     * 
     */
    private String matchKey(String source, ParsePosition position)
    {
        // Leading whitespace is skipped, but whitespace after the key ends it. So " filename="
        // gives "filename", while "a =1" then fails on the '='. An input starting with '=' gives
        // the empty key "".
        StringBuffer s = new StringBuffer();
        int n = source.length();

        // advance the index past leading whitespace
        int i = position.getIndex();
        while(i < n)
        {
            // get the next character
            char c = source.charAt(i++);

            // if it's a Unicode identifier character, append it to the string buffer
            if(Character.isUnicodeIdentifierPart(c))
            {
                s.append(c);
            }

            // else if it's whitespace and we're not yet at the token
            else if(Character.isWhitespace(c) && s.length() == 0)
            {
                // ignore it
            }
            
            // else we must be past the token
            else
            {
                // decrement back to the non-matching character and break out
                --i;
                // The index is left on the first character after the key, so the caller can check
                // for '='.
                break;
            }
        }

        // store the next index
        position.setIndex(i);

        // return the identifier
        return s.toString();
    }

    /**
     * This method matches a key, equal sign, and value pair.
     *
     */
    private void matchKeyValuePair(String source, ParsePosition position, Map map)
    throws ParseException
    {
        // match a key
        String key = matchKey(source, position);

        // match the equal sign
        matchCharacter(source, position, '=');
    
        // match a value
        String value = matchValue(source, position);

        // place the pair into the map
        map.put(key, value);
    }

    /**
     * This method optionally matches a character.
     * 
     */
    private boolean optionalMatchCharacter(String source, ParsePosition position, char character)
    {
        // get the parse index
        int index = position.getIndex();

        // if we're still within the string and the next character matches
        if(index < source.length() && source.charAt(index) == character)
        {
            // advance the index
            ++index;

            // store the index in the parse position
            position.setIndex(index);

            // the character was matched
            return true;
        }
        else // we're past the end of string or the character didn't match
        {
            // the character was not matched
            return false;
        }
    }

    /**
     * This method matches either a quoted string or a sequence of
     * Unicode identifier characters.
     * 
     */
    private String matchValue(String source, ParsePosition position)
    throws ParseException
    {
        // Whitespace before a value is not skipped. "a= b" gives an empty value, and parsing stops
        // at the space.
        StringBuffer s = new StringBuffer();
        int n = source.length();

        // get the parse index
        int i = position.getIndex();
        
        // get the next character; at the end of the string the value is empty
        char c = i < n ? source.charAt(i) : 0;
        
        // if the value starts with a quote, get the whole quoted string
        if(c == '"' || c == '\'')
        {
            // remember which quote opened the string
            char quote = c;

            // move past the opening quote
            ++i;
            
            // extract characters till the ending quote is found
            while(i < n && (c = source.charAt(i)) != quote)
            {
                // append the next character
                s.append(c);
                // A quoted value may hold commas, semicolons and spaces. It ends at the first
                // matching quote and has no escape sequences.
                ++i;
            }
            
            // store the next index
            position.setIndex(i);
            
            // verify that it's at a matching closing quote
            matchCharacter(source, position, quote);
        }        
        
        // else it's just an identifier, so extract only identifier parts
        else
        {
            // identifiers consist only of Unicode identifier parts
            while(i < n && Character.isUnicodeIdentifierPart(c = source.charAt(i)))
            {
                // An unquoted value stops at the first non-identifier character. filename=u.zip
                // gives "u", and the list ends at the '.'.
                s.append(c);
                ++i;
            }
            
            // store the next index
            position.setIndex(i);
        }
		
        return s.toString();
    }

    /**
     * This method parses a sequence of comma or semicolon separated
     * key=value pairs and returns them in a new instance of NavigableMap.
     * 
     */
    public Object parseObject(String source, ParsePosition position) 
    {
        // create a map to hold the key value pairs
        Map map = new TreeMap();

        // store the beginning index so it can be restored if needed
        int index = position.getIndex();
        
        // Pairs are read until no ',' or ';' follows, and any trailing text is left unread. For a
        // duplicate key, the later value wins. Keys come back sorted in a TreeMap. On a
        // ParseException the index is restored and null is returned, so the single-argument
        // Format.parseObject throws ParseException instead.
        try // to match a list of key value pairs
        {
            // loop while the pairs are separated by a comma or a semicolon
            do
            {
                // match a key value pair
                matchKeyValuePair(source, position, map);
                
                // match a comma or a semicolon
            } while(optionalMatchCharacter(source, position, ',') ||
                    optionalMatchCharacter(source, position, ';'));
            
            // The position is left just after the last value, so the caller can see where parsing
            // stopped.
            return map;
        }
        catch(ParseException ex)
        {
            // dump the stack
            ex.printStackTrace();
            
            // reset the index
            position.setIndex(index);
            
            // and return null.
            return null;
        }
    }
}
