package com.capeclear.applications.duplo;

import javax.activation.DataHandler;

// Stand-in for the server platform's data transformer: one stage of a pipeline.
public interface DataTransformer {
    DataHandler transform( DataHandler data ) throws Exception;

    void dispose();
}
