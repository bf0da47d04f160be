package com.capeclear.applications.duplo.xslt;

import com.capeclear.applications.duplo.DataTransformer;

import java.io.ByteArrayOutputStream;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

// Stand-in for the server platform's XSLT stage: the stylesheet is compiled once.
public class XsltDataTransformer implements DataTransformer {
    private Templates templates;

    public XsltDataTransformer( DataHandler xslt ) throws Exception {
        templates = TransformerFactory.newInstance().newTemplates( new StreamSource( xslt.getInputStream() ) );
    }

    public DataHandler transform( DataHandler data ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        templates.newTransformer().transform( new StreamSource( data.getInputStream() ), new StreamResult( out ) );
        return new DataHandler( new ByteArrayDataSource( out.toByteArray(), "text/xml" ) );
    }

    public void dispose() {
        templates = null;
    }
}
