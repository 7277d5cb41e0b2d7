package com.zalroto.DDServer.RefData;

import com.zalroto.Util.ZalrotoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This abstract class is used to read in and load
 * tokens into lookup maps.  The add method is
 * declared abstract and needs to be imlemented by
 * the subclasses.
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
abstract class StreamLoader {

  /**
   * <code>StreamLoader</code> Constructor. Tokenizing the lines
   * read in will be using the default '|' separator value.
   * @see StreamLoader(InputStream, String)
   */
  public StreamLoader(InputStream stream) {
    // Fields are split on '|'.
    this(stream, "|");
  }

  /**
   * <code>StreamLoader</code> Constructor.  Note that the tokenizing
   * separator (i.e. delimiter) will be set to the value in 'delimeter'
   */
  public StreamLoader(InputStream stream, String delimeter) {
    setStream(stream);
    setDelimiter(delimeter);
  }

  /**
   * Abstract method that will essentially declare individual
   * records and add them to their data object.
   * @param array A vector, obtained from reading tokens in a record of data.
   * @see StreamLoader#load
   */
  protected abstract void add(Vector array) throws ZalrotoException;

  /**
   * Reads in the data and calls the abstract 'add' mathod
   * for each line read in.
   * @see StreamLoader#add
   */
  public void load() throws ZalrotoException, IOException {
    // Decodes with the platform default charset. The stream is not closed here; the caller that
    // opened it closes it.
    LineNumberReader input = new LineNumberReader(new InputStreamReader(m_stream));
    String line = null;
    while ((line = input.readLine()) != null) {
      // The first bad line stops the load, and records added from earlier lines stay in the
      // collection.
      try {
        Vector array = tokenize(line);
        // A blank line tokenizes to an empty vector, so the subclass's get(0) throws and the load
        // stops there.
        add(array);
      }
      catch (RuntimeException e) {
        // Only RuntimeExceptions (bad numbers, missing columns, bad casts) are wrapped, with the
        // loader name and the raw line. A ZalrotoException from add and an IOException from readLine
        // pass through unchanged.
        throw new ZalrotoException((m_name + "<" + line + ">"), e) ;
      }
    }
  }

  /**
   * Sets the delimeter attribute to be used while tokenizing
   * the lines read in.
   * @param delimiter The String value to be used while tokenizing.
   */
  public void setDelimiter(String delimiter) {
    // Each character of the string is its own delimiter, not the whole string as one separator.
    m_delimiters = delimiter;
  }

  /**
   * Sets the reference to the InputStream attribute to be used while reading in data.
   * @param stream InputStream, such as a FileInputStream which will be used to access the data file.
   */
  public void setStream(InputStream stream) {
    m_stream = stream;
  }

  /**
   * Strips off the left and right spaces on a string item.
   * @param element The String value to be parsed while stripping off space.
   */
  protected String strip( String element )
  {
		// Only the space character is removed; tabs and other whitespace stay. "  ab " gives "ab",
		// and all spaces gives an empty string.
		int i = 0;
		int j = element.length();
		while( i < j && (element.charAt( i ) == ' ')) i++; // eat left
		while( j > i && (element.charAt( j - 1 ) == ' ')) j--; // eat right
		return element.substring( i, j );
  }

  /**
   * Parses the line into a set of tokens that are inserted into
   * a vector object. This record of vectors can be passed into
   * the add method.
   * @param line The String whose tokens will be parsed.
   * @return A vector of tokens read in. Subclass(es)
   * of this loader class will add() these tokens to
   * their lookup map.
   */
  protected Vector tokenize(String line) {
    // StringTokenizer merges adjacent delimiters and ignores leading and trailing ones, so empty
    // fields disappear. "1||x" gives ["1", "x"], shifting later columns left.
    StringTokenizer tokenizer = new StringTokenizer(line, m_delimiters);
    Vector array = new Vector();
    while (tokenizer.hasMoreTokens())
		{
      // Padding is removed after splitting, so "1 | US " gives "1" and "US".
      array.add(strip(tokenizer.nextToken()));
		}
    return array;
  }

  /**
   * Used to identify the loader used in cases
   * when tokenizing fails.
   */
  protected String m_name = "StreamLoader";
  /**
   * Holds the current lines tokens delimiter.
   * @see StreamLoader#setDelimiter
   */
  private String m_delimiters;

  /**
   * InputStream attribute to be used while reading in data.
   * @see StreamLoader#setStream
   */
  private InputStream m_stream;
}
