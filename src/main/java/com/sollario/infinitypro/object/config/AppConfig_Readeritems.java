/*
 * Plain holder of three strings, kept exactly as the config gives them.
 */
package com.sollario.infinitypro.object.config;

/**
 * One reader navigation item: the text shown, the action string and the type the reader acts on
 * ("EDITIONS", "SECTIONS" or "STORIES").
 */
public class AppConfig_Readeritems {
    public String action;
    public String text;
    public String type;
}
