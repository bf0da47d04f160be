package com.capeclear.applications.duplo.textschema;

import com.capeclear.applications.duplo.DataTransformer;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Stand-in for the server platform's text schema stages: the XSD's first element is the document,
// the second a row, and the elements inside the row are its fields.
public abstract class TextSchemaDataTransformer implements DataTransformer {
    protected String documentName;
    protected String rowName;
    protected List fieldNames = new ArrayList();

    protected TextSchemaDataTransformer( DataHandler xsd ) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( true );
        NodeList elements = factory.newDocumentBuilder().parse( xsd.getInputStream() )
                .getElementsByTagNameNS( XMLConstants.W3C_XML_SCHEMA_NS_URI, "element" );
        documentName = ((Element)elements.item( 0 )).getAttribute( "name" );
        Element row = (Element)elements.item( 1 );
        rowName = row.getAttribute( "name" );
        NodeList fields = row.getElementsByTagNameNS( XMLConstants.W3C_XML_SCHEMA_NS_URI, "element" );
        for( int i = 0; i < fields.getLength(); i++ ) {
            fieldNames.add( ((Element)fields.item( i )).getAttribute( "name" ) );
        }
    }

    public void dispose() {
    }
}
