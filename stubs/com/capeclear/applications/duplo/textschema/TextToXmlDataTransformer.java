package com.capeclear.applications.duplo.textschema;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Stand-in for the server platform's CSV to XML stage: each row becomes a row element.
public class TextToXmlDataTransformer extends TextSchemaDataTransformer {

    public TextToXmlDataTransformer( DataHandler xsd ) throws Exception {
        super( xsd );
    }

    public DataHandler transform( DataHandler data ) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement( documentName );
        doc.appendChild( root );
        Iterator records = CSVFormat.DEFAULT.parse( new InputStreamReader( data.getInputStream(), "UTF-8" ) ).iterator();
        while( records.hasNext() ) {
            CSVRecord record = (CSVRecord)records.next();
            Element row = doc.createElement( rowName );
            root.appendChild( row );
            for( int i = 0; i < fieldNames.size(); i++ ) {
                Element field = doc.createElement( (String)fieldNames.get( i ) );
                field.setTextContent( i < record.size() ? record.get( i ) : "" );
                row.appendChild( field );
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( out ) );
        return new DataHandler( new ByteArrayDataSource( out.toByteArray(), "text/xml" ) );
    }
}
