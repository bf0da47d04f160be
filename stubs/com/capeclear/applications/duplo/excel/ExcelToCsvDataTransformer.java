package com.capeclear.applications.duplo.excel;

import com.capeclear.applications.duplo.DataTransformer;

import java.io.StringWriter;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

// Stand-in for the server platform's Excel to CSV stage: one sheet, or with sheet -1 every sheet
// with an empty line between two sheets.
public class ExcelToCsvDataTransformer implements DataTransformer {
    private int sheet;

    public ExcelToCsvDataTransformer( int sheet ) {
        this.sheet = sheet;
    }

    public DataHandler transform( DataHandler data ) throws Exception {
        HSSFWorkbook book = new HSSFWorkbook( data.getInputStream() );
        try {
            DataFormatter formatter = new DataFormatter();
            StringWriter out = new StringWriter();
            CSVPrinter printer = new CSVPrinter( out, CSVFormat.DEFAULT );
            int first = ( sheet == -1 ? 0 : sheet );
            int last = ( sheet == -1 ? book.getNumberOfSheets() - 1 : sheet );
            for( int i = first; i <= last; i++ ) {
                if( i > first ) {
                    printer.println();
                }
                for( Iterator rows = book.getSheetAt( i ).rowIterator(); rows.hasNext(); ) {
                    Row row = (Row)rows.next();
                    for( int c = 0; c < row.getLastCellNum(); c++ ) {
                        printer.print( formatter.formatCellValue( row.getCell( c ) ) );
                    }
                    printer.println();
                }
            }
            printer.flush();
            return new DataHandler( new ByteArrayDataSource( out.toString().getBytes( "UTF-8" ), "text/csv" ) );
        } finally {
            book.close();
        }
    }

    public void dispose() {
    }
}
