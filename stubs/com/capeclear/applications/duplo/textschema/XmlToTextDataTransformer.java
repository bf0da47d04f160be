package com.capeclear.applications.duplo.textschema;

import java.io.StringWriter;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Stand-in for the server platform's XML to CSV stage: each row element becomes a row; a missing
// field gives an empty value.
public class XmlToTextDataTransformer extends TextSchemaDataTransformer {

    public XmlToTextDataTransformer( DataHandler xsd ) throws Exception {
        super( xsd );
    }

    public DataHandler transform( DataHandler data ) throws Exception {
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( data.getInputStream() )
                .getElementsByTagName( rowName );
        StringWriter out = new StringWriter();
        CSVPrinter printer = new CSVPrinter( out, CSVFormat.DEFAULT );
        for( int r = 0; r < rows.getLength(); r++ ) {
            for( int i = 0; i < fieldNames.size(); i++ ) {
                NodeList field = ((Element)rows.item( r )).getElementsByTagName( (String)fieldNames.get( i ) );
                printer.print( field.getLength() == 0 ? "" : field.item( 0 ).getTextContent() );
            }
            printer.println();
        }
        printer.flush();
        return new DataHandler( new ByteArrayDataSource( out.toString().getBytes( "UTF-8" ), "text/csv" ) );
    }
}
