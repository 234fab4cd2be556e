/*
 * Plain border settings: a colour value and a line weight.
 */
package com.sollario.mustachetest.object.config;

/**
 * Border drawn around a form field; a weight of 0 means no border.
 */
public class AppConfig_Border {
    public int mColour;
    public int mWeight;
}
