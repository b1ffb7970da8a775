/*
 * Declares an empty public class whose sole constructor is Java's implicit no-argument one.
 */
package com.example.tabletp;

public class Select {
}
