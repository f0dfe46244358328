package com.fenvedex;

import java.util.ArrayList;

/**
 * The names (such as "a.b.C") of the classes that a ClassEnhancer run reads through its class
 * loader.
 */
public final class ClassNameList extends ArrayList {
}
