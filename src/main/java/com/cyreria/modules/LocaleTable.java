package com.cyreria.modules;

/**
 * Language codes shared by all screens.
 */
public interface LocaleTable {

    /** Available language codes, indexed by language number. */
    static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };

}
