/*
 * Tests TransformService end to end: run writes the input to a temporary file and calls
 * TransformHost.main with an application folder, input and output paths and name=value init
 * params, then reads the output back. Init failures reach the tests as ServiceException carrying
 * the service's exact message, and stage failures as RemoteException naming the stage. callTwice
 * skips the host and drives init, transform and destroy directly with the Counting service class,
 * whose static counters every test of it shares and resets.
 */
package transform;

import static org.junit.Assert.*;

import com.capeclear.applications.duplo.DataTransformer;
import com.capeclear.capeconnect.application.ServerApplicationContext;

import host.TransformHost;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.rpc.ServiceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The blank record is the sheet break in the Excel book test: sheet 0 holds the two records
     * before it, and sheet 1 holds "second,2".
     */
    static final String CSV = "a,\"b, c\"\r\n1,\"say \"\"hi\"\"\"\r\n\r\nsecond,2\r\n";

    private String run( String folder, byte[] input, String... params ) throws Exception {
        File in = tmp.newFile(), out = tmp.newFile();
        Files.write( in.toPath(), input );
        String[] args = new String[params.length + 3];
        // A null folder means the empty temporary root, so there the stages come only from params.
        args[0] = folder == null ? tmp.getRoot().getPath() : folder;
        args[1] = in.getPath();
        args[2] = out.getPath();
        System.arraycopy( params, 0, args, 3, params.length );
        TransformHost.main( args );
        return new String( Files.readAllBytes( out.toPath() ), "ISO-8859-1" );
    }

    private String run( String folder, String input, String... params ) throws Exception {
        return run( folder, input.getBytes( "UTF-8" ), params );
    }

    @Test
    public void wholePipelineOnTheExampleFolder() throws Exception {
        // No params are passed and the output differs from the input, so these stages come from
        // the example folder, unlike noStagesReturnsTheInput.
        assertEquals( "pen,3\r\n\"ink, blue\",6\r\n", run( "example", Files.readAllBytes( new File( "example/input.csv" ).toPath() ) ) );
    }

    @Test
    public void noStagesReturnsTheInput() throws Exception {
        // The input is UTF-8 but pure ASCII, so reading it back as ISO-8859-1 gives the same
        // string.
        assertEquals( CSV, run( null, CSV ) );
    }

    @Test
    public void outputXsltStage() throws Exception {
        // The absolute file URI does not depend on the folder; 2 × 1.5 gives the total 3.
        assertTrue( run( null, "<order><line><qty>2</qty><price>1.5</price></line></order>",
                "transform.output.xslt=" + new File( "example/input.xslt" ).toURI() ).contains( "<total>3</total>" ) );
    }

    @Test
    public void xmlToTextGivesEmptyValueForMissingField() throws Exception {
        // The second line lists total before item, yet the output is item then total, so columns
        // follow the XSD; the first line has no total and gets an empty value.
        assertEquals( "pen,\r\nink,6\r\n", run( null, "<order><line><item>pen</item></line><line><total>6</total><item>ink</item></line></order>",
                "transform.output.xsd=" + new File( "example/output.xsd" ).toURI() ) );
    }

    @Test
    public void excelBookRoundTripAndSheetIndex() throws Exception {
        byte[] book = run( null, CSV, "transform.output.excel=book" ).getBytes( "ISO-8859-1" );
        // Reading the whole book puts the blank record back between the two sheets.
        assertEquals( CSV, run( null, book, "transform.input.excel=book" ) );
        assertEquals( "a,\"b, c\"\r\n1,\"say \"\"hi\"\"\"\r\n", run( null, book, "transform.input.excel=sheet" ) );
        assertEquals( "second,2\r\n", run( null, book, "transform.input.excel=sheet", "transform.input.excel.index=1" ) );
        // As a single sheet, the blank record stays an empty row, so reading that sheet returns
        // all of CSV.
        book = run( null, CSV, "transform.output.excel=sheet" ).getBytes( "ISO-8859-1" );
        assertEquals( CSV, run( null, book, "transform.input.excel=sheet" ) );
    }

    @Test
    public void initFailsWithTheCodesMessage() throws Exception {
        assertInitFails( "invalid initParam setting [transform.input.excel='table'] for excel type. Must be either 'book' or 'sheet'",
                "transform.input.excel=table" );
        assertInitFails( "property 'transform.input.xslt' defines location 'none.xslt' which cannot be resolved",
                "transform.input.xslt=none.xslt" );
        assertInitFails( "failed to load service class: no.Such", "transform.service.class=no.Such" );
        // A non-numeric index gives only the generic message, not a parameter-specific one.
        assertInitFails( "failed to initialize", "transform.input.excel=sheet", "transform.input.excel.index=one" );
    }

    private void assertInitFails( String message, String... params ) throws Exception {
        try {
            // fail throws AssertionError, which the catch does not take, so init succeeding fails
            // the test.
            run( null, CSV, params );
            fail( "init should fail" );
        } catch( ServiceException e ) {
            assertEquals( message, e.getMessage() );
        }
    }

    @Test
    public void failingStageIsNamed() throws Exception {
        try {
            // The CSV text is not an Excel file, so init passes and the excelToCsv stage throws
            // during transform.
            run( null, CSV, "transform.input.excel=sheet" );
            fail( "stage should fail" );
        } catch( RemoteException e ) {
            assertTrue( e.getMessage(), e.getMessage().startsWith( "failed for stage 'excelToCsv': " ) );
        }
    }

    /**
     * Static counters count constructions and disposals across all instances, so callTwice must
     * reset them.
     */
    public static class Counting implements DataTransformer {
        static int made, disposed;

        public Counting() {
            made++;
        }

        public DataHandler transform( DataHandler data ) throws Exception {
            // The input is ignored; reporting made shows whether the second call reused the first
            // instance.
            return new DataHandler( new ByteArrayDataSource( "call " + made, "text/plain" ) );
        }

        public void dispose() {
            disposed++;
        }
    }

    @Test
    public void serviceClassSingletonOrPerCall() throws Exception {
        assertEquals( "call 1; made 1, disposed 0", callTwice( "true" ) );
        assertEquals( 1, Counting.disposed );
        // Per call: each call makes and disposes its own instance, so the second call reports
        // "call 2" with two of each.
        assertEquals( "call 2; made 2, disposed 2", callTwice( "false" ) );
    }

    // the second call's output and the counts before destroy
    private String callTwice( String singleton ) throws Exception {
        Counting.made = Counting.disposed = 0;
        Map params = new HashMap();
        params.put( TransformService.PROP_SERVICE_CLASS, Counting.class.getName() );
        params.put( TransformService.PROP_SERVICE_CLASS_SINGLETON, singleton );
        TransformService service = new TransformService();
        service.init( new ServerApplicationContext( params, tmp.getRoot().toURI().toURL() ) );
        DataHandler data = new DataHandler( new ByteArrayDataSource( "in", "text/plain" ) );
        // This first result is dropped; only the second call's output is checked.
        service.transform( data );
        String result = new String( service.transform( data ).getInputStream().readAllBytes(), "UTF-8" )
                + "; made " + Counting.made + ", disposed " + Counting.disposed;
        service.destroy();
        return result;
    }
}
