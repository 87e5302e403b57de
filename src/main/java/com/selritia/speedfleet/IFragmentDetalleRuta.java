/*
 * Host callbacks that DetalleRutaFragment calls from onCreateView to prepare the screen.
 */
package com.selritia.speedfleet;

public interface IFragmentDetalleRuta {
    void escondeLosControlesDelMenu();

    void muestraFlechaHaciaAtras();

    void setIdDePantalla(int idDePantalla);
}
