package host;

import com.capeclear.capeconnect.application.ServerApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import transform.TransformService;

// Stand-in for the hosting server: loads the service on an application folder and runs one file
// through it. Arguments: folder input output [name=value ...]
public class TransformHost {
    public static void main( String[] args ) throws Exception {
        Map params = new HashMap();
        for( int i = 3; i < args.length; i++ ) {
            int eq = args[i].indexOf( '=' );
            params.put( args[i].substring( 0, eq ), args[i].substring( eq + 1 ) );
        }
        TransformService service = new TransformService();
        service.init( new ServerApplicationContext( params, new File( args[0] ).toURI().toURL() ) );
        try {
            DataHandler result = service.transform( new DataHandler( new FileDataSource( args[1] ) ) );
            OutputStream out = new FileOutputStream( args[2] );
            try {
                result.writeTo( out );
            } finally {
                out.close();
            }
        } finally {
            service.destroy();
        }
    }
}
