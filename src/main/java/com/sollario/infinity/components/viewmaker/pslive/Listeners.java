/*
 * Declares a parameterless callback interface inside a holder class.
 */
package com.sollario.infinity.components.viewmaker.pslive;

public class Listeners {

    public interface InternalCallback{
        void callback();
    }

}
