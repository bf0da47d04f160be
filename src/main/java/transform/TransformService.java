package transform;

import com.capeclear.applications.duplo.DataTransformer;
import com.capeclear.applications.duplo.excel.CsvToExcelDataTransformer;
import com.capeclear.applications.duplo.excel.ExcelToCsvDataTransformer;
import com.capeclear.applications.duplo.invocation.InvocationDataTransformer;
import com.capeclear.applications.duplo.textschema.TextToXmlDataTransformer;
import com.capeclear.applications.duplo.textschema.XmlToTextDataTransformer;
import com.capeclear.applications.duplo.xslt.XsltDataTransformer;
import com.capeclear.capeconnect.application.ServerApplicationContext;
import com.capeclear.utils.ClassUtils;
import com.capeclear.utils.TypeUtils;
import com.capeclear.utils.net.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;

/**
*
 * Simple extensible data transformation service
 *
 */
public class TransformService implements ServiceLifecycle, DataTransformer {
    
    public final static String PROP_INPUT_XSD = "transform.input.xsd";      // input xsd file location
    public final static String PROP_OUTPUT_XSD = "transform.output.xsd";    // output xsd file location
    public final static String DEFAULT_INPUT_XSD = "input.xsd";
    public final static String DEFAULT_OUTPUT_XSD = "output.xsd";
    
    public final static String PROP_INPUT_XSLT = "transform.input.xslt";    // input xslt file location
    public final static String PROP_OUTPUT_XSLT = "transform.output.xslt";  // output xslt file location
    public final static String DEFAULT_INPUT_XSLT = "input.xslt";
    public final static String DEFAULT_OUTPUT_XSLT = "output.xslt";
    
    public final static String PROP_INPUT_EXCEL = "transform.input.excel";
    public final static String PROP_INPUT_EXCEL_INDEX = "transform.input.excel.index";
    public final static String PROP_OUTPUT_EXCEL = "transform.output.excel";
    public final static String PROP_VALUE_BOOK = "book";                    // value for PROP_INPUT_EXCEL / PROP_OUTPUT_EXCEL
    public final static String PROP_VALUE_SHEET = "sheet";                  // value for PROP_INPUT_EXCEL / PROP_OUTPUT_EXCEL
    public final static int DEFAULT_SHEET = 0;
    
    public final static String PROP_SERVICE_CLASS = "transform.service.class";        //the class name of the business logic
    public final static String PROP_SERVICE_CLASS_SINGLETON = "transform.service.class.singleton";
    

    
    
    /**
     * The list holds at most seven stages, one for each block in init.
     */
    private List transformers = new ArrayList( 7 );
    /**
     * Pairs a pipeline stage with the label used in error messages.
     */
    private static final class TransformerInfo {
        DataTransformer transformer;
        String          description;
        public TransformerInfo( DataTransformer transformer, String description ) {
            this.transformer = transformer;
            this.description = description;
        }
    }    

    public TransformService() {
        super();
    }
    
    public void init(Object context) throws javax.xml.rpc.ServiceException {
        ServerApplicationContext ctx = (ServerApplicationContext)context;
        // get init params. Default to an empty map if none exist
        Map params = ctx.getInitParams();
        // A null map is replaced by an empty map, so every lookup returns null. Excel and service
        // stages are then skipped, and the XSD/XSLT stages fall back to their default file names.
        if( params == null ) {
            params = Collections.EMPTY_MAP;
        }
        
        URL baseURL = ctx.getBaseURL();
        
        // The order of the blocks below sets the pipeline order: Excel to CSV, CSV to XML, input
        // XSLT, service class, output XSLT, XML to CSV, then CSV to Excel. Each stage is added
        // only when its param is set or its file resolves.
        try {
            /*
             *  Initialize the chain of transformers
             */
            
            // Convert Excel binary data to CSV
            {
                String excelInputType = (String)params.get( PROP_INPUT_EXCEL );
                if( excelInputType != null ) {
                    String excelSheetIndex = (String)params.get( PROP_INPUT_EXCEL_INDEX );
                    int sheet = getSheetNumber( PROP_INPUT_EXCEL, excelInputType, excelSheetIndex, params );
                    transformers.add( new TransformerInfo( new ExcelToCsvDataTransformer( sheet ), "excelToCsv" ));
                }
            }
            
            // CSV text data to XML

            {
                DataHandler inputXsd = getDataHandler( PROP_INPUT_XSD, DEFAULT_INPUT_XSD, params, baseURL );
                if( inputXsd != null ) {
                    transformers.add( new TransformerInfo( new TextToXmlDataTransformer( inputXsd ), "textToXml" ) );
                }
            }
            
            // Input transforms
            {
                DataHandler inputXslt = getDataHandler( PROP_INPUT_XSLT, DEFAULT_INPUT_XSLT, params, baseURL );
                if( inputXslt != null ) {
                    transformers.add( new TransformerInfo( new XsltDataTransformer( inputXslt ), "input XSLT transform" ));
                }
            }
            
            // business logic               
            {
                String serviceClass = (String)params.get( PROP_SERVICE_CLASS ); 
                if( serviceClass != null ) {
                    Class serviceClassType = getServiceClass( serviceClass );
                    // The service class is not treated as a singleton unless the param says so.
                    boolean singleton = TypeUtils.getboolean( params.get( PROP_SERVICE_CLASS_SINGLETON ), false );
                    transformers.add( new TransformerInfo( new InvocationDataTransformer( serviceClassType, singleton ), "service class" ));
                }
            }
                        
            // Output transforms
            {
                DataHandler outputXslt = getDataHandler( PROP_OUTPUT_XSLT, DEFAULT_OUTPUT_XSLT, params, baseURL );
                if( outputXslt != null ) {
                    transformers.add( new TransformerInfo( new XsltDataTransformer( outputXslt ), "output XSLT transform" ));
                }
            }

           // XML to CSV text data
            {
                DataHandler outputXsd = getDataHandler( PROP_OUTPUT_XSD, DEFAULT_OUTPUT_XSD, params, baseURL );
                if( outputXsd != null ) {
                    transformers.add( new TransformerInfo( new XmlToTextDataTransformer( outputXsd ), "xmlToText" ) );
                }
            }
            
            // Convert CSV data to Excel binary      
            {
                String excelOutputType = (String)params.get( PROP_OUTPUT_EXCEL );
                if( excelOutputType != null ) {
                    // No index is passed for output, so the sheet is always -1 for "book" or 0 for
                    // "sheet".
                    int sheet = getSheetNumber( PROP_OUTPUT_EXCEL, excelOutputType, null, params );
                    transformers.add( new TransformerInfo( new CsvToExcelDataTransformer( sheet ), "csvToExcel" ));
                }
            }
        } catch( javax.xml.rpc.ServiceException e ) {
            throw e;
        } catch( Exception e ) {
            throw new javax.xml.rpc.ServiceException( "failed to initialize", e );
        }
    }
    
    public void destroy() {
        dispose();
    }
    
    public javax.activation.DataHandler transform(javax.activation.DataHandler data) throws java.rmi.RemoteException {
        // Stages run in list order, and each stage's output is the next stage's input. With no
        // stages configured, the input is returned unchanged.
        for( Iterator iter = transformers.iterator(); iter.hasNext(); ) {
            TransformerInfo info = (TransformerInfo)iter.next();
            try {
                data = info.transformer.transform( data );
            } catch( Exception e ) {
                // The stage description is added so a failure can be traced to the pipeline step
                // that raised it.
                throw new java.rmi.RemoteException( "failed for stage '" + info.description + "': " + e.getMessage(), e );
            }
        }
        return data;
    }
    
    public void dispose() {
        // Stages are removed and disposed in reverse order of creation. Because each one is
        // removed from the list, a second call, such as destroy after dispose, finds an empty list
        // and does nothing.
        for( int i=transformers.size(); --i>=0; ) {
            TransformerInfo info = (TransformerInfo)transformers.remove(i);
            info.transformer.dispose();
            info.transformer = null;
        }
    }
    
    //============================================================================
    //  Protected methods
    //----------------------------------------------------------------------------
    
    protected Class getServiceClass( String clsName) throws javax.xml.rpc.ServiceException {
        
        try {
            return ClassUtils.loadClass( clsName );
        } catch( ClassNotFoundException e ) {
            // Only ClassNotFoundException is mapped to a ServiceException that names the class.
            throw new ServiceException( "failed to load service class: " + clsName );
        }
    }
    
    protected int getSheetNumber(String typeName, String type, String indexString, Map params) throws javax.xml.rpc.ServiceException {
        // A missing type counts as "book". init only calls this with a non-null type.
        if( type == null ) {
            type = PROP_VALUE_BOOK;
        }
        Integer index = TypeUtils.getInteger( indexString, null );
        
        int singleSheet;
        
        // Any type other than "book" or "sheet" fails init with a message naming the init-param.
        if( PROP_VALUE_SHEET.equals( type ) ) {
            singleSheet = 1;
        } else if( PROP_VALUE_BOOK.equals( type ) ) {
            singleSheet = 0;
        } else {
            throw new javax.xml.rpc.ServiceException( "invalid initParam setting [" + typeName + "='" + type + "'] for excel type. Must be either '"
                    + PROP_VALUE_BOOK + "' or '" + PROP_VALUE_SHEET  + "'" );
        }
        // With no index, a "book" gives -1 and a "sheet" gives 0; an explicit index is used as
        // given. For example, "sheet" with index "2" gives 2, "book" with no index gives -1 and
        // "sheet" with no index gives 0.
        return (index == null ? (singleSheet == 0 ? -1 : DEFAULT_SHEET) : index.intValue() );
    }
    
    /**
     * Get a DataHandler from an init-param. If the initParam is not defined, use the default (relative URL)
     * If the property is defined, but does not exist as a (relative URL), this is considered a failure
     * and a ServiceException is thrown.
     * @param propName the property name
     * @param defaultValue the default value of the property
     * @param params the Map of parameters
     * @param baseURL the URL used to resolve relative URLs
     * @return a javax.activation.DataHandler instance, or null if no value is provided and the default does not exist.
     * @throws javax.xml.rpc.ServiceException if the location is malformed, or if the property is defined but does not exist as an (absolute or relative) URL
     */
    protected DataHandler getDataHandler( String propName, String defaultValue, Map params, URL baseURL ) throws javax.xml.rpc.ServiceException {
        
        String location = (String)params.get( propName );
        if( location == null ) {
            location = defaultValue;
        }
        
        try {
            // Relative locations, including the defaults, resolve against the application's base
            // URL.
            URL url = NetUtils.getURL( baseURL, location );
            // Open the stream momentarily to see if it exists
            InputStream stream = url.openStream();
            stream.close();
            return new DataHandler( new URLDataSource( url )  );
        } catch( MalformedURLException e ) {
            // The URL itself is malformed
            throw new javax.xml.rpc.ServiceException( "invalid location '" + location + "' for " + propName );
        } catch( IOException e ) {
            // The URL is valid, but the input stream could not be opened. 
            // Check if a property was set. If so, that is an error. If not 
            // use it as an indication that the property is not set.
            if( location != defaultValue ) {
                throw new javax.xml.rpc.ServiceException( "property '" + propName + "' defines location '" + location + "' which cannot be resolved" );
            } else {
                return null;
            }
        }
    }
}
