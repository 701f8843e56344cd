/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.cydalia.foxcore.listeners;

public class Undo {
}
