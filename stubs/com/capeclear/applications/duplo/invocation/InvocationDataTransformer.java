package com.capeclear.applications.duplo.invocation;

import com.capeclear.applications.duplo.DataTransformer;

import javax.activation.DataHandler;

// Stand-in for the server platform's business logic stage: a singleton lives as long as the stage,
// otherwise each call gets a new instance.
public class InvocationDataTransformer implements DataTransformer {
    private Class serviceClass;
    private DataTransformer instance;

    public InvocationDataTransformer( Class serviceClass, boolean singleton ) throws Exception {
        this.serviceClass = serviceClass;
        if( singleton ) {
            instance = (DataTransformer)serviceClass.getConstructor().newInstance();
        }
    }

    public DataHandler transform( DataHandler data ) throws Exception {
        if( instance != null ) {
            return instance.transform( data );
        }
        DataTransformer service = (DataTransformer)serviceClass.getConstructor().newInstance();
        try {
            return service.transform( data );
        } finally {
            service.dispose();
        }
    }

    public void dispose() {
        if( instance != null ) {
            instance.dispose();
            instance = null;
        }
    }
}
