package com.cyreria.core;

/**
 * Empty marker interface implemented by the core classes.
 */
public interface Marker
{ }
