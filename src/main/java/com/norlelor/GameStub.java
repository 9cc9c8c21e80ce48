package com.norlelor;

import com.cyreria.modules.LocaleTable;

// Implements LocaleTable without adding any members
public class GameStub implements LocaleTable { }
