/*
 * Declares an empty interface with no members, serving only as a type.
 */
package com.cyreria.utils;

public interface Loadable
{
        
}
