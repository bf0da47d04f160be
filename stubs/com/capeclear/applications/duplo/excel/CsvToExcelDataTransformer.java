package com.capeclear.applications.duplo.excel;

import com.capeclear.applications.duplo.DataTransformer;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

// Stand-in for the server platform's CSV to Excel stage: one sheet, where an empty line is an empty
// row, or with sheet -1 a new sheet after each empty line.
public class CsvToExcelDataTransformer implements DataTransformer {
    private int sheet;

    public CsvToExcelDataTransformer( int sheet ) {
        this.sheet = sheet;
    }

    public DataHandler transform( DataHandler data ) throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        try {
            Sheet current = book.createSheet();
            int r = 0;
            Iterator records = CSVFormat.DEFAULT.builder().setIgnoreEmptyLines( false ).get()
                    .parse( new InputStreamReader( data.getInputStream(), "UTF-8" ) ).iterator();
            while( records.hasNext() ) {
                CSVRecord record = (CSVRecord)records.next();
                boolean empty = ( record.size() == 1 && record.get( 0 ).length() == 0 );
                if( empty && sheet == -1 ) {
                    current = book.createSheet();
                    r = 0;
                    continue;
                }
                Row row = current.createRow( r++ );
                for( int c = 0; !empty && c < record.size(); c++ ) {
                    row.createCell( c ).setCellValue( record.get( c ) );
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write( out );
            return new DataHandler( new ByteArrayDataSource( out.toByteArray(), "application/vnd.ms-excel" ) );
        } finally {
            book.close();
        }
    }

    public void dispose() {
    }
}
