/*
 * Reads an XML descriptor file through XMLParser and keeps its settings for the file-management
 * classes to query through getters. The two-argument constructor reads only the root "file"
 * attributes and the schema location of "description", which is enough to compare versions. The
 * one-argument constructor reads the full layout instead. It takes the root attributes, then the
 * "format" field list with key and return markings, then the "nomatchresponse" field list. The
 * lists it builds are wrapped read-only before they are stored.
 */
package com.zalroto.DDServer.filemgr;

import com.zalroto.xml.XMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class XmlSettings
{

    /**
     * Constructor
     * @throws Exception
     */
    XmlSettings(String xmlFileName) throws Exception
    {
        // Full read; it never assigns m_xsdName, so getXSDName returns null after this
        // constructor.
        readXML(xmlFileName);
    }

    // *************************************************************************
    
    /**
     * Constructor reading only the version information
     * @param xmlFileName  -- XML descriptor file
     * @param dummy - unused, distinguishes this constructor
     * @throws Exception
     */
    public XmlSettings(String xmlFileName, String dummy) throws Exception
    {
        // Only name, version, type, datafield_id and the XSD name are set here; the other getters
        // return null, or the defaults "octet" and "false" for key format and header.
        readVersion(xmlFileName);
    }

    // *************************************************************************
    
    String getFileName() { return m_fileName; }
    String getRecordCount(){ return m_recordCount; }
    String getFieldSeparator(){ return m_separator; }
    String getKeyField(){ return m_keyField; }
    String getBlockStart(){ return m_keyStart; }
    String getBlockEnd(){ return m_keyEnd; }
    List<String> getFieldNames(){ return m_fieldNames; }
    /**
     * Index-aligned with getFieldNames: element i says whether field i is marked as a return
     * field.
     */
    List<Boolean> getReturnFields() { return m_isReturnField; }
    /**
     * One entry per nomatchresponse field in document order; an entry is null where the response
     * equals NULL_VALUE.
     */
    List<String> getNoMatchResponses() { return m_noMatchResponses; }
    public String getType(){ return m_type; }
    public String getDatafieldID(){ return m_datafieldID; }    
    public String getKeyFormat(){ return m_keyFormat; }
    public String getVersion(){ return m_version; }
    String getHeader() { return( m_header ); }
    /** The xsd namespace to validate the XML .. can be null */
    String getXSDName() { return m_xsdName; }
    
    // ******************* private *******************************************

    private final void readVersion(String fileName) throws Exception
    {
        XMLParser parser = new XMLParser(fileName);
        readVersionXML(parser);
    }
    
    /**
     * Read the XML file containing the version information
     * 
     * @param parser  -- caller supplied XML parser
     */
    private final void readVersionXML(XMLParser parser)
    {
        Node rootNode = parser.getRootNode("file");        
        m_fileName = parser.getAttributeValue(rootNode,"name");
        m_version = parser.getAttributeValue(rootNode, "version");
        m_type = parser.getAttributeValue(rootNode, "type");
        m_datafieldID = parser.getAttributeValue(rootNode, "datafield_id");
        Node description = parser.getRootNode("description");
        // The attribute is looked up under its prefixed name exactly as written in the descriptor.
        m_xsdName = parser.getAttributeValue(description,"xsi:noNamespaceSchemaLocation");
    } 
    
    // *************** private ***************************

      
    private final void readXML(String fileName) throws Exception
    {
        XMLParser parser = new XMLParser(fileName);
 
        /**
         * read file node
         */
        Node rootNode = parser.getRootNode("file");
        
        m_fileName = parser.getAttributeValue(rootNode,"name");
        m_recordCount = parser.getAttributeValue(rootNode,"linecount");
        m_version = parser.getAttributeValue(rootNode, "version");
        m_type = parser.getAttributeValue(rootNode, "type");
        m_datafieldID = parser.getAttributeValue(rootNode, "datafield_id");
        // When the attribute is absent, m_header keeps its default "false"; key_format below
        // likewise keeps "octet".
        if( parser.getAttributeValue(rootNode, "header") != null )
            m_header = parser.getAttributeValue(rootNode, "header");
        
        if( parser.getAttributeValue(rootNode, "key_format") != null )
            m_keyFormat = parser.getAttributeValue(rootNode, "key_format");
        
        // Do not allow update of list - create read-only
        m_fieldNames = Collections.unmodifiableList(readFormatXML(parser));
        // readFormatXML must run here, since it also sets m_separator, the key fields and
        // m_isReturnField as side effects.
        m_noMatchResponses = Collections.unmodifiableList(readResponseXML(parser));
       
    }
    
    private final List<String> readFormatXML(XMLParser parser) throws Exception
    {
        String fieldName;
        List<String> namesList = new ArrayList<String>();

        Node formatNode = parser.getRootNode("format");

        // Field separator is read from the "format" node itself, not from its child fields.
        m_separator = parser.getAttributeValue(formatNode,"fieldseparator");

        Node fieldListNode = parser.getChildNode(formatNode, "fieldlist");
        ArrayList<Node> fieldNames = parser.getChildNodes(fieldListNode, "field");
        
        // Wrapped read-only below
        List<Boolean> isReturnFieldList = new ArrayList<Boolean>();
 
        for ( int index=0; index < fieldNames.size(); index++ )
        {
            Node fieldNode = fieldNames.get(index);
            
            String key = null;
            fieldName = parser.getAttributeValue(fieldNode, "name");
            namesList.add(fieldName);

            // A field without a key attribute leaves the key settings untouched.
            if( (key = parser.getAttributeValue(fieldNode,"key")) != null )
            {
                // "true" points start, end and key field at this field, while "start" or "end" set
                // only one; later fields override earlier ones. Example: field A key="true", then
                // B key="end" gives start A, end B, key field A.
                if( key.equalsIgnoreCase("true") ) {m_keyEnd =  fieldName; m_keyStart = fieldName; m_keyField = fieldName;} 
                if( key.equalsIgnoreCase("start") ) m_keyStart = fieldName;
                if( key.equalsIgnoreCase("end") ) m_keyEnd = fieldName;
            }
            
            boolean bIsReturnField = false;
            
            // Both checks must pass: the parser's boolean reading of "return" and the literal text
            // "true" in any case.
            if( parser.getBooleanAttributeValue(fieldNode, "return") 
                    && parser.getAttributeValue(fieldNode, "return").equalsIgnoreCase("true"))
            {
                bIsReturnField = true;
            }
            
            // A flag is added for every field, even non-return ones, so the flag list stays the
            // same length as namesList.
            isReturnFieldList.add(new Boolean(bIsReturnField));
        }
        
        m_isReturnField = Collections.unmodifiableList(isReturnFieldList);
        return namesList;
    }
   
    private final List<String> readResponseXML(XMLParser parser) throws Exception
    {
        Node nomatchNode = parser.getRootNode("nomatchresponse");
        Node fieldListNode = parser.getChildNode(nomatchNode, "fieldlist");
        ArrayList<Node> responseNames = parser.getChildNodes(fieldListNode, "field");
        List<String> namesList = new ArrayList<String>();
        for ( int index=0; index < responseNames.size(); index++ )
        {
            Node responseNode = responseNames.get(index);
            String response = parser.getAttributeValue(responseNode, "response");
            // NULL_VALUE in the descriptor marks a response that is stored as null rather than as
            // text.
            if( response.equals(NULL_VALUE) ) response = null;
            namesList.add(response);
        }       
        return namesList;
    }
   
    // ******************* private *******************************************

    private XmlSettings()
    {
    }
    
    // ******************* private *******************************************

    private static final String NULL_VALUE = "\\null";
    
    /**
     * Defaults that stay in effect when the descriptor omits key_format or header.
     */
    private String m_keyFormat = "octet";
    private String m_header = "false";
    private String m_fileName;
    private String m_recordCount;
    private String m_separator;
    private String m_keyField;
    private String m_keyStart;
    private String m_keyEnd; 
    private String m_version;
    private String m_type;
    private String m_datafieldID;

    private List<String> m_fieldNames;
    private List<Boolean> m_isReturnField;
    private List<String> m_noMatchResponses;
    private String m_xsdName;
    
} // end class
